/*
 * Tests the MEDICUS link of ClickboxFileService against a real Firebird database that each test
 * creates from stubs/medicus.sql and drops afterwards. Outgoing MEDINET_OUT rows are checked to
 * become queued send requests in the repository, incoming mail to land in MEDINET_IN and
 * MEDINET_IN_FILE, and delivery times to be written back. JUnit runs the superclass's setUpServer
 * before createAisDatabase, so the H2 repository, logins and INI files already exist when
 * aisInfoDto is switched to MEDICUS here. The repository tables (QUEUE, INBOX) stay in H2 while
 * the MEDINET tables live in Firebird, so each test queries both JdbcTemplates.
 */
package com.cz.cgm.clickboxserver.repository;

import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.firebirdsql.management.FBManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Against a fresh Firebird database made from stubs/medicus.sql; the server's SYSDBA password comes in
 * FIREBIRD_PASSWORD (.ci/run sets it).
 */
class MedicusTest extends ServiceTestSupport {
    /**
     * Null when the variable is unset; the assumption in createAisDatabase then aborts every test
     * in this class instead of failing it.
     */
    private final String password = System.getenv("FIREBIRD_PASSWORD");
    /**
     * JUnit makes a new instance for each test method, so every test gets its own database file
     * name.
     */
    private final Path database = Paths.get("/tmp", "medicus-" + UUID.randomUUID() + ".fdb");
    private JdbcTemplate ais;

    /**
     * Runs after ServiceTestSupport.setUpServer, so the aisInfoDto it changes below is the one the
     * service was built over.
     */
    @BeforeEach
    void createAisDatabase() throws Exception {
        Assumptions.assumeTrue(password != null, "FIREBIRD_PASSWORD is not set");
        try (FBManager manager = manager()) {
            manager.createDatabase(database.toString(), "SYSDBA", password);
        }
        // This URL has no jdbc:firebirdsql: prefix; it goes as is into aisInfoDto, and the prefix
        // is added only for this class's own JdbcTemplate. charSet=UTF-8 lets the Czech text in
        // the assertions round-trip.
        String aisUrl = "localhost/3050:" + database + "?user=SYSDBA&password=" + password + "&charSet=UTF-8";
        ais = new JdbcTemplate(new DriverManagerDataSource("jdbc:firebirdsql:" + aisUrl));
        // The script is split naively on every semicolon and run in file order, so it must not
        // contain a semicolon anywhere except between statements. Blank pieces, such as the one
        // after the last semicolon, are skipped.
        for (String statement : Files.readString(Paths.get("stubs", "medicus.sql")).split(";")) {
            if (!statement.isBlank()) {
                ais.execute(statement);
            }
        }
        aisInfoDto.setAisType("MEDICUS");
        aisInfoDto.setAisUrl(aisUrl);
    }

    @AfterEach
    void dropAisDatabase() throws Exception {
        // Checked again so that nothing is dropped when the assumption skipped the setup and no
        // database was created.
        if (password != null) {
            try (FBManager manager = manager()) {
                manager.dropDatabase(database.toString(), "SYSDBA", password);
            }
        }
    }

    /**
     * The manager must be started before createDatabase or dropDatabase; callers close it with
     * try-with-resources.
     */
    private static FBManager manager() throws Exception {
        FBManager manager = new FBManager();
        manager.setServer("localhost");
        manager.setPort(3050);
        manager.setDefaultCharacterSet("UTF8");
        manager.start();
        return manager;
    }

    /**
     * Only REFERENCE and DATACB are set; DATE_SEND, ERROR, DELIVERY and DELIVERY_DATE start empty,
     * so the tests can see what the service fills in.
     */
    private void addRequest(String reference, String json) {
        ais.update("INSERT INTO MEDINET_OUT (REFERENCE, DATACB) VALUES (?, ?)", reference, json);
    }

    /**
     * Builds the JSON by concatenation without escaping, so the arguments must contain no quotes.
     * The text is Base64 of CP1250 bytes ('ý' is one byte there but two in UTF-8), and the test
     * later decodes the queued text as UTF-8, so it passes only if the service converts between
     * the two.
     */
    private String request(String institutionUid, String cgmnumber) {
        String text = Base64.getEncoder().encodeToString("Výsledky".getBytes(Charset.forName("CP1250")));
        return "{\"vxinstitutionuid\":\"" + institutionUid + "\",\"cgmnumber\":\"" + cgmnumber + "\",\"sender\":\"" + MAIL_A
                + "\",\"subject\":\"Výsledky\",\"text\":\"" + text + "\",\"attachments\":[{\"fileid\":\"F1\",\"filename\":\"vysledky.pdf\"}]}";
    }

    @Test
    void queuesTheOutgoingRequestsOfThisInstitution() throws IOException {
        // Caches the participant directory that setUpServer downloaded; the assertions below
        // resolve CGM002 to MAIL_B and take the sender's first name through it.
        GrinderConnector.cacheParticipants(aisInfoDto.getRepositoryBase());
        // FILEID F1 matches the fileid in the attachment list of every request built by request().
        ais.update("INSERT INTO MEDINET_OUT_ATTACHMENT (FILEID, FILENAME, CONTENT) VALUES ('F1', 'vysledky.pdf', ?)", (Object) "%PDF".getBytes());
        // Four rows: r1 is valid; r2 is not JSON; r3 names an unknown receiver; r4 belongs to
        // B-UID and must be left alone, because doMedicus runs for A-UID only.
        addRequest("r1", request("A-UID", "CGM002"));
        addRequest("r2", "toto není JSON");
        addRequest("r3", request("A-UID", "CGM999"));
        addRequest("r4", request("B-UID", "CGM001"));
        assertTrue(service.doMedicus(institution("A-UID", "CGM001"), aisInfoDto, null, userA, null, null, new ClickboxService(), api, false));

        // queryForObject throws unless exactly one send request (TYPE 'S') was queued, so r3 and
        // r4 must not have produced one.
        SendMailRequest queued = new Gson().fromJson(new String(jdbc.queryForObject("SELECT REQUEST FROM QUEUE WHERE TYPE = 'S'", byte[].class)), SendMailRequest.class);
        assertEquals(MAIL_B, queued.getReceiver());
        assertEquals("Nemocnice A", queued.getSenderfirstname());
        assertEquals("Výsledky", new String(Base64.getDecoder().decode(queued.getText()), StandardCharsets.UTF_8));
        // The attachment content was copied out of the AIS row into a temporary file, and the
        // CONTENT column was then cleared to NULL.
        assertTrue(queued.getAttachments().get(0).isTemporary());
        assertArrayEquals("%PDF".getBytes(), Files.readAllBytes(Paths.get(queued.getAttachments().get(0).getFilepath())));
        assertNull(ais.queryForObject("SELECT CONTENT FROM MEDINET_OUT_ATTACHMENT", byte[].class));

        Map<String, Object> sent = ais.queryForMap("SELECT DATE_SEND, ERROR, DELIVERY FROM MEDINET_OUT WHERE REFERENCE = 'r1'");
        assertNotNull(sent.get("DATE_SEND"));
        assertNull(sent.get("ERROR"));
        assertEquals(true, sent.get("DELIVERY"));
        // Only the presence of an error is checked for r2, not its wording.
        assertNotNull(ais.queryForObject("SELECT ERROR FROM MEDINET_OUT WHERE REFERENCE = 'r2'", String.class));
        assertEquals("MedinetOut - Nelze identifikovat příjemce CGM999", ais.queryForObject("SELECT ERROR FROM MEDINET_OUT WHERE REFERENCE = 'r3'", String.class));
        // r4 is another institution's row, so it stays unsent.
        assertNull(ais.queryForObject("SELECT DATE_SEND FROM MEDINET_OUT WHERE REFERENCE = 'r4'", LocalDateTime.class));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM QUEUE", Integer.class));
    }

    @Test
    void storesIncomingMailInTheAisDatabase() throws Exception {
        // Replaces B's INI before the send, because downloadInboxB reads the iniB field; the extra
        // lines end up under [fix].
        iniB = institutionIni("b", MAIL_B, "CGM002", "[fix]\ninbox = 1");
        assertTrue(sendFromA(outboxFile("ds3-report.xml"), null));
        downloadInboxB(false);

        Map<String, Object> row = ais.queryForMap("SELECT DATACB, CGMNUMBER_SENDER, CGMNUMBER_RECEIVER FROM MEDINET_IN");
        assertEquals("CGM001", row.get("CGMNUMBER_SENDER"));
        assertEquals("CGM002", row.get("CGMNUMBER_RECEIVER"));
        JsonObject message = new Gson().fromJson((String) row.get("DATACB"), JsonObject.class).getAsJsonArray("inbox").get(0).getAsJsonObject();
        assertEquals("Rutinní data o pacientovi", message.get("subject").getAsString());
        // The SSN comes from the ds3-report.xml sample; the text is stored Base64-encoded in
        // UTF-8.
        assertTrue(new String(Base64.getDecoder().decode(message.get("text").getAsString()), StandardCharsets.UTF_8).contains("7001011234"));
        JsonObject attachment = message.getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("R", attachment.get("filetype").getAsString());
        assertEquals("Novák Jan, Ing., Ph.D.", attachment.get("patient_name").getAsString());
        // The file row is checked as a whole: exactly these three columns with these values.
        assertEquals(Map.of("FILETYPE", "R", "PATIENT_SSN", "7001011234", "FILENAME", "ds3-report.xml"),
                ais.queryForMap("SELECT FILETYPE, PATIENT_SSN, FILENAME FROM MEDINET_IN_FILE"));
        // Besides the AIS row, the repository's INBOX keeps one row flagged DASTA.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM INBOX WHERE DASTA = TRUE", Integer.class));
    }

    @Test
    void writesTheDeliveryTimeToTheOutgoingRow() {
        addRequest("r1", request("A-UID", "CGM002"));
        OutboxInfo delivered = new OutboxInfo();
        delivered.setReference("r1");
        delivered.setStatusDate(LocalDateTime.parse("2026-12-01T10:15:30"));
        // Called statically; the row is found by the reference r1, and the status date must arrive
        // unchanged in DELIVERY_DATE.
        ClickboxFileService.doMedicusSetDelivery(aisInfoDto, delivered);
        assertEquals(delivered.getStatusDate(), ais.queryForObject("SELECT DELIVERY_DATE FROM MEDINET_OUT", LocalDateTime.class));
    }
}

/*
 * Runs whole mail flows between institutions A and B through the api, the service and the
 * repository database that ServiceTestSupport provides, then checks the resulting INBOX, OUTBOX,
 * ATTACHMENTS, DASTA and QUEUE rows and files. A typical flow sends a report from A, downloads B's
 * inbox, turns the queued delivery note into a real mail with sendQueued, then downloads A's inbox
 * so the note updates the sent mail. Several tests rewrite an institution's ini first, because
 * routing, delivery notes and synchronisation depend on it.
 */
package com.cz.cgm.clickboxserver.repository;

import com.cz.cgm.clickboxapi.api.exchange.AttachmentsRequest;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.dto.EmailBox;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.MailUserMappingDto;
import com.cz.cgm.clickboxserver.async.AsyncService;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.erepository.ERepositoryServer;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InboxTest extends ServiceTestSupport {
    /**
     * Marks the first inbox and outbox fetch as done, so a download queues delivery notes; a test
     * without it shows that the first full fetch queues none and sets the inbox flag itself.
     */
    private static final String FIX = "[fix]\ninbox = 1\noutbox = 1";

    /**
     * The report just sent is taken to be the first entry of A's outbox.
     */
    private String sendReport(String sample) throws IOException {
        assertTrue(sendFromA(outboxFile(sample), null));
        return references(userA, EmailBox.OUTBOX).get(0);
    }

    /**
     * Plays the server's queue worker: sends the queued requests of that type.
     */
    private void sendQueued(String type, LoggedUserDto sender) {
        // Reads the queued requests back as the JSON text written by
        // ClickboxService.addMessageToQueue.
        for (byte[] request : jdbc.queryForList("SELECT REQUEST FROM QUEUE WHERE TYPE = ?", byte[].class, type)) {
            SendMailRequest mail = new Gson().fromJson(new String(request), SendMailRequest.class);
            // Each send must answer HTTP 200, and the receiver's contact is looked up for every
            // mail.
            assertEquals(200, api.sendMail(mail, sender, api.getContact(sender.getJSessionId(), mail.getReceiver()), null).getStatusCode().value());
        }
    }

    @Test
    void downloadsTheInboxStoresTheReportAndQueuesADeliveryNote() throws IOException {
        // With FIX, this download counts as a later fetch, so a delivery note is queued.
        iniB = institutionIni("b", MAIL_B, "CGM002", FIX);
        String reference = sendReport("ds3-report.xml");
        downloadInboxB(true);
        // The sender's code is resolved through the directory, the report flag is set, and the
        // delivery date is stamped.
        assertEquals(Map.of("SENDER_CGMNUMBER", "CGM001", "DASTA", true, "ERROR", false, "DELIVERED", true),
                jdbc.queryForMap("SELECT SENDER_CGMNUMBER, DASTA, ERROR, DELIVERY_DATE IS NOT NULL AS DELIVERED FROM INBOX WHERE REFERENCE = ?", reference));
        assertEquals("ds3-report.xml", jdbc.queryForObject("SELECT NAME FROM ATTACHMENTS WHERE REFERENCE = ?", String.class, reference));
        assertEquals(Map.of("SENDER", "CGM001", "RECEIVER", "CGM002", "PATIENT_LAST_NAME", "Novák"), jdbc.queryForMap("SELECT SENDER, RECEIVER, PATIENT_LAST_NAME FROM DASTA"));
        assertEquals("received", api.getMailStatus(userB.getJSessionId(), reference)[1].getServiceStatus());
        // queryForObject expects exactly one type D row here; a second note would make it throw.
        SendMailRequest note = new Gson().fromJson(new String(jdbc.queryForObject("SELECT REQUEST FROM QUEUE WHERE TYPE = 'D'", byte[].class)), SendMailRequest.class);
        assertEquals(MAIL_A, note.getReceiver());
        // The note's type ends with ".delivery@" plus the delivered reference, which is how the
        // sender's side finds its mail.
        assertTrue(note.getType().endsWith(".delivery@" + reference));
        assertTrue(Files.exists(server.resolve("b").resolve("inbox").resolve("ds3-report.xml")));

        // B's own entry missing from the cached directory still lets the inbox be processed
        jdbc.update("DELETE FROM PARTICIPANTS WHERE EMAIL = ?", MAIL_B);
        // The second report is still received without B's directory entry, and a second note is
        // queued.
        reference = sendReport("ds4-report.xml");
        downloadInboxB(true);
        assertEquals("received", api.getMailStatus(userB.getJSessionId(), reference)[1].getServiceStatus());
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM QUEUE WHERE TYPE = 'D'", Integer.class));
    }

    @Test
    void routesStandaloneFilesBySenderThenByExtension() throws IOException {
        Path bySender = server.resolve("od-a");
        Path byExtension = server.resolve("xml");
        // [incoming] routes by sender code and [extension] by file extension; both rules are given
        // here.
        iniB = institutionIni("b", MAIL_B, "CGM002", FIX + "\n[incoming]\nCGM001 = " + bySender + "\n[extension]\nxml = " + byExtension);
        sendReport("ds3-report.xml");
        downloadInboxB(true);
        // When both rules apply, the sender rule wins.
        assertTrue(Files.exists(bySender.resolve("ds3-report.xml")));
        // Without the sender rule, the extension rule takes over.
        iniB = institutionIni("b", MAIL_B, "CGM002", FIX + "\n[extension]\nxml = " + byExtension);
        sendReport("ds4-report.xml");
        downloadInboxB(true);
        assertTrue(Files.exists(byExtension.resolve("ds4-report.xml")));
        // A routed file goes only to its target folder, not into B's default inbox folder as well.
        assertFalse(Files.exists(server.resolve("b").resolve("inbox").resolve("ds4-report.xml")));
    }

    @Test
    void theFirstFullFetchSendsNoDeliveryNotesAndSetsTheFixFlag() throws IOException {
        // B keeps its default ini without FIX here.
        sendReport("ds3-report.xml");
        downloadInboxB(false);
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM INBOX", Integer.class));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM QUEUE", Integer.class));
        // After this fetch the flag reads "1", so the next download queues notes.
        assertEquals("1", Config.getConfigVariable(iniB, "fix", "inbox"));
    }

    @Test
    void fetchesEveryPageWhenMoreThanFiftyMailsWait() throws IOException {
        AttachmentsRequest attachment = new AttachmentsRequest();
        attachment.setFilepath(Files.writeString(server.resolve("zprava.pdf"), "%PDF").toString());
        // 51 mails, one more than fifty, so the fetch has to go past a first batch of fifty.
        for (int i = 0; i < 51; i++) {
            SendMailRequest mail = new SendMailRequest();
            mail.setSender(MAIL_A);
            mail.setReceiver(MAIL_B);
            mail.setAttachments(List.of(attachment));
            api.sendMail(mail, userA, api.getContact(userA.getJSessionId(), MAIL_B), null);
        }
        downloadInboxB(false);
        // Every one of the 51 is stored, none as an error row.
        assertEquals(51, jdbc.queryForObject("SELECT COUNT(*) FROM INBOX WHERE ERROR = FALSE", Integer.class));
    }

    @Test
    void aSynchronisationFileDropsNewerErrorRowsAndIsUsedOnce() throws IOException {
        iniB = institutionIni("b", MAIL_B, "CGM002", FIX);
        // Two error rows for B: one from two days ago, one from now.
        jdbc.update("INSERT INTO INBOX (REFERENCE, RECEIVER, DATE, ERROR) VALUES ('old', ?, ?, TRUE), ('new', ?, ?, TRUE)",
                MAIL_B, LocalDateTime.now().minusDays(2), MAIL_B, LocalDateTime.now());
        Path syncFile = Files.createDirectories(AsyncService.getCacheSyncDir()).resolve("B-UID_inbox");
        // The sync file names B's UID and holds yesterday's timestamp as the cut-off.
        Files.writeString(syncFile, LocalDateTime.now().minusDays(1).toString());
        sendReport("ds3-report.xml");
        downloadInboxB(false);
        // Only the error row newer than the cut-off is removed, as in deleteErrorsFromInbox.
        assertEquals(List.of("old"), jdbc.queryForList("SELECT REFERENCE FROM INBOX WHERE ERROR = TRUE", String.class));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM INBOX WHERE ERROR = FALSE", Integer.class));
        // The whole sync directory is removed once the file has been used.
        assertFalse(Files.exists(AsyncService.getCacheSyncDir()));

        // This time the content is not a timestamp.
        Files.writeString(Files.createDirectories(AsyncService.getCacheSyncDir()).resolve("B-UID_inbox"), "včera");
        downloadInboxB(false);
        assertFalse(Files.exists(syncFile));
        // The unreadable file is still removed and deletes nothing: the old error row plus the
        // received mail remain.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM INBOX", Integer.class));
    }

    @Test
    void uploadsAttachmentsToTheERepositoryForOtherAisTypes() throws IOException {
        // Port 0 lets the eRepository server take a free port, which start returns for the URL.
        ERepositoryServer repository = new ERepositoryServer(0, server.resolve("erepository"));
        Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath(), "url", "erepository", "http://127.0.0.1:" + repository.start());
        try {
            // For this other AIS type, attachments go to the eRepository instead of staying only
            // on disk.
            aisInfoDto.setAisType("AMIS");
            sendReport("ds3-report.xml");
            downloadInboxB(false);
            Map<String, Object> row = jdbc.queryForMap("SELECT E_REPOSITORY_FILE_ID, E_REPOSITORY_REPO FROM ATTACHMENTS");
            assertEquals("clickboxin", row.get("E_REPOSITORY_REPO"));
            // The file is stored under the repo folder, named by its file id with the original
            // extension.
            assertTrue(Files.exists(server.resolve("erepository").resolve("clickboxin").resolve(row.get("E_REPOSITORY_FILE_ID") + ".xml")));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            repository.stop();
        }
    }

    @Test
    void takesReadDatesFromTheService() throws IOException {
        iniB = institutionIni("b", MAIL_B, "CGM002", FIX);
        String reference = sendReport("ds3-report.xml");
        downloadInboxB(false);
        assertEquals(List.of(reference), service.getUnread(MAIL_B));
        // The service takes the read dates from the server and writes them into READ_DATE.
        service.updateInboxReadDate(userB);
        assertTrue(service.getUnread(MAIL_B).isEmpty());
        assertNotNull(jdbc.queryForObject("SELECT READ_DATE FROM INBOX", LocalDateTime.class));
    }

    @Test
    void refreshesTheDirectoryForAnUnknownSender() throws IOException {
        sendReport("ds3-report.xml");
        Path directory = server.resolve("data").resolve("participants.xml");
        // Without the directory file, the PARTICIPANTS cache is empty at this point.
        Files.delete(directory);
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM PARTICIPANTS", Integer.class));
        downloadInboxB(false);
        assertTrue(Files.exists(directory));
        // The download fetches the directory again and caches all five entries.
        assertEquals(5, jdbc.queryForObject("SELECT COUNT(*) FROM PARTICIPANTS", Integer.class));
        // The sender's code can then be resolved from the refreshed cache.
        assertEquals("CGM001", jdbc.queryForObject("SELECT SENDER_CGMNUMBER FROM INBOX", String.class));
    }

    /**
     * A sends a report and stores its outbox, B receives it and its delivery note is sent back.
     */
    private String sendAndDeliver() throws IOException {
        iniA = institutionIni("a", MAIL_A, "CGM001", FIX);
        iniB = institutionIni("b", MAIL_B, "CGM002", FIX);
        String reference = sendReport("ds3-report.xml");
        // A's outbox is stored before B receives the mail, so the row exists when the note
        // returns.
        service.downloadOutbox(false, aisInfoDto, userA, iniA);
        downloadInboxB(false);
        // The note queued by B's download is sent to A as a real mail.
        sendQueued("D", userB);
        return reference;
    }

    @Test
    void aDeliveryNoteMarksTheSentMailDelivered() throws IOException {
        String reference = sendAndDeliver();
        downloadInboxA();
        // The status history, ordered by ID, shows every step of the mail's path.
        assertEquals(List.of("IMPORTED", "SEND", "DELIVERED"), jdbc.queryForList("SELECT STATUS FROM OUTBOX_INFO WHERE REFERENCE = ? ORDER BY ID", String.class, reference));
        MailUserMappingDto senderSide = api.getMailStatus(userA.getJSessionId(), reference)[0];
        assertTrue(senderSide.getServiceStatus().startsWith("delivered@"), senderSide.getServiceStatus());
        // The processed note is moved out of A's inbox into the trash.
        assertTrue(mails(userA, EmailBox.INBOX).isEmpty());
        assertEquals(1, mails(userA, EmailBox.TRASH).size());

        SendMailRequest unknown = new SendMailRequest();
        unknown.setSender(MAIL_B);
        unknown.setReceiver(MAIL_A);
        // A note naming a reference that A's outbox does not know.
        unknown.setType("1700000000.delivery@neznama-reference");
        api.sendMail(unknown, userB, api.getContact(userB.getJSessionId(), MAIL_A), null);
        downloadInboxA();
        // That note is queued as type W, waiting for the reference to appear.
        assertTrue(new String(jdbc.queryForObject("SELECT REQUEST FROM QUEUE WHERE TYPE = 'W'", byte[].class)).contains("\"reference\":\"neznama-reference\""));
    }

    @Test
    void downloadsTheOutboxAndTrashesSentDeliveryNotes() throws IOException {
        String reference = sendAndDeliver();
        // A's outbox row is still SEND, since A's inbox, and with it the note, has not been
        // downloaded yet.
        assertEquals(Map.of("STATUS", "SEND", "RECEIVER", MAIL_B, "RECEIVER_CGMNUMBER", "CGM002", "DASTA", true),
                jdbc.queryForMap("SELECT STATUS, RECEIVER, RECEIVER_CGMNUMBER, DASTA FROM OUTBOX WHERE REFERENCE = ?", reference));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM ATTACHMENTS WHERE REFERENCE = ?", Integer.class, reference));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM DASTA", Integer.class));
        service.downloadOutbox(false, aisInfoDto, userB, iniB);
        // B's sent delivery note is moved out of B's outbox into the trash.
        assertTrue(mails(userB, EmailBox.OUTBOX).isEmpty());
        assertEquals(1, mails(userB, EmailBox.TRASH).size());

        // a delivered mail is stored as DELIVERED by an installation that sees it for the first time
        downloadInboxA();
        // Resetting the repository makes A a fresh installation with no outbox rows.
        setUpRepository();
        service.downloadOutbox(false, aisInfoDto, userA, iniA);
        // The mail is stored straight as DELIVERED, with its delivery date.
        assertEquals("DELIVERED", jdbc.queryForObject("SELECT STATUS FROM OUTBOX WHERE DELIVERY_DATE IS NOT NULL", String.class));
    }

    @Test
    void emptiesDeliveryNotesFromTheTrash() throws IOException {
        sendAndDeliver();
        downloadInboxA();
        String sentOn = mails(userA, EmailBox.TRASH).get(0).getSecureMail().getSendOn();
        // The removal returns the note's send time, converted from the api's string to a
        // LocalDateTime.
        assertEquals(com.cz.cgm.clickboxapi.common.util.Converters.zdtToLocal(sentOn), service.removeDeliveryNotesFromTrash(userA, null));
        assertTrue(mails(userA, EmailBox.TRASH).isEmpty());
    }
}

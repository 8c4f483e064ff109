/*
 * Builds a fresh environment for each test: a temporary server folder set as
 * Config.SERVER_PATH_PROPERTY, a config file, an in-memory H2 repository with clickbox-schema.sql,
 * a ClickboxFileService, and institutions A and B with INI files and folders. setUpServer depends
 * on its order: the property and config file come first, then the repository, the participant
 * directory download, and finally the logins and INIs. Subclasses use the helpers to send from A's
 * outbox, download B's inbox and list mailboxes, and may replace iniB or aisInfoDto's type before
 * that. Mail is checked through ClickboxRestApiService by mailbox address.
 */
package com.cz.cgm.clickboxserver.repository;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.dto.DeleteEmailModel;
import com.cz.cgm.clickboxapi.dto.EmailBox;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.SecureMailModel;
import com.cz.cgm.clickboxapi.dto.SecureMailType;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Wires ClickboxFileService as the mail server does: a server folder with its settings, H2 with the
 * shipped schema, the stand-in secure-mail client, and institutions A (CGM001) and B (CGM002).
 */
abstract class ServiceTestSupport {
    static final String MAIL_A = "nemocnice-a@clickbox.test";
    static final String MAIL_B = "laborator-b@clickbox.test";

    /**
     * JUnit creates a new folder for each test and deletes it afterwards.
     */
    @TempDir
    Path server;
    final ClickboxRestApiService api = new ClickboxRestApiService();
    AisInfoDto aisInfoDto;
    JdbcTemplate jdbc;
    ClickboxFileService service;
    LoggedUserDto userA;
    LoggedUserDto userB;
    Path iniA;
    Path iniB;

    @BeforeEach
    void setUpServer() throws IOException {
        // Set first, so that the config file written next and the service created later use this
        // test's folder.
        System.setProperty(Config.SERVER_PATH_PROPERTY, server.toString());
        Files.createDirectories(server.resolve("config"));
        // The participants URL is a file: URI of stubs/participants.xml, so the directory download
        // reads a local file; the last empty element ends the file with a newline.
        Files.writeString(Config.getClickboxConfigPath(), String.join("\n", "[file]", "participants = data/participants.xml",
                "[dir]", "mnetarchiv = data/mnetarchiv", "mnetout = data/mnetout",
                "[url]", "participants = " + Paths.get("stubs", "participants.xml").toAbsolutePath().toUri(), ""));
        setUpRepository();
        new GrinderConnector().downloadParticipantDirectory();
        userA = login(MAIL_A, "A-UID");
        userB = login(MAIL_B, "B-UID");
        iniA = institutionIni("a", MAIL_A, "CGM001", "");
        iniB = institutionIni("b", MAIL_B, "CGM002", "");
    }

    /**
     * A new, empty repository database and a service over it.
     */
    void setUpRepository() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // A random database name gives each test its own H2 database. DB_CLOSE_DELAY=-1 keeps it
        // alive between the separate connections that JdbcDataSource opens. H2 runs INIT on every
        // new connection, so the schema script is run more than once.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:clickbox-schema.sql'");
        aisInfoDto = new AisInfoDto();
        // CLICKBOX with an empty URL is the default; MedicusTest changes both on this same object
        // after setup.
        aisInfoDto.setAisType("CLICKBOX");
        aisInfoDto.setAisUrl("");
        aisInfoDto.setDataSource(dataSource);
        aisInfoDto.setRepositoryBase(new RepositoryBase(dataSource));
        jdbc = new JdbcTemplate(dataSource);
        service = new ClickboxFileService(aisInfoDto, api);
    }

    /**
     * Signs in and empties the mailbox, since the stand-in service lives as long as the JVM.
     */
    LoggedUserDto login(String mail, String institutionUid) {
        LoggedUserDto user = api.login(mail);
        user.setInstitutionUid(institutionUid);
        // Received mail is trashed from the receiver side and sent mail from the sender side, then
        // everything in the trash is deleted.
        trash(user, EmailBox.INBOX, SecureMailType.RECEIVER);
        trash(user, EmailBox.OUTBOX, SecureMailType.SENDER);
        // Several references are passed as one string joined with &reference=; an empty trash
        // gives an empty string.
        api.deleteTrash(user.getJSessionId(), String.join("&reference=", references(user, EmailBox.TRASH)));
        return user;
    }

    private void trash(LoggedUserDto user, EmailBox box, SecureMailType side) {
        DeleteEmailModel model = new DeleteEmailModel();
        model.setReferences(references(user, box));
        model.setSecureMailType(side);
        api.moveToTrash(model, user.getJSessionId());
    }

    List<String> references(LoggedUserDto user, EmailBox box) {
        return mails(user, box).stream().map(m -> m.getSecureMail().getReference()).collect(Collectors.toList());
    }

    List<SecureMailModel> mails(LoggedUserDto user, EmailBox box) {
        // Lists mail sent since 2000-01-01, at most 1000 per box starting at index 0.
        return api.getMailsFromBox(user.getJSessionId(), box.name(), LocalDateTime.parse("2000-01-01T00:00"), 0, 1000).getSecureMailModels();
    }

    /**
     * An institution INI with its folders under the server folder; extra lines are appended.
     */
    Path institutionIni(String name, String mail, String cgmnumber, String extra) throws IOException {
        // For name "a" this gives the folder a, the INI a.ini, uid A-UID and key key-a; the folder
        // names and A-UID match what the tests check.
        Path dir = server.resolve(name);
        for (String folder : new String[]{"outbox", "archive", "error", "inbox"}) {
            Files.createDirectories(dir.resolve(folder));
        }
        // extra goes after the [dir] entries, so any section it opens (such as [fix]) follows
        // them; the final empty element adds a trailing newline.
        return Files.writeString(server.resolve(name + ".ini"), String.join("\n", "[institution]", "email = " + mail, "cgmnumber = " + cgmnumber,
                "vxinstitutionuid = " + name.toUpperCase() + "-UID", "institutionkey = key-" + name, "language = cs",
                "[dir]", "archive = " + dir.resolve("archive"), "error = " + dir.resolve("error"), "inbox = " + dir.resolve("inbox"), extra, ""));
    }

    /**
     * A copy of an example file in A's outbox folder.
     */
    Path outboxFile(String sample) throws IOException {
        // Reads from example/data relative to the working directory; Files.copy fails if the
        // target exists, so each sample can be copied only once per test.
        return Files.copy(Paths.get("example", "data", sample), server.resolve("a").resolve("outbox").resolve(sample));
    }

    Institutions institution(String uid, String cgmnumber) {
        Institutions institution = new Institutions();
        institution.setVxinstitutionuid(uid);
        institution.setCgmnumber(cgmnumber);
        institution.setInstitutionkey("key");
        institution.setLanguage("cs");
        return institution;
    }

    void downloadInboxB(boolean standalone) {
        service.downloadInbox(institution("B-UID", "CGM002"), aisInfoDto, new ClickboxService(), userB, server.resolve("b").resolve("inbox"), iniB, standalone);
    }

    void downloadInboxA() {
        service.downloadInbox(institution("A-UID", "CGM001"), aisInfoDto, new ClickboxService(), userA, server.resolve("a").resolve("inbox"), iniA, false);
    }

    boolean sendFromA(Path file, String forwardReceiver) {
        return service.sendOutboxFile(iniA, file, userA, forwardReceiver, false, null);
    }

    /**
     * Local date in ISO year-month-day form, the name of the dated archive and error subfolders
     * the tests check.
     */
    String today() {
        return LocalDateTime.now().toLocalDate().toString();
    }
}

/*
 * Builds a throwaway two-institution setup under data/example over an in-memory H2 repository,
 * then drives ClickboxFileService from end to end. Each institution gets outbox, archive, error
 * and inbox folders and an INI file. The participant directory is downloaded and cached into the
 * repository before the service is created. The send from A's outbox runs before B's inbox
 * download. Both sides share one DataSource, so the closing queries and folder walk print what the
 * two calls left behind.
 */
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.h2.jdbcx.JdbcDataSource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Plays the mail server that calls ClickboxFileService: institution A sends a DASTA 3 report (or
 * the file named on the command line) from its outbox, and institution B downloads its inbox.
 * Run from the project folder, which is the server path: its config/clickbox.ini is used.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Path work = Paths.get("data", "example");
        // Clearing the previous run matters: Files.copy without REPLACE_EXISTING throws
        // FileAlreadyExistsException when the INI or report copy already exists.
        FileUtils.deleteDirectory(work.toFile());
        for (String institution : new String[]{"a", "b"}) {
            for (String dir : new String[]{"outbox", "archive", "error", "inbox"}) {
                Files.createDirectories(work.resolve(institution).resolve(dir));
            }
            Files.copy(Paths.get("example", "data", "institution-" + institution + ".ini"), work.resolve(institution + ".ini"));
        }
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after a connection closes;
        // otherwise each new connection would see an empty database. INIT runs the classpath
        // schema script when a connection opens.
        dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:clickbox-schema.sql'");
        AisInfoDto aisInfoDto = new AisInfoDto();
        aisInfoDto.setAisType("CLICKBOX");
        aisInfoDto.setAisUrl("");
        aisInfoDto.setDataSource(dataSource);
        // The repository wraps the same DataSource, so the JdbcTemplate queries at the end read
        // what the service wrote.
        aisInfoDto.setRepositoryBase(new RepositoryBase(dataSource));
        new GrinderConnector().downloadParticipantDirectory();
        GrinderConnector.cacheParticipants(aisInfoDto.getRepositoryBase());
        ClickboxRestApiService api = new ClickboxRestApiService();
        ClickboxFileService service = new ClickboxFileService(aisInfoDto, api);

        LoggedUserDto userA = api.login("nemocnice-a@clickbox.test");
        // These uids are overwritten after login, and B-UID must equal the vxinstitutionuid given
        // to institution B below.
        userA.setInstitutionUid("A-UID");
        LoggedUserDto userB = api.login("laborator-b@clickbox.test");
        userB.setInstitutionUid("B-UID");
        Path report = args.length > 0 ? Paths.get(args[0]) : Paths.get("example", "data", "ds3-report.xml");
        // The report is copied into A's outbox, and the copy returned by Files.copy is what gets
        // sent, so the given file stays untouched.
        Path toSend = Files.copy(report, work.resolve("a").resolve("outbox").resolve(report.getFileName()));
        service.sendOutboxFile(work.resolve("a.ini"), toSend, userA, null, false, null);

        Institutions institutionB = new Institutions();
        institutionB.setVxinstitutionuid("B-UID");
        institutionB.setCgmnumber("CGM002");
        institutionB.setInstitutionkey("key-b");
        institutionB.setLanguage("cs");
        service.downloadInbox(institutionB, aisInfoDto, new ClickboxService(), userB, work.resolve("b").resolve("inbox"), work.resolve("b.ini"), true);

        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        String[][] queries = {{"INBOX", "REFERENCE, SENDER, SENDER_CGMNUMBER, RECEIVER, DATE, ERROR, DASTA"},
                {"ATTACHMENTS", "REFERENCE, ATTACHMENT_REFERENCE, NAME, PATH"}, {"DASTA", "*"}};
        for (String[] query : queries) {
            System.out.println(query[0] + ":");
            jdbc.queryForList("SELECT " + query[1] + " FROM " + query[0]).forEach(row -> System.out.println("  " + row));
        }
        System.out.println("Received files:");
        // Files.walk holds directory handles until it is closed, hence try-with-resources. It also
        // yields the inbox folder and its subfolders, which the filter drops.
        try (Stream<Path> files = Files.walk(work.resolve("b").resolve("inbox"))) {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("  " + file));
        }
    }
}

/*
 * Tests ClickboxFileService.sendOutboxFile for files in institution A's outbox folder, on top of
 * the server, repository and mailboxes that ServiceTestSupport builds for each test. It covers
 * content checksum markers against duplicate sends, DASTA 3 and 4 reports reaching B's mailbox,
 * plain files sent only to a forward receiver, rejections, and routing of reports whose receiver
 * has no mailbox. Rejected files are moved to the institution's error/<today> folder, and an
 * OUTBOX row with STATUS ERROR carries the reason in METADATA. Sent files go to archive/<today>,
 * and a row goes to OUTBOX_INFO.
 */
package com.cz.cgm.clickboxserver.repository;

import com.cz.cgm.clickboxapi.dto.EmailBox;
import com.cz.cgm.clickboxapi.dto.MetaDataDto;
import com.cz.cgm.clickboxapi.dto.SecureMailModel;
import com.cz.cgm.clickboxserver.dasta.dto.Report;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OutboxTest extends ServiceTestSupport {

    @Test
    void checksumMarkerCatchesTheSameContentUntilDeleted() throws IOException {
        Path markers = Files.createDirectories(server.resolve("checksums"));
        Path first = outboxFile("ds3-report.xml");
        // The copy has another name but the same bytes, so the marker is shown to follow content
        // rather than file name.
        Path second = Files.copy(first, server.resolve("copy.xml"));
        String checksum = service.getFileCheckSum(first);
        // No marker exists yet, so the file counts as new.
        assertFalse(service.existsFileInOutboxChecksums(first, checksum, markers.toString()));
        assertTrue(service.createChecksumFile(markers.toString(), checksum));
        assertEquals(checksum, service.getFileCheckSum(second));
        assertTrue(service.existsFileInOutboxChecksums(second, service.getFileCheckSum(second), markers.toString()));
        // createChecksumFile returns false when the marker already exists.
        assertFalse(service.createChecksumFile(markers.toString(), checksum));
        service.deleteChecksumFile(markers.toString(), checksum);
        // After the marker is deleted, the same content is accepted again.
        assertFalse(service.existsFileInOutboxChecksums(second, checksum, markers.toString()));
        // an unreadable file has no checksum and is held back like a duplicate
        assertTrue(service.existsFileInOutboxChecksums(server.resolve("missing.xml"), service.getFileCheckSum(server.resolve("missing.xml")), markers.toString()));
    }

    @Test
    void sendsDasta3AndDasta4Reports() throws IOException {
        // Each sample is copied into A's outbox, sent without a forward receiver, and must then be
        // found in archive/<today> under its own name.
        for (String sample : new String[]{"ds3-report.xml", "ds4-report.xml"}) {
            assertTrue(sendFromA(outboxFile(sample), null));
            assertTrue(Files.exists(server.resolve("a").resolve("archive").resolve(today()).resolve(sample)));
        }
        List<SecureMailModel> received = mails(userB, EmailBox.INBOX);
        assertEquals(2, received.size());
        for (SecureMailModel mail : received) {
            assertEquals("dasta", mail.getSecureMail().getServiceType());
            // Metadata is decrypted with the mail's session key and B's private key; body and
            // subject come from the report.
            MetaDataDto metaData = api.decryptMail(mail.getSessionKey().getCryptedSessionKey(), mail.getSecureMail().getMetaData(), userB.getPrivateKey());
            assertEquals("Rutinní data o pacientovi", metaData.getSubject());
            assertTrue(metaData.getBodyHTMLEditor().contains("7001011234"), metaData.getBodyHTMLEditor());
            assertTrue(metaData.getBodyHTMLEditor().contains("-report.xml"));
        }
        // The first mail yields one reference mapped to a list holding a single downloaded file.
        assertEquals(1, api.downloadFilesFromMessage(Files.createDirectories(server.resolve("download")), userB, received.get(0)).values().iterator().next().size());
        // Both rows are identical, so the order the query returns them in does not matter.
        assertEquals(List.of(Map.of("STATUS", "IMPORTED", "DASTA", true), Map.of("STATUS", "IMPORTED", "DASTA", true)),
                jdbc.queryForList("SELECT STATUS, DASTA FROM OUTBOX_INFO"));
    }

    @Test
    void forwardsAFileThatIsNotDastaOnlyToTheForwardReceiver() throws IOException {
        Path pdf = Files.writeString(server.resolve("a").resolve("outbox").resolve("zprava.pdf"), "%PDF-1.4 zprava");
        // A non-DASTA file is sent only because a forward receiver is given; it arrives with an
        // empty service type and DASTA false.
        assertTrue(sendFromA(pdf, "laborator-b@clickbox.test"));
        List<SecureMailModel> received = mails(userB, EmailBox.INBOX);
        assertEquals(1, received.size());
        assertEquals("", received.get(0).getSecureMail().getServiceType());
        assertEquals(Map.of("STATUS", "IMPORTED", "DASTA", false), jdbc.queryForMap("SELECT STATUS, DASTA FROM OUTBOX_INFO"));

        Path second = Files.writeString(server.resolve("a").resolve("outbox").resolve("druha.pdf"), "%PDF-1.4 druha");
        // The same kind of file without a forward receiver has no receiver, so it is rejected with
        // the reason checked below.
        assertTrue(sendFromA(second, null));
        assertTrue(Files.exists(server.resolve("a").resolve("error").resolve(today()).resolve("druha.pdf")));
        assertEquals("Nelze identifikovat příjemce", jdbc.queryForObject("SELECT METADATA FROM OUTBOX WHERE STATUS = 'ERROR' AND METAKEY = 'druha.pdf'", String.class));

        // a forward receiver with no mailbox, only a MedicalNet alias, is rejected
        Path third = Files.writeString(server.resolve("a").resolve("outbox").resolve("treti.pdf"), "%PDF-1.4 treti");
        assertTrue(sendFromA(third, "MND004"));
        assertRejected("treti.pdf", "Nekompatibilní odesílatel CGM001 a příjemce MND004");
    }

    @Test
    void rejectsBadFilesIntoTheErrorFolderWithTheReason() throws IOException {
        Path outbox = server.resolve("a").resolve("outbox");
        Path text = Files.writeString(outbox.resolve("poznamka.txt"), "text");
        assertTrue(sendFromA(text, "CGM002"));
        assertRejected("poznamka.txt", "Nepovolený typ souboru (TXT)");

        try (RandomAccessFile big = new RandomAccessFile(outbox.resolve("velky.pdf").toFile(), "rw")) {
            // 10485761 bytes is 10 × 1024 × 1024 + 1, one byte over the limit named in the reason.
            big.setLength(10485761);
        }
        assertTrue(sendFromA(outbox.resolve("velky.pdf"), "CGM002"));
        assertRejected("velky.pdf", "Překročena povolená velikost 10 MB");

        String report = Files.readString(outboxFile("ds3-report.xml"));
        // The sample with CGM002 and 87654321 replaced must fail with the same reason as a plain
        // file without a receiver.
        Path unknownReceiver = Files.writeString(outbox.resolve("neznamy.xml"), report.replace("CGM002", "CGM999").replace("87654321", "99999999"));
        assertTrue(sendFromA(unknownReceiver, null));
        assertRejected("neznamy.xml", "Nelze identifikovat příjemce");

        // Cutting the report in half leaves XML that cannot be parsed; the stored reason is then
        // the parser's message, so only its shape is checked.
        Path broken = Files.writeString(outbox.resolve("rozbity.xml"), report.substring(0, report.length() / 2));
        assertTrue(sendFromA(broken, null));
        String parserError = jdbc.queryForObject("SELECT METADATA FROM OUTBOX WHERE METAKEY = 'rozbity.xml'", String.class);
        assertNotEquals("Nelze identifikovat příjemce", parserError);
        assertFalse(parserError.isEmpty() || parserError.startsWith("["));

        Path pdf = Files.writeString(outbox.resolve("zprava.pdf"), "%PDF-1.4");
        Path unknownSender = institutionIni("x", "nikdo@clickbox.test", "CGM999", "");
        // The file sits in A's outbox but is sent with x's INI, so it is rejected into x's error
        // folder.
        assertTrue(service.sendOutboxFile(unknownSender, pdf, userA, "CGM002", false, null));
        assertRejected(server.resolve("x"), "zprava.pdf", "Nelze identifikovat odesílatele");

        pdf = Files.writeString(outbox.resolve("konflikt.pdf"), "%PDF-1.4");
        // y claims A's cgmnumber CGM001 under a different address; the reason names both
        // addresses.
        Path otherMail = institutionIni("y", "jina@clickbox.test", "CGM001", "");
        assertTrue(service.sendOutboxFile(otherMail, pdf, userA, "CGM002", false, null));
        assertRejected(server.resolve("y"), "konflikt.pdf", "Konflikt v identifikaci odesílatele (nemocnice-a@clickbox.test) a instituce (jina@clickbox.test)");

        pdf = Files.writeString(outbox.resolve("tarif.pdf"), "%PDF-1.4");
        Path tariffZero = institutionIni("c", "ordinace-c@clickbox.test", "CGM003", "");
        // C is logged in as its own mailbox; its rejection is about its tariff.
        assertTrue(service.sendOutboxFile(tariffZero, pdf, api.login("ordinace-c@clickbox.test"), "CGM002", false, null));
        assertRejected(server.resolve("c"), "tarif.pdf", "Tarif odesílatele (ordinace-c@clickbox.test) neumožňuje odeslat zprávu");
        // None of the rejected files reached B.
        assertTrue(mails(userB, EmailBox.INBOX).isEmpty());
    }

    private void assertRejected(String file, String reason) {
        assertRejected(server.resolve("a"), file, reason);
    }

    /**
     * queryForMap throws unless exactly one OUTBOX row has this METAKEY, and the Map.of comparison
     * requires STATUS ERROR and exactly this reason.
     */
    private void assertRejected(Path institutionDir, String file, String reason) {
        assertTrue(Files.exists(institutionDir.resolve("error").resolve(today()).resolve(file)), file);
        assertEquals(Map.of("STATUS", "ERROR", "METADATA", reason), jdbc.queryForMap("SELECT STATUS, METADATA FROM OUTBOX WHERE METAKEY = ?", file));
    }

    @Test
    void routesThroughMedicalNetWhenTheReceiverHasNoMailbox() throws IOException {
        Path outbox = server.resolve("a").resolve("outbox");
        String report = Files.readString(outboxFile("ds3-report.xml"));
        // The report names MND004 as receiver, which has no mailbox in the participant directory.
        Path file = Files.writeString(outbox.resolve("mnet.xml"), report.replace("CGM002", "MND004"));
        assertTrue(sendFromA(file, null));
        assertFalse(Files.exists(file));
        // mnetarchiv and mnetout resolve to data/... through the [dir] entries that setUpServer
        // writes into the config; the archive is kept per institution UID.
        Path archived = server.resolve("data").resolve("mnetarchiv").resolve("A-UID").resolve("mnet.xml");
        assertEquals(report.replace("CGM002", "MND004"), Files.readString(archived));
        // The copy in mnetout is rewritten: its sender becomes MNA001 while the receiver stays
        // MND004.
        Report routed = (Report) ClickboxFileService.parseDasta(server.resolve("data").resolve("mnetout").resolve("mnet.xml"), false).get("report");
        assertEquals("MNA001", routed.getSender().getCgmNumber());
        assertEquals("MND004", routed.getReceiver().getCgmNumber());
        // Routing neither sends a mail nor records an error, so OUTBOX stays empty.
        assertTrue(jdbc.queryForList("SELECT * FROM OUTBOX").isEmpty());
    }
}

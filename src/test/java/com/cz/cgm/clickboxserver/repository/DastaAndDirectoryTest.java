/*
 * Checks report parsing and directory lookups in ClickboxFileService against sample files and the
 * directory that ServiceTestSupport prepares under its server path. parseDasta is expected to
 * return a map with a "report" entry on success, an "error" list on failure, or nothing at all for
 * a file that is not XML. getParticipantInfo takes a code followed by ICO, ICP and ICZ, and it
 * must return null when no single entry matches but throw when the directory itself cannot be
 * read.
 */
package com.cz.cgm.clickboxserver.repository;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.repository.dto.Participant;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server path and the participant directory come from ServiceTestSupport.
 */
class DastaAndDirectoryTest extends ServiceTestSupport {

    @Test
    void parsesDasta3AndDasta4Reports() {
        // The same assertions run on a sample of each format, so both parsers must fill the same
        // Report fields.
        for (String sample : new String[]{"ds3-report.xml", "ds4-report.xml"}) {
            Map<String, Object> parsed = ClickboxFileService.parseDasta(Paths.get("example", "data", sample), true);
            Report report = (Report) parsed.get("report");
            assertFalse(parsed.containsKey("error"));
            // The report keeps the parsed file's own name.
            assertEquals(sample, report.getFileName());
            // The version is read from the file, so it differs between the two samples.
            assertEquals(sample.startsWith("ds3") ? "03.21.02" : "04.22.01", report.getVersion());
            assertEquals("R", report.getReportType());
            assertEquals("RNN20240115_0001", report.getReportNumber());
            // The sender's identifiers are compared in the order ICO, ICP, ICZ, then code.
            assertEquals(List.of("11223344", "22222222", "11111111", "CGM001"), List.of(report.getSender().getIco(), report.getSender().getIcp(), report.getSender().getIcz(), report.getSender().getCgmNumber()));
            // The receiver is compared on ICP, ICZ and code only.
            assertEquals(List.of("87654321", "12345678", "CGM002"), List.of(report.getReceiver().getIcp(), report.getReceiver().getIcz(), report.getReceiver().getCgmNumber()));
            Report.Patient patient = report.getPatient();
            // Every patient field is a string here, the birth date included; the SSN also serves
            // as the patient's LoIs id.
            assertEquals(List.of("Jan", "Novák", "Ing.", "Ph.D.", "7001011234", "M", "1970-01-01", "7001011234"), List.of(patient.getPatientFirstName(), patient.getPatientLastName(),
                    patient.getPatientPrefix(), patient.getPatientSuffix(), patient.getPatientSSN(), patient.getPatientSex(), patient.getPatientDateOfBirth(), patient.getPatientIdLoIs()));
        }
    }

    @Test
    void answersErrorsForABrokenOrForeignFileAndNothingForAFileThatIsNotXml() throws IOException {
        // The XML breaks off after the opening tags, so parsing fails: no report and exactly one
        // error.
        Path broken = Files.writeString(server.resolve("broken.xml"), "<dasta><is>");
        Map<String, Object> parsed = ClickboxFileService.parseDasta(broken, false);
        assertFalse(parsed.containsKey("report"));
        assertEquals(1, ((List<?>) parsed.get("error")).size());

        // A well-formed file with a patient block but no receiver block gets this particular
        // message.
        Path noReceiver = Files.writeString(server.resolve("no-pm.xml"), "<dasta id_soubor=\"1\"><is><ip id_pac=\"1\"/></is></dasta>");
        assertEquals(List.of("Chybí blok pm (příjemce)"), ClickboxFileService.parseDasta(noReceiver, false).get("error"));
        // A file with a different root element is an error, not an empty result, even though it is
        // XML.
        Path otherRoot = Files.writeString(server.resolve("other.xml"), "<!DOCTYPE x SYSTEM \"x.dtd\"><faktura/>");
        assertTrue(ClickboxFileService.parseDasta(otherRoot, false).containsKey("error"));
        // Content that is not XML yields an empty map, with neither a report nor an error.
        assertTrue(ClickboxFileService.parseDasta(Files.writeString(server.resolve("a.pdf"), "%PDF"), false).isEmpty());
    }

    @Test
    void looksUpParticipantsByAliasCgmNumberEmailAndIcp() {
        // A MedicalNet alias resolves to the Clickbox entry that carries it.
        assertEquals("CGM001", ClickboxFileService.getParticipantInfo("MNA001", null, null, null).getClickbox().getCgmnumber());
        assertEquals("Laboratoř B", ClickboxFileService.getParticipantInfo("CGM002", null, null, null).getClickbox().getZarizeni());
        // An e-mail address is accepted in the code position as well.
        Participant byEmail = ClickboxFileService.getParticipantInfo("ordinace-c@clickbox.test", null, null, null);
        assertEquals("0", byEmail.getClickbox().getTarif());
        // This entry has no MedicalNet part, so that object stays null.
        assertNull(byEmail.getMedicalNet());
        // An entry known only by its MedicalNet alias is still found.
        assertEquals("MND004", ClickboxFileService.getParticipantInfo("MND004", null, null, null).getMedicalNet().getAlias());
        // the code wins over the identifiers; an unknown code falls back to them
        assertEquals("CGM001", ClickboxFileService.getParticipantInfo("CGM001", null, "87654321", null).getClickbox().getCgmnumber());
        // The unknown code is skipped, and the ICP and ICZ of the second entry select it.
        assertEquals("CGM002", ClickboxFileService.getParticipantInfo("CGM999", "44332211", "87654321", "12345678").getClickbox().getCgmnumber());
        // two entries share an IČP: only a narrowing IČZ or IČO gives exactly one
        assertNull(ClickboxFileService.getParticipantInfo(null, null, "55555555", null));
        // An ICO that matches neither of the two entries does not narrow the search, so the result
        // is still null.
        assertNull(ClickboxFileService.getParticipantInfo(null, "55500000", "55555555", null));
        // The ICZ picks the single entry among those sharing the ICP.
        assertEquals("CGM006", ClickboxFileService.getParticipantInfo(null, null, "55555555", "55500002").getClickbox().getCgmnumber());
        // An ICZ without an ICP finds nothing, even though it belongs to a known entry.
        assertNull(ClickboxFileService.getParticipantInfo(null, null, null, "12345678"));
        // getParticipants must list exactly these five codes in this order.
        assertEquals(List.of("CGM001", "CGM002", "CGM003", "CGM005", "CGM006"),
                ClickboxFileService.getParticipants().stream().map(p -> p.getCgmnumber()).collect(Collectors.toList()));
    }

    @Test
    void aBrokenDirectoryIsAnErrorNotANoMatch() throws IOException {
        // This directory entry lacks its Clickbox part, which the lookup must report by throwing.
        Files.writeString(Paths.get(Config.getServerPath(), "data", "participants.xml"), "<Participants><Participant><MedicalNet/></Participant></Participants>");
        assertThrows(ClickboxException.class, () -> ClickboxFileService.getParticipantInfo("CGM001", null, null, null));
    }
}

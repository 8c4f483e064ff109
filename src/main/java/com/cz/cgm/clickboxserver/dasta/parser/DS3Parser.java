/*
 * Parses a file into a DOM with the builder from newDocumentBuilder, checks the root element and
 * requires the sender is and receiver pm blocks. Only then does it build a Report from root
 * attributes, both blocks and the first ip element. Validation problems are gathered in one list,
 * and the parse stops at the first stage that fails. firstChild, attribute and text answer null
 * instead of throwing, so absent parts of a valid file become null fields.
 */
package com.cz.cgm.clickboxserver.dasta.parser;

import com.cz.cgm.clickboxserver.dasta.dto.Report;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reads the header of a DASTA 3 file (DS4Parser shares the implementation). No DTD or XSD is ever
 * loaded. The answer holds "report" for a usable file, otherwise "error" with a list of messages.
 */
public class DS3Parser {
    private static final Logger logger = LoggerFactory.getLogger(DS3Parser.class);

    /**
     * @param original               the original file, its name goes to Report.fileName
     * @param copy                   the copy that is actually read
     * @param withoutSchemaReference true when the file names neither a DTD nor an XSD; the root
     *                               dasta is then accepted in any namespace (DS3 or DS4)
     */
    public Map<String, Object> parseXML(Path original, Path copy, boolean withoutSchemaReference) throws IOException {
        // The flag is passed on as anyNamespace; DS4Parser calls parse with true directly.
        return parse(original, copy, withoutSchemaReference);
    }

    protected Map<String, Object> parse(Path original, Path copy, boolean anyNamespace) throws IOException {
        Map<String, Object> result = new HashMap<>();
        List<String> errors = new ArrayList<>();
        Document document;
        try {
            // Only the copy is opened; the original path serves for the log message and
            // Report.fileName.
            document = newDocumentBuilder().parse(copy.toFile());
        } catch (SAXException e) {
            logger.error(String.format("parseXML - chybné XML %s (%s)", original, e.getMessage()));
            errors.add(e.getMessage());
            result.put("error", errors);
            return result;
        }
        Element root = document.getDocumentElement();
        // getLocalName drops any prefix, so ds:dasta passes this check; DS3 mode then rejects it
        // through the namespace test.
        if (!"dasta".equals(root.getLocalName())) {
            errors.add(String.format("Kořenový element %s není dasta", root.getTagName()));
        } else if (!anyNamespace && Objects.nonNull(root.getNamespaceURI())) {
            errors.add(String.format("Kořenový element dasta souboru DASTA 3 nesmí mít jmenný prostor (%s)", root.getNamespaceURI()));
        }
        // Returning here keeps a wrong root from also being reported as missing is and pm.
        if (!errors.isEmpty()) {
            result.put("error", errors);
            return result;
        }
        Element is = firstChild(root, "is");
        Element pm = firstChild(root, "pm");
        // Both blocks are checked before returning, so a file lacking both answers two messages.
        if (Objects.isNull(is)) {
            errors.add("Chybí blok is (odesílatel)");
        }
        if (Objects.isNull(pm)) {
            errors.add("Chybí blok pm (příjemce)");
        }
        if (!errors.isEmpty()) {
            result.put("error", errors);
            return result;
        }
        // Attributes absent from the file give null fields rather than failing.
        Report report = Report.builder()
                .reportNumber(attribute(root, "id_soubor"))
                .version(attribute(root, "verze_ds"))
                .reportType(attribute(root, "ur"))
                .priority(attribute(root, "ur"))
                .fileName(original.getFileName().toString())
                .sender(subject(is))
                .receiver(subject(pm))
                .patient(patient(document))
                .build();
        result.put("report", report);
        return result;
    }

    /** A namespace-aware DOM builder that loads no external DTD and reports no errors on stderr. */
    public static DocumentBuilder newDocumentBuilder() throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            factory.setXIncludeAware(false);
            // No external DTD is fetched and external entities are not expanded, so a DOCTYPE
            // pointing at an unreachable file still parses.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // quiet: no "[Fatal Error]" on stderr, the exception carries the message
            builder.setErrorHandler(new DefaultHandler());
            return builder;
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Report.Subject subject(Element block) {
        Report.Subject subject = new Report.Subject();
        subject.setIco(attribute(block, "ico"));
        subject.setIcz(attribute(block, "icz"));
        subject.setIcp(attribute(block, "icp"));
        // firstChild accepts a null parent, so a block without as yields a null cgmNumber instead
        // of an exception.
        subject.setCgmNumber(text(firstChild(firstChild(block, "as"), "vnitrni")));
        return subject;
    }

    private static Report.Patient patient(Document document) {
        Report.Patient patient = new Report.Patient();
        // The * wildcard matches ip in any namespace anywhere in the document, and the first in
        // document order is used.
        NodeList ips = document.getElementsByTagNameNS("*", "ip");
        // No ip element leaves every patient field null.
        if (ips.getLength() == 0) {
            return patient;
        }
        Element ip = (Element) ips.item(0);
        patient.setPatientFirstName(text(firstChild(ip, "jmeno")));
        patient.setPatientLastName(text(firstChild(ip, "prijmeni")));
        patient.setPatientPrefix(text(firstChild(ip, "titul_pred")));
        patient.setPatientSuffix(text(firstChild(ip, "titul_za")));
        patient.setPatientSSN(text(firstChild(ip, "rodcis")));
        patient.setPatientSex(text(firstChild(ip, "sex")));
        patient.setPatientDateOfBirth(text(firstChild(ip, "dat_dn")));
        patient.setPatientIdLoIs(attribute(ip, "id_pac"));
        return patient;
    }

    /** First child element with this local name, in any namespace; null when there is none. */
    public static Element firstChild(Element parent, String localName) {
        if (Objects.isNull(parent)) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // getLocalName is non-null here because the builder is namespace aware. Only direct
            // children are searched, not deeper descendants.
            if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String attribute(Element element, String name) {
        // getAttribute answers "" for an absent attribute; hasAttribute turns that case into null.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static String text(Element element) {
        // getTextContent joins the text of all descendants, so nested markup is flattened before
        // trimming.
        return Objects.isNull(element) ? null : element.getTextContent().trim();
    }
}

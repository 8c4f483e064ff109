package com.cz.cgm.clickboxserver.dasta.modifier;

import com.cz.cgm.clickboxserver.dasta.parser.DS3Parser;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Rewrites the internal address (as/vnitrni) of the sender "is" or receiver "pm" block of a DASTA
 * file in place.
 */
public class DSModifier {
    private static final Logger logger = LoggerFactory.getLogger(DSModifier.class);

    /**
     * Sets the text of block/as/vnitrni (the first "is", or "pm") to code, creating vnitrni and as
     * (typ="I", internal agreement) when missing. A file that is not DASTA XML (other extension,
     * not well-formed XML, root not dasta) is left alone and answers true. False only when a DASTA
     * file can't be read or written.
     */
    public static boolean modifyDS3(Path file, String block, String code) {
        // The check ignores case, so "report.XML" is treated as XML.
        if (!FilenameUtils.getExtension(file.toString()).equalsIgnoreCase("xml")) {
            return true;
        }
        Document document;
        try {
            // DS3Parser's builder, so no external DTD is fetched while reading.
            document = DS3Parser.newDocumentBuilder().parse(file.toFile());
        } catch (SAXException e) {
            logger.warn(String.format("modifyDS3 - soubor %s není platné XML, ponechán beze změny (%s)", file, e.getMessage()));
            return true;
        } catch (Exception e) {
            logger.error(String.format("modifyDS3 - nelze načíst %s (%s)", file, e.getMessage()));
            return false;
        }
        Element root = document.getDocumentElement();
        // getLocalName works because the builder is namespace-aware; DS3 and DS4 roots both pass.
        if (!"dasta".equals(root.getLocalName())) {
            return true;
        }
        // Only the first block of that name is changed.
        Element blockElement = DS3Parser.firstChild(root, block);
        if (Objects.isNull(blockElement)) {
            logger.warn(String.format("modifyDS3 - v souboru %s chybí blok %s, ponechán beze změny", file, block));
            return true;
        }
        Element as = DS3Parser.firstChild(blockElement, "as");
        if (Objects.isNull(as)) {
            as = createLike(document, blockElement, "as");
            as.setAttribute("typ", "I");
            blockElement.insertBefore(as, blockElement.getFirstChild());
        }
        Element vnitrni = DS3Parser.firstChild(as, "vnitrni");
        if (Objects.isNull(vnitrni)) {
            vnitrni = createLike(document, as, "vnitrni");
            // A new vnitrni goes after any existing children of as.
            as.appendChild(vnitrni);
        }
        // setTextContent replaces all children of vnitrni, including nested elements.
        vnitrni.setTextContent(code);
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The declared encoding is kept; a file without a declaration is written as UTF-8.
            String encoding = Objects.nonNull(document.getXmlEncoding()) ? document.getXmlEncoding() : "UTF-8";
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            DocumentType doctype = document.getDoctype();
            // The DOCTYPE is written back only when it has a system id; a public id alone is
            // dropped.
            if (Objects.nonNull(doctype) && Objects.nonNull(doctype.getSystemId())) {
                if (Objects.nonNull(doctype.getPublicId())) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
                }
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
            }
            // without this the JDK transformer writes standalone="no" into the declaration
            document.setXmlStandalone(true);
            // Serialised to memory first, so a failed transform leaves the file on disk untouched.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            // Overwrites the original file in place.
            Files.write(file, out.toByteArray());
        } catch (Exception e) {
            logger.error(String.format("modifyDS3 - nelze zapsat %s (%s)", file, e.getMessage()));
            return false;
        }
        return true;
    }

    /** A new element in the parent's namespace and with its prefix. */
    private static Element createLike(Document document, Element parent, String localName) {
        String prefix = parent.getPrefix();
        // Without a prefix the bare local name is used, in the parent's namespace, which may be
        // none.
        return document.createElementNS(parent.getNamespaceURI(), Objects.isNull(prefix) ? localName : prefix + ":" + localName);
    }
}

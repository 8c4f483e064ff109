package com.cz.cgm.clickboxserver.common.util;

import com.cz.cgm.clickboxserver.dasta.parser.DS3Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.Objects;

/**
 * HTML mail bodies: a DASTA file rendered with the DS3 or DS4 stylesheet (classpath xsl/), and a
 * list of attachment names.
 */
public class HtmlCreator {
    private static final Logger logger = LoggerFactory.getLogger(HtmlCreator.class);

    /** Renders the file at path as an HTML fragment; "" on any failure. The DTD is never loaded. */
    public String createHtmlBodyFromXsl(String path, boolean isDasta4) {
        // Only these two stylesheets exist; any non-DASTA-4 file uses the DS3 one.
        String xsl = isDasta4 ? "xsl/dasta4.xsl" : "xsl/dasta3.xsl";
        try (InputStream xslStream = HtmlCreator.class.getClassLoader().getResourceAsStream(xsl)) {
            // getResourceAsStream answers null when the stylesheet is not on the classpath.
            if (Objects.isNull(xslStream)) {
                logger.error(String.format("createHtmlBodyFromXsl - šablona %s nenalezena", xsl));
                return "";
            }
            // Transformer objects are not thread-safe, so a new one is built on every call.
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xslStream));
            StringWriter writer = new StringWriter();
            // Parsed with DS3Parser's builder, so no external DTD or entity is fetched before the
            // transform.
            transformer.transform(new DOMSource(DS3Parser.newDocumentBuilder().parse(new File(path))), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            logger.error(String.format("createHtmlBodyFromXsl - chyba při převodu %s (%s)", path, e.getMessage()));
            // Callers get an empty body instead of an exception.
            return "";
        }
    }

    /** A short HTML list of the names, HTML-escaped; "" for no names. */
    public static String createHtmlListOfAttachments(List<String> names) {
        if (Objects.isNull(names) || names.isEmpty()) {
            return "";
        }
        StringBuilder html = new StringBuilder("<p>Přílohy:</p><ul>");
        // Each name is escaped, so a file name holding < or & can't break the markup.
        names.forEach(name -> html.append("<li>").append(escape(name)).append("</li>"));
        return html.append("</ul>").toString();
    }

    private static String escape(String text) {
        if (Objects.isNull(text)) {
            return "";
        }
        // & is replaced first; otherwise the & of an inserted &lt; would be escaped again: "a<b"
        // gives "a&lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}

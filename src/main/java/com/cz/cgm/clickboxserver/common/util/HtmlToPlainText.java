/*
 * Walks the jsoup tree once, depth first: text nodes are appended, br adds a newline, and block
 * elements call lineBreak on entry and on exit. The two regex passes then tidy the whitespace.
 */
package com.cz.cgm.clickboxserver.common.util;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

import java.util.Set;

/**
 * Plain text of an HTML element: block elements on their own lines, br as a line break.
 */
public class HtmlToPlainText {
    private static final Set<String> BLOCKS = Set.of("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "tr",
            "ul", "ol", "table", "dt", "dd", "pre", "blockquote");

    /**
     * For <p>a</p><p>b</p>, entering the first p does nothing on an empty buffer and its exit
     * gives "a\n". The second p adds nothing after that newline, and the result trims to "a\nb".
     */
    public String getPlainText(Element element) {
        StringBuilder text = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                if (node instanceof TextNode) {
                    text.append(((TextNode) node).text());
                } else if ("br".equals(node.nodeName())) {
                    text.append('\n');
                } else if (BLOCKS.contains(node.nodeName())) {
                    lineBreak(text);
                }
            }

            @Override
            public void tail(Node node, int depth) {
                if (BLOCKS.contains(node.nodeName())) {
                    lineBreak(text);
                }
            }
        }, element);
        // spaces around line ends go, and at most one blank line is kept
        return text.toString().replaceAll("[ \\t\\u00A0]*\\n[ \\t\\u00A0]*", "\n").replaceAll("\\n{3,}", "\n\n").trim();
    }

    private static void lineBreak(StringBuilder text) {
        while (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
            text.setLength(text.length() - 1);
        }
        // No break is added at the start or after one already there, so nested blocks such as li
        // inside ul give one newline, not several.
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            text.append('\n');
        }
    }
}

package com.cz.cgm.clickboxserver.dasta.parser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * Reads the header of a DASTA 4 file (root ds:dasta in any namespace). Same rules as DS3Parser.
 */
public class DS4Parser extends DS3Parser {

    /**
     * The root dasta is always accepted in any namespace, including none.
     */
    public Map<String, Object> parseXML(Path original, Path copy) throws IOException {
        return parse(original, copy, true);
    }
}

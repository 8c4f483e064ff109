// Stand-in for the secure-mail service's client library (CheckFileSum), which can't be had here: only the members this project calls.
package com.cz.cgm.clickboxapi.nevil.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class CheckFileSum {
    /**
     * The SHA-256 digest of the content, in hex.
     */
    public static String generateChecksum(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

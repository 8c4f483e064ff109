/*
 * True for null or a zero-length string; whitespace counts as content.
 */
package com.cz.cgm.clickboxserver.core;

public class ServerUtils {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}

/*
 * isBlank treats null, empty and whitespace-only text as blank, and trimToEmpty maps null to an
 * empty string, so callers need no null check.
 */
package com.taltanix.daijia.consumer.tcyjclient.utils;

/**
 * Null-safe text checks.
 */
public class StringUtils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static String trimToEmpty(String text) {
        return text == null ? "" : text.trim();
    }
}

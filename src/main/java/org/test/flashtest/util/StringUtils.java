package org.test.flashtest.util;

/**
 * Null-safe string checks and edits used across the app.
 */
public class StringUtils {

    /**
     * True for a string that is neither null nor empty.
     */
    public static boolean isNotNull(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        if (s == null || prefix == null) {
            return false;
        }
        return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        if (s == null || suffix == null || suffix.length() > s.length()) {
            return false;
        }
        return s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean containsIgnoreCase(String s, String part) {
        if (s == null || part == null) {
            return false;
        }
        return s.toLowerCase().contains(part.toLowerCase());
    }

    /**
     * Replaces every occurrence of the literal target (not a regular expression).
     */
    public static String replaceAll(String s, String target, String replacement) {
        if (s == null || !isNotNull(target)) {
            return s;
        }
        return s.replace(target, replacement);
    }

    /**
     * Drops every trailing occurrence of c: "a/b//" with '/' gives "a/b".
     */
    public static String trimEnd(String s, char c) {
        if (s == null) {
            return null;
        }
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == c) {
            end--;
        }
        return s.substring(0, end);
    }
}

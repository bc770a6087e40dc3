/*
 * Zip charset choices: the entries of R.array.ftpencoding are labels such as "Unicode (UTF-8)",
 * and the archivers need the charset name between the brackets.
 */
package org.test.flashtest.pref;

public class ZipPreference {

    /** "Korean (EUC-KR)" gives "EUC-KR"; a label without brackets is taken as the name itself. */
    public static String toCharset(String label) {
        if (label == null) {
            return null;
        }
        int open = label.lastIndexOf('(');
        int close = label.lastIndexOf(')');
        if (open >= 0 && close > open + 1) {
            return label.substring(open + 1, close).trim();
        }
        return label.trim();
    }
}

/*
 * Zip charset choices: an entry of R.array.ftpencoding is a charset name ("EUC-KR") or a label
 * with the name in brackets ("Korean (EUC-KR)"); the archivers need the name itself.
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

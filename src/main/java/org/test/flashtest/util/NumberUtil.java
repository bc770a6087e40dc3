/*
 * Formats counts with a comma between each group of three digits, e.g. 1234567 -> "1,234,567".
 */
package org.test.flashtest.util;

import java.util.Locale;

public class NumberUtil {

    public static String toThousandCommaText(int value) {
        return toThousandCommaText((long) value);
    }

    public static String toThousandCommaText(long value) {
        return String.format(Locale.US, "%,d", value);
    }
}

/*
 * Input rules of the converter keypad. A typed value is the text of the value field without its
 * grouping commas: an optional leading '-', digits, at most one radix point, and in a fraction
 * ("1/2") a numerator and a denominator. normalize turns such a value into a plain decimal string
 * with '.' as the point, which UnitConverter.convert takes.
 */
package yi;

import java.math.BigDecimal;
import java.math.MathContext;

public class NumberInputs {
    /**
     * At most 15 digits in all (what a double shows exactly) and 9 after the point (what the
     * converter screen's number format shows).
     */
    private static final int MAX_DIGITS = 15;
    private static final int MAX_FRACTION_DIGITS = 9;

    public static char radixPoint = '.';

    public static void setRadixPoint(char point) {
        radixPoint = point;
    }

    /**
     * True for an integer zero, "0" or "-0", which the next digit replaces. "0." is not zero here:
     * a digit typed after the point is appended.
     */
    public static boolean isZero(String value) {
        String digits = isNegative(value) ? value.substring(1) : value;
        return !digits.isEmpty() && digits.replace("0", "").isEmpty();
    }

    public static boolean isNegative(String value) {
        return value.startsWith("-");
    }

    public static boolean isFraction(String value) {
        return value.indexOf('/') >= 0;
    }

    public static boolean canAppendDigit(String value) {
        if (isZero(value)) {
            return true;
        }
        int digits = 0;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) {
                digits++;
            }
        }
        String lastNumber = value.substring(value.indexOf('/') + 1);
        int point = lastNumber.indexOf(radixPoint);
        return digits < MAX_DIGITS && (point < 0 || lastNumber.length() - point - 1 < MAX_FRACTION_DIGITS);
    }

    /**
     * "12." gives "12", "-0" gives "0", "1/4" gives "0.25".
     *
     * @throws NumberFormatException with a readable message when the value is no number
     */
    public static String normalize(String value) {
        String plain = value.replace(radixPoint, '.');
        int slash = plain.indexOf('/');
        if (slash < 0) {
            return parse(plain).toPlainString();
        }
        BigDecimal denominator = parse(plain.substring(slash + 1));
        if (denominator.signum() == 0) {
            throw new NumberFormatException("Division by zero: " + value);
        }
        return parse(plain.substring(0, slash)).divide(denominator, MathContext.DECIMAL64)
                .stripTrailingZeros().toPlainString();
    }

    private static BigDecimal parse(String number) {
        try {
            return new BigDecimal(number);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Not a number: " + number);
        }
    }
}

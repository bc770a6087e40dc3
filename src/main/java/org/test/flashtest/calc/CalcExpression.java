/*
 * Evaluates what the calculator keys can type: decimal numbers, the operators + - × ÷ (also * and
 * / from pasted text) with the usual precedence, left to right, and a sign in front of a number.
 * Grouping commas, spaces and the display's line breaks are ignored. Arithmetic is decimal
 * (BigDecimal), so 0.1+0.2 gives 0.3; quotients keep 16 significant digits.
 */
package org.test.flashtest.calc;

import java.math.BigDecimal;
import java.math.MathContext;

public class CalcExpression {
    private final String text;
    private int pos;

    private CalcExpression(String text) {
        this.text = text;
    }

    /**
     * @throws ArithmeticException on a division by zero
     * @throws IllegalArgumentException when the text is not a complete expression, e.g. "12+"
     */
    public static BigDecimal evaluate(String expression) {
        CalcExpression parser = new CalcExpression(expression.replaceAll("[,\\s]", ""));
        if (parser.text.isEmpty()) {
            throw new IllegalArgumentException("empty expression");
        }
        BigDecimal value = parser.sum();
        if (parser.pos < parser.text.length()) {
            throw new IllegalArgumentException("unexpected '" + parser.text.charAt(parser.pos) + "'");
        }
        return value;
    }

    /**
     * The plain digits of a result, at most 15 significant, without trailing zeros: 24, 0.5, -3.
     */
    public static String format(BigDecimal value) {
        return value.round(new MathContext(15)).stripTrailingZeros().toPlainString();
    }

    private BigDecimal sum() {
        BigDecimal value = product();
        while (pos < text.length()) {
            char op = text.charAt(pos);
            if (op == '+') {
                pos++;
                value = value.add(product());
            } else if (op == '-') {
                pos++;
                value = value.subtract(product());
            } else {
                break;
            }
        }
        return value;
    }

    private BigDecimal product() {
        BigDecimal value = signed();
        while (pos < text.length()) {
            char op = text.charAt(pos);
            if (op == '×' || op == '*') {
                pos++;
                value = value.multiply(signed());
            } else if (op == '÷' || op == '/') {
                pos++;
                BigDecimal divisor = signed();
                if (divisor.signum() == 0) {
                    throw new ArithmeticException("division by zero");
                }
                value = value.divide(divisor, MathContext.DECIMAL64);
            } else {
                break;
            }
        }
        return value;
    }

    private BigDecimal signed() {
        if (pos < text.length() && text.charAt(pos) == '-') {
            pos++;
            return signed().negate();
        }
        if (pos < text.length() && text.charAt(pos) == '+') {
            pos++;
            return signed();
        }
        return number();
    }

    private BigDecimal number() {
        int start = pos;
        boolean point = false;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '.' && !point) {
                point = true;
            } else if (c < '0' || c > '9') {
                break;
            }
            pos++;
        }
        String digits = text.substring(start, pos);
        if (digits.isEmpty() || digits.equals(".")) {
            throw new IllegalArgumentException(pos < text.length()
                    ? "unexpected '" + text.charAt(pos) + "'" : "missing number");
        }
        return new BigDecimal(digits);
    }
}

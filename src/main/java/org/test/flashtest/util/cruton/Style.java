/*
 * The look of a Crouton: background and text colour and how long it stays on screen.
 */
package org.test.flashtest.util.cruton;

public class Style {
    public static final Style INFO = new Style(0xFF33B5E5, 0xFFFFFFFF, 3000);

    final int backgroundColor;
    final int textColor;
    final int durationMillis;

    private Style(int backgroundColor, int textColor, int durationMillis) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.durationMillis = durationMillis;
    }
}

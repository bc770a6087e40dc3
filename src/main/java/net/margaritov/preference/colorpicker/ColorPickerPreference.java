package net.margaritov.preference.colorpicker;

import android.graphics.Color;

/**
 * Hex texts of colours for the colour picker's hex field: convertToARGB gives "#AARRGGBB",
 * convertToRGB gives "#RRGGBB", convertToColorInt reads either form back.
 */
public class ColorPickerPreference {

    public static String convertToARGB(int color) {
        return String.format("#%08X", color);
    }

    public static String convertToRGB(int color) {
        return String.format("#%06X", color & 0xffffff);
    }

    /**
     * Parses "#RRGGBB" or "#AARRGGBB" (the "#" may be left out); anything else throws
     * IllegalArgumentException (NumberFormatException is one).
     */
    public static int convertToColorInt(String hex) {
        String digits = hex.startsWith("#") ? hex.substring(1) : hex;
        if (digits.length() == 6) {
            return Color.rgb(Integer.parseInt(digits.substring(0, 2), 16), Integer.parseInt(digits.substring(2, 4), 16),
                    Integer.parseInt(digits.substring(4, 6), 16));
        }
        if (digits.length() == 8) {
            return (int) Long.parseLong(digits, 16);
        }
        throw new IllegalArgumentException("not a colour: " + hex);
    }
}

package timeformat;

import java.util.Locale;

/**
 * Writes a stopwatch time as hours, minutes, seconds and milliseconds: 3723004 ms is
 * "01:02:03.004".
 */
public class TimeFormatter {

    public static String format(double millis) {
        long ms = (long) millis;
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }
}

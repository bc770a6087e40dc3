package dateutil;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar arithmetic of the date calculator. Spans count whole calendar days from the first date
 * to the second (the time of day is ignored) and are negative when the second date is earlier.
 */
public class DateMath {

    private static long midnight(Calendar cal) {
        Calendar c = (Calendar) cal.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static int getDaysBetween(Calendar from, Calendar to) {
        // rounded, so that a day shortened or lengthened by daylight saving time still counts once
        return (int) Math.round((midnight(to) - midnight(from)) / (double) (24L * 60 * 60 * 1000));
    }

    public static int getWeeksBetween(Calendar from, Calendar to) {
        return getDaysBetween(from, to) / 7;
    }

    /** Whole months: 1/31 to 2/28 is 0 months, 1/31 to 3/1 is 1. */
    public static int getMonthsBetween(Calendar from, Calendar to) {
        if (getDaysBetween(from, to) < 0) {
            return -getMonthsBetween(to, from);
        }
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        if (to.get(Calendar.DAY_OF_MONTH) < from.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        return months;
    }

    public static int getYearsBetween(Calendar from, Calendar to) {
        return getMonthsBetween(from, to) / 12;
    }

    /** The date the given number of days after (or, if negative, before) start; start is kept. */
    public static Date addDays(Calendar start, int days) {
        Calendar c = (Calendar) start.clone();
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    public static Calendar toCalendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}

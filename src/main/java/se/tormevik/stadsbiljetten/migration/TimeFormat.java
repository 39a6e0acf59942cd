/*
 * Formats epoch-millisecond timestamps as text in the app's configured time zone or in UTC, and
 * shifts timestamps by a zone's offset. Each formatter is built per call with an English locale,
 * so no instance is shared between threads.
 */
package se.tormevik.stadsbiljetten.migration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import se.tormevik.stadsbiljetten.config.AppConfig;

public class TimeFormat {
    public static long applyZoneOffset(long timestamp, TimeZone timeZone) {
        long time = timestamp;
        if (timeZone != null) {
            // getOffset includes daylight saving at that instant; a zone at UTC+2 adds 7,200,000
            // ms.
            int offset = timeZone.getOffset(timestamp);
            time += offset;
        }

        return time;
    }

    public static String formatHourMinute(long timestamp) {
        SimpleDateFormat stf = new SimpleDateFormat("HH:mm", new Locale("en"));
        stf.setTimeZone(AppConfig.getInstance().getTimeZone());
        return stf.format(timestamp);
    }

    public static String formatLocalDateTime(long timestamp) {
        // "yyy" still prints the full year, such as four digits, and HH is the 24-hour clock.
        SimpleDateFormat stf = new SimpleDateFormat("yyy-MM-dd HH:mm", new Locale("en"));
        stf.setTimeZone(AppConfig.getInstance().getTimeZone());
        return stf.format(timestamp);
    }

    public static String formatUtcDateTime(long timestamp) {
        SimpleDateFormat stf = new SimpleDateFormat("yyy-MM-dd HH:mm", new Locale("en"));
        stf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return stf.format(timestamp);
    }

    public static int getSecondOfMinute(long timestamp) {
        // Uses the device's default zone; the second of the minute is the same in any zone with a
        // whole-minute offset.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return cal.get(Calendar.SECOND);
    }

    public static String formatTimestamp(long timestamp) {
        return formatUtcDateTime(timestamp);
    }

    public static String formatUtcWithMillis(long timestamp) {
        SimpleDateFormat stf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss:SSS", new Locale("en"));
        stf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return stf.format(timestamp);
    }
}

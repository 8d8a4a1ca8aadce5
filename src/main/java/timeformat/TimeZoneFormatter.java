package timeformat;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows a time-zone id the way the time-zone warning names it: the zone's offset from GMT, e.g.
 * "Asia/Shanghai" -> "GMT+08:00".
 */
public final class TimeZoneFormatter {

    private TimeZoneFormatter() {
    }

    public static String format(String timeZoneId) {
        TimeZone zone = TimeZone.getTimeZone(timeZoneId);
        int offsetMinutes = zone.getRawOffset() / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }
}

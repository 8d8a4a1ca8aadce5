package datetime;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the page's date-times. The pages send them as digits, yyyyMMddHHmmss (e.g.
 * "20210620170000"); that is the pattern taken when none is given.
 */
public final class DateParser {

    public static final String DEFAULT_PATTERN = "yyyyMMddHHmmss";

    private DateParser() {
    }

    /**
     * @return the date, or null for empty text
     * @throws IllegalArgumentException when the text does not fit the pattern
     */
    @Nullable
    public static Date parse(@Nullable String text, @Nullable String pattern, TimeZone timeZone) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(
                TextUtils.isEmpty(pattern) ? DEFAULT_PATTERN : pattern, Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(timeZone);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            throw new IllegalArgumentException(
                    new ParseException("无法解析的时间: " + text, position.getErrorIndex()).getMessage());
        }
        return date;
    }
}

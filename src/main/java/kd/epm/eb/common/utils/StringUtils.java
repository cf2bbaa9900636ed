/*
 * String helpers: emptiness tests that treat null as empty, and a strict date parser.
 */
package kd.epm.eb.common.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    // yyyy-MM-dd or yyyy/MM/dd, optionally followed by HH:mm or HH:mm:ss
    private static final Pattern DATE_PATTERN =
            Pattern.compile("\\d{4}([-/])\\d{1,2}\\1\\d{1,2}( \\d{1,2}:\\d{1,2}(:\\d{1,2})?)?");

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Returns the date the text stands for, or null when it is not a valid date.
     */
    public static Date isDate(String str) {
        if (str == null) {
            return null;
        }
        // Surrounding spaces are ignored; the regex fixes the text's shape before SimpleDateFormat
        // checks that the values form a real date.
        String text = str.trim();
        Matcher matcher = DATE_PATTERN.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        String sep = matcher.group(1);
        // The back-reference forces one separator for both places, so slash text parses with
        // yyyy/MM/dd and mixed separators never match.
        String pattern = "yyyy" + sep + "MM" + sep + "dd";
        if (matcher.group(2) != null) {
            // Group 2 is the time part and group 3 its seconds, choosing HH:mm:ss or HH:mm.
            pattern += matcher.group(3) != null ? " HH:mm:ss" : " HH:mm";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects month 13, or day 31 in a 30-day month, instead of rolling
        // them into the next month.
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text, pos);
        // The parse must consume the whole text, or the result is null.
        return date != null && pos.getIndex() == text.length() ? date : null;
    }
}

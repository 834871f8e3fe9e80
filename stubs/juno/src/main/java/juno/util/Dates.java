// Stand-in for the juno library's Dates: its date formatting and parsing (SimpleDateFormat).
package juno.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Dates {
    public static String format(String pattern, Date date) {return new SimpleDateFormat(pattern).format(date);}

    /** Epoch milliseconds shown as a date. */
    public static String dateFormat(long millis) {return format("yyyy-MM-dd", new Date(millis));}

    /** Null when the text does not match the pattern. */
    public static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}

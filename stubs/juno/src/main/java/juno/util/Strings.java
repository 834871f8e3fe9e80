// Stand-in for the juno library's Strings: its null-safe string helpers.
package juno.util;

public class Strings {
    public static boolean isEmpty(String s) {return s == null || s.isEmpty();}

    public static boolean isNotEmpty(String s) {return !isEmpty(s);}

    public static boolean isBlank(String s) {return s == null || s.isBlank();}

    public static String trim(String s) {return s == null ? null : s.trim();}

    public static String join(Iterable<? extends CharSequence> items, String separator) {return String.join(separator, items);}

    /** The text between the first {@code start} and the next {@code end}; null when either is absent. */
    public static String subStr(String text, String start, String end) {
        int i = text == null ? -1 : text.indexOf(start);
        if (i < 0) return null;
        i += start.length();
        int j = text.indexOf(end, i);
        return j < 0 ? null : text.substring(i, j);
    }
}

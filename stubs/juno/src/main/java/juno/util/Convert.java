// Stand-in for the juno library's Convert: its value conversions to boolean and int.
package juno.util;

public class Convert {
    /** "true"/"false" in any case; anything else (or null) gives {@code def}. */
    public static boolean toBool(String value, boolean def) {
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return def;
    }

    /** A number or a numeric string; null gives 0. */
    public static int toInt(Object value) {
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.parseInt(value.toString().trim());
    }

    public static String toString(int value) {return String.valueOf(value);}
}

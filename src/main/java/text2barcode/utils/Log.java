package text2barcode.utils;

/** Debug log to standard output. */
public class Log {
    public static void d(String message) {System.out.println(message);}

    public static void d(String format, Object... args) {System.out.println(String.format(format, args));}
}

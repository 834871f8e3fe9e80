// Stand-in for the juno library's IOUtils: its stream helpers.
package juno.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    /** Reads to EOF as UTF-8; the stream is left open. */
    public static String readString(InputStream in) throws IOException {return readString(in, "UTF-8");}

    public static String readString(InputStream in, String charsetName) throws IOException {return new String(in.readAllBytes(), charsetName);}

    public static byte[] readByteArray(InputStream in) throws IOException {return in.readAllBytes();}

    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static ByteArrayOutputStream arrayOutputStream() {return new ByteArrayOutputStream();}
}

package text2barcode.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetUtil {

  private CharsetUtil() {
  }

  /** The named charset, or UTF-8 when the name is null, blank or unknown. */
  public static Charset tryResolve(String name) {
    try {
      return Charset.forName(name.trim());
    }
    catch(RuntimeException e) {
      return StandardCharsets.UTF_8;
    }
  }

  public static byte[] toBytes(String text, Charset charset) {
    return text.getBytes(charset);
  }
}

/*
 * Platform helpers: the operating system's name, and opening a URL in the desktop browser, either
 * printing a failure's stack trace (openUrl) or throwing it.
 */
package text2barcode.utils;

import java.awt.Desktop;
import java.net.URI;

public final class SysUtils {

  private SysUtils() {
  }

  /** The operating system's name, e.g. "Linux". */
  public static String platform() {
    return System.getProperty("os.name");
  }

  public static void openUrl(String url) {
    try {
      openUrlException(url);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  public static void openUrlException(String url) throws Exception {
    Desktop.getDesktop().browse(new URI(url));
  }
}

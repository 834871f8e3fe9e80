package text2barcode.utils;

import java.util.ResourceBundle;

/** Texts of the bundle text2barcode/lang/string; arguments fill its %s placeholders. */
public final class Lang {
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("text2barcode/lang/string");

  private Lang() {
  }

  public static String get(String key, Object... args) {
    return String.format(BUNDLE.getString(key), args);
  }
}

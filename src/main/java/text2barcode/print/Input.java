package text2barcode.print;

import java.util.Map;
import java.util.regex.Matcher;

/** Fills the @INPUT('key','prompt') placeholders with the values given for their keys. */
public final class Input {

  private Input() {
  }

  /** Placeholders whose key has no value are left for PrintScript to drop. */
  public static String insertInputsIntoData(String data, Map<String, String> values) {
    return PrintScript.DIRECTIVE.matcher(data).replaceAll(m -> Matcher.quoteReplacement(
        m.group(1).equals("INPUT") && values.containsKey(m.group(2)) ? values.get(m.group(2)) : m.group()));
  }
}

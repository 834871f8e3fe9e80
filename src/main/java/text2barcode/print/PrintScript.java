package text2barcode.print;

import com.dalvitro.sdk.printer.PrinterSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import text2barcode.models.TextLabelFormat;
import text2barcode.print.strategy.PrinterSocketFactory;

/**
 * Label text with directives:
 * <ul>
 *   <li>{@code @PRINTER('name')}: also print to this driver printer;</li>
 *   <li>{@code @PRINTER('connection','address')}: also print to this printer (connection "driver"
 *   or "network");</li>
 *   <li>{@code @FORMAT('name')}: in a CSV row, also print the row with this label format;</li>
 *   <li>{@code @INPUT('key','prompt')}: a value the template supplies (see Input).</li>
 * </ul>
 * The compiled output is the text without its directives; a directive alone on its line takes
 * the line with it.
 */
public class PrintScript {
  static final Pattern DIRECTIVE = Pattern.compile("@(PRINTER|FORMAT|INPUT)\\(\\s*'([^']*)'\\s*(?:,\\s*'([^']*)'\\s*)?\\)");
  private static final Pattern DIRECTIVE_LINE = Pattern.compile("(?m)^[ \\t]*" + DIRECTIVE + "[ \\t]*(?:\\r?\\n|$)");

  public final List<PrinterSocket> printerNames = new ArrayList<>();
  private final String text;

  private PrintScript(String text) {
    this.text = text;
  }

  public static PrintScript parse(String text) {
    PrintScript script = new PrintScript(text);
    extractPrinterNames(text, script.printerNames);
    return script;
  }

  public String compileOutput() {
    return DIRECTIVE.matcher(DIRECTIVE_LINE.matcher(text).replaceAll("")).replaceAll("");
  }

  /** Adds a socket for each @PRINTER; an unknown connection throws IllegalArgumentException. */
  public static void extractPrinterNames(String text, List<PrinterSocket> out) {
    Matcher m = DIRECTIVE.matcher(text);
    while(m.find()) {
      if(m.group(1).equals("PRINTER")) {
        try {
          out.add(m.group(3) == null
              ? PrinterSocketFactory.createByUid(m.group(2), "driver")
              : PrinterSocketFactory.createByUid(m.group(3), m.group(2)));
        }
        catch(Exception e) {
          throw new IllegalArgumentException(m.group() + ": " + e.getMessage(), e);
        }
      }
    }
  }

  /** Adds the stored format named by each @FORMAT; unknown names add nothing. */
  public static void extractLabelFormats(String text, List<TextLabelFormat> out) {
    Matcher m = DIRECTIVE.matcher(text);
    while(m.find()) {
      TextLabelFormat format = m.group(1).equals("FORMAT") ? TextLabelFormat.findByName(m.group(2)) : null;
      if(format != null) {
        out.add(format);
      }
    }
  }
}

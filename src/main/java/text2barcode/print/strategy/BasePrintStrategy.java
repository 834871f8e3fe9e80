package text2barcode.print.strategy;

import com.dalvitro.sdk.printer.PrinterSocket;

import java.util.List;

import text2barcode.models.T2bReplacement;
import text2barcode.models.T2bTemplate;
import text2barcode.print.Input;
import text2barcode.print.PrintListener;
import text2barcode.print.PrintUtils;
import text2barcode.utils.Log;

/**
 * Base class for mode-specific printing strategies.
 * Provides common functionality shared across printing modes.
 */
public abstract class BasePrintStrategy implements PrintStrategy {
  /**
   * Order matters: replacements and prepareData run before input values are inserted, so
   * user-entered text is never rewritten by them. Data and template must be non-null, since the
   * log line reads both.
   */
  @Override
  public final void printRaw(
      List<PrinterSocket> printers,
      String data,
      T2bTemplate t2bTemplate,
      PrintListener listener) throws Exception {
    Log.d("%s.printRaw: len:%s charset:%s", getClass().getSimpleName(), data.length(), t2bTemplate.codepage);

    // Apply all template replacements
    data = T2bReplacement.applyAllReplacements(data, t2bTemplate.replacements);

    // Apply mode-specific preparation
    data = prepareData(data, t2bTemplate);

    // Process input placeholders with current user values
    data = Input.insertInputsIntoData(data, t2bTemplate.textInyection);

    // Print using unified content builder (handles compilation internally)
    PrintUtils.printStringContent(printers, data, t2bTemplate, listener, supportsXmlContent());
  }

  /**
   * Allows subclasses to modify data before printing.
   * Default implementation returns unchanged data.
   *
   * @param data The data to prepare
   * @param t2bTemplate The template being used
   * @return Prepared data
   * @throws Exception if preparation fails
   */
  protected String prepareData(String data, T2bTemplate t2bTemplate) throws Exception {
    // Default hook: the text goes to compilation unchanged.
    return data;
  }

  /**
   * Whether compiled content may be ESC/POS XML to be converted to bytes.
   */
  protected boolean supportsXmlContent() {
    // With false, compiled content is always sent as text in the template's code page, even if it
    // looks like ESC/POS XML.
    return false;
  }
}

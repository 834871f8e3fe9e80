/*
 * Prints text through BasePrintStrategy with ESC/POS XML conversion enabled, and rejects all image
 * printing.
 */
package text2barcode.print.strategy;

import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.printer.PrinterSocket;

import java.util.List;

import text2barcode.models.T2bTemplate;
import text2barcode.print.PrintListener;
import text2barcode.utils.Log;

public class GenericPrintStrategy extends BasePrintStrategy {
  @Override
  protected boolean supportsXmlContent() {
    return true;
  }

  @Override
  public void printGraphics(
      List<PrinterSocket> printers,
      PixelImage image,
      T2bTemplate t2bTemplate,
      PrintListener listener) throws Exception {
    Log.d("GenericPrintStrategy.printGraphics: w:" + image.getWidth() + " h:" + image.getHeight());
    // The dimensions are logged, then every image request fails with this exception and nothing is
    // sent to the printers.
    throw new UnsupportedOperationException("Generic mode does not support images");
  }
}

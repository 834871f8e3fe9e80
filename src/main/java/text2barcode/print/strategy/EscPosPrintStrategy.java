/*
 * Prints images for ESC/POS printers by fitting them to the printable width in dots and keeping
 * their aspect ratio. It then applies the template's image filter, encodes the result as an
 * ESC/POS bit image and sends it wrapped in the template prefix and suffix. Text printing comes
 * from BasePrintStrategy with ESC/POS XML conversion enabled.
 */
package text2barcode.print.strategy;

import com.dalvitro.sdk.escpos.EscPos;
import com.dalvitro.sdk.escpos.image.BitImageConfig;
import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.printer.PrinterSocket;
import com.dalvitro.sdk.util.Unit;

import java.io.ByteArrayOutputStream;
import java.util.List;

import text2barcode.models.T2bTemplate;
import text2barcode.print.PrintListener;
import text2barcode.print.PrintUtils;
import text2barcode.utils.Log;

public class EscPosPrintStrategy extends BasePrintStrategy {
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
    Log.d("EscPosPrintStrategy.printGraphics: w:" + image.getWidth() + " h:" + image.getHeight());

    // Rotation comes first, so the width and height used for scaling are those of the rotated
    // image.
    if(t2bTemplate.imageRotate != 0) {
      image = image.rotate(t2bTemplate.imageRotate);
    }

    // Convert original dimensions from mm to dots (use 72mm as default)
    int maxPrintableWidthPixels = t2bTemplate.w == 0 ? Unit.MM.toDots(72, t2bTemplate.printerDpi) : Unit.MM.toDots(t2bTemplate.w, t2bTemplate.printerDpi);

    // Maintain aspect ratio: calculate height proportionally to width
    int maxPrintableHeightPixels = image.getHeight() * maxPrintableWidthPixels / image.getWidth();

    // The height is scaled by multiplying before dividing; for example, a 400x200 image and a
    // 576-dot width give 200*576/400 = 288 dots.
    var resizedImage = image.createResized(maxPrintableWidthPixels, maxPrintableHeightPixels);
    PrintUtils.applyImageFilter(resizedImage, t2bTemplate);

    // Use try-with-resources to auto-close ByteArrayOutputStream
    try(var imageOut = new ByteArrayOutputStream()) {
      var escpos = new EscPos(imageOut);
      // Initialization bytes come before the image, so every graphics job starts with an ESC/POS
      // init sequence.
      escpos.init();
      escpos.write(resizedImage, new BitImageConfig(127).setJustification(EscPos.Justification.Left_Default));
      // printBinaryGraphics adds the compiled template prefix and suffix around these bytes.
      PrintUtils.printBinaryGraphics(printers, imageOut.toByteArray(), t2bTemplate, listener);
    }
  }

}

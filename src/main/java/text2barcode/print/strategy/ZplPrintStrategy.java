/*
 * This strategy turns one page image into a single ZPL graphic label sized in printer dots at the
 * template's DPI. The bytes then go through PrintUtils with the caller's listener, which may
 * cancel the job or receive its failures.
 */
package text2barcode.print.strategy;

import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.printer.PrinterSocket;
import com.dalvitro.sdk.util.Unit;
import com.dalvitro.sdk.zpl.ZplLabel;

import java.util.List;

import text2barcode.models.T2bTemplate;
import text2barcode.print.PrintListener;
import text2barcode.print.PrintUtils;
import text2barcode.utils.Log;

public class ZplPrintStrategy extends BasePrintStrategy {

    /**
     * The image, rotated, fitted into the label (72 mm wide when w is 0; the image's aspect
     * ratio when h is 0), filtered and centred, is sent as one ZPL graphic label.
     */
    @Override
    public void printGraphics(List<PrinterSocket> printers, PixelImage image, T2bTemplate template, PrintListener listener) throws Exception {
        Log.d("ZplPrintStrategy.printGraphics: w:" + image.getWidth() + " h:" + image.getHeight());
        // Rotation runs first, so the size below is worked out from the rotated width and height.
        if (template.imageRotate != 0) {
            image = image.rotate(template.imageRotate);
        }
        float widthMM = template.w == 0 ? 72 : template.w;
        // If w is 0 and the image is 800x400, then widthMM is 72 and heightMM is 72*400/800 = 36.
        float heightMM = template.h == 0 ? image.getHeight() * widthMM / image.getWidth() : template.h;
        // At 203 dpi, 72 mm comes to about 575 dots and 36 mm to about 288.
        int maxWidthDots = Unit.MM.toDots(widthMM, template.printerDpi);
        int maxHeightDots = Unit.MM.toDots(heightMM, template.printerDpi);

        PixelImage newImage = image.createResized(maxWidthDots, maxHeightDots);
        PrintUtils.applyImageFilter(newImage, template);

        // The offsets centre the resized image when it is smaller than the label, and integer
        // division drops an odd leftover dot. The label always prints one copy.
        ZplLabel label = new ZplLabel(template.printerDpi)
                .setSizeDots(maxWidthDots, maxHeightDots)
                .setCopys(1)
                .addImage((maxWidthDots - newImage.getWidth()) / 2, (maxHeightDots - newImage.getHeight()) / 2, newImage);
        if (template.printMargin) {
            label.addRectangle(0, 0, maxWidthDots, maxHeightDots, 4);
        }
        PrintUtils.printBinaryGraphics(printers, label.toBytes(), template, listener);
    }
}

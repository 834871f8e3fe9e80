/*
 * Prepares TSPL label jobs, either raw text or a single image. For raw text it comments out any
 * SIZE, GAP and BLINE lines the data already has and puts a setup built from the template in
 * front, followed by a CLS. For images it sizes the label from the template or the image's aspect
 * ratio, scales and centers the image, optionally draws a border, and sends the encoded bytes
 * through PrintUtils.printBinaryGraphics.
 */
package text2barcode.print.strategy;

import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.printer.PrinterSocket;
import com.dalvitro.sdk.tspl.TsplLabel;
import com.dalvitro.sdk.util.Unit;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.regex.Pattern;

import text2barcode.models.T2bTemplate;
import text2barcode.print.PrintListener;
import text2barcode.print.PrintUtils;
import text2barcode.utils.Log;

public class TsplPrintStrategy extends BasePrintStrategy {
    /**
     * Each pattern is multiline and matches a whole line; SIZE and GAP need both values in mm, so
     * "SIZE 50 mm, 30 mm" matches but an inch form such as "SIZE 2,1" does not. BLINE matches any
     * line starting with that word.
     */
    private static final Pattern PATTERN_TSPL_SIZE = Pattern.compile("(?m)^\\s*SIZE\\s+\\d+(?:\\.\\d+)?\\s*mm\\s*,\\s*\\d+(?:\\.\\d+)?\\s*mm\\s*$");
    private static final Pattern PATTERN_TSPL_GAP = Pattern.compile("(?m)^\\s*GAP\\s+\\d+(?:\\.\\d+)?\\s*mm\\s*,\\s*\\d+(?:\\.\\d+)?\\s*mm\\s*$");
    private static final Pattern PATTERN_TSPL_BLINE = Pattern.compile("(?m)^\\s*BLINE\\b.*$");


    @Override
    protected String prepareData(String data, T2bTemplate template) throws Exception {
        data = removeSizeCommands(data);
        TsplLabel setup = generateLabelSetup(template.w, template.h, template);
        return insertSetupCommandsIntoData(data, setup);
    }


    /**
     * Replaces matching lines with TSPL comment lines such as "; _size" instead of deleting them,
     * so other lines keep their position; this keeps the data's own media settings from overriding
     * the template setup added in front of it.
     */
    public static String removeSizeCommands(String content) {
        Log.d("TsplPrintStrategy.removeSizeCommands");
        content = PATTERN_TSPL_SIZE.matcher(content).replaceAll("; _size");
        content = PATTERN_TSPL_GAP.matcher(content).replaceAll("; _gap");
        content = PATTERN_TSPL_BLINE.matcher(content).replaceAll("; _bline");
        return content;
    }

    /**
     * A width or height of zero or less leaves that dimension unset on the label. A positive gap
     * uses setGap with an extra true flag when mediaType is 2 and the plain form when mediaType is
     * 1; any other media type, or a gap of zero, makes the label continuous.
     */
    private TsplLabel generateLabelSetup(float widthMM, float heightMM, T2bTemplate template) throws Exception {
        TsplLabel label = new TsplLabel();
        if (widthMM > 0) {
            label.setWidth(widthMM);
        }
        if (heightMM > 0) {
            label.setHeight(heightMM);
        }
        label.setSizeUnits(Unit.MM);
        if (template.mediaType == 2 && template.gap > 0) {
            label.setGap(template.gap, 0f, true, Unit.MM);
        } else if (template.mediaType == 1 && template.gap > 0) {
            label.setGap(template.gap, 0f, Unit.MM);
        } else {
            label.setContinuous();
        }
        return label;
    }

    private static String insertSetupCommandsIntoData(String data, TsplLabel setup) throws Exception {
        // The setup is trimmed so exactly one CRLF separates it from CLS, which clears the image
        // buffer before the original commands run.
        return setup.toTsplString().trim() + "\r\nCLS\n" + data;
    }


    @Override
    public void printGraphics(List<PrinterSocket> printers, PixelImage image, T2bTemplate template, PrintListener listener) throws Exception {
        Log.d("TsplPrintStrategy.printGraphics");
        // With no template width, 72 mm is used. With no template height, it follows the image's
        // aspect ratio: a 576 by 288 pixel image gives 288 * 72 / 576 = 36 mm.
        float widthMM = template.w == 0 ? 72 : template.w;
        float heightMM = template.h == 0 ? image.getHeight() * widthMM / image.getWidth() : template.h;

        // Converts millimetres to dots at the template's DPI; at 203 dpi, 72 mm is about 575 dots.
        int maxWidthDots = Unit.MM.toDots(widthMM, template.printerDpi);
        int maxHeightDots = Unit.MM.toDots(heightMM, template.printerDpi);

        // The resized image may be smaller than the label in one direction, which the
        // integer-divided offsets below share equally on both sides.
        PixelImage newImage = image.createResized(maxWidthDots, maxHeightDots);
        PrintUtils.applyImageFilter(newImage, template);

        // centers the image properly on [maxHeightDots, maxWidthDots]
        int xOffset = (maxWidthDots - newImage.getWidth()) / 2;
        int yOffset = (maxHeightDots - newImage.getHeight()) / 2;

        TsplLabel label = generateLabelSetup(widthMM, heightMM, template)
                .addCommand("CODEPAGE 1252")
                .setCopies(1);
        label.addImage(xOffset, yOffset, newImage);
        // The optional border spans the full label area in dots with a line thickness of 4.
        if (template.printMargin) {
            label.addBox(0, 0, maxWidthDots, maxHeightDots, 4);
        }
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            label.writeTo(baos);
            // A trailing newline ends the last command before the bytes are sent as a single
            // buffer to every printer in the list.
            baos.write("\n".getBytes());
            PrintUtils.printBinaryGraphics(printers, baos.toByteArray(), template, listener);
        }
    }

}

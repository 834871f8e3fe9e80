package text2barcode.print.strategy;

import com.dalvitro.sdk.image.PixelImageSwing;
import com.dalvitro.sdk.printer.PrinterSocket;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import juno.io.IOUtils;
import juno.util.Lists;
import juno.util.Strings;

import text2barcode.datasource.CsvReader;
import text2barcode.events.Events;
import text2barcode.imaging.ImageSequence;
import text2barcode.imaging.PdfImage;
import text2barcode.models.T2bTemplate;
import text2barcode.models.TextLabelFormat;
import text2barcode.print.PrintListener;
import text2barcode.print.PrintScript;
import text2barcode.print.PrintUtils;
import text2barcode.utils.ImageUtils;
import text2barcode.utils.Lang;
import text2barcode.utils.Log;
import text2barcode.utils.ZaldeTraUtils;

/**
 * The PrintContext class is responsible for handling the printing of various input sources
 * (raw data, images, CSV files, etc.) based on the provided print strategy and template.
 */
public class PrintContext {
    public final T2bTemplate template;
    public final PrintStrategy printStrategy;
    public final PrintListener listener;

    /**
     * Constructor for PrintContext.
     *
     * @param template      The T2bTemplate that defines the structure of the print job.
     * @param printStrategy The PrintStrategy used for printing operations.
     * @param listener      The PrintListener for the print job.
     */
    public PrintContext(T2bTemplate template, PrintStrategy printStrategy, PrintListener listener) {
        this.template = template;
        this.printStrategy = printStrategy;
        this.listener = listener;
    }

    /**
     * Secondary constructor that uses a print strategy determined by the printer template.
     *
     * @param template The T2bTemplate that defines the structure of the print job.
     * @param listener The PrintListener for the print job.
     */
    public PrintContext(T2bTemplate template, PrintListener listener) {
        this(template, PrintStrategyFactory.getStrategy(template), listener);
    }

    /**
     * Secondary constructor with a specified print strategy.
     *
     * @param template      The T2bTemplate that defines the structure of the print job.
     * @param printStrategy The PrintStrategy used for printing operations.
     */
    public PrintContext(T2bTemplate template, PrintStrategy printStrategy) {
        this(template, printStrategy, null);
    }

    /**
     * Secondary constructor without a listener.
     *
     * @param template The T2bTemplate that defines the structure of the print job.
     */
    public PrintContext(T2bTemplate template) {
        this(template, PrintStrategyFactory.getStrategy(template), null);
    }

    /**
     * Prints raw data using the specified printers.
     *
     * @param data     The raw string data to be printed.
     * @param printers A list of additional PrinterSocket objects for joining while printing.
     * @throws Exception If an error occurs during printing.
     */
    public void printRaw(String data, List<PrinterSocket> printers) throws Exception {
        // Text containing "xDivider" is sent as one job per piece, in order. String.split drops
        // trailing empty pieces, but a leading divider still yields an empty first job.
        if (data.contains("xDivider")) {
            String[] splited = data.split("xDivider");
            for (String s : splited) {
                // The printer list is rebuilt for every piece rather than shared between pieces.
                List<PrinterSocket> jobPrinters = PrintUtils.createJobPrinters(printers, template);
                printStrategy.printRaw(jobPrinters, s, template, listener);
            }
        } else {
            List<PrinterSocket> jobPrinters = PrintUtils.createJobPrinters(printers, template);
            printStrategy.printRaw(jobPrinters, data, template, listener);
        }
    }

    /**
     * Prints raw data using the default printers from the template.
     *
     * @param data The raw string data to be printed.
     * @throws Exception If an error occurs during printing.
     */
    public void printRaw(String data) throws Exception {
        // An empty list adds no extra printers, so the job printers come from the template alone.
        printRaw(data, Collections.emptyList());
    }

    /**
     * Reads the whole stream into memory before printing. The text is then split on "xDivider"
     * like any raw string.
     */
    public void printRaw(InputStream inputStream, List<PrinterSocket> printers) throws Exception {
        // Try-with-resources closes the caller's stream, even when reading or printing throws.
        try (InputStream in = inputStream) {
            String data = IOUtils.readString(in);
            printRaw(data, printers);
        }
    }

    public void printRaw(InputStream inputStream) throws Exception {
        printRaw(inputStream, Collections.emptyList());
    }

    /**
     * Prints a buffered image using the specified printers.
     *
     * @param image    The BufferedImage to be printed.
     * @param printers A list of additional PrinterSocket objects for joining while printing.
     */
    public void printImage(BufferedImage image, List<PrinterSocket> printers) throws Exception {
        List<PrinterSocket> jobPrinters = PrintUtils.createJobPrinters(printers, template);
        PixelImageSwing pixelImage = new PixelImageSwing(image);
        printStrategy.printGraphics(jobPrinters, pixelImage, template, listener);
    }

    /**
     * Prints a buffered image using the default printers from the template.
     *
     * @param image The BufferedImage to be printed.
     */
    public void printImage(BufferedImage image) throws Exception {
        printImage(image, Collections.emptyList());
    }

    /**
     * Prints a sequence of images using the specified printers.
     *
     * @param images   The ImageSequence containing images to be printed.
     * @param printers A list of additional PrinterSocket objects for joining while printing.
     */
    public void printImageSequence(ImageSequence images, List<PrinterSocket> printers) throws Exception {
        // The sequence is closed once the loop ends. If one image fails, the rest are not printed.
        try (ImageSequence sequence = images) {
            while (sequence.hasMoreElements()) {
                BufferedImage image = sequence.nextElement();
                // Every image becomes its own print job.
                printImage(image, printers);
            }
        }
    }

    /**
     * Prints a sequence of images using the default printers from the template.
     *
     * @param images The ImageSequence containing images to be printed.
     */
    public void printImageSequence(ImageSequence images) throws Exception {
        printImageSequence(images, Collections.emptyList());
    }

    /**
     * Prints data from a CSV file.
     *
     * @param file The CSV file containing data to be printed.
     */
    public void printCsv(File file) throws Exception {
        // When no format matches formatUid, each row names its own format instead (see
        // formatNameColumn).
        TextLabelFormat codeFormat = TextLabelFormat.findByUid(template.formatUid);
        // Column name taken from formatUid with "%" as both delimiters. It is only read when
        // findByUid returns null.
        String formatNameColumn = Strings.subStr(template.formatUid, "%", "%");
        CsvReader.Builder builder = new CsvReader.Builder()
                .firstRecordAsHeader(template.firstRecordAsHeader)
                .delimiter(template.fileDelimiter)
                .ignoreEmptyLines(true)
                .charset(template.fileCharset);
        try (CsvReader reader = builder.open(file)) {
            Log.d("PrintContext.printCsv:" +
                    "\n\tfile:" + file +
                    "\n\tcolumns:" + Arrays.toString(reader.getColumnNames()) +
                    "\n\tformatUid:" + template.formatUid +
                    "\n\tfirstRecordAsHeader:" + template.firstRecordAsHeader +
                    "\n\tfileDelimiter:" + template.fileDelimiter);
            while (reader.next()) {
                // Rows with no content are skipped here as well as by ignoreEmptyLines.
                if (reader.isCurrentRowEmpty()) continue; // Skip empty lines
                // All cells are joined so printer and format directives are found in whatever
                // column they appear.
                String aggregatedCsvValues = joinValues(reader);
                PrinterSocket extractedPrinter = extractPrinter(aggregatedCsvValues);
                TextLabelFormat extractedCodeFormat = extractLabelFormat(aggregatedCsvValues);
                // A new list per row keeps a printer named in one row from applying to later rows.
                List<PrinterSocket> printers = new ArrayList<>();
                if (extractedPrinter != null) {
                    printers.add(extractedPrinter); // Prioritize printers extracted from columns
                }
                // A row can print twice. It prints first with the template or column format, then
                // again below if its values name a format.
                if (codeFormat != null) {// If a format is specified, it will be used.
                    String data = TextLabelFormat.fillLabelCode(reader, codeFormat.code);
                    printRaw(data, printers);
                } else {// Look up the format named in the formatNameColumn of this row
                    String name = reader.getString(formatNameColumn);
                    TextLabelFormat mCodeFormat = TextLabelFormat.findByName(name);
                    // If the named format does not exist, this part of the row prints nothing and
                    // no error is raised.
                    if (mCodeFormat != null) {
                        String data = TextLabelFormat.fillLabelCode(reader, mCodeFormat.code);
                        printRaw(data, printers);
                    }
                }
                if (extractedCodeFormat != null) {
                    String d = TextLabelFormat.fillLabelCode(reader, extractedCodeFormat.code);
                    printRaw(d, printers);
                }
            }
        }
    }

    /**
     * Joins the values of the current CSV row into a single string.
     *
     * @param reader The CsvReader instance containing the data.
     * @return A string containing all values from the current row, separated by newlines.
     */
    private static String joinValues(CsvReader reader) {
        // The column count comes from the header names. For columns a, b, c the result is
        // "a\nb\nc".
        StringBuilder sb = new StringBuilder();
        String[] headers = reader.getColumnNames();
        for (int i = 0; i < headers.length; i++) {
            if (i > 0) sb.append("\n");
            sb.append(reader.getValue(i));
        }
        return sb.toString();
    }

    /**
     * Extracts a printer socket from the aggregated CSV values.
     *
     * @param csvValues The aggregated CSV values as a string.
     * @return A PrinterSocket if a valid printer is found, otherwise null.
     */
    private static PrinterSocket extractPrinter(String csvValues) {
        List<PrinterSocket> extractedPrinters = new ArrayList<>();
        // Only the last printer found in the row is used. The result is null when none is found,
        // which callers test for.
        PrintScript.extractPrinterNames(csvValues, extractedPrinters);

        return Lists.getLast(extractedPrinters);
    }

    /**
     * Extracts a code format from the aggregated CSV values.
     *
     * @param csvValues The aggregated CSV values as a string.
     * @return A TextLabelFormat if a valid format is found, otherwise null.
     */
    private static TextLabelFormat extractLabelFormat(String csvValues) {
        List<TextLabelFormat> extractedFormats = new ArrayList<>();
        PrintScript.extractLabelFormats(csvValues, extractedFormats);
        // As with printers, the last format named wins, and null means none.
        return Lists.getLast(extractedFormats);
    }

    /**
     * Prints data based on the file type specified in the template.
     *
     * @param file    The file containing data to be printed.
     * @throws Exception If an error occurs during printing.
     */
    public void printFile(File file) throws Exception {
        Log.d("PrintContext.printFile: %s", file);
        // A mode not listed here leaves the file unprinted without an error.
        switch (template.filePrintMode) {
            case RAW: {
                // The stream is closed by printRaw(InputStream).
                printRaw(new FileInputStream(file));
                break;
            }
            case PDF: {
                File pdf = file;
                if (template.shouldCropPdf) {
                    // The cropped file replaces the original for the rest of this job.
                    pdf = ZaldeTraUtils.cutPdf(template, file);
                    Events.notifyLog(Lang.get("file.cutted", file.getName()));
                }
                // The sequence is closed by printImageSequence.
                ImageSequence mapper = PdfImage.from(pdf);
                printImageSequence(mapper);
                break;
            }
            case IMAGE: {
                BufferedImage image = ImageUtils.readBufferedImageFromFileOrThrow(file);
                printImage(image);
                break;
            }
            case CSV: {
                printCsv(file);
                break;
            }
        }
    }

}

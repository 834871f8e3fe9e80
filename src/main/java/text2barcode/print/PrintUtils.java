/*
 * Turns template-wrapped content into PrintJob runs sent to printer sockets. The text paths join
 * the template prefix, data and suffix, then compile the result through PrintScript. When allowed,
 * they convert output that parses as ESC/POS XML to bytes; otherwise they encode it with the
 * charset resolved from the template codepage. The binary path compiles the prefix and suffix
 * separately and places the raw image bytes between them. Printer names declared by a compiled
 * script are added to the builder beside the given sockets, so a job can reach more printers than
 * the caller passed.
 */
package text2barcode.print;

import com.dalvitro.sdk.escpos.EscPosXmlParse;
import com.dalvitro.sdk.image.FloydSteinbergDithering;
import com.dalvitro.sdk.image.GrayScale;
import com.dalvitro.sdk.image.MonochromeFilter;
import com.dalvitro.sdk.image.PixelImage;
import com.dalvitro.sdk.image.Raster;
import com.dalvitro.sdk.printer.OutputStreamPrinter;
import com.dalvitro.sdk.printer.PrinterSocket;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import juno.util.Strings;

import text2barcode.models.T2bTemplate;
import text2barcode.print.strategy.PrinterSocketFactory;
import text2barcode.utils.CharsetUtil;

/**
 * Printing utilities that handle string, compiled and binary content
 * by building and executing PrintJob instances.
 */
public final class PrintUtils {

  /**
   * Only static helpers exist, so instantiation is blocked.
   */
  private PrintUtils() {
  }

  // === Printer collection utilities ===

  public static List<PrinterSocket> createJobPrinters(List<PrinterSocket> jobPrinterSockets, T2bTemplate template) throws Exception {
    // A new list is returned each call; it is empty when the template names no printer and no
    // extra sockets are given.
    var result = new ArrayList<PrinterSocket>();
    // Add template printer first if specified
    if(template != null && !Strings.isBlank(template.printername())) {
      // The template printer comes before the caller's sockets, so it is the first socket in the
      // job's printer list.
      result.add(PrinterSocketFactory.createFromTemplate(template));
    }
    // Add extra printers if given
    if(jobPrinterSockets != null && !jobPrinterSockets.isEmpty()) {
      result.addAll(jobPrinterSockets);
    }
    return result;
  }

  /**
   * Prints string content (text/compiled/eltron/ZPL).
   * 1) Prefix+data+suffix -> Compiled output
   * 1.1) ESC/POS XML (Binary) / Other (Text)
   * 2) Creates PrintJob with all relevant data
   */
  public static void printStringContent(
      List<PrinterSocket> printers,
      String data,
      T2bTemplate template,
      PrintListener listener,
      boolean escpos) throws Exception {

    // Data is checked here even though joinPrefixDataSuffix tolerates null, so a missing payload
    // fails fast instead of printing only the prefix and suffix.
    Objects.requireNonNull(printers, "printers");
    Objects.requireNonNull(data, "data");
    Objects.requireNonNull(template, "template");

    // 1) Prefix+data+suffix
    var finalContent = joinPrefixDataSuffix(template, data);

    // 1.1) Charset / Printscript
    var charset = CharsetUtil.tryResolve(template.codepage);
    // The caller's printers go in before compilation, so any printers named by the script are
    // appended after them.
    var builder = new PrintJob.Builder()
        .addPrinters(printers)
        .listener(listener);
    // The escpos flag comes from the strategy and decides whether the compiled text is first tried
    // as ESC/POS XML.
    addCompiledContentToBuilder(builder, finalContent, charset, escpos);

    // 2) Create the PrintJob
    var job = builder.build();

    // 3) Execute it
    job.execute();
  }

  public static void printBinaryGraphics(
      List<PrinterSocket> printers,
      byte[] data,
      T2bTemplate template,
      PrintListener listener) throws Exception {

    Objects.requireNonNull(printers, "printers");
    Objects.requireNonNull(template, "template");

    var charset = CharsetUtil.tryResolve(template.codepage);
    var builder = new PrintJob.Builder()
        .addPrinters(printers)
        .listener(listener);

    // Prefix, data and suffix are collected in memory so the job receives one contiguous byte
    // array.
    try(var out = new ByteArrayOutputStream()) {
      // Each fragment is compiled on its own, so both the prefix and the suffix can add printers
      // to the builder.
      appendCompiledFragmentAsBytes(out, template.prefix, charset, builder);
      // Null or empty image data still produces a job containing only the compiled prefix and
      // suffix.
      if(data != null && data.length > 0) {
        out.write(data);
      }
      appendCompiledFragmentAsBytes(out, template.suffix, charset, builder);

      // Only this single content entry is added, and the charset is used only to encode fragments
      // that are not ESC/POS XML.
      builder.addContent(out.toByteArray());

      // Create the PrintJob
      var job = builder.build();

      // Execute it
      job.execute();
    }
  }

  /**
   * Apply image filter
   */
  public static void applyImageFilter(PixelImage image, T2bTemplate template) {
    if(image == null || template == null) {
      return;
    }
    // 0: grayscale, 1: dithering, 2: monochrome, other: none
    switch(template.imageFilterType) {
      // Type 0 makes the image grayscale in place, types 1 and 2 reduce it to black and white, and
      // any other value leaves it unchanged.
      case 0 -> image.apply(GrayScale.DEFAULT);
      case 1 -> image.transform(new FloydSteinbergDithering());
      case 2 -> {
        // For example, an imageThreshold of 128 is used as is, while 0 or 300 falls back to an
        // Otsu threshold computed from this image.
        var threshold = resolveThreshold(image, template.imageThreshold);
        image.apply(new MonochromeFilter(threshold));
      }
      default -> {
      }
    }
  }

  public static void printCompiled(String content, String charset, Collection<PrinterSocket> printers) throws Exception {
    Objects.requireNonNull(content, "content");
    Objects.requireNonNull(printers, "sockets");

    var charsetResolved = CharsetUtil.tryResolve(charset);
    var builder = new PrintJob.Builder().addPrinters(printers);
    // Passing true means ESC/POS XML content is always converted to bytes on this path, whatever
    // strategy is in use.
    addCompiledContentToBuilder(builder, content, charsetResolved, true);
    var job = builder.build();
    job.execute();
  }

  public static void printCompiled(String content, String charset, PrinterSocket... printers) throws Exception {
    printCompiled(content, charset, toList(printers));
  }

  /**
   * Direct byte array printing
   */

  public static void printByteArray(byte[] data, Collection<PrinterSocket> printers) throws Exception {
    Objects.requireNonNull(data, "content");
    Objects.requireNonNull(printers, "sockets");

    // Bytes are sent as given, with no script compilation, template wrapping or charset encoding.
    var job = new PrintJob.Builder()
        .addPrinters(printers)
        .addContent(data)
        .build();
    job.execute();
  }

  public static void printByteArray(byte[] data, PrinterSocket... printers) throws Exception {
    printByteArray(data, toList(printers));
  }

  private static String joinPrefixDataSuffix(T2bTemplate template, String data) {
    final var sb = new StringBuilder();
    // A prefix or suffix that Strings.isBlank reports as blank is dropped; for example, prefix
    // "^XA", data "A1" and suffix "^XZ" give "^XAA1^XZ".
    if(!Strings.isBlank(template.prefix)) {
      sb.append(template.prefix);
    }
    if(data != null) {
      sb.append(data);
    }
    if(!Strings.isBlank(template.suffix)) {
      sb.append(template.suffix);
    }
    return sb.toString();
  }

  private static void addCompiledContentToBuilder(PrintJob.Builder builder, String content, Charset charset, boolean escpos) throws Exception {
    // Compilation runs before the XML check, so script output rather than the raw text is what
    // gets tested as ESC/POS XML.
    var script = PrintScript.parse(content);
    var finalContent = script.compileOutput();
    if(script.printerNames != null && !script.printerNames.isEmpty()) {
      builder.addPrinters(script.printerNames);
    }
    if(escpos) {
      byte[] escPosContent = compileToBytesIfXmlElseNull(finalContent);
      if(escPosContent != null) {
        builder.addContent(escPosContent);
        // The early return keeps the converted bytes from also being added as charset-encoded
        // text.
        return;
      }
    }
    builder.addContent(finalContent, charset);
  }

  private static void appendCompiledFragmentAsBytes(
      ByteArrayOutputStream out, String fragment, Charset charset, PrintJob.Builder builder) throws Exception {
    // Blank fragments are skipped before parsing, so they add neither bytes nor printers.
    if(Strings.isBlank(fragment)) {
      return;
    }
    var script = PrintScript.parse(fragment);
    var text = script.compileOutput();
    if(script.printerNames != null && !script.printerNames.isEmpty()) {
      builder.addPrinters(script.printerNames);
    }
    // Unlike the string path, fragments here are always tried as ESC/POS XML, with no flag to turn
    // that off.
    byte[] escPosContent = compileToBytesIfXmlElseNull(text);
    if(escPosContent != null) {
      out.write(escPosContent);
    }
    else {
      out.write(CharsetUtil.toBytes(text, charset));
    }
  }

  private static byte[] compileToBytesIfXmlElseNull(String text) throws Exception {
    final var doc = EscPosXmlParse.parseXml(text, false);
    // A parse yielding no documents returns null, which tells callers to fall back to encoding the
    // text with the charset.
    if(doc.documents == null || doc.documents.isEmpty()) {
      return null;
    }
    try(var tmp = new ByteArrayOutputStream()) {
      doc.writeTo(tmp);
      return tmp.toByteArray();
    }
  }

  private static int resolveThreshold(PixelImage image, int templateThreshold) {
    // Values from 1 to 255 count as an explicit threshold; any other value means none was set.
    if(templateThreshold >= 1 && templateThreshold <= 255) {
      return templateThreshold;
    }
    return Raster.calculateOtsuThreshold(image);
  }

  private static List<PrinterSocket> toList(PrinterSocket... printers) {
    Objects.requireNonNull(printers, "sockets");
    // The varargs are copied in order into a new list.
    final var list = new ArrayList<PrinterSocket>(printers.length);
    for(var printer : printers) {
      list.add(printer);
    }
    return list;
  }

  public static void main(String[] args) throws Exception {
    // The demo writes the job's bytes to standard output instead of a real device.
    PrinterSocket defaultPrinter = new OutputStreamPrinter(System.out); // cambia por tu impresora

    // Ejemplo de etiqueta (ZPL)
    PrintScript labelContent = PrintScript.parse("""
      ^XA
      ^MNN
      ^PW609
      ^LL403
      ^PON
      ^CI28
      ^FO38,30^GB545,349,5^FS
      ^FO85,60^A0N,33,33^FH^FD@INPUT('text','Ingresa un texto')^FS
      ^FO170,100^A0N,33,33^FH^FD$ Dollar - € Euro^FS
      ^FO170,130^A0N,33,33^FH^FDL Lambda - ¥ Yen^FS
      ^FO150,180^A0N,33,33^FH^FDSpecial characters: ^FS
      ^FO150,210^A0N,33,33^FH^FDñ á é í ó ú characters^FS
      ^BY2,2,44^FO90,280^BCN,,Y,N
      ^FD123456789012^FS
      ^FO465,20^BQN,2,4
      ^FH\\^FDLA,123456789012^FS
      ^PQ1,0,1,Y
      ^XZ
      """);


    // Creamos el PrintJob
    PrintJob job = new PrintJob.Builder()
        .addPrinter(defaultPrinter)
        .addPrinters(labelContent.printerNames)
        .addContent(labelContent.compileOutput(), "UTF-8")
        .build();

    // The compiled label is encoded as UTF-8 rather than through a template codepage, since no
    // template is involved.
    job.execute();

  }
}

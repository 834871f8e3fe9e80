package text2barcode.print;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvitro.sdk.printer.NetPrinter;
import com.dalvitro.sdk.printer.desktop.DriverPrinter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import text2barcode.models.T2bTemplate;
import text2barcode.models.TextLabelFormat;
import text2barcode.print.strategy.PrintContext;
import text2barcode.utils.FileManager;
import text2barcode.utils.ZaldeTraUtils;

/** Templates as the README shows them, printed to a file printer and to a network printer. */
class PrintPipelineTest {
  static String printerAddress;
  static String NET;
  static final BlockingQueue<String> networkJobs = new LinkedBlockingQueue<>();
  static ServerSocket networkPrinter;
  @TempDir
  static Path tmp;

  @BeforeAll
  static void setUp() throws IOException {
    networkPrinter = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    printerAddress = "127.0.0.1:" + networkPrinter.getLocalPort();
    NET = "\"printerType\":1,\"printerUid\":\"" + printerAddress + "\"";
    Thread accept = new Thread(() -> {
      while(true) {
        try(Socket s = networkPrinter.accept()) {
          networkJobs.add(new String(s.getInputStream().readAllBytes(), ISO_8859_1));
        }
        catch(IOException e) {
          return;
        }
      }
    });
    accept.setDaemon(true);
    accept.start();
    Files.createDirectories(tmp.resolve("out"));
    Files.writeString(FileManager.file(FileManager.userDataDir, "formats.json").toPath(), """
        [{"uid": "box", "name": "Box", "code": "^XA^FD%name% x%qty%^FS^XZ"},
         {"uid": "tag", "name": "Tag", "code": "TAG %name%"}]""");
  }

  @AfterAll
  static void tearDown() throws IOException {
    networkPrinter.close();
    FileManager.delete(new File(FileManager.userDataDir));
  }

  static String toFile() {
    return "\"printerType\":3,\"printerPath\":\"" + tmp.resolve("out/job.prn") + "\"";
  }

  /** Saves one template to templates.json, as a user writes it, and reads it back. */
  static T2bTemplate template(String fields) throws IOException {
    Files.writeString(FileManager.file(FileManager.userDataDir, "templates.json").toPath(),
        "[{\"uuid\":\"t\",\"name\":\"T\"," + fields + "}]");
    return T2bTemplate.dao.find("t");
  }

  /** The next network job, or every file the file printer wrote since the last call, in order. */
  static String printed(boolean network) throws Exception {
    if(network) {
      return networkJobs.poll(5, TimeUnit.SECONDS);
    }
    StringBuilder sb = new StringBuilder();
    try(var files = Files.list(tmp.resolve("out"))) {
      for(Path p : files.sorted(Comparator.comparing((Path p) -> p.toString().length()).thenComparing(p -> p)).toList()) {
        sb.append(Files.readString(p, ISO_8859_1));
        Files.delete(p);
      }
    }
    return sb.toString();
  }

  static File write(String name, String content) throws IOException {
    return Files.writeString(tmp.resolve(name), content).toFile();
  }

  @Test
  void printsEachKindOfFileAndToANetworkPrinter() throws Exception {
    File raw = write("in.txt", "^XA^FDHello^FS^XZ");
    File csv = write("in.csv", "name,qty\nBolt,3\n");
    File png = tmp.resolve("in.png").toFile();
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
    File pdf = tmp.resolve("in.pdf").toFile();
    try(PDDocument doc = new PDDocument()) {
      doc.addPage(new PDPage(PDRectangle.A6));
      doc.save(pdf);
    }
    String zpl = toFile() + ",\"printerMode\":1,\"filePrintMode\":";
    new PrintContext(template(zpl + "\"RAW\"")).printFile(raw);
    assertEquals("^XA^FDHello^FS^XZ", printed(false));
    new PrintContext(template(zpl + "\"CSV\",\"formatUid\":\"box\"")).printFile(csv);
    assertEquals("^XA^FDBolt x3^FS^XZ", printed(false));
    new PrintContext(template(zpl + "\"IMAGE\"")).printFile(png);
    assertTrue(printed(false).matches("(?s)\\^XA.*\\^GF.*\\^XZ\\s*"));
    new PrintContext(template(zpl + "\"PDF\",\"shouldCropPdf\":true,\"w\":50,\"h\":30")).printFile(pdf);
    assertTrue(printed(false).matches("(?s)\\^XA.*\\^GF.*\\^XZ\\s*"));
    new PrintContext(template(NET + ",\"filePrintMode\":\"RAW\"")).printFile(raw);
    assertEquals("^XA^FDHello^FS^XZ", printed(true));
    // The crop keeps the label's w x h mm at the page's top-left corner.
    try(PDDocument cut = PDDocument.load(ZaldeTraUtils.cutPdf(template("\"w\":50,\"h\":30"), pdf))) {
      PDRectangle box = cut.getPage(0).getCropBox();
      assertEquals(50 * 72 / 25.4, box.getWidth(), 0.1);
      assertEquals(30 * 72 / 25.4, box.getHeight(), 0.1);
      assertEquals(PDRectangle.A6.getHeight(), box.getUpperRightY(), 0.1);
    }
  }

  @Test
  void eachPrinterModePreparesItsOutput() throws Exception {
    String media = toFile() + ",\"w\":50,\"h\":30,\"mediaType\":1,\"gap\":2,\"printerMode\":";
    // TSPL: the template's media setup replaces the data's own, then CLS, then the data.
    new PrintContext(template(media + "3")).printRaw("SIZE 4 mm, 3 mm\nPRINT 1\n");
    assertEquals("CLS\r\nSIZE 50.0 mm, 30.0 mm\r\nGAP 2.0 mm, 0.0 mm\r\nCLS\n; _size\nPRINT 1\n", printed(false));
    // ESC/POS: XML is compiled to printer commands.
    new PrintContext(template(media + "2")).printRaw("<escpos><document><text>Hi</text><cut/></document></escpos>");
    assertEquals("\u001B@\u001Ba\0\u001BE\0Hi\u001DVA\0", printed(false));

    BufferedImage image = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
    new PrintContext(template(media + "2,\"imageRotate\":90")).printImage(image);
    assertTrue(printed(false).startsWith("\u001B@\u001Ba\0\u001Dv0"));
    new PrintContext(template(media + "3")).printImage(image);
    assertTrue(printed(false).contains("\r\nBITMAP "));
    assertThrows(UnsupportedOperationException.class, () -> new PrintContext(template(media + "0")).printImage(image));
  }

  @Test
  void printScriptDirectivesAddPrintersAndFormatsAndLeaveCleanText() throws Exception {
    PrintScript script = PrintScript.parse("@PRINTER('network','" + printerAddress + "')\n^XA^FD@INPUT('a','Name?')^FS @FORMAT('Box')^XZ\n");
    assertEquals("^XA^FD^FS ^XZ\n", script.compileOutput());
    assertEquals(networkPrinter.getLocalPort(), ((NetPrinter) script.printerNames.get(0)).socketAddress.getPort());
    List<TextLabelFormat> formats = new ArrayList<>();
    PrintScript.extractLabelFormats("@FORMAT('Tag') @FORMAT('Missing')", formats);
    assertEquals(List.of("Tag"), formats.stream().map(f -> f.name).toList());
    assertThrows(IllegalArgumentException.class, () -> PrintScript.parse("@PRINTER('usb','1')"));

    // A printer named in the text gets the job besides the template's own.
    new PrintContext(template(toFile())).printRaw("@PRINTER('network','" + printerAddress + "')\nHello");
    assertEquals("Hello", printed(false));
    assertEquals("Hello", printed(true));
  }

  @Test
  void replacementsRunBeforeInputsThenPrefixSuffixAndCodePage() throws Exception {
    new PrintContext(template(toFile() + """
        ,"replacements": [{"find": "Hello", "replace": "Adiós"}], "textInyection": {"who": "Hello"},
        "prefix": "[", "suffix": "]", "codepage": "ISO-8859-1" """))
        .printRaw("Hello @INPUT('who','Name?')!@INPUT('other','?')");
    assertEquals("[Adiós Hello!]", printed(false));
  }

  @Test
  void csvRowsPickTheirFormatAndPrinter() throws Exception {
    File csv = write("rows.csv", """
        fmt;name;qty;extra
        Box;"Bolt; M3";3;
        Tag;"Nut ""big""\nM4";1;@PRINTER('network','%s')

        ;Washer;9;@FORMAT('Tag')
        """.formatted(printerAddress));
    new PrintContext(template(toFile() + ",\"filePrintMode\":\"CSV\",\"formatUid\":\"%fmt%\",\"fileDelimiter\":\";\""))
        .printFile(csv);
    assertEquals("^XA^FDBolt; M3 x3^FS^XZ" + "TAG Nut \"big\"\nM4" + "TAG Washer", printed(false));
    assertEquals("TAG Nut \"big\"\nM4", printed(true));
    // An empty job sent now is accepted after any job the rows sent, so none came before it.
    new Socket(InetAddress.getByName("127.0.0.1"), networkPrinter.getLocalPort()).close();
    assertEquals("", printed(true));
  }

  @Test
  void hardwareAccelerationUpgradesADriverPrinterToTheNetworkDeviceItsUriNames() throws Exception {
    // accel_net is the CUPS queue .ci/run adds, whose device is socket://127.0.0.1:9100.
    String driver = "\"printerType\":0,\"printerName\":\"accel_net\",\"isHardwareAcceleration\":";
    assertEquals("127.0.0.1", ((NetPrinter) PrintUtils.createJobPrinters(null, template(driver + "true")).get(0)).getId());
    assertInstanceOf(DriverPrinter.class, PrintUtils.createJobPrinters(null, template(driver + "false")).get(0));
  }

  @Test
  void printUtilsMainWritesTheSampleLabelToStandardOutput() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, UTF_8));
    try {
      PrintUtils.main(new String[0]);
    }
    finally {
      System.setOut(stdout);
    }
    String label = out.toString(UTF_8);
    assertTrue(label.startsWith("^XA\n") && label.endsWith("^XZ\n"), label);
    assertTrue(label.contains("^FO85,60^A0N,33,33^FH^FD^FS\n^FO170,100") && label.contains("ñ á é í ó ú"), label);
  }
}

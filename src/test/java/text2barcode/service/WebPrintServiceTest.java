/*
 * Runs the web print service once for all tests and talks to it the way a browser or print tool
 * would. A loopback server socket plays a network printer: every connection's bytes go into a
 * queue that networkJob() drains. A template file points the "shelf" template at a file under
 * tmp/out, which printedToFile() reads and deletes. The http helper sends one hand-built HTTP/1.1
 * request to port 9100, and post and multipart build on it. The tests share the queue, the out
 * folder and the AppData settings object, and one test changes those settings in place.
 */
package text2barcode.service;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import text2barcode.storage.AppData;
import text2barcode.utils.FileManager;

/** The web print API on 9100/9101, started as App starts it, printing to a network printer on 127.0.0.1 and a file. */
class WebPrintServiceTest {
    /**
     * One entry per accepted connection, holding everything the client sent before it closed its
     * output; networkJob() takes entries in arrival order.
     */
    static final BlockingQueue<byte[]> networkJobs = new LinkedBlockingQueue<>();
    static ServerSocket networkPrinter;
    /**
     * Device descriptors as the API expects them; ttb's uid must equal the template uuid written
     * in start(), while net is only set in start() because its port is not known before the socket
     * is bound.
     */
    static JSONObject net, ttb = new JSONObject().put("uid", "shelf").put("connection", "ttb");
    @TempDir
    static Path tmp;

    @BeforeAll
    static void start() throws Exception {
        networkPrinter = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        net = new JSONObject().put("uid", "127.0.0.1:" + networkPrinter.getLocalPort()).put("connection", "network");
        // readAllBytes blocks until the client ends its output, so a job is queued whole. Any
        // IOException, including the one raised when stop() closes the socket, ends the loop.
        Thread accept = new Thread(() -> {
            while (true) {
                try (Socket s = networkPrinter.accept()) {
                    networkJobs.add(s.getInputStream().readAllBytes());
                } catch (IOException e) {
                    return;
                }
            }
        });
        // Daemon, so that this endless accept loop cannot keep the JVM alive after the tests.
        accept.setDaemon(true);
        accept.start();
        // printedToFile() lists this folder, so it must exist even before anything is printed.
        Files.createDirectories(tmp.resolve("out"));
        // The templates file is written before the service is started below; its uuid "shelf" is
        // the uid that ttb uses, and printerPath sends that template's jobs into tmp/out.
        Files.writeString(FileManager.file(FileManager.userDataDir, "templates.json").toPath(), new JSONArray().put(new JSONObject()
                .put("uuid", "shelf").put("name", "Shelf").put("serviceType", "lanShare").put("printerMode", 1)
                .put("printerType", 3).put("printerPath", tmp.resolve("out/shelf.prn").toString())).toString());
        WebPrintService.getInstance().startIfNecessary();
        assertTrue(WebPrintService.getInstance().isHttpAlive() && WebPrintService.getInstance().isHttpsAlive());
    }

    @AfterAll
    static void stop() throws IOException {
        // Stopping the service comes first; closing the server socket then ends the accept thread,
        // and the user data folder holding the templates file is deleted before AppData.load()
        // runs.
        WebPrintService.getInstance().stop();
        networkPrinter.close();
        FileManager.delete(new java.io.File(FileManager.userDataDir));
        AppData.load();
    }

    /** One request on port 9100: the status line, the body and the head (status line and headers). */
    static String[] http(String method, String path, String contentType, byte[] body, String... headers) throws IOException {
        // No Connection: close header is sent, so readAllBytes returns only once the server closes
        // the connection after its single response.
        try (Socket s = new Socket("127.0.0.1", 9100)) {
            OutputStream out = s.getOutputStream();
            // Each extra header must already end in \r\n. Content-Length is always sent, 0 for an
            // empty body, and Content-Type is left out when null.
            out.write((method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n" + String.join("", headers)
                    + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n")
                    + "Content-Length: " + body.length + "\r\n\r\n").getBytes(UTF_8));
            out.write(body);
            String r = new String(s.getInputStream().readAllBytes(), UTF_8);
            // For "HTTP/1.1 200 OK\r\nA: b\r\n\r\n{}" this gives "HTTP/1.1 200 OK", then "{}",
            // then "HTTP/1.1 200 OK\r\nA: b".
            return new String[] {r.substring(0, r.indexOf("\r\n")), r.substring(r.indexOf("\r\n\r\n") + 4), r.substring(0, r.indexOf("\r\n\r\n"))};
        }
    }

    static JSONObject get(String path) throws IOException {
        return new JSONObject(http("GET", path, null, new byte[0])[1]);
    }

    static JSONObject post(String path, Object body, String... headers) throws IOException {
        // A JSONObject goes out as text/plain. Any other body must be a byte[] built by
        // multipart() with boundary XyZ, or the cast below throws ClassCastException.
        if (body instanceof JSONObject)
            return new JSONObject(http("POST", path, "text/plain", body.toString().getBytes(UTF_8), headers)[1]);
        return new JSONObject(http("POST", path, "multipart/form-data; boundary=XyZ", (byte[]) body, headers)[1]);
    }

    /** A multipart body: a text part, then a binary part. */
    static byte[] multipart(String textName, Object text, String blobName, byte[] blob) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The text part is written with toString(), so a JSONObject goes in as its JSON; the
        // binary part is marked as a file so that it arrives as a blob.
        out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + textName + "\"\r\n\r\n" + text + "\r\n--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"" + blobName + "\"; filename=\"f\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
        out.write(blob);
        // The closing delimiter "--XyZ--" ends the multipart body.
        out.write("\r\n--XyZ--\r\n".getBytes(UTF_8));
        return out.toByteArray();
    }

    static String networkJob() throws InterruptedException {
        // Waits at most 5 seconds and returns null on timeout, so a missing job fails the
        // assertion instead of hanging. ISO-8859-1 maps each byte to one char: the UTF-8 é (0xC3
        // 0xA9) becomes the two chars Ã©, so bytes are compared exactly.
        byte[] job = networkJobs.poll(5, TimeUnit.SECONDS);
        return job == null ? null : new String(job, ISO_8859_1);
    }

    /** What the file printer wrote since the last call. */
    static String printedToFile() throws IOException {
        StringBuilder sb = new StringBuilder();
        try (var files = Files.list(tmp.resolve("out"))) {
            // Sorting gives a fixed order when several files exist, and deleting each one means
            // the next call sees only new output.
            for (Path p : files.sorted().toList()) {
                sb.append(Files.readString(p, ISO_8859_1));
                Files.delete(p);
            }
        }
        return sb.toString();
    }

    static List<String> devices() throws IOException {
        List<String> result = new ArrayList<>();
        // Each entry becomes "uid:connection", for example "shelf:ttb".
        for (Object o : get("/available").getJSONArray("printer"))
            result.add(((JSONObject) o).getString("uid") + ":" + ((JSONObject) o).getString("connection"));
        return result;
    }

    @Test
    void answersConfigAndListsFilteredPrintersAndTemplates() throws Exception {
        // Both the root path and /config must answer with the same application block.
        for (String path : List.of("/", "/config")) {
            JSONObject app = get(path).getJSONObject("application");
            assertEquals("5.3.2", app.getString("version"));
            assertEquals(System.getProperty("os.name"), app.getString("platform"));
            assertTrue(app.getJSONObject("supportedConversions").getJSONArray("pdf").toList().contains("tspl"));
        }
        // With filter "t2b" and templates off, only the driver printer t2b_test is listed. The
        // filter "zzz, " matches no printer, so with templates on only the template remains. These
        // settings are not restored.
        AppData settings = AppData.get();
        settings.webFilterPrinter = "t2b";
        settings.webEnabledTemplates = false;
        assertEquals(List.of("t2b_test:driver"), devices());
        settings.webFilterPrinter = "zzz, ";
        settings.webEnabledTemplates = true;
        assertEquals(List.of("shelf:ttb"), devices());
        // The default device is t2b_test even while the filter hides it from /available.
        assertEquals("t2b_test", get("/default").getString("uid"));
    }

    @Test
    void writesTextAndFilesToNetworkPrintersAndTemplates() throws Exception {
        JSONObject r = post("/write", new JSONObject().put("device", net).put("data", "^XA^FDtext^FS^XZ"));
        assertTrue(r.getBoolean("result"), r.toString());
        assertEquals("^XA^FDtext^FS^XZ", networkJob());
        // A template write lands in the template's file, and the answer names the template by its
        // name rather than its uuid.
        r = post("/write", new JSONObject().put("device", ttb).put("data", "^XA^FDttb^FS^XZ"));
        assertEquals("Job printed successfully in Shelf", r.getString("message"));
        assertEquals("^XA^FDttb^FS^XZ", printedToFile());

        // é makes the UTF-8 bytes differ from one char per byte, which shows that the blob passes
        // through byte for byte.
        byte[] blob = "^XA^FDblob\u00e9^FS^XZ".getBytes(UTF_8);
        assertTrue(post("/write", multipart("json", new JSONObject().put("device", net), "blob", blob)).getBoolean("result"));
        assertEquals(new String(blob, ISO_8859_1), networkJob());
        // /writeBlob takes its parts as "device" and "data", while /write takes "json" and "blob".
        assertTrue(post("/writeBlob", multipart("device", ttb, "data", blob)).getBoolean("result"));
        assertEquals(new String(blob, ISO_8859_1), printedToFile());

        // The test job of the listed origin is answered without printing: the device does not even exist.
        JSONObject missing = new JSONObject().put("device", new JSONObject().put("uid", "nope").put("connection", "ttb")).put("data", "~HQES");
        // The Origin header is passed as a raw header line ending in \r\n.
        r = post("/write", missing, "Origin: https://www.mercadolibre.com.mx\r\n");
        assertTrue(r.getBoolean("result"), r.toString());
        r = post("/write", missing);
        assertFalse(r.getBoolean("result"));
        assertEquals("The specified printer template could not be found.", r.getString("message"));

        // /read is sent with no Content-Type and an empty body.
        String[] read = http("POST", "/read", null, new byte[0]);
        assertTrue(read[1].contains("PRINTER STATUS"));
        // The CRLFs around the header make it match a whole header line, not a prefix of another.
        assertTrue(read[2].contains("\r\nContent-Type: text/plain; charset=UTF-8\r\n"), read[2]);
    }

    @Test
    void convertsImagesAndPdfsToEachFormatAndRefusesStoreAndReturnWhenFree() throws Exception {
        // A 40x20 image whose left 20x20 is white and the rest black; the PDF page below is also
        // 40x20, with a filled 20x20 square.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 20, 20);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream(), pdf = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(40, 20));
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.addRect(0, 0, 20, 20);
                content.fill();
            }
            doc.save(pdf);
        }
        // Expected leading bytes of each output format.
        Map<String, String> starts = Map.of("zpl", "^XA", "esc-pos", "\u001b@", "tspl", "CLS");
        // Each format from an image, and a PDF's pages.
        for (String[] c : new String[][] {{"png", "zpl"}, {"png", "esc-pos"}, {"png", "tspl"}, {"pdf", "zpl"}}) {
            // resize width 24 scales the 40-wide source, and the response reports that width.
            JSONObject options = new JSONObject().put("action", "print").put("fromFormat", c[0]).put("toFormat", c[1])
                    .put("dithering", "FloydSteinbergDithering").put("resize", new JSONObject().put("width", 24));
            byte[] body = multipart("json", new JSONObject().put("device", net).put("options", options), "blob",
                    (c[0].equals("png") ? png : pdf).toByteArray());
            JSONObject r = post("/convert", body);
            String data = new String(Base64.getDecoder().decode(r.getString("data")), ISO_8859_1);
            assertTrue(data.startsWith(starts.get(c[1])), c[0] + " to " + c[1] + ": " + data);
            // The action "print" also sends the converted bytes to the device, so the network
            // printer receives exactly the returned data.
            assertEquals(data, networkJob());
            assertEquals(24, r.getInt("width"), "the size of the converted image");
        }
        // No device is given. "store" and "return" both fail with status 500, and the message's
        // apostrophe comes back HTML-escaped as &#39;.
        for (String action : List.of("store", "return")) {
            byte[] body = multipart("json", new JSONObject().put("options", new JSONObject().put("action", action)
                    .put("storageName", tmp.resolve("stored").toString())), "blob", png.toByteArray());
            String[] r = http("POST", "/convert", "multipart/form-data; boundary=XyZ", body);
            assertEquals("HTTP/1.1 500 Internal Server Error", r[0]);
            assertTrue(r[1].contains(action + "&#39; is only available in the pro version"), r[1]);
        }
        // The refused store must not have written its storageName path.
        assertFalse(Files.exists(tmp.resolve("stored")));
    }

    @Test
    void servesHttpsWithTheBundledCertificateAndPrintsRawBytes() throws Exception {
        // The trust store holds only the certificate bundled in the service's resources, so the
        // handshake succeeds only if port 9101 presents it or a certificate it signed.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = WebPrintService.class.getResourceAsStream("/text2barcode/ssl/domain.p12")) {
            store.load(in, "CHANGE_ME_P12_PASSWORD".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        // Default hostname verification stays on, so the served certificate must also match
        // localhost.
        HttpsURLConnection https = (HttpsURLConnection) new URL("https://localhost:9101/config").openConnection();
        https.setSSLSocketFactory(ssl.getSocketFactory());
        try (InputStream in = https.getInputStream()) {
            assertEquals("5.3.2", new JSONObject(new String(in.readAllBytes(), UTF_8)).getJSONObject("application").getString("version"));
        }

        // Bytes with no HTTP request line are sent to 9100. shutdownOutput marks the end of the
        // job, and read() returning -1 shows the server closed the socket once done.
        try (Socket s = new Socket("127.0.0.1", 9100)) {
            s.getOutputStream().write("^XA^FDraw^FS^XZ".getBytes(UTF_8));
            s.shutdownOutput();
            assertEquals(-1, s.getInputStream().read(), "closed once printed");
        }
        // The raw job is written to the out folder.
        assertEquals("^XA^FDraw^FS^XZ", printedToFile());
    }
}

// Stand-in for the vendor's web services (payments, portal, templates, free-version limits, update
// manifest, ad banners) and for the Labelary label renderer, which the program calls by host name.
// JDK only. Run from the repository root (as root for ports 80/443):
//   java stubs/vendor-server/VendorServer.java
// Clients reach it with -Djdk.net.hosts.file=stubs/vendor-server/hosts and
// -Djavax.net.ssl.trustStore=stubs/vendor-server/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
// Licence endpoints (activation, deactivation, trial) always refuse; nothing here grants a key.
// vendor-server.p12 / truststore.p12 (password changeit) were made with: keytool -genkeypair -alias vendor
//   -keyalg RSA -keysize 2048 -validity 36500 -dname CN=vendor.example -storetype PKCS12 -ext SAN=dns:vendor.example,
//   dns:payments.vendor.example,dns:portal-back.vendor.example,dns:templatesback.vendor.example,dns:updates.example,
//   dns:api.labelary.com,dns:localhost,ip:127.0.0.1 -keystore vendor-server.p12; keytool -exportcert, then
//   keytool -importcert -noprompt of that certificate into truststore.p12.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {
    static final char[] PASS = "changeit".toCharArray();
    static final Pattern LABELARY = Pattern.compile("/v1/printers/(\\d+)dpmm/labels/([\\d.]+)x([\\d.]+)/(\\d+/)?");
    static final String PORTAL = "portal-back.vendor.example";
    static final String REFUSED = "This is the vendor stand-in: it activates no licence and grants no trial.";

    public static void main(String[] args) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/vendor-server/vendor-server.p12")) {
            ks.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {HttpServer.create(new InetSocketAddress(lo, 80), 0), https}) {
            s.createContext("/", VendorServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("Vendor stand-in on 127.0.0.1:80 (http) and :443 (https)");
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = x.getRequestURI().getPath();
            String key = x.getRequestMethod() + " " + host + path;
            System.out.println(key);
            route(x, key, path, body);
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    static void route(HttpExchange x, String key, String path, byte[] body) throws IOException {
        switch (key) {
            case "POST payments.vendor.example/api/auth/login":
                json(x, "{\"token_type\":\"Bearer\",\"access_token\":\"" + jwt() + "\",\"expires_in\":14400}");
                return;
            case "POST payments.vendor.example/api/activar":
            case "POST payments.vendor.example/api/desactivar":
                json(x, "{\"activate\":false,\"message\":\"" + REFUSED + "\"}");
                return;
            case "POST payments.vendor.example/api/validar-demo":
                json(x, "{\"success\":false,\"message\":\"" + REFUSED + "\"}");
                return;
            case "POST " + PORTAL + "/auth/login":
            case "POST templatesback.vendor.example/users/login":
                json(x, "{\"token\":\"" + jwt() + "\"}");
                return;
            case "POST " + PORTAL + "/licenses/activate":
            case "POST " + PORTAL + "/licenses/deactivate":
                json(x, "{\"response\":false,\"message\":\"" + REFUSED + "\"}");
                return;
            case "GET " + PORTAL + "/api/location":
                json(x, "{\"countryIso\":\"MX\",\"regionIso\":\"CMX\"}");
                return;
            case "POST " + PORTAL + "/marketings/banners":
                json(x, "{\"status\":\"success\",\"url\":\"https://" + PORTAL + "/banners/\",\"message\":[{\"Markpayment\":"
                    + "{\"Freemium\":{\"email\":\"ads@vendor.example\",\"phone\":\"000\",\"whatsapp\":\"000\","
                    + "\"link\":[\"https://portal.vendor.example\"],\"banners\":[\"stand-in.png\"]}}}]}");
                return;
            case "GET " + PORTAL + "/banners/stand-in.png":
                send(x, 200, "image/png", png(300, 60, new Color(35, 47, 52)));
                return;
            case "GET vendor.example/zaldetra/free.json":
                json(x, "{\"printLimit\":50,\"templatesLimit\":20,\"secsWaitingHideAds\":15}");
                return;
            case "GET updates.example/downloads/text2barcode/release/manifest.json":
                StringJoiner m = new StringJoiner(",", "{\"platforms\":{", "}}");
                for (String p : new String[] {"windows-x64", "windows-x86", "mac-x64", "mac-aarch64", "linux-deb-x64", "linux-rpm-x64"}) {
                    m.add("\"" + p + "\":{\"latest\":\"5.4.0\",\"minSupported\":\"5.3.2\",\"forceUpdate\":false,"
                        + "\"title\":\"Nueva versi\u00f3n disponible\",\"message\":\"Version 5.4.0 (stand-in)\",\"downloadUrl\":"
                        + "\"https://updates.example/downloads/text2barcode/release/" + p + "/text2barcode-5.4.0\","
                        + "\"releaseNotesUrl\":\"https://updates.example/notes/5.4.0\",\"publishedAt\":\"2026-01-01\"}");
                }
                json(x, m.toString());
                return;
        }
        Matcher label = LABELARY.matcher(path);
        if (key.startsWith("GET " + PORTAL + "/stores/get/")) {
            String iso = path.substring("/stores/get/".length()).replaceAll("[^A-Za-z-]", "");
            json(x, "{\"status\":\"success\",\"message\":[{\"name\":\"Stand-in store\",\"countryIso\":\"" + iso
                + "\",\"url\":\"https://portal.vendor.example\"}]}");
        } else if (key.startsWith("GET templatesback.vendor.example/templates/download/")) {
            String name = path.substring("/templates/download/".length());
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(zip)) {
                z.putNextEntry(new ZipEntry(name + ".txt"));
                z.write(("Template " + name + " (stand-in)\n").getBytes(StandardCharsets.UTF_8));
            }
            x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + ".zip\"");
            send(x, 200, "application/zip", zip.toByteArray());
        } else if (key.startsWith("POST api.labelary.com/") && label.matches()) {
            renderLabel(x, label, new String(body, StandardCharsets.UTF_8));
        } else {
            send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // A blank label image; X-Total-Count is the number of ^XA...^XZ labels in the ZPL.
    static void renderLabel(HttpExchange x, Matcher m, String zpl) throws IOException {
        // Unlike Labelary, which draws the ZPL, this stub returns a blank white PNG sized from the
        // URL: width and height in inches times dpmm times 25.4, so 4x6 at 8 dpmm gives 813x1219
        // pixels. It also ignores the optional label index in the path.
        int dpmm = Integer.parseInt(m.group(1));
        float w = Float.parseFloat(m.group(2)), h = Float.parseFloat(m.group(3));
        x.getResponseHeaders().set("X-Total-Count", String.valueOf(zpl.toUpperCase().split("\\^XA", -1).length - 1));
        send(x, 200, "image/png", png(Math.round(w * dpmm * 25.4f), Math.round(h * dpmm * 25.4f), Color.WHITE));
    }

    // JWT-shaped (unsigned) token whose exp claim is four hours ahead.
    static String jwt() {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        long exp = System.currentTimeMillis() / 1000 + 4 * 3600;
        return b.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + b.encodeToString(("{\"sub\":\"stand-in\",\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8)) + "."
            + b.encodeToString("stand-in".getBytes(StandardCharsets.UTF_8));
    }

    static byte[] png(int w, int h, Color color) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void json(HttpExchange x, String json) throws IOException {
        send(x, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, data.length);
        x.getResponseBody().write(data);
    }
}

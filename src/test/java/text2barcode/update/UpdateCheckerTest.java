/*
 * Serves a given update manifest from a local HTTP server on a free port and runs
 * UpdateChecker.check against it synchronously. The manifest maps platform keys to an entry
 * holding latest, forceUpdate and downloadUrl. The test expects a newer version to be offered with
 * its URL percent-encoded, and null for an equal version or an unknown platform.
 */
package text2barcode.update;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UpdateCheckerTest {
    /**
     * The same entry goes under every key, so the result does not depend on the platform running
     * the test.
     */
    static final String[] PLATFORMS = {"windows-x64", "windows-x86", "mac-x64", "mac-aarch64", "linux-deb-x64", "linux-rpm-x64"};

    /** Serves the manifest once on a local server and runs the check against it. */
    static UpdateInfo check(JSONObject manifest) throws Exception {
        // Port 0 picks a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/manifest.json", exchange -> {
            byte[] body = manifest.toString().getBytes(StandardCharsets.UTF_8);
            // Because the length is known, the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // sync() runs the check on this thread, and finally stops the server even when the
            // check throws.
            return UpdateChecker.check("http://127.0.0.1:" + server.getAddress().getPort() + "/manifest.json").sync();
        } finally {
            server.stop(0);
        }
    }

    static JSONObject manifest(JSONObject entry) {
        JSONObject platforms = new JSONObject();
        for (String key : PLATFORMS) platforms.put(key, entry);
        return new JSONObject().put("platforms", platforms);
    }

    @Test
    void offersOnlyANewerVersionForThisPlatform() throws Exception {
        UpdateInfo info = check(manifest(new JSONObject().put("latest", "5.10.0").put("forceUpdate", true)
                .put("downloadUrl", "https://downloads.test/text2barcode 5.10.0.deb")));
        assertEquals("5.10.0", info.latestVersion);
        assertTrue(info.forceUpdate);
        // The space in the manifest's URL comes back as %20.
        assertEquals("https://downloads.test/text2barcode%205.10.0.deb", info.downloadUrl);

        // An entry whose latest equals the running version, the one /config reports in the web
        // print test, gives null.
        assertNull(check(manifest(new JSONObject().put("latest", "5.3.2"))));
        // Only an unknown platform key is present, so nothing matches this platform.
        assertNull(check(new JSONObject().put("platforms", new JSONObject().put("solaris", new JSONObject().put("latest", "9.0.0")))));
    }
}

package text2barcode.httpserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import text2barcode.network.SocketListener;

/** The HTTP server core as the web print API uses it: a WebApp with an annotated controller, over a real socket. */
class WebAppTest {
    static final CompletableFuture<byte[]> raw = new CompletableFuture<>();
    static WebApp app;
    static int port;

    public static class Echo extends HttpController {
        @GetMapping("/echo")
        @PostMapping("/echo")
        public HttpResponseIO echo(HttpRequestIO request) {return new HttpResponseIO(200).json(new JSONObject().put("data", request.data));}

        @GetMapping("/boom")
        public HttpResponseIO boom(HttpRequestIO request) throws Exception {throw new Exception("printer on fire");}
    }

    @BeforeAll
    static void listen() throws Exception {
        port = freePort();
        app = new WebApp().use(new Echo()).onRawRequest((socket, content) -> raw.complete(content)).listen(port);
        assertTrue(app.isAlive(port), String.valueOf(app.errorStrings()));
    }

    @AfterAll
    static void stop() {app.stop();}

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Sends the bytes, closes the sending side and returns the whole answer. */
    static String call(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(request.getBytes(UTF_8));
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }

    @Test
    void servesHttp10AndAnswersInUtf8() throws Exception {
        // HTTP/1.0 clients are served too, not handed to the raw printer listener.
        assertTrue(call("GET /echo HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 200 OK"));

        // Non-ASCII text comes back as the UTF-8 the response declares.
        String payload = "{\"device\":{\"uid\":\"Impresión\"}}";
        String response = call("POST /echo HTTP/1.1\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: "
                + payload.getBytes(UTF_8).length + "\r\n\r\n" + payload);
        assertEquals(payload, new JSONObject(response.substring(response.indexOf("\n\n") + 2)).getString("data"));
    }

    @Test
    void answersPreflightUnknownPathsAndHandlerErrors() throws Exception {
        String preflight = call("OPTIONS /echo HTTP/1.1\r\nOrigin: http://example.test\r\n\r\n");
        assertTrue(preflight.startsWith("HTTP/1.1 200 OK"), preflight);
        assertTrue(preflight.matches("(?s).*Access-Control-Allow-Methods: (GET, POST|POST, GET)\n.*"), preflight);
        assertTrue(preflight.contains("Access-Control-Allow-Origin: *"), preflight);

        assertTrue(call("GET /missing HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));

        String error = call("GET /boom HTTP/1.1\r\n\r\n");
        assertTrue(error.startsWith("HTTP/1.1 500 Internal Server Error"), error);
        assertTrue(error.contains("printer on fire"), error);
    }

    @Test
    void handsNonHttpBytesWholeToTheRawListener() throws Exception {
        call("^XA^FO50,50^FDraw label^FS^XZ\n^XA^XZ");
        assertEquals("^XA^FO50,50^FDraw label^FS^XZ\n^XA^XZ", new String(raw.get(5, TimeUnit.SECONDS), UTF_8));
    }

    @Test
    void stopEndsTheListenerAndFreesThePort() throws Exception {
        int other = freePort();
        HttpServer server = new HttpServer(new HttpRoutes());
        server.start(other);
        SocketListener listener = server.getServerSocketListener();
        assertTrue(server.isAlive() && server.isPortOpen());
        server.stop();
        listener.join(5000);
        assertFalse(listener.isAlive());
        new ServerSocket(other).close();
    }
}

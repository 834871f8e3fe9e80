/*
 * Starts one WebApp on a free port before all tests, with an app-level lambda middleware, the Echo
 * controller and a raw-request listener, then talks to it with hand-written bytes over plain
 * sockets. Echo reflects the parsed body type, params, data and file parts as JSON, so each test
 * checks parsing by reading them back. The trace middleware records the order in which the app,
 * group and route middlewares run. The last test builds its own HttpServer on another port, so
 * stopping it leaves the shared app running.
 */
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
    /**
     * The raw listener completes this future on the server's thread, and the test waits on it with
     * a timeout. Because a future completes only once, only the first raw request is kept.
     */
    static final CompletableFuture<byte[]> raw = new CompletableFuture<>();
    static WebApp app;
    static int port;

    static HttpResponseIO trace(HttpRequestIO request, String name, Middleware.Next next) throws Exception {
        // merge stores the name when "trace" is absent and otherwise joins the old and new values
        // with ">", so "app" then "group" gives "app>group". Each middleware records itself before
        // calling next.
        request.params.merge("trace", name, (a, b) -> a + ">" + b);
        return next.proceed();
    }

    public static class Group implements Middleware {
        public HttpResponseIO handle(HttpRequestIO request, Next next) throws Exception {return trace(request, "group", next);}
    }

    public static class Route implements Middleware {
        public HttpResponseIO handle(HttpRequestIO request, Next next) throws Exception {return trace(request, "route", next);}
    }

    /**
     * The class-level Group applies to every route of Echo, while Route is attached to the echo
     * method only, so the expected trace is app>group>route.
     */
    @HttpController.UseMiddleware(Group.class)
    public static class Echo extends HttpController {
        @GetMapping("/echo")
        @PostMapping("/echo")
        @UseMiddleware(Route.class)
        public HttpResponseIO echo(HttpRequestIO request) {
            JSONObject files = new JSONObject();
            // Each uploaded part's bytes are decoded as UTF-8 and keyed by the part name.
            request.files.forEach((name, part) -> files.put(name, new String(part.contentAsBytes(), UTF_8)));
            return new HttpResponseIO(200).json(new JSONObject().put("type", request.bodyType.name())
                    .put("params", request.params).put("data", request.data).put("files", files));
        }

        @GetMapping("/boom")
        public HttpResponseIO boom(HttpRequestIO request) throws Exception {throw new Exception("printer on fire");}
    }

    @BeforeAll
    static void listen() throws Exception {
        port = freePort();
        app = new WebApp().use((request, next) -> trace(request, "app", next)).use(new Echo())
                .onRawRequest((socket, content) -> raw.complete(content)).listen(port);
        // On failure the message lists the app's collected errors.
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
            // Shutting down output gives the server end-of-stream after the request. readAllBytes
            // returns only once the server closes its side, so call gets the whole answer.
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }

    static String post(String contentType, String body) throws Exception {
        // Content-Length counts UTF-8 bytes, not chars: the "ó" in the JSON test counts as two.
        return call("POST /echo HTTP/1.1\r\nContent-Type: " + contentType + "\r\nContent-Length: "
                + body.getBytes(UTF_8).length + "\r\n\r\n" + body);
    }

    /** The status line and each header end with CRLF, and the body is exactly Content-Length bytes. */
    static JSONObject json(String response) {
        assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"), response);
        // The body starts after the first blank line; the +4 skips the CRLFCRLF.
        return new JSONObject(response.substring(response.indexOf("\r\n\r\n") + 4));
    }

    @Test
    void parsesEveryBodyKindThroughTheMiddlewaresInOrder() throws Exception {
        // The query's %20 must come back decoded as a space.
        JSONObject get = json(call("GET /echo?a=1&b=x%20y HTTP/1.1\r\nHost: localhost\r\n\r\n"));
        assertEquals("NONE", get.getString("type"));
        assertEquals("1", get.getJSONObject("params").getString("a"));
        assertEquals("x y", get.getJSONObject("params").getString("b"));
        assertEquals("app>group>route", get.getJSONObject("params").getString("trace"));
        // HTTP/1.0 clients are served too, not handed to the raw printer listener.
        assertEquals("NONE", json(call("GET /echo HTTP/1.0\r\n\r\n")).getString("type"));

        JSONObject form = json(post("application/x-www-form-urlencoded", "a=1&b=two"));
        assertEquals("FORM_URLENCODED", form.getString("type"));
        assertEquals("two", form.getJSONObject("params").getString("b"));

        // Non-ASCII text comes back as the UTF-8 the response declares.
        String payload = "{\"device\":{\"uid\":\"Impresión\"}}";
        // A JSON body is not split into params; it comes back unchanged in data with type RAW.
        JSONObject raw = json(post("application/json; charset=UTF-8", payload));
        assertEquals("RAW", raw.getString("type"));
        assertEquals(payload, raw.getString("data"));

        // The field part "json" lands in params, and the part with a filename lands in files under
        // its name, without the CRLF that precedes the boundary.
        String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n{\"a\":1}\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"blob\"; filename=\"b.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n^XA^XZ\r\n--XyZ--\r\n";
        JSONObject parts = json(post("multipart/form-data; boundary=XyZ", multipart));
        assertEquals("MULTIPART", parts.getString("type"));
        assertEquals("{\"a\":1}", parts.getJSONObject("params").getString("json"));
        assertEquals("^XA^XZ", parts.getJSONObject("files").getString("blob"));
    }

    @Test
    void answersPreflightUnknownPathsAndHandlerErrors() throws Exception {
        String preflight = call("OPTIONS /echo HTTP/1.1\r\nOrigin: http://example.test\r\n\r\n");
        assertTrue(preflight.startsWith("HTTP/1.1 200 OK"), preflight);
        // The regex accepts either order of the two allowed methods.
        assertTrue(preflight.matches("(?s).*Access-Control-Allow-Methods: (GET, POST|POST, GET)\r\n.*"), preflight);
        assertTrue(preflight.contains("Access-Control-Allow-Origin: *"), preflight);

        assertTrue(call("GET /missing HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));

        // The handler's exception message must appear in the 500 response.
        String error = call("GET /boom HTTP/1.1\r\n\r\n");
        assertTrue(error.startsWith("HTTP/1.1 500 Internal Server Error"), error);
        assertTrue(error.contains("printer on fire"), error);
    }

    @Test
    void handsNonHttpBytesWholeToTheRawListener() throws Exception {
        // These bytes do not form an HTTP request line, so they go whole, newline included, to the
        // raw listener. The get call waits up to 5 seconds.
        call("^XA^FO50,50^FDraw label^FS^XZ\n^XA^XZ");
        assertEquals("^XA^FO50,50^FDraw label^FS^XZ\n^XA^XZ", new String(raw.get(5, TimeUnit.SECONDS), UTF_8));
    }

    @Test
    void stopEndsTheListenerAndFreesThePort() throws Exception {
        int other = freePort();
        HttpServer server = new HttpServer(new HttpRoutes());
        server.start(other);
        // The listener is taken before stop so that its thread can still be joined afterwards.
        SocketListener listener = server.getServerSocketListener();
        assertTrue(server.isAlive() && server.isPortOpen());
        server.stop();
        listener.join(5000);
        assertFalse(listener.isAlive());
        // Binding the same port again succeeds only if stop released it; otherwise this throws and
        // the test fails.
        new ServerSocket(other).close();
    }
}

package text2barcode.httpserver;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import juno.http.Headers;
import juno.io.IOUtils;
import juno.util.Strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP response model and writer.
 *
 * Serialization plus convenience constructors.
 *
 */
public class HttpResponseIO {

    public final int code;
    public final String status;
    public final Headers headers;
    public String result;

    // ---------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------

    /**
     * Create a response with the given status code and headers.
     *
     * @param code     HTTP status code
     * @param headers  response headers
     */
    public HttpResponseIO(int code, Headers headers) {
        this.code = code;
        this.status = getStatusMessage(code);
        this.headers = headers;
    }

    /**
     * Create a response with just a status code and empty headers.
     *
     * @param code HTTP status code
     */
    public HttpResponseIO(int code) {
        this(code, new Headers());
    }

    // ---------------------------------------------------------------------------
    // Content setters
    // ---------------------------------------------------------------------------

    /**
     * Set the response body and Content-Length header.
     *
     * @param data the body text
     * @return this
     */
    public HttpResponseIO setContent(String data) {
        this.result = data;
        header("Content-Length", result.getBytes(StandardCharsets.UTF_8).length);
        return this;
    }

    /**
     * Set the response body, Content-Type, and Content-Length headers.
     *
     * @param data        the body text
     * @param contentType the MIME type
     * @return this
     */
    public HttpResponseIO setContent(String data, String contentType) {
        setContent(data);
        header("Content-Type", contentType);
        return this;
    }

    // ---------------------------------------------------------------------------
    // Body builders
    // ---------------------------------------------------------------------------

    /**
     * Set a JSON body from a {@link JSONObject}.
     *
     * @param json the JSON payload
     * @return this
     * @throws JSONException on serialization failure
     */
    public HttpResponseIO json(JSONObject json) throws JSONException {
        return setContent(
                json.toString(),
                "application/json; charset=UTF-8"
        );
    }

    /**
     * Set a JSON body from a {@link Map}.
     *
     * @param json the map payload
     * @return this
     * @throws JSONException on serialization failure
     */
    public HttpResponseIO json(Map json) throws JSONException {
        return json(new JSONObject(json));
    }

    /**
     * Set a JSON body from a {@link JSONArray}.
     *
     * @param json the array payload
     * @return this
     * @throws JSONException on serialization failure
     */
    public HttpResponseIO json(JSONArray json) throws JSONException {
        return setContent(
                json.toString(),
                "application/json; charset=UTF-8"
        );
    }

    /**
     * Set a plain-text body.
     *
     * @param text the response body
     * @return this
     */
    public HttpResponseIO text(String text) {
        return setContent(text, "text/plain; charset=UTF-8");
    }

    /**
     * Set an HTML body.
     *
     * @param html the response body
     * @return this
     */
    public HttpResponseIO html(String html) {
        return setContent(html, "text/html; charset=UTF-8");
    }

    /**
     * Read the given input stream as the response body using the
     * provided content type.
     *
     * @param input       source input stream
     * @param contentType MIME type
     * @return this
     * @throws Exception on read failure
     */
    public HttpResponseIO stream(InputStream input, String contentType) throws Exception {
        return setContent(IOUtils.readString(input), contentType);
    }

    /**
     * Read the given input stream as the response body with default HTML type.
     *
     * @param input source input stream
     * @return this
     * @throws Exception on read failure
     */
    public HttpResponseIO stream(InputStream input) throws Exception {
        return stream(input, "text/html; charset=UTF-8");
    }

    /**
     * Load a system classpath resource as the response body with the given
     * content type.
     *
     * @param res         classpath resource path
     * @param contentType MIME type
     * @return this
     * @throws Exception if the resource cannot be found or read
     */
    public HttpResponseIO resourse(String res, String contentType) throws Exception {
        return stream(ClassLoader.getSystemResource(res).openStream(), contentType);
    }

    /**
     * Load a system classpath resource as the response body with default HTML type.
     *
     * @param res classpath resource path
     * @return this
     * @throws Exception if the resource cannot be found or read
     */
    public HttpResponseIO resourse(String res) throws Exception {
        return resourse(res, "text/html; charset=UTF-8");
    }

    // ---------------------------------------------------------------------------
    // Header helpers
    // ---------------------------------------------------------------------------

    /**
     * Add a single response header.
     *
     * @param key   header name
     * @param value header value
     * @return this
     */
    public HttpResponseIO header(String key, Object value) {
        this.headers.add(key, value.toString());
        return this;
    }

    /**
     * Add a raw header line (e.g. "X-Custom: value").
     *
     * @param header the raw header string
     * @return this
     */
    public HttpResponseIO header(String header) {
        this.headers.add(header);
        return this;
    }

    // ---------------------------------------------------------------------------
    // Stream writing helpers
    // ---------------------------------------------------------------------------

    /**
     * Write text to the output stream without a trailing newline.
     *
     * @param out  target output stream
     * @param text text to write
     * @throws IOException on write failure
     */
    public static void write(DataOutputStream out, String text) throws IOException {
        out.writeBytes(text);
    }

    /**
     * Write a line of text to the output stream.
     *
     * @param out  target output stream
     * @param text text to write
     * @throws IOException on write failure
     */
    public static void writeLine(DataOutputStream out, String text) throws IOException {
        out.writeBytes(text);
        out.writeBytes("\r\n");
    }

    /**
     * Write a blank line to the output stream.
     *
     * @param out target output stream
     * @throws IOException on write failure
     */
    public static void writeLine(DataOutputStream out) throws IOException {
        out.writeBytes("\r\n");
    }

    // ---------------------------------------------------------------------------
    // Serialization
    // ---------------------------------------------------------------------------

    /**
     * Write this response (status line, headers, and body) to the output stream.
     *
     * @param out target output stream
     * @throws IOException on write failure
     */
    public void writeTo(OutputStream out) throws IOException {
        final DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(out, 8192));

        writeLine(dos, "HTTP/1.1 " + code + " " + status);
        for (int i = 0; i < headers.size(); i++) {
            write(dos, headers.getName(i));
            write(dos, ": ");
            write(dos, headers.getValue(i));
            writeLine(dos);
        }
        writeLine(dos);
        if (Strings.isNotEmpty(result)) {
            dos.write(result.getBytes(StandardCharsets.UTF_8));
        }
        dos.flush();
    }

    /** Serialize the entire HTTP response as a string. */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(code).append(" ").append(status).append("\n");
        for (int i = 0; i < headers.size(); i++) {
            sb.append(headers.getName(i));
            sb.append(": ");
            sb.append(headers.getValue(i));
            sb.append("\n");
        }
        sb.append("\n");
        if (Strings.isNotEmpty(result)) {
            sb.append(result);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------
    // Error / fallback responses
    // ---------------------------------------------------------------------------

    /**
     * Create a 500 Internal Server Error HTML response.
     *
     * @param message the error message
     * @return the response
     */
    public static HttpResponseIO internalError(String message) {
        return new HttpResponseIO(HttpURLConnection.HTTP_INTERNAL_ERROR).html("<html><p>Server Error: " + escapeHtml(message) + "</p></html>");
    }

    /**
     * Create a 404 Not Found HTML response.
     *
     * @param message the error message
     * @return the response
     */
    public static HttpResponseIO notFound(String message) {
        return new HttpResponseIO(HttpURLConnection.HTTP_NOT_FOUND).html("<html><p>Not Found: " + escapeHtml(message) + "</p></html>");
    }

    /**
     * Create a 404 Not Found HTML response with a default message.
     *
     * @return the response
     */
    public static HttpResponseIO notFound() {
        return notFound("404");
    }

    /**
     * Create a 403 Forbidden HTML response.
     *
     * @param message the error message
     * @return the response
     */
    public static HttpResponseIO forbidden(String message) {
        return new HttpResponseIO(HttpURLConnection.HTTP_FORBIDDEN).html("<html><p>Forbidden: " + escapeHtml(message) + "</p></html>");
    }

    private static String escapeHtml(String text) {
        if (text == null) return "null";
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Serialize an {@link HttpRequestIO} as a 200 JSON response.
     *
     * @param req the HTTP request to serialize
     * @return a JSON response containing the full request context
     * @throws JSONException on serialization failure
     */
    public static HttpResponseIO returnRequest(HttpRequestIO req) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", req.id);
        json.put("requestLine", req.requestLine);
        json.put("method", req.method);
        json.put("uri", req.uri);
        json.put("version", req.version);

        JSONObject h = new JSONObject();
        for (int i = 0; i < req.headers.size(); i++) {
            h.put(req.headers.getName(i), req.headers.getValue(i));
        }
        json.put("headers", h);
        json.put("params", req.params);
        json.put("files", req.files);
        json.put("data", req.data);

        JSONObject socket = new JSONObject();
        socket.put("remoteAddress", req.remoteAddress);
        socket.put("remotePort", req.remotePort);
        socket.put("localAddress", req.localAddress);
        socket.put("localPort", req.localPort);
        json.put("socket", socket);

        return new HttpResponseIO(HttpURLConnection.HTTP_OK).json(json);
    }

    // ---------------------------------------------------------------------------
    // Status code lookup
    // ---------------------------------------------------------------------------

    private static String getStatusMessage(int code) {
        switch (code) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 503: return "Service Unavailable";
            default:  return "Unknown Status";
        }
    }
}

// Stand-in for the juno library's HttpRequest: its HTTP request (HttpURLConnection).
package juno.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import juno.http.convert.ResponseBodyConverter;

/** One request, sent over HttpURLConnection. */
public class HttpRequest {
    public final String method;
    public final String url;
    private final RequestBody body;
    private Headers headers = new Headers();
    private int timeoutMs;

    public HttpRequest(String method, String url) {this(method, url, null);}

    public HttpRequest(String method, String url, RequestBody body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public static HttpRequest post(String url, RequestBody body) {return new HttpRequest("POST", url, body);}

    public HttpRequest addHeader(String name, String value) {
        headers.add(name, value);
        return this;
    }

    public HttpRequest setHeaders(Headers headers) {
        this.headers = headers;
        return this;
    }

    /** Connect and read timeout; 0 waits forever. */
    public HttpRequest setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    /** Sends the request; any status, 4xx and 5xx included, comes back as a response. */
    public HttpResponse send() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        // A later header of the same name replaces an earlier one.
        for (int i = 0; i < headers.size(); i++) conn.setRequestProperty(headers.getName(i), headers.getValue(i));
        if (body != null) {
            conn.setRequestProperty("Content-Type", body.contentType);
            byte[] data = body.bytes();
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
        }
        int code = conn.getResponseCode();
        Headers responseHeaders = new Headers();
        for (int i = 0; conn.getHeaderField(i) != null; i++)
            if (conn.getHeaderFieldKey(i) != null) responseHeaders.add(conn.getHeaderFieldKey(i), conn.getHeaderField(i));
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        return new HttpResponse(code, responseHeaders, in != null ? in : InputStream.nullInputStream());
    }

    /** The body converted to {@code type}, whatever the status. */
    public <V> V send(Class<V> type) throws Exception {return execute(type).data;}

    public <V> V send(ResponseBodyConverter<V> converter) throws Exception {return execute(converter).data;}

    public <V> HttpResult<V> execute(Class<V> type) throws Exception {return execute(ResponseBodyConverter.of(type));}

    public <V> HttpResult<V> execute(ResponseBodyConverter<V> converter) throws Exception {
        try (HttpResponse response = send()) {
            return new HttpResult<>(converter.convert(response));
        }
    }
}

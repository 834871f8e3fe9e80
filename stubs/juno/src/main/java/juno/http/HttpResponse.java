// Stand-in for the juno library's HttpResponse: its HTTP response (status, headers, body).
package juno.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class HttpResponse implements Closeable {
    public final int code;
    public final Headers headers;
    private final InputStream body;
    private byte[] bytes;

    public HttpResponse(int code, Headers headers, InputStream body) {
        this.code = code;
        this.headers = headers;
        this.body = body;
    }

    /** The whole body (empty, never null); later calls return the same bytes. */
    public byte[] readBytes() throws IOException {
        if (bytes == null) bytes = body.readAllBytes();
        return bytes;
    }

    @Override
    public void close() throws IOException {body.close();}
}

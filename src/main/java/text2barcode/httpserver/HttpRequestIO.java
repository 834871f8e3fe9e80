package text2barcode.httpserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import juno.http.Headers;
import juno.io.IOUtils;
import juno.util.Strings;

import org.apache.commons.fileupload.MultipartStream;

/**
 * HTTP request model and parser.
 *
 * Can be constructed empty and populated step-by-step, or parsed wholesale
 * via {@link #parseRequest(InputStream)}.
 *
 */
public class HttpRequestIO {

    /** Content-type classification for the request body. */
    public enum BodyType {
        NONE,
        FORM_URLENCODED,
        MULTIPART,
        RAW
    }

    public final String id = UUID.randomUUID().toString();

    // ----- socket metadata -----

    public String remoteAddress;
    public int remotePort;
    public String localAddress;
    public int localPort;

    // ----- request line -----

    public String requestLine;
    public String method;
    public String uri;
    public String version;

    // ----- headers / params / body -----

    public final Headers headers = new Headers();
    public Map<String, String> params = new LinkedHashMap<>();
    public Map<String, Part> files = new LinkedHashMap<>();
    public String data;
    public BodyType bodyType = BodyType.NONE;

    // ---------------------------------------------------------------------------
    // Socket metadata extraction
    // ---------------------------------------------------------------------------

    /**
     * Populate socket-level fields from the given {@link Socket}.
     *
     * @param socket the client socket
     */
    public void extractSocketMetadata(Socket socket) {
        InetSocketAddress iRemote = (InetSocketAddress) socket.getRemoteSocketAddress();
        if (iRemote != null) {
            InetAddress addr = iRemote.getAddress();
            remoteAddress = addr.getHostAddress();
            remotePort = iRemote.getPort();
        }

        InetSocketAddress iLocal = (InetSocketAddress) socket.getLocalSocketAddress();
        if (iLocal != null) {
            InetAddress addr = iLocal.getAddress();
            localAddress = addr.getHostAddress();
            localPort = iLocal.getPort();
        }
    }

    // ---------------------------------------------------------------------------
    // Full request-line + headers + body parse
    // ---------------------------------------------------------------------------

    /**
     * Read and parse the HTTP request from the input stream, including
     * the request line, headers, and body.
     * <p>
     * This is a convenience method that consumes the entire request
     * payload. For finer-grained control, use the individual parse methods.
     *
     * @param in the input stream (typically the raw socket input)
     * @return {@code true} if the request was successfully parsed,
     *         {@code false} if the stream was at its end or the request line
     *         does not end with a supported HTTP version
     * @throws IOException on I/O failure
     */
    public boolean parseRequest(InputStream in) throws IOException {
        final DataInputStream dis = new DataInputStream(in);

        final String firstLine = dis.readLine();
        if (firstLine == null) {
            return false;
        }

        if (!firstLine.endsWith("HTTP/1.1") && !firstLine.endsWith("HTTP/1.0")) {
            return false;
        }

        parseRequestLine(firstLine);
        parseHeaders(dis);

        long contentLength = headers.getContentLength();
        if (contentLength > 0) {
            parseRequestBody(new BoundedInputStream(in, contentLength));
        }
        return true;
    }

    // ---------------------------------------------------------------------------
    // Query string / parameters
    // ---------------------------------------------------------------------------

    /**
     * Append individual query-string parameters into {@link #params}.
     *
     * @param input the query string fragment (without the leading '?')
     * @return this
     */
    public HttpRequestIO addParams(String input) {
        final int len = input.length();
        for (int i = 0; i < len; i = addParam(input, i) + 1);
        return this;
    }

    private int addParam(String input, int start) {
        final int len = input.length();
        int amp = input.indexOf('&', start);
        if (amp == -1) amp = len;
        int eq = input.indexOf('=', start);
        if (eq > 0 && eq < amp) {
            params.put(
                    URLDecoder.decode(input.substring(start, eq)),
                    URLDecoder.decode(input.substring(eq + 1, amp))
            );
        }
        return amp;
    }

    /**
     * Replace all parameters from the given query string.
     *
     * @param input the query string (without the leading '?')
     * @return this
     */
    public HttpRequestIO setParams(String input) {
        params.clear();
        return addParams(input);
    }

    // ---------------------------------------------------------------------------
    // URI / method
    // ---------------------------------------------------------------------------

    /**
     * Set the HTTP method from a raw string.
     *
     * @param line the method token (e.g. "GET", "POST")
     * @return this
     */
    public HttpRequestIO setMethod(String line) {
        if (Strings.isEmpty(line)) return this;
        method = line.toUpperCase();
        return this;
    }

    /**
     * Set the URI, extracting query parameters from a '?' in the URI.
     *
     * @param line the request URI (without HTTP version)
     * @return this
     */
    public HttpRequestIO setUri(String line) {
        if (Strings.isEmpty(line)) return this;

        int i = line.indexOf('?');
        if (i > 0) {
            uri = line.substring(0, i);
            setParams(line.substring(i + 1));
        } else {
            uri = line;
        }
        return this;
    }

    /**
     * Parse the request line (first line of HTTP request) into
     * {@code method}, {@code uri}, and {@code version}.
     *
     * @param line the full request line (e.g. "GET /path?q=1 HTTP/1.1")
     * @return this
     */
    public HttpRequestIO parseRequestLine(String line) {
        if (Strings.isEmpty(line)) return this;
        requestLine = line;

        final int first = line.indexOf(" ");
        if (first > 0) {
            setMethod(line.substring(0, first));
        }

        final int last = line.lastIndexOf(" HTTP/");
        if (last > 0) {
            setUri(line.substring(first + 1, last));
            version = line.substring(last + 6);
        }
        return this;
    }

    // ---------------------------------------------------------------------------
    // Headers
    // ---------------------------------------------------------------------------

    /**
     * Parse HTTP headers from the input stream until an empty line.
     *
     * @param dis the data input stream positioned after the request line
     * @return this
     * @throws IOException if a header line is malformed
     */
    public HttpRequestIO parseHeaders(DataInputStream dis) throws IOException {
        String line = dis.readLine();
        while (line != null && !line.isEmpty()) {
            final int colon = line.indexOf(": ");
            if (colon < 0) {
                throw new IOException("No key value pair in \n\t" + line);
            }
            headers.add(
                    line.substring(0, colon),
                    line.substring(colon + 2)
            );
            line = dis.readLine();
        }
        return this;
    }

    // ---------------------------------------------------------------------------
    // Request body
    // ---------------------------------------------------------------------------

    /**
     * Determine whether the current method typically carries a body.
     *
     * @return {@code true} for POST / PUT / PATCH requests
     */
    public boolean hasBody() {
        if (Strings.isEmpty(method)) return false;
        return method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
    }

    /**
     * Dispatch body parsing based on the Content-Type header.
     *
     * @param content input stream bounded to the body bytes
     * @throws IOException on I/O error
     */
    public void parseRequestBody(InputStream content) throws IOException {
        if (!hasBody()) return;

        final String contentType = headers.getContentType();
        if (Strings.isEmpty(contentType)) return;

        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parseFormUrlEncoded(content, contentType);
        } else if (contentType.startsWith("multipart/form-data")) {
            parseMultipart(content, contentType);
        } else {
            parseRawData(content, contentType);
        }
    }

    /**
     * Parse URL-encoded form body into {@link #params}.
     *
     * @param content     input stream bounded to the body bytes
     * @param contentType the full Content-Type header value (used for charset)
     * @throws IOException on I/O error
     */
    public void parseFormUrlEncoded(InputStream content, String contentType) throws IOException {
        final String charset = subStr(contentType, "charset=", ";");
        addParams(
                charset != null
                        ? IOUtils.readString(content, charset)
                        : IOUtils.readString(content)
        );
        bodyType = BodyType.FORM_URLENCODED;
    }

    /**
     * Store the raw body as a string in {@link #data}.
     *
     * @param content     input stream bounded to the body bytes
     * @param contentType the full Content-Type header value (used for charset)
     * @throws IOException on I/O error
     */
    public void parseRawData(InputStream content, String contentType) throws IOException {
        final String charset = subStr(contentType, "charset=", ";");
        data = charset != null
                ? IOUtils.readString(content, charset)
                : IOUtils.readString(content);
        bodyType = BodyType.RAW;
    }

    // ---------------------------------------------------------------------------
    // Multipart body
    // ---------------------------------------------------------------------------

    /**
     * Parse multipart form data into {@link #files}. Text parts are
     * stored as params instead.
     *
     * @param content     input stream bounded to the body bytes
     * @param contentType the full Content-Type header value (used for the boundary)
     * @throws IOException on multipart parse error
     */
    public void parseMultipart(InputStream content, String contentType) throws IOException {
        final String boundary = subStr(contentType, "boundary=", ";");
        if (boundary == null) return;

        for (Part part : Part.parseParts(content, boundary)) {
            final String disposition = part.headers.getContentDisposition();
            final String type = part.headers.getValue("Content-Type", "text/plain");
            final String name = subStr(disposition, "name=\"", "\"");

            if (type.contains("text/")) {
                final String charset = subStr(type, "charset=", ";");
                params.put(
                        name,
                        charset != null
                                ? part.contentAsString(charset)
                                : part.contentAsString()
                );
            } else {
                files.put(name, part);
            }
        }
        bodyType = BodyType.MULTIPART;
    }

    // ---------------------------------------------------------------------------
    // Utility
    // ---------------------------------------------------------------------------

    @Override
    public String toString() {
        return method + " " + uri + "\nParams: " + params + "\nFiles: " + files + "\nData: " + data + "\n" + headers;
    }

    // ---------------------------------------------------------------------------
    // String helpers
    // ---------------------------------------------------------------------------

    /**
     * Extract the substring between {@code start} and {@code end} delimiters.
     *
     * @param text  the source string
     * @param start the opening delimiter
     * @param end   the closing delimiter
     * @return the substring between the delimiters, or {@code null} if {@code start} is not found
     */
    public static String subStr(String text, String start, String end) {
        int beginIndex = text.indexOf(start);
        if (beginIndex == -1) return null;

        beginIndex += start.length();
        int endIndex = text.indexOf(end, beginIndex);
        if (endIndex == -1) endIndex = text.length();

        return text.substring(beginIndex, endIndex);
    }

    // ===========================================================================
    // Part — multipart segment
    // ===========================================================================

    /**
     * A single part within a multipart form-data body.
     */
    public static class Part {
        /** Part-level headers. */
        public final Headers headers = new Headers();

        /** Raw part body bytes. */
        public final ByteArrayOutputStream content = new ByteArrayOutputStream();

        public String contentAsString() {
            return content.toString();
        }

        public String contentAsString(String charset) throws IOException {
            return content.toString(charset);
        }

        public byte[] contentAsBytes() {
            return content.toByteArray();
        }

        public InputStream contentAsInputStream() {
            return new ByteArrayInputStream(contentAsBytes());
        }

        @Override
        public String toString() {
            return "Part(\nheaders=" + headers.toString().trim() + ", \ncontent=" + contentAsString() + "\n)";
        }

        /**
         * Parse all parts from a multipart stream.
         *
         * @param content  the input stream containing multipart data
         * @param boundary the multipart boundary token (without leading '--')
         * @return list of parsed parts (never {@code null})
         * @throws IOException on parse error
         */
        public static List<Part> parseParts(InputStream content, String boundary) throws IOException {
            final List<Part> parts = new ArrayList<>();
            final MultipartStream stream = new MultipartStream(content, boundary.getBytes());

            boolean nextPart = stream.skipPreamble();
            while (nextPart) {
                final Part part = new Part();
                for (String h : stream.readHeaders().split("\r\n")) {
                    String trimmed = Strings.trim(h);
                    if (Strings.isNotEmpty(trimmed)) {
                        part.headers.add(trimmed);
                    }
                }
                stream.readBodyData(part.content);
                parts.add(part);
                nextPart = stream.readBoundary();
            }
            return parts;
        }
    }

    // ===========================================================================
    // BoundedInputStream — private body stream bounded by Content-Length
    // ===========================================================================

    /**
     * Delegates all reads to the underlying stream but stops after
     * {@code max} bytes, returning EOF ({@code -1}) thereafter.
     */
    private static class BoundedInputStream extends InputStream {
        private final InputStream in;
        public final long max;
        private long pos;

        BoundedInputStream(InputStream in, long size) {
            this.in = in;
            this.max = size;
        }

        @Override
        public int available() throws IOException {
            return (max >= 0 && pos >= max) ? 0 : in.available();
        }

        @Override
        public void close() throws IOException {
            in.close();
        }

        private static final int EOF = -1;

        @Override
        public int read() throws IOException {
            if (max >= 0 && pos >= max) {
                return EOF;
            }
            int result = in.read();
            pos++;
            return result;
        }

        @Override
        public int read(byte[] buffer, int off, int len) throws IOException {
            if (max >= 0 && pos >= max) {
                return EOF;
            }
            long maxRead = max >= 0 ? Math.min(len, max - pos) : len;
            int bytesRead = in.read(buffer, off, (int) maxRead);
            if (bytesRead == EOF) {
                return EOF;
            }
            pos += bytesRead;
            return bytesRead;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return read(buffer, 0, buffer.length);
        }
    }
}

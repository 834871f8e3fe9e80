/*
 * Serves HTTP over each accepted socket. Bytes are read through a capturing stream so that a
 * failed parse can still hand the full payload to a raw-request listener. A parsed request passes
 * through middleware in a fixed order: server-level first, then route-collection middleware if a
 * resource matched, then per-method middleware, then the handler. Each socket carries one
 * exchange: standard headers are added, the response is written, and the socket is always closed.
 */
package text2barcode.httpserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import juno.io.IOUtils;
import juno.util.Dates;
import juno.util.Strings;

import text2barcode.network.CertificateIdentity;
import text2barcode.network.SocketManager;

public class HttpServer extends SocketManager {
	
	public final HttpRoutes routes;
	private final List<Middleware> middlewares = new ArrayList<>();
	private OnRawRequestListener onRawRequestListener;
	
	/**
	 * Passes the TLS identity and the shared executor pool to SocketManager, while the
	 * single-argument constructor relies on SocketManager's no-argument constructor.
	 */
	public HttpServer(CertificateIdentity identity, HttpRoutes routes) {
		super(identity, EXECUTOR_SERVICE_POOL);
		this.routes = routes;
	}
	public HttpServer(HttpRoutes routes) {this.routes = routes;}
	
	public HttpServer use(Middleware middleware) {
		middlewares.add(middleware);
		return this;
	}
	
	public HttpServer onRawRequest(OnRawRequestListener listener) {
		onRawRequestListener = listener;
		return this;
	}
	
	@Override
	public void handleRequest(Socket socket) {
		try (InputStream in = new BufferedInputStream(socket.getInputStream(), 8192);
			 OutputStream out = socket.getOutputStream()) {
			HttpRequestIO request = new HttpRequestIO();
			request.extractSocketMetadata(socket);
			// Wraps the buffered stream so every byte the parser consumes is also kept, letting a
			// non-HTTP payload be handed on intact.
			InputStreamWithCapture captureStream = new InputStreamWithCapture(in);
			if (request.parseRequest(captureStream)) {
				System.out.println(request.requestLine);
				HttpResponseIO response = processHttpRequest(request);
				// The handler may have closed the socket itself, in which case nothing is written.
				if (response != null && !socket.isClosed()) {
					applyResponseHeaders(request, response);
					response.writeTo(out);
				}
			}
			else {
				// Not an HTTP request: hand the raw bytes to the listener
				ByteArrayOutputStream content = captureStream.consume();
				// With no listener registered, non-HTTP input is read and dropped.
				if (onRawRequestListener != null) {
					onRawRequestListener.onRawRequest(socket, content.toByteArray());
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Also runs when obtaining the socket's streams threw, so the socket is closed on every
		// path.
		IOUtils.closeQuietly(socket);
	}
	
	/** Main request processing - routing to specific handlers */
	public HttpResponseIO processHttpRequest(HttpRequestIO request) throws Exception {
		// A request line without method or URI yields 404 instead of reaching the routes.
		if (request.method == null || request.uri == null) return HttpResponseIO.notFound();
		try {
			HttpRoutes.Resource resource = routes.getResource(request.uri);
			// Innermost step: a registered method runs its own middleware and then its handler. An
			// unregistered OPTIONS gets an automatic preflight reply, and anything else, including
			// a known path with an unsupported method, is 404.
			Middleware.Next handler = () -> {
				if (resource != null) {
					HttpRoutes.HttpMethod method = resource.getMethod(request.method);
					if (method != null) return Middleware.chain(method.middlewares, request, () -> method.handle.call(request)).proceed();
					else if ("OPTIONS".equalsIgnoreCase(request.method)) return handleCorsPreflightRequest(request, resource);
				}
				return HttpResponseIO.notFound();
			};
			// Route-collection middleware wraps only matched paths, while server middleware wraps
			// every request, 404s included.
			if (resource != null) handler = Middleware.chain(routes.middlewares, request, handler);
			return Middleware.chain(middlewares, request, handler).proceed();
		}
		catch (Exception e) {
			// The wrapped cause is preferred, so a RuntimeException around an IOException("disk
			// full") answers 500 with "disk full".
			Throwable cause = e.getCause();
			if (cause != null) {
				cause.printStackTrace();
				return HttpResponseIO.internalError(cause.getMessage());
			}
			e.printStackTrace();
			return HttpResponseIO.internalError(e.getMessage());
		}
	}

	/** Handles CORS preflight OPTIONS requests */
	public HttpResponseIO handleCorsPreflightRequest(HttpRequestIO request, HttpRoutes.Resource resource) {
		HttpResponseIO response = new HttpResponseIO(HttpURLConnection.HTTP_OK);
		// Lists the methods registered for the resource; GET and POST handlers give "GET, POST".
		response.header("Access-Control-Allow-Methods", Strings.join(resource.methods.keySet(), ", "));
		response.header("Access-Control-Allow-Headers", "Content-Type, Authorization");
		return response;
	}

	/** Applies standard headers to all responses */
	public void applyResponseHeaders(HttpRequestIO request, HttpResponseIO response) {
		// Uses the one-argument "Name: value" form of header, unlike the two-argument form in the
		// preflight reply.
		response.header("Server: JavaServer");
		response.header("Date: " + Dates.format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", new Date()));
		response.header("Access-Control-Allow-Origin: *");
		response.header("Access-Control-Allow-Credentials: true");
		// Matches the one-request-per-socket design, since the socket is closed after this
		// response.
		response.header("Connection: close");
	}
	
	private static class InputStreamWithCapture extends InputStream {
		
		private final InputStream source;
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		InputStreamWithCapture(InputStream source) {this.source = source;}
		
		@Override
		public int read() throws IOException {
			int b = source.read();
			if (b != -1) buffer.write(b);
			return b;
		}
		
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = source.read(b, off, len);
			// Records only the n bytes actually read at off, not the whole array.
			if (n != -1) buffer.write(b, off, n);
			return n;
		}
		
		@Override
		public void close() throws IOException {source.close();}
		
		/**
		 * Returns the captured prefix plus whatever IOUtils.readByteArray pulls from the
		 * underlying stream, which includes bytes already buffered but not yet parsed.
		 */
		public ByteArrayOutputStream consume() throws IOException {
			byte[] data = IOUtils.readByteArray(source);
			buffer.write(data, 0, data.length);
			return buffer;
		}
	}
	
	@FunctionalInterface
	public interface OnRawRequestListener {
		void onRawRequest(Socket socket, byte[] content) throws Exception;
	}
}

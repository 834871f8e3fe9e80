/*
 * Fluent front end that collects routes into one HttpRoutes object shared by every server it
 * starts, plus app-level middleware and an optional raw-request listener. Each listen call builds
 * an HttpServer for one port, using TLS when an identity is given. Middleware and the listener are
 * copied into the server at that moment, so they must be registered before listen. Start failures
 * are stored per port instead of being thrown, and they can be read back with errorStrings.
 */
package text2barcode.httpserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import text2barcode.network.CertificateIdentity;
import text2barcode.network.SocketManager;

public class WebApp {
	private final HttpRoutes routes = new HttpRoutes();
	/**
	 * Insertion-ordered so that port listings follow the order of listen calls.
	 */
	private final Map<Integer, HttpServer> servers = new LinkedHashMap<>();
	private final Map<Integer, Exception> errors = new LinkedHashMap<>();
	private final List<Middleware> appMiddlewares = new ArrayList<>();
	private HttpServer.OnRawRequestListener rawListener;
	
	public WebApp use(Middleware middleware) {
		appMiddlewares.add(middleware);
		return this;
	}
	
	public WebApp use(HttpRoutes httpRoutes) {
		routes.use(httpRoutes);
		return this;
	}
	
	/**
	 * A controller contributes only its routes object.
	 */
	public WebApp use(HttpController controller) {return use(controller.routes);}
	
	public WebApp get(String path, Handle handler, Middleware... middlewares) {
		routes.add("GET", path, handler, middlewares);
		return this;
	}
	
	public WebApp post(String path, Handle handler, Middleware... middlewares) {
		routes.add("POST", path, handler, middlewares);
		return this;
	}
	
	public WebApp put(String path, Handle handler, Middleware... middlewares) {
		routes.add("PUT", path, handler, middlewares);
		return this;
	}
	
	public WebApp patch(String path, Handle handler, Middleware... middlewares) {
		routes.add("PATCH", path, handler, middlewares);
		return this;
	}
	
	public WebApp delete(String path, Handle handler, Middleware... middlewares) {
		routes.add("DELETE", path, handler, middlewares);
		return this;
	}
	
	public WebApp head(String path, Handle handler, Middleware... middlewares) {
		routes.add("HEAD", path, handler, middlewares);
		return this;
	}
	
	public WebApp options(String path, Handle handler, Middleware... middlewares) {
		routes.add("OPTIONS", path, handler, middlewares);
		return this;
	}
	
	public WebApp onRawRequest(HttpServer.OnRawRequestListener listener) {
		rawListener = listener;
		return this;
	}
	
	public WebApp listen(int port) {return startServer(port, null);}
	
	public WebApp listen(int port, CertificateIdentity cert) {return startServer(port, cert);}
	
	/**
	 * A loader failure is recorded under the port like a start failure, and no server is created.
	 */
	public WebApp listen(int port, CertLoader loader) {
		try {return startServer(port, loader.load());}
		catch (Exception e) {
			e.printStackTrace();
			errors.put(port, e);
			return this;
		}
	}
	
	@FunctionalInterface
	public interface CertLoader {
		CertificateIdentity load() throws Exception;
	}
	
	private WebApp startServer(int port, CertificateIdentity cert) {
		try {
			HttpServer server = cert != null ?
					new HttpServer(cert, routes) :
					new HttpServer(routes);
			appMiddlewares.forEach(server::use);
			if (rawListener != null) server.onRawRequest(rawListener);
			server.start(port);
			// Stored only after start returns, so the map holds servers that started without
			// throwing.
			servers.put(port, server);
		}
		catch (Exception e) {
			e.printStackTrace();
			errors.put(port, e);
		}
		return this;
	}
	
	/**
	 * Clears the recorded errors as well, giving a fresh state for a later listen.
	 */
	public WebApp stop() {
		servers.values().forEach(SocketManager::stop);
		servers.clear();
		errors.clear();
		return this;
	}
	
	public boolean isAlive(int port) {
		HttpServer server = servers.get(port);
		// A port counts as alive only if its server is registered, running, and still has its port
		// open.
		return server != null && server.isAlive() && server.isPortOpen();
	}
	
	public List<String> activePortStrings() {
		List<String> result = new ArrayList<>();
		for (int port : servers.keySet())
			if (isAlive(port)) result.add(String.valueOf(port));
		return result;
	}
	
	public List<String> errorStrings() {
		List<String> result = new ArrayList<>();
		for (Map.Entry<Integer, Exception> entry : errors.entrySet())
			result.add(entry.getKey() + ": " + entry.getValue().getMessage());
		return result;
	}
}

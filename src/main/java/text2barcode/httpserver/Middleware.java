/*
 * Middleware either answers itself or calls next; chain wraps a list around a tail so the first
 * entry runs outermost.
 */
package text2barcode.httpserver;

import java.util.List;

@FunctionalInterface
public interface Middleware {
	
	HttpResponseIO handle(HttpRequestIO request, Next next) throws Exception;
	
	static Next chain(List<Middleware> middlewares, HttpRequestIO request, Next tail) {
		Next result = tail;
		for (int i = middlewares.size() - 1; i >= 0; i--) {
			Middleware m = middlewares.get(i);
			Next next = result;
			result = () -> m.handle(request, next);
		}
		return result;
	}
	
	@FunctionalInterface
	interface Next {HttpResponseIO proceed() throws Exception;}
}

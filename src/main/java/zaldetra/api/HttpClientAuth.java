/*
 * Sets an Authorization header on each request, with a value fetched anew from the callback, then
 * executes the request with the given converter.
 */
package zaldetra.api;

import juno.http.HttpExecutor;
import juno.http.HttpRequest;
import juno.http.HttpResult;
import juno.http.convert.ResponseBodyConverter;

/**
 * Runs each request with the Authorization header that OnAuth.auth() gives.
 */
public class HttpClientAuth implements HttpExecutor {

	public interface OnAuth {
		String auth() throws Exception;
	}

	private final OnAuth onAuth;

	public HttpClientAuth(OnAuth onAuth) {
		this.onAuth = onAuth;
	}

	@Override
	public <V> HttpResult<V> execute(HttpRequest request, ResponseBodyConverter<V> converter) throws Exception {
		// If auth() throws, the request is never executed.
		request.addHeader("Authorization", onAuth.auth());
		return request.execute(converter);
	}
}

package juno.http;

import juno.http.convert.ResponseBodyConverter;

/**
 * This interface has a single abstract method, so a lambda or a method reference can implement it.
 */
public interface HttpExecutor {
	/**
	 * Synchronously sends the specified request and returns the response.
	 * 
	 * @param <V> the type that represents the response body.
	 * @param request the request to send.
	 * @param converter the converter for the response body.
	 * @return the result of the request.
	 * @throws Exception if the request fails.
	 */
	public <V> HttpResult<V> execute(final HttpRequest request, ResponseBodyConverter<V> converter) throws Exception;
}

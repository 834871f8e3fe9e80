// Stand-in for the juno library's HttpClient: its HTTP client that turns requests into tasks.
package juno.http;

import java.io.IOException;

import juno.concurrent.Task;
import juno.http.auth.TokenAuthorization;
import juno.http.cache.CacheInterceptor;
import juno.http.convert.ResponseBodyConverter;

/** Builds tasks that run requests through its executor, with its authorization. */
public class HttpClient {
    private final HttpExecutor executor;
    private TokenAuthorization authorization;
    private boolean throwOnHttpError = true;

    public HttpClient() {this(HttpRequest::execute);}

    /** The executor runs every request (for example one that adds its own Authorization header). */
    public HttpClient(HttpExecutor executor) {this.executor = executor;}

    /** Every caller passes false: nothing is logged. */
    public HttpClient setDebug(boolean debug) {return this;}

    public HttpClient setAuthorization(TokenAuthorization authorization) {
        this.authorization = authorization;
        return this;
    }

    /** When true (the default) a status outside 2xx throws instead of converting the body. */
    public HttpClient setThrowOnHttpError(boolean throwOnHttpError) {
        this.throwOnHttpError = throwOnHttpError;
        return this;
    }

    public <V> Task<V> newTask(HttpRequest request, Class<V> type) {return newTask(request, ResponseBodyConverter.of(type));}

    public <V> Task<V> newDataTask(HttpRequest request, Class<V> type) {return newTask(request, type);}

    public <V> Task<V> newTask(HttpRequest request, ResponseBodyConverter<V> converter) {
        return new Task<V>() {
            @Override
            public V sync() throws Exception {return run(request, converter, interceptor);}
        };
    }

    private <V> V run(HttpRequest request, ResponseBodyConverter<V> converter, CacheInterceptor interceptor) throws Exception {
        if (authorization != null) authorization.apply(request);
        ResponseBodyConverter<V> checked = response -> {
            if (throwOnHttpError && response.code / 100 != 2)
                throw new IOException("HTTP " + response.code + " " + request.method + " " + request.url);
            return converter.convert(response);
        };
        HttpResult<V> result = interceptor != null ? interceptor.intercept(request, checked, executor) : executor.execute(request, checked);
        return result.data;
    }
}

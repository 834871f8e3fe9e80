// Stand-in for the juno library's ResponseBodyConverter: its response body converter.
package juno.http.convert;

import java.nio.charset.StandardCharsets;

import juno.http.HttpResponse;

import org.json.JSONObject;

public interface ResponseBodyConverter<V> {
    V convert(HttpResponse response) throws Exception;

    /** The callers ask only for JSONObject: the body read as UTF-8 JSON. */
    static <V> ResponseBodyConverter<V> of(Class<V> type) {
        return response -> type.cast(new JSONObject(new String(response.readBytes(), StandardCharsets.UTF_8)));
    }
}

// Stand-in for the juno library's ResponseBodyConverter (juno is not served by any registry here).
package juno.http.convert;

import java.io.File;
import java.nio.charset.StandardCharsets;

import juno.http.HttpResponse;
import juno.http.convert.generic.FileResponseBodyConverter;

import org.json.JSONObject;

public interface ResponseBodyConverter<V> {
    V convert(HttpResponse response) throws Exception;

    /** A converter to JSONObject, String (UTF-8), byte[] or File (in the temp folder). */
    static <V> ResponseBodyConverter<V> of(Class<V> type) {
        return response -> {
            if (type == File.class) return type.cast(new FileResponseBodyConverter().convert(response));
            byte[] data = response.readBytes();
            if (type == byte[].class) return type.cast(data);
            String text = new String(data, StandardCharsets.UTF_8);
            if (type == JSONObject.class) return type.cast(new JSONObject(text));
            if (type == String.class) return type.cast(text);
            throw new IllegalArgumentException("No converter for " + type.getName());
        };
    }
}

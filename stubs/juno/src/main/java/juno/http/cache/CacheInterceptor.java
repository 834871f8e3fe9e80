// Stand-in for the juno library's CacheInterceptor: its response cache kept in a file until a date.
package juno.http.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Calendar;
import java.util.Properties;

import juno.http.Headers;
import juno.http.HttpExecutor;
import juno.http.HttpRequest;
import juno.http.HttpResponse;
import juno.http.HttpResult;
import juno.http.convert.ResponseBodyConverter;

/** Keeps each successful response body (per method and URL) in an XML properties file until expireAt. */
public class CacheInterceptor {
    private final File storage;
    private final long expireAt;

    public CacheInterceptor(File storage, Calendar expireAt) {
        this.storage = storage;
        this.expireAt = expireAt.getTimeInMillis();
    }

    public <V> HttpResult<V> intercept(HttpRequest request, ResponseBodyConverter<V> converter, HttpExecutor executor) throws Exception {
        String key = request.method + " " + request.url;
        synchronized (CacheInterceptor.class) {
            Properties cache = load();
            String body = cache.getProperty(key);
            if (body != null && System.currentTimeMillis() < Long.parseLong(cache.getProperty(key + " expireAt", "0"))) {
                InputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(body));
                return new HttpResult<>(converter.convert(new HttpResponse(200, new Headers(), in)));
            }
        }
        byte[][] received = new byte[1][];
        HttpResult<V> result = executor.execute(request, response -> {
            V data = converter.convert(response);
            if (response.code / 100 == 2) received[0] = response.readBytes();
            return data;
        });
        if (received[0] != null) synchronized (CacheInterceptor.class) {
            Properties cache = load();
            cache.setProperty(key, Base64.getEncoder().encodeToString(received[0]));
            cache.setProperty(key + " expireAt", String.valueOf(expireAt));
            storage.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(storage)) {
                cache.storeToXML(out, null);
            }
        }
        return result;
    }

    private Properties load() throws Exception {
        Properties cache = new Properties();
        if (storage.exists()) try (InputStream in = new FileInputStream(storage)) {
            cache.loadFromXML(in);
        }
        return cache;
    }
}

/*
 * Callback that turns one request into a response and may throw.
 */
package text2barcode.httpserver;

public interface Handle {
    HttpResponseIO call(HttpRequestIO request) throws Exception;
}

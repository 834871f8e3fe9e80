// Stand-in for the juno library's HttpResult (juno is not served by any registry here).
package juno.http;

/** The status code and the converted body of a response. */
public class HttpResult<V> {
    public final int code;
    public final V data;

    public HttpResult(int code, V data) {
        this.code = code;
        this.data = data;
    }
}

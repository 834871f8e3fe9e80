// Stand-in for the juno library's HttpResult (juno is not served by any registry here).
package juno.http;

/** The converted body of a response. */
public class HttpResult<V> {
    public final V data;

    public HttpResult(V data) {this.data = data;}
}

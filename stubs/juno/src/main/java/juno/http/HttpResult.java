// Stand-in for the juno library's HttpResult: its converted response.
package juno.http;

/** The converted body of a response. */
public class HttpResult<V> {
    public final V data;

    public HttpResult(V data) {this.data = data;}
}

// Stand-in for the juno library's TokenProvider: its access-token source.
package juno.http.auth;

public interface TokenProvider {
    void setAccessToken(String token);

    /** The current token, refreshed first when needed. */
    String getAccessToken() throws Exception;
}

// Stand-in for the juno library's TokenProvider (juno is not served by any registry here).
package juno.http.auth;

public interface TokenProvider {
    void setAccessToken(String token);

    /** The current token, refreshed first when needed. */
    String getAccessToken() throws Exception;
}

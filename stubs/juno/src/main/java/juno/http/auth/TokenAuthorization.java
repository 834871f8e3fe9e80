// Stand-in for the juno library's TokenAuthorization: its Authorization header from a token.
package juno.http.auth;

import juno.http.HttpRequest;

/** Adds "Authorization: prefix + token" to a request. */
public class TokenAuthorization {
    private final String prefix;
    private final TokenProvider provider;

    public TokenAuthorization(String prefix, TokenProvider provider) {
        this.prefix = prefix;
        this.provider = provider;
    }

    public void apply(HttpRequest request) throws Exception {request.addHeader("Authorization", prefix + provider.getAccessToken());}
}

// Stand-in for the juno library's JwtTokenProvider: its JWT store that refreshes an expired token.
package juno.http.auth;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import juno.content.MemoryDataStorage;

import org.json.JSONObject;

/** Keeps a JWT in a file or in memory and asks for a new one when there is none or its "exp" has passed. */
public class JwtTokenProvider implements TokenProvider {
    public interface OnTokenRefresh {
        void onTokenRefresh(TokenProvider provider) throws Exception;
    }

    private final File file; // null: memory only
    private final OnTokenRefresh onTokenRefresh;
    private String token;

    public JwtTokenProvider(File storage, OnTokenRefresh onTokenRefresh) {
        this.file = storage;
        this.onTokenRefresh = onTokenRefresh;
    }

    public JwtTokenProvider(MemoryDataStorage storage, OnTokenRefresh onTokenRefresh) {this((File) null, onTokenRefresh);}

    @Override
    public synchronized void setAccessToken(String token) {
        this.token = token;
        if (file == null) return;
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), token);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot store the token in " + file, e);
        }
    }

    @Override
    public synchronized String getAccessToken() throws Exception {
        if (token == null && file != null && file.exists()) token = Files.readString(file.toPath());
        if (token == null || token.isEmpty() || isExpired(token)) onTokenRefresh.onTokenRefresh(this);
        return token;
    }

    /** A token whose payload cannot be read, or has no "exp", counts as not expired. */
    private static boolean isExpired(String token) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            JSONObject claims = new JSONObject(payload);
            return claims.has("exp") && claims.getLong("exp") * 1000 <= System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }
}

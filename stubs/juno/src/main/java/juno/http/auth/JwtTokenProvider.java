// Stand-in for the juno library's JwtTokenProvider (juno is not served by any registry here).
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

    private static final String KEY = "jwt";
    private final File file;
    private final MemoryDataStorage memory;
    private final OnTokenRefresh onTokenRefresh;

    public JwtTokenProvider(File storage, OnTokenRefresh onTokenRefresh) {this(storage, null, onTokenRefresh);}

    public JwtTokenProvider(MemoryDataStorage storage, OnTokenRefresh onTokenRefresh) {this(null, storage, onTokenRefresh);}

    private JwtTokenProvider(File file, MemoryDataStorage memory, OnTokenRefresh onTokenRefresh) {
        this.file = file;
        this.memory = memory;
        this.onTokenRefresh = onTokenRefresh;
    }

    @Override
    public synchronized void setAccessToken(String token) {
        if (memory != null) {
            memory.set(KEY, token);
            return;
        }
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), token == null ? "" : token);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot store the token in " + file, e);
        }
    }

    @Override
    public synchronized String getAccessToken() throws Exception {
        String token = read();
        if (token == null || token.isEmpty() || isExpired(token)) {
            onTokenRefresh.onTokenRefresh(this);
            token = read();
        }
        return token;
    }

    private String read() throws Exception {
        if (memory != null) return memory.get(KEY);
        return file.exists() ? Files.readString(file.toPath()) : null;
    }

    /** A token whose payload cannot be read, or has no "exp", counts as not expired. */
    static boolean isExpired(String token) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            JSONObject claims = new JSONObject(payload);
            return claims.has("exp") && claims.getLong("exp") * 1000 <= System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }
}

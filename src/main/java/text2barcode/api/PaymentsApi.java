/*
 * Sends license activation and deactivation requests to the payments portal through one shared
 * HttpClient. The client adds a Bearer token taken from an in-memory JwtTokenProvider, which calls
 * back onTokenRefresh to get that token. onTokenRefresh logs in with the payments credentials and
 * stores the access token from the reply. activate and deactivate build form requests and return
 * them as Tasks for the caller to run.
 */
package text2barcode.api;

import juno.concurrent.Task;
import juno.content.MemoryDataStorage;
import juno.http.FormBody;
import juno.http.HttpClient;
import juno.http.HttpRequest;
import juno.http.auth.JwtTokenProvider;
import juno.http.auth.TokenAuthorization;
import juno.http.auth.TokenProvider;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;

import text2barcode.storage.AppData;

public class PaymentsApi implements JwtTokenProvider.OnTokenRefresh {
    /**
     * Eager singleton. The constructor is private, so get is the only way to reach the instance.
     */
    private static final PaymentsApi INSTANCE = new PaymentsApi();

    final HttpClient client;

    private PaymentsApi() {
        MemoryDataStorage storage = new MemoryDataStorage();
        JwtTokenProvider tokenProvider = new JwtTokenProvider(storage, this);
        this.client = new HttpClient()
            .setAuthorization(new TokenAuthorization("Bearer ", tokenProvider))
            .setThrowOnHttpError(false)
            .setDebug(false);
    }

    public static PaymentsApi get() {
        return INSTANCE;
    }

    public static String baseUrl(String path) {
        return "https://payments.vendor.example/" + path;
    }

    @Override
    public void onTokenRefresh(TokenProvider tokenProvider) throws Exception {
        Credentials user = Credentials.PAYMENTS;
        FormBody formBody = new FormBody()
            .add("email", user.getEmail())
            .add("password", user.getPassword());
        // The login request is executed directly rather than through client. If the reply has no
        // access_token, optString gives an empty token instead of throwing.
        HttpRequest request = new HttpRequest("POST", baseUrl("api/auth/login"), formBody);
        JSONObject json = (JSONObject) request.execute(JSONObject.class).data;
        tokenProvider.setAccessToken(json.optString("access_token"));
    }

    /**
     * Envia una solicitud de activación de licencia al portal de pagos.
     */
    public Task<JSONObject> activate(String licencia, String correo) {
        // deviceId is read from AppData, so it must already have been stored before activation.
        // licencia and correo are trimmed, so passing null for either throws NullPointerException.
        AppData appData = AppData.get();
        FormBody body = new FormBody()
            .add("mac", appData.deviceId)
            .add("version", "5.3.2")
            .add("licencia", licencia.trim())
            .add("software_id", String.valueOf(legacySoftwareId()))
            .add("correo", correo.trim())
            .add("promociones", "0");

        HttpRequest request = new HttpRequest("POST", baseUrl("api/activar"), body);
        return client.newDataTask(request, JSONObject.class);
    }

    @SuppressWarnings("squid:S1144")
    private static int legacySoftwareId() {
        if (SystemUtils.IS_OS_MAC) {
            return 4;
        } else if (SystemUtils.IS_OS_LINUX) {
            return 200;
        } else {
            return 6;
        }
    }

    /**
     * Envia una solicitud de desactivación de licencia al portal de pagos.
     */
    public Task<JSONObject> deactivate(String licencia) {
        // Only the trimmed license key is sent; unlike activate, no device id is included.
        FormBody body = new FormBody()
            .add("licencia", licencia.trim());
        HttpRequest request = new HttpRequest("POST", baseUrl("api/desactivar"), body);
        return client.newDataTask(request, JSONObject.class);
    }

}

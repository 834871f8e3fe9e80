/*
 * Wraps the license endpoints of one payments server behind a single shared client, and hands this
 * object to HttpClientAuth as the callback that supplies the authorization value. Each public call
 * builds a form body, asks for a JSON reply with the Accept and X-Requested-With headers, and
 * returns the Task made by that client.
 */
package zaldetra.api;

import java.util.Date;

import juno.concurrent.Task;
import juno.http.FormBody;
import juno.http.Headers;
import juno.http.HttpClient;
import juno.http.HttpRequest;
import juno.util.Dates;

import org.json.JSONObject;

import text2barcode.storage.AppData;

public class PaymentsApi implements HttpClientAuth.OnAuth {

	private static final PaymentsApi INSTANCE = new PaymentsApi();
	/**
	 * HttpClientAuth is given this object as its OnAuth, so the authorization it applies comes
	 * from auth below; INSTANCE is the only instance, so this client is shared by all callers.
	 */
	final HttpClient cli = new HttpClient(new HttpClientAuth(this)).setDebug(false);

	private PaymentsApi() {}

	public static PaymentsApi get() {
		return INSTANCE;
	}

	public static String url(String path) {
		String server = "https://payments.vendor.example/";
		return server+path;
	}

	@Override
	public String auth()
		throws Exception
	{
		FormBody body = new FormBody()
			.add("email", "no-reply@vendor.example")
			.add("password", "<PASSWORD>")
			;
		HttpRequest request = new HttpRequest("POST", url("api/auth/login"), body);
		// Sent with a bare HttpRequest rather than through cli, so the login call does not itself
		// go through the authorization it is producing.
		JSONObject json = (JSONObject)request.send(JSONObject.class);

		String token_type = json.optString("token_type");
		String access_token = json.optString("access_token");
		// optString yields "" for a missing key, so a reply without either field gives a lone
		// space; token_type "Bearer" with access_token "abc" gives "Bearer abc".
		return token_type+" "+access_token;
	}

	public Task<JSONObject> activar(String licencia, String correo, boolean promociones) {
		// licencia and correo are trimmed, so a null for either throws NullPointerException before
		// any request is built; promociones is sent as 1 or 0.
		FormBody body = new FormBody()
			.add("mac", AppData.get().deviceId)
			.add("version", "2.2.7")
			.add("licencia", licencia.trim())
			.add("software_id", 2)
			.add("correo", correo.trim())
			.add("promociones", promociones? 1: 0)
			;

		HttpRequest request = new HttpRequest("POST", url("api/activar"), body);
		request.setHeaders(Headers.of(
			"Accept", "application/json",
			"X-Requested-With", "XMLHttpRequest"
		));
		return cli.newTask(request, JSONObject.class);
	}

	public Task<JSONObject> desactivar(String licencia) {
		FormBody body = new FormBody()
			.add("licencia", licencia.trim())
			;

		HttpRequest request = new HttpRequest("POST", url("api/desactivar"), body);
		request.setHeaders(Headers.of(
			"Accept", "application/json",
			"X-Requested-With", "XMLHttpRequest"
		));
		return cli.newTask(request, JSONObject.class);
	}

	public Task<JSONObject> prueba(Date fechaVigencia) {
		// The validity date goes out as zero-padded year-month-day text, next to the device id and
		// the software id 2.
		FormBody body = new FormBody()
			.add("mac_address", AppData.get().deviceId)
			.add("software_id", 2)
			.add("version", "2.2.7")
			.add("fecha", Dates.format("yyyy-MM-dd", fechaVigencia))
			;

		HttpRequest request = new HttpRequest("POST", url("api/validar-demo"), body);
		request.setHeaders(Headers.of(
			"Accept", "application/json",
			"X-Requested-With", "XMLHttpRequest"
		));
		return cli.newTask(request, JSONObject.class);
	}

}

/*
 * Talks to a portal backend with a JWT bearer token that is kept in a file under the user data
 * directory and renewed by logging in with a fixed account. Location-aware calls first fetch the
 * caller's IP location, which is cached on disk, then use its countryIso, and for banners also its
 * regionIso, inside an AsyncTask. License activation and deactivation post form bodies through the
 * same client.
 */
package zaldetra.api;

import java.io.File;
import java.util.Calendar;

import juno.concurrent.AsyncTask;
import juno.concurrent.Task;
import juno.http.FormBody;
import juno.http.HttpClient;
import juno.http.HttpRequest;
import juno.http.RequestBody;
import juno.http.auth.JwtTokenProvider;
import juno.http.auth.TokenAuthorization;
import juno.http.auth.TokenProvider;
import juno.http.cache.CacheInterceptor;

import org.json.JSONObject;

import text2barcode.storage.AppData;
import text2barcode.utils.FileManager;

public class PortalApi {

	private static final PortalApi INSTANCE = new PortalApi();
	final HttpClient cli;

	/**
	 * onTokenRefresh is an instance field initializer, so it is already assigned when this
	 * constructor body runs, even though it is declared further down.
	 */
	private PortalApi() {
		File tokenStorage = FileManager.file(FileManager.userDataDir, "sessionStorage", "PortalApi.jwt");
		TokenProvider tokenProvider = new JwtTokenProvider(tokenStorage, onTokenRefresh);
		this.cli = new HttpClient().setAuthorization(new TokenAuthorization("Bearer ", tokenProvider)).setDebug(false);
	}

	public static PortalApi get() {
		return INSTANCE;
	}

	public static String baseUrl(String path) {
		String server = "https://portal-back.vendor.example/";
		return server+path;
	}

	/**
	 * Used by the token provider to get a new token: the login goes out as a bare HttpRequest, and
	 * a reply without "token" stores "" as the access token.
	 */
	final JwtTokenProvider.OnTokenRefresh onTokenRefresh = provider -> {
		FormBody body = new FormBody()
			.add("email", "no-reply@vendor.example")
			.add("password", "<PASSWORD>")
			;

		HttpRequest request = new HttpRequest("POST", baseUrl("auth/login"), body);
		JSONObject response = (JSONObject)request.send(JSONObject.class);

		String access_token = response.optString("token");
		provider.setAccessToken(access_token);
	};

	private Task<JSONObject> advertisedByLocation(String countryIso, String regionIso) {
		JSONObject data = new JSONObject();
		data.put("countryIso", countryIso);
		data.put("regionIso", regionIso);
		RequestBody reqBody = RequestBody.create("application/json", data.toString());
		HttpRequest request = new HttpRequest("POST", baseUrl("marketings/banners"), reqBody);
		return cli.newTask(request, JSONObject.class);
	}

	public Task<JSONObject> advertisedByLocation() {
		// The location lookup and the banner request run one after the other through sync;
		// getString throws if the location reply lacks countryIso or regionIso, which fails the
		// task.
		return new AsyncTask<JSONObject>(() -> {
			JSONObject ipLocation = ipLocation().sync();
			String countryIso = ipLocation.getString("countryIso");
			String regionIso = ipLocation.getString("regionIso");
			return advertisedByLocation(countryIso, regionIso).sync();
		});
	}

	private Task<JSONObject> stores(String countryIso) {
		HttpRequest request = new HttpRequest("GET", baseUrl("stores/get/"+countryIso));
		return cli.newTask(request, JSONObject.class);
	}

	public Task<JSONObject> stores() {
		// Same two-step pattern as the banners call, but only countryIso is needed, and it is
		// appended to the path as-is.
		return new AsyncTask<JSONObject>(() -> {
			JSONObject ipLocation = ipLocation().sync();
			return stores(ipLocation.getString("countryIso")).sync();
		});
	}

	public Task<JSONObject> ipLocation() {
		HttpRequest request = new HttpRequest("GET", baseUrl("api/location"));
		File storage = FileManager.file(FileManager.userDataDir, "cache", "HttpCli", "HttpCacheInterceptor.xml");
		Calendar nextExpireAt = Calendar.getInstance();
		nextExpireAt.add(Calendar.DAY_OF_MONTH, 1);
		// The cache expiry is worked out on each call as the current time plus one calendar day,
		// and the interceptor is attached to this one task only.
		return cli.newTask(request, JSONObject.class).setInterceptor(new CacheInterceptor(storage, nextExpireAt));
	}

	/** Subscription activation; the reply has "response" (success), "message" and "expireAt" (yyyy-MM-dd). */
	public Task<JSONObject> activate(String code, String email) {
		FormBody body = new FormBody()
			.add("code", code)
			.add("email", email)
			.add("deviceId", AppData.get().deviceId)
			;
		HttpRequest request = new HttpRequest("POST", baseUrl("licenses/activate"), body);
		return cli.newTask(request, JSONObject.class);
	}

	public Task<JSONObject> deactivate(String code) {
		FormBody body = new FormBody()
			.add("code", code)
			;
		HttpRequest request = new HttpRequest("POST", baseUrl("licenses/deactivate"), body);
		return cli.newTask(request, JSONObject.class);
	}

	public static void main(String ... args)
		throws Exception
	{
		PortalApi api = get();

		// Manual check that calls the private stores overload with a fixed country code, skipping
		// the location lookup, and prints the reply indented by one space per level.
		JSONObject resut = api.stores("MX").sync();
		System.out.println(resut.toString(1));
	}

}

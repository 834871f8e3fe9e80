/*
 * Authenticates against a templates server through HttpClientAuth with a fixed account, and
 * downloads a template archive as a File into the user temporary directory.
 */
package zaldetra.api;

import java.io.File;

import juno.concurrent.Task;
import juno.http.FormBody;
import juno.http.HttpClient;
import juno.http.HttpRequest;
import juno.http.convert.generic.FileResponseBodyConverter;

import org.json.JSONObject;

import text2barcode.utils.FileManager;

public class TemplatesApi implements HttpClientAuth.OnAuth {

	private static final TemplatesApi INSTANCE = new TemplatesApi();
	final HttpClient cli = new HttpClient(new HttpClientAuth(this)).setDebug(false);

	private TemplatesApi() {}

	public static TemplatesApi get() {
		return INSTANCE;
	}

	public static String url(String path) {
		String server = "https://templatesback.vendor.example/";
		return server+path;
	}

	@Override
	public String auth()
		throws Exception
	{
		FormBody body = new FormBody()
			.add("email", "templates@vendor.example")
			.add("password", "<PASSWORD>")
			;

		HttpRequest request = new HttpRequest("POST", url("users/login"), body);
		// Sent without cli, so the login does not need a token; a reply without "token" yields the
		// header value "Bearer " with nothing after it.
		JSONObject json = request.send(JSONObject.class);
		String token = json.optString("token");
		return "Bearer "+token;
	}

	public Task<File> downloadzip() {
		// The space in the template name is already percent-encoded in the path; the converter
		// writes the response body to a file under userTmpDir.
		HttpRequest request = new HttpRequest("GET", url("templates/download/PDF%20Label%20Cut"));
		FileResponseBodyConverter convert = new FileResponseBodyConverter().setDir(FileManager.userTmpDir);
		return cli.newTask(request, convert);
	}

}

// Stand-in for the juno library's FormBody: its URL-encoded form body.
package juno.http;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** An application/x-www-form-urlencoded body. */
public class FormBody extends RequestBody {
    private final StringBuilder form = new StringBuilder();

    public FormBody() {super("application/x-www-form-urlencoded", null);}

    /** The value is sent as its text (an int as its decimal digits). */
    public FormBody add(String name, Object value) {
        if (form.length() > 0) form.append('&');
        form.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
        return this;
    }

    @Override
    byte[] bytes() throws IOException {return form.toString().getBytes(StandardCharsets.UTF_8);}
}

// Stand-in for the juno library's RequestBody: its request body.
package juno.http;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A content type with its content: a UTF-8 string, a file (read when sent) or bytes. */
public class RequestBody {
    public final String contentType;
    private final Object content;

    RequestBody(String contentType, Object content) {
        this.contentType = contentType;
        this.content = content;
    }

    public static RequestBody create(String contentType, String content) {return new RequestBody(contentType, content);}

    public static RequestBody create(String contentType, File content) {return new RequestBody(contentType, content);}

    public static RequestBody create(String contentType, byte[] content) {return new RequestBody(contentType, content);}

    byte[] bytes() throws IOException {
        if (content instanceof File) return Files.readAllBytes(((File) content).toPath());
        if (content instanceof String) return ((String) content).getBytes(StandardCharsets.UTF_8);
        return (byte[]) content;
    }

    @Override
    public String toString() {return "RequestBody{" + contentType + ", " + (content instanceof byte[] ? ((byte[]) content).length + " bytes" : content) + "}";}
}

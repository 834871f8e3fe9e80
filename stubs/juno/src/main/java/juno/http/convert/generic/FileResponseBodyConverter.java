// Stand-in for the juno library's FileResponseBodyConverter: its converter that saves a response body as a file.
package juno.http.convert.generic;

import java.io.File;
import java.nio.file.Files;

import juno.http.HttpResponse;
import juno.http.convert.ResponseBodyConverter;
import juno.util.Strings;

/** Saves the body as dir/name; the name defaults to the Content-Disposition filename. */
public class FileResponseBodyConverter implements ResponseBodyConverter<File> {
    private File dir;
    private String name;

    public FileResponseBodyConverter setDir(String dir) {
        this.dir = new File(dir);
        return this;
    }

    public FileResponseBodyConverter setName(String name) {
        this.name = name;
        return this;
    }

    /** Null for an empty body. */
    @Override
    public File convert(HttpResponse response) throws Exception {
        byte[] data = response.readBytes();
        if (data.length == 0) return null;
        File file = new File(dir, name != null ? name : Strings.subStr(response.headers.getContentDisposition(), "filename=\"", "\""));
        dir.mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }
}

// Stand-in for the juno library's FileResponseBodyConverter (juno is not served by any registry here).
package juno.http.convert.generic;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import juno.http.HttpResponse;
import juno.http.convert.ResponseBodyConverter;
import juno.util.Strings;

/** Saves the body as dir/name; the name defaults to the Content-Disposition filename, else the URL's last path segment. */
public class FileResponseBodyConverter implements ResponseBodyConverter<File> {
    private File dir = new File(System.getProperty("java.io.tmpdir"));
    private String name;

    public FileResponseBodyConverter setDir(String dir) {return setDir(new File(dir));}

    public FileResponseBodyConverter setDir(File dir) {
        this.dir = dir;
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
        String fileName = name;
        if (fileName == null) fileName = Strings.subStr(response.headers.getContentDisposition(), "filename=\"", "\"");
        if (fileName == null) {
            String path = response.url.getPath();
            fileName = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
        }
        File file = new File(dir, fileName);
        dir.mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }
}

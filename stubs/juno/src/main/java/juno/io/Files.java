// Stand-in for the juno library's Files: its file write and copy helpers.
package juno.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.StandardCopyOption;

public class Files {
    /** Writes the text, creating missing parent folders; overwrites unless {@code append}. */
    public static void write(File file, String content, boolean append, String charset) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes(charset));
        }
    }

    /** Copies, replacing {@code dest} if it exists. */
    public static void copy(File src, File dest) throws IOException {
        java.nio.file.Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}

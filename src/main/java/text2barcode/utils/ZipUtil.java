package text2barcode.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipUtil {

  private ZipUtil() {
  }

  /** The names of the archive's entries (paths inside it). */
  public static List<String> getZipEntryNames(File zip) throws IOException {
    try(ZipFile file = new ZipFile(zip)) {
      return Collections.list(file.entries()).stream().map(ZipEntry::getName).toList();
    }
  }

  /**
   * Extracts every entry under destDir (created when missing), replacing files of the same name;
   * returns the files and folders written.
   */
  public static List<File> extractZip(File zip, File destDir) throws IOException {
    List<File> result = new ArrayList<>();
    Path dest = destDir.toPath().toAbsolutePath().normalize();
    try(ZipFile file = new ZipFile(zip)) {
      for(ZipEntry entry : Collections.list(file.entries())) {
        Path out = dest.resolve(entry.getName()).normalize();
        if(entry.isDirectory()) {
          Files.createDirectories(out);
        }
        else {
          Files.createDirectories(out.getParent());
          Files.copy(file.getInputStream(entry), out, StandardCopyOption.REPLACE_EXISTING);
        }
        result.add(out.toFile());
      }
    }
    return result;
  }
}

package text2barcode.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/** File helpers and the app's folders: its data lives in user.home/.text2barcode. */
public final class FileManager {
  public static final String userDataDir = new File(System.getProperty("user.home"), ".text2barcode").getPath();
  public static final String userTmpDir = new File(userDataDir, "tmp").getPath();
  private static final String trashDir = new File(userDataDir, ".trash").getPath();

  private FileManager() {
  }

  /** The name without its folder and last extension: "a/label.txt" gives "label". */
  public static String basename(String fileName) {
    String name = new File(fileName).getName();
    int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }

  public static String basename(File file) {
    return basename(file.getName());
  }

  /** The extension without its dot, or "" when there is none. */
  public static String ext(String fileName) {
    String name = new File(fileName).getName();
    int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(dot + 1) : "";
  }

  /** parent/name, or parent/"base (n).ext" with the first n that names no existing file. */
  public static File generateUniqueFile(String parent, String name) {
    File file = new File(parent, name);
    String ext = ext(name).isEmpty() ? "" : "." + ext(name);
    for(int n = 1; file.exists(); n++) {
      file = new File(parent, basename(name) + " (" + n + ")" + ext);
    }
    return file;
  }

  /** Moves a file or folder into the app's .trash folder. */
  public static boolean moveToTrash(File file) {
    File dest = generateUniqueFile(dir(trashDir).getPath(), file.getName());
    try {
      if(file.isDirectory()) {
        FileUtils.moveDirectory(file, dest);
      }
      else {
        FileUtils.moveFile(file, dest);
      }
      return true;
    }
    catch(IOException e) {
      return false;
    }
  }

  /** Every file (not folder) under dir, at any depth. */
  public static List<File> listFilesRecursively(File dir) {
    return new ArrayList<>(FileUtils.listFiles(dir, null, true));
  }

  /** The joined path; its parent folder is created. */
  public static File file(String first, String... more) {
    File file = Paths.get(first, more).toFile();
    File parent = file.getAbsoluteFile().getParentFile();
    parent.mkdirs();
    return file;
  }

  /** The folder, created when missing. */
  public static File dir(String path) {
    File dir = new File(path);
    dir.mkdirs();
    return dir;
  }

  public static void delete(File... files) {
    if(files != null) {
      for(File f : files) {
        FileUtils.deleteQuietly(f);
      }
    }
  }

  /** -1 when both files hold the same bytes, 1 otherwise. */
  public static int compareByByte(File a, File b) throws IOException {
    return Files.mismatch(a.toPath(), b.toPath()) == -1 ? -1 : 1;
  }
}

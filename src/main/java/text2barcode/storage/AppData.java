package text2barcode.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.json.JSONObject;

import text2barcode.utils.FileManager;

/** The app's settings and licence state, kept in userDataDir/settings.json. */
public class AppData {
  private static AppData instance;

  public String deviceId;
  /** Comma-separated name prefixes of the driver printers the web API lists; empty lists all. */
  public String webFilterPrinter;
  public boolean webEnabledTemplates;
  public String webCodePage;
  public boolean webIsPrintHardwareAcceleration;
  public long endDate;
  public String encryptedKey;
  public String licenseKey;
  public String emailCli;
  /** The trial the server granted, as Crypto text of "deviceId|endMillis" (AppTrial). */
  public String encryptedTrial;

  /** The loaded settings; loads them on first use. */
  public static synchronized AppData get() {
    if(instance == null) {
      try {
        load();
      }
      catch(IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return instance;
  }

  /** Reads the settings file again (defaults when there is none). */
  public static synchronized AppData load() throws IOException {
    File file = file();
    AppData data = new AppData();
    if(file.exists()) {
      JsonFields.read(new JSONObject(Files.readString(file.toPath())), data);
    }
    return instance = data;
  }

  public synchronized void saveOrFail() throws Exception {
    Files.writeString(file().toPath(), JsonFields.write(this).toString(2));
  }

  private static File file() {
    return FileManager.file(FileManager.userDataDir, "settings.json");
  }
}

package zaldetra.model;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

import text2barcode.storage.JsonFields;
import text2barcode.utils.FileManager;

/** An ad banner of the free version; the table is userDataDir/ads.json. */
public class Advertising {
    public static final Dao dao = new Dao();

    public String pageUrl;
    public String email;
    public String phone;
    public String whatsapp;
    public String bannerName;
    public String bannerPath;
    public boolean wasShown;

    /** The shown flag of the old record with this banner name; false when there is none. */
    public static boolean wasShown(String bannerName, List<Advertising> old) {
        return old.stream().anyMatch(a -> Objects.equals(bannerName, a.bannerName) && a.wasShown);
    }

    public static class Dao {
        private static final String FILE = "ads.json";

        public List<Advertising> all() {
            return JsonFields.readList(FILE, Advertising::new);
        }

        public void deleteAll() {
            FileManager.delete(file());
        }

        /** Writes the table as these rows (the caller empties it first). */
        public void save(List<Advertising> ads) throws Exception {
            JSONArray rows = new JSONArray();
            for (Advertising ad : ads) {
                rows.put(JsonFields.write(ad));
            }
            Files.writeString(file().toPath(), rows.toString(2));
        }

        private static File file() {
            return FileManager.file(FileManager.userDataDir, FILE);
        }
    }
}

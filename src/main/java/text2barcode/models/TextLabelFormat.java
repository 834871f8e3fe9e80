package text2barcode.models;

import java.util.Objects;

import text2barcode.datasource.CsvReader;
import text2barcode.storage.JsonFields;

/**
 * A label code with %column% placeholders, filled from a CSV row. Kept in
 * userDataDir/formats.json.
 */
public class TextLabelFormat {
  public String uid;
  public String name;
  public String code;

  public static TextLabelFormat findByUid(String uid) {
    return find(uid, true);
  }

  public static TextLabelFormat findByName(String name) {
    return find(name, false);
  }

  private static TextLabelFormat find(String key, boolean byUid) {
    if(key == null) {
      return null;
    }
    return JsonFields.readList("formats.json", TextLabelFormat::new).stream()
        .filter(f -> Objects.equals(key, byUid ? f.uid : f.name)).findFirst().orElse(null);
  }

  /** Replaces each %column% with the current row's value of that column. */
  public static String fillLabelCode(CsvReader reader, String code) {
    String[] columns = reader.getColumnNames();
    for(int i = 0; i < columns.length; i++) {
      code = code.replace("%" + columns[i] + "%", reader.getValue(i));
    }
    return code;
  }
}

/*
 * Copies JSON into and out of the public instance fields of plain data classes by reflection,
 * matching keys to field names. read fills a given target and recurses into List fields whose
 * elements are such classes. write goes the other way, field by field. readList applies read to
 * each object of a JSON array file under the user data folder.
 */
package text2barcode.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

import text2barcode.utils.FileManager;

/**
 * Maps JSON objects to the public fields of the same name, and back. The app's data files under
 * FileManager.userDataDir are read and written this way.
 */
public final class JsonFields {

  private JsonFields() {
  }

  /** Sets each public field that the object has a key for; other fields keep their defaults. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T> T read(JSONObject json, T target) {
    // getFields lists public fields only, inherited ones included, so non-public state is never
    // read or set.
    for(Field f : target.getClass().getFields()) {
      String k = f.getName();
      Class<?> t = f.getType();
      // isNull is true both for a missing key and for a JSON null. So {"port": 9100, "name": null}
      // sets port and leaves name at its default.
      if(Modifier.isStatic(f.getModifiers()) || json.isNull(k)) {
        continue;
      }
      try {
        if(t == List.class) {
          // The element class comes from the field's declared generic type: List<Item> gives Item.
          // Each element is built with its no-argument constructor, so that class needs one.
          Class<?> item = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
          List<Object> list = new ArrayList<>();
          for(Object o : json.getJSONArray(k)) {
            list.add(read((JSONObject) o, item.getDeclaredConstructor().newInstance()));
          }
          f.set(target, list);
        }
        else if(t == Map.class) {
          Map<String, String> map = new LinkedHashMap<>();
          JSONObject o = json.getJSONObject(k);
          for(String key : o.keySet()) {
            // Values of any JSON type are stored as their text, so {"n": 3} maps "n" to "3".
            map.put(key, String.valueOf(o.get(key)));
          }
          f.set(target, map);
        }
        else {
          // Only int, long, float, boolean, enum and String fields are converted. Any other field
          // type is handed a String, which set then refuses.
          f.set(target, t == int.class ? json.getInt(k) : t == long.class ? json.getLong(k)
              : t == float.class ? json.getFloat(k) : t == boolean.class ? json.getBoolean(k)
              : t.isEnum() ? json.getEnum((Class) t, k) : String.valueOf(json.get(k)));
        }
      }
      catch(ReflectiveOperationException e) {
        // The field's name becomes the message, pointing at the key that could not be mapped.
        throw new IllegalStateException(k, e);
      }
    }
    return target;
  }

  public static JSONObject write(Object source) throws IllegalAccessException {
    JSONObject json = new JSONObject();
    for(Field f : source.getClass().getFields()) {
      if(!Modifier.isStatic(f.getModifiers())) {
        // org.json drops a key whose value is put as null. Null fields are therefore left out, and
        // read keeps their defaults when the file is loaded again.
        json.put(f.getName(), f.get(source));
      }
    }
    return json;
  }

  /** Reads a JSON array file under userDataDir; a missing file gives an empty list. */
  public static <T> List<T> readList(String fileName, Supplier<T> factory) {
    File file = FileManager.file(FileManager.userDataDir, fileName);
    List<T> list = new ArrayList<>();
    if(!file.exists()) {
      return list;
    }
    try {
      // Every array element must be a JSON object, and factory supplies a fresh target for each
      // one.
      for(Object o : new JSONArray(Files.readString(file.toPath()))) {
        list.add(read((JSONObject) o, factory.get()));
      }
    }
    catch(IOException e) {
      throw new UncheckedIOException(e);
    }
    return list;
  }
}

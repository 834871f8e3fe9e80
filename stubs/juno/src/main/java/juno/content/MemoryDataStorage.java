// Stand-in for the juno library's MemoryDataStorage (juno is not served by any registry here).
package juno.content;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values kept in memory only, lost when the process ends. */
public class MemoryDataStorage {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {return values.get(key);}

    public void set(String key, String value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }
}

// Stand-in for the juno library's EventManager (juno is not served by any registry here).
package juno.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One named-event channel per class. */
public class EventManager {
    private static final Map<Class<?>, EventManager> CHANNELS = new ConcurrentHashMap<>();

    public static EventManager get(Class<?> key) {return CHANNELS.computeIfAbsent(key, k -> new EventManager());}

    /** The program subscribes to no channel, so events reach no one. */
    public void send(String event, String message) {}
}

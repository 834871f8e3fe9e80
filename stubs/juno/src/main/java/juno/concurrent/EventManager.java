// Stand-in for the juno library's EventManager: its named event channels.
package juno.concurrent;

/** Named events; the program subscribes to none, so they reach no one. */
public class EventManager {
    private static final EventManager INSTANCE = new EventManager();

    public static EventManager get(Class<?> key) {return INSTANCE;}

    public void send(String event, String message) {}
}

package text2barcode.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import text2barcode.service.FileWatcherError;
import text2barcode.utils.Log;

/** The app-wide bus: services publish messages and errors; the window listens. */
public final class Events {

  public enum Type { MESSAGE, ERROR, APP_MESSAGE_ERROR }

  /** value is a FileWatcherError for ERROR, else a String. */
  public interface Listener {
    void onEvent(Type type, Object value);
  }

  private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

  private Events() {
  }

  public static void addListener(Listener listener) {
    listeners.add(listener);
  }

  public static void notifyLog(String message) {
    fire(Type.MESSAGE, message);
  }

  public static void notifyError(FileWatcherError error) {
    fire(Type.ERROR, error);
  }

  public static void notifyAppMessage(String message) {
    fire(Type.MESSAGE, message);
  }

  public static void notifyAppMessageError(String message) {
    fire(Type.APP_MESSAGE_ERROR, message);
  }

  /** Only logged: the window reads the services' state itself. */
  public static void notifyServicesStarted(boolean value) {
    Log.d("Events.notifyServicesStarted: %s", value);
  }

  public static void notifyServicesStoped(boolean value) {
    Log.d("Events.notifyServicesStoped: %s", value);
  }

  private static void fire(Type type, Object value) {
    Log.d("Events.%s: %s", type, value);
    for(Listener l : listeners) {
      l.onEvent(type, value);
    }
  }
}

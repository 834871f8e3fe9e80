package text2barcode.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import text2barcode.service.FileWatcherError;
import text2barcode.utils.Log;

/** The app-wide bus: services publish messages and errors; the window listens. */
public final class Events {

  public enum Type { LOG, ERROR, APP_MESSAGE, APP_MESSAGE_ERROR, SERVICES_STARTED, SERVICES_STOPPED }

  /** value is a String for the messages, a FileWatcherError for ERROR, a Boolean for the services. */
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
    fire(Type.LOG, message);
  }

  public static void notifyError(FileWatcherError error) {
    fire(Type.ERROR, error);
  }

  public static void notifyAppMessage(String message) {
    fire(Type.APP_MESSAGE, message);
  }

  public static void notifyAppMessageError(String message) {
    fire(Type.APP_MESSAGE_ERROR, message);
  }

  public static void notifyServicesStarted(boolean value) {
    fire(Type.SERVICES_STARTED, value);
  }

  public static void notifyServicesStoped(boolean value) {
    fire(Type.SERVICES_STOPPED, value);
  }

  private static void fire(Type type, Object value) {
    Log.d("Events.%s: %s", type, value);
    for(Listener l : listeners) {
      l.onEvent(type, value);
    }
  }
}

/*
 * End-to-end tests that drive App.main, MainFrame and AboutDialog, and read the outcome back from
 * Swing components. Every access to a component goes through edt(), which runs the call on the
 * event thread and hands back its result or exception. until() polls every 100 ms for up to 15
 * seconds for state that arrives asynchronously. all() walks the component tree, and texts,
 * button, editableFields and messages build on it. Modal dialogs are opened with invokeLater,
 * because invokeAndWait would not return while the dialog's loop runs; optionPane() and close()
 * then find and dismiss them from the test thread.
 */
package text2barcode;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.apache.commons.cli.ParseException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import text2barcode.events.Events;
import text2barcode.license.LicenseManager;
import text2barcode.service.FileWatcherError;
import text2barcode.service.FileWatcherService;
import text2barcode.service.WebPrintService;
import text2barcode.storage.AppData;
import text2barcode.storage.AppTrial;
import text2barcode.ui.MainFrame;
import text2barcode.ui.dialogs.AboutDialog;
import text2barcode.utils.SysInfo;

/** The program as `java -jar` starts it (under Xvfb), its window and the About dialog against the vendor stand-in. */
class AppTest {

  @AfterEach
  void stop() {
    if(App.getApp() != null) {
      App.getApp().onStop(); // frees 9100/9101 for the other test classes
    }
  }

  @Test
  void startStoresTheDeviceShowsTheWindowAndStartsServicesAndTasks() throws Exception {
    VendorStandIn.start();
    App.main(new String[] {"-a", "true"});
    MainFrame frame = edt(MainFrame::getInstance); // after initializeUI, which was queued first
    String serial = SysInfo.get().serialnumber;
    // The stored device id is the serial with its colons removed, e.g. AB:CD:EF becomes ABCDEF.
    assertEquals(serial.replace(":", ""), AppData.load().deviceId);
    assertTrue(edt(frame::isVisible));
    assertTrue(WebPrintService.getInstance().isHttpAlive() && WebPrintService.getInstance().isHttpsAlive());
    assertTrue(FileWatcherService.getInstance().isRunning());
    // Because the whole list is compared, the frame must hold exactly these three labels, in this
    // order.
    assertEquals(List.of("HTTP 9100: running", "HTTPS 9101: running", "Folder watcher: running"), edt(() -> texts(frame)));
    // The window shows what the services and the scheduled update check publish.
    until(() -> messages(frame).containsAll(List.of("Port 9100, 9101 running", "Nueva versión disponible: 5.4.0")));

    App.getApp().onStop();
    assertFalse(WebPrintService.getInstance().isHttpAlive() || FileWatcherService.getInstance().isRunning());
    // After onStop, a second start with -v false must leave the window hidden, bring the HTTP
    // service back and leave the folder watcher stopped.
    App.main(new String[] {"-v", "false"});
    // An empty event-thread call returns only after every event queued before it has run, so the
    // visibility check sees what main scheduled.
    edt(() -> null);
    assertFalse(edt(frame::isVisible));
    assertTrue(WebPrintService.getInstance().isHttpAlive());
    assertFalse(FileWatcherService.getInstance().isRunning());
  }

  @Test
  void aBadOptionShowsTheParseError() throws Exception {
    AtomicReference<Throwable> thrown = new AtomicReference<>();
    // main runs on its own thread because the parse error dialog holds it until the test closes
    // that dialog; the Throwable it ends with is kept for the last assertion.
    Thread main = new Thread(() -> {
      try {
        App.main(new String[] {"-v"});
      }
      catch(Throwable t) {
        thrown.set(t);
      }
    });
    main.start();
    assertEquals("Error parsing command line options: Missing argument for option: v", close(optionPane()));
    // The join comes after close: before that, main is still waiting on the dialog.
    main.join(5000);
    assertInstanceOf(ParseException.class, thrown.get());
  }

  @Test
  void theWindowListsErrorsAndOffersTheirFix() throws Exception {
    MainFrame frame = edt(MainFrame::getInstance);
    AtomicInteger fixed = new AtomicInteger();
    FileWatcherError error = new FileWatcherError("Access Denied", "Cannot read /labels", true);
    // fixAction counts its calls, so the assertion below shows the Fix button ran it exactly once.
    error.fixAction = fixed::incrementAndGet;
    Events.notifyLog("label.zpl printed");
    Events.notifyError(error);
    // Lets events already queued on the event thread run before the message list is read.
    edt(() -> null);
    assertTrue(messages(frame).containsAll(List.of("label.zpl printed", "ERROR Access Denied: Cannot read /labels")));
    JButton fix = edt(() -> button(frame, "Fix"));
    assertTrue(fix.isVisible());
    edt(() -> {
      fix.doClick();
      return null;
    });
    assertEquals(1, fixed.get());
    assertFalse(fix.isVisible());
  }

  @Test
  void aboutFromTheWindowRefusesBadInputAndStaysFreeWhenTheVendorRefuses() throws Exception {
    VendorStandIn.start();
    MainFrame frame = edt(MainFrame::getInstance);
    AppData.get().deviceId = SysInfo.get().serialnumber.replace(":", ""); // as App's start stores it
    AbstractButton about = edt(() -> frame.getJMenuBar().getMenu(1).getItem(0)); // Help > About
    EventQueue.invokeLater(about::doClick); // modal: the event thread stays in the dialog's loop
    until(() -> window(AboutDialog.class) != null);
    AboutDialog dialog = window(AboutDialog.class);
    until(() -> edt(dialog::getTitle).endsWith(SysInfo.get().label())); // updateUI started
    // The device id is filled in last: the licence branch ran through and its FREE is the one computed.
    assertTrue(edt(() -> all(dialog, JTextField.class).stream().map(JTextField::getText).toList()).contains(AppData.get().deviceId));
    assertTrue(edt(() -> texts(dialog)).contains("FREE"));

    // Index 0 is the key field and 1 the e-mail field; each case breaks one rule: an empty key, an
    // e-mail without a domain, and a 9-character key where 24 are expected.
    assertEquals("This field is required", activate(dialog, 0, "", "me@example.com"));
    assertEquals("It is not a valid email", activate(dialog, 1, "ABCD-1234-EFGH-5678-IJKL", "me@"));
    assertEquals("Invalid number of characters", activate(dialog, 0, "ABCD-1234", "me@example.com"));

    // Surrounding spaces and lower case do not put an error on the key field, so its tool tip is
    // null; the refusal from VendorStandIn then arrives as a message dialog.
    assertNull(activate(dialog, 0, " abcd-1234-efgh-5678-ijkl ", "me@example.com"));
    assertTrue(close(optionPane()).contains("activates no licence"));
    // invokeLater, because the click opens a modal message dialog that the event thread stays
    // inside.
    EventQueue.invokeLater(button(dialog, "Request a trial")::doClick);
    assertTrue(close(optionPane()).contains("grants no trial"));
    // Neither refusal may switch on a licence key or the demo, and the dialog must still read
    // FREE.
    assertFalse(LicenseManager.get().isActiveKey() || AppTrial.get().isDemoActive);
    assertTrue(edt(() -> texts(dialog)).contains("FREE"));
    edt(() -> {
      button(dialog, "Close").doClick();
      return null;
    });
    assertFalse(dialog.isDisplayable());
  }

  /** Fills the key and e-mail, clicks Activate and answers the error put on field 0 (key) or 1 (e-mail). */
  static String activate(AboutDialog dialog, int flagged, String key, String email) throws Exception {
    // Setting the fields, clicking and reading the tool tip all happen in one event-thread call,
    // so the tool tip read is the one Activate has just set.
    return edt(() -> {
      List<JTextField> fields = editableFields(dialog);
      fields.get(0).setText(key);
      fields.get(1).setText(email);
      button(dialog, "Activate").doClick();
      return fields.get(flagged).getToolTipText();
    });
  }

  static <T> T edt(Callable<T> call) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    // An Exception from the call is caught on the event thread and rethrown here unchanged; an
    // Error such as a failed assertion reaches the caller wrapped by invokeAndWait instead.
    EventQueue.invokeAndWait(() -> {
      try {
        result.set(call.call());
      }
      catch(Exception e) {
        error.set(e);
      }
    });
    if(error.get() != null) {
      throw error.get();
    }
    return result.get();
  }

  static void until(Callable<Boolean> condition) throws Exception {
    // The condition is checked before each sleep, so one that is already true returns at once; a
    // condition that throws ends the wait with its exception.
    for(long end = System.currentTimeMillis() + 15_000; !condition.call(); Thread.sleep(100)) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
    }
  }

  static <T extends Component> List<T> all(Container root, Class<T> type) {
    List<T> found = new ArrayList<>();
    for(Component c : root.getComponents()) {
      if(type.isInstance(c)) {
        found.add(type.cast(c));
      }
      // A match that is itself a container is searched too, so results come in depth-first order,
      // with parents before their children.
      if(c instanceof Container) {
        found.addAll(all((Container) c, type));
      }
    }
    return found;
  }

  static List<String> texts(Container root) {
    return all(root, JLabel.class).stream().map(JLabel::getText).toList();
  }

  static JButton button(Container root, String text) {
    // The first match in tree order wins; with no button of exactly this text,
    // NoSuchElementException fails the caller.
    return all(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
  }

  /** The product key and e-mail fields, top to bottom. */
  static List<JTextField> editableFields(Container root) {
    // The read-only device id field is filtered out; getY is relative to each field's parent, so
    // the top-to-bottom order holds when both fields share a container.
    List<JTextField> fields = new ArrayList<>(all(root, JTextField.class).stream().filter(JTextField::isEditable).toList());
    fields.sort(Comparator.comparingInt(Component::getY));
    return fields;
  }

  static List<String> messages(MainFrame frame) throws Exception {
    return edt(() -> {
      // The first JList found in the frame is read as the message log.
      ListModel<?> model = all(frame, JList.class).get(0).getModel();
      List<String> list = new ArrayList<>();
      for(int i = 0; i < model.getSize(); i++) {
        list.add(String.valueOf(model.getElementAt(i)));
      }
      return list;
    });
  }

  static <T extends Window> T window(Class<T> type) {
    for(Window w : Window.getWindows()) {
      // Only a window that is showing counts, so a disposed dialog of the same type is ignored.
      if(type.isInstance(w) && w.isShowing()) {
        return type.cast(w);
      }
    }
    return null;
  }

  /** Waits for a message dialog. */
  static JOptionPane optionPane() throws Exception {
    AtomicReference<JOptionPane> pane = new AtomicReference<>();
    until(() -> {
      for(Window w : Window.getWindows()) {
        // When several dialogs hold a JOptionPane, the pane of the last one in the window list is
        // kept.
        if(w instanceof JDialog && w.isShowing() && !all((JDialog) w, JOptionPane.class).isEmpty()) {
          pane.set(all((JDialog) w, JOptionPane.class).get(0));
        }
      }
      return pane.get() != null;
    });
    return pane.get();
  }

  /** Closes the message dialog and answers its message. */
  static String close(JOptionPane pane) throws Exception {
    return edt(() -> {
      // setValue dismisses the pane's dialog as if OK had been pressed; the message is then read
      // and turned into text with String.valueOf.
      pane.setValue(JOptionPane.OK_OPTION);
      return String.valueOf(pane.getMessage());
    });
  }
}

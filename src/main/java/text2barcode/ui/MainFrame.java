/*
 * Shows the messages and errors published through Events as a scrolling list, with a status line
 * for the two web ports and the folder watcher. Events may fire on any thread, so each event is
 * handed to the Swing event thread before it touches the list. An error that carries a fix action
 * reveals a Fix button, which runs that action.
 */
package text2barcode.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import text2barcode.events.Events;
import text2barcode.service.FileWatcherError;
import text2barcode.service.FileWatcherService;
import text2barcode.service.WebPrintService;
import text2barcode.ui.dialogs.AboutDialog;

/** The program's window: the messages and errors the services publish, and the services' state. */
public class MainFrame extends JFrame {
  private static MainFrame instance;
  private final DefaultListModel<String> messages = new DefaultListModel<>();
  private final JList<String> list = new JList<>(messages);
  private final JLabel http = new JLabel(), https = new JLabel(), watcher = new JLabel();
  private final JButton fix = new JButton("Fix");
  /**
   * Holds the fix of the most recent error that had one. A later error without a fix leaves it in
   * place.
   */
  private Runnable fixAction;

  public static synchronized MainFrame getInstance() {
    if(instance == null) {
      instance = new MainFrame();
    }
    return instance;
  }

  private MainFrame() {
    super("text2barcode");
    // Dock.get() also creates the shared Dock, so its icon is loaded here if the tray has not been
    // set up yet.
    setIconImage(Dock.get().icon);
    JMenuBar bar = new JMenuBar();
    bar.add(new JMenu("File")).add("Exit").addActionListener(e -> System.exit(0));
    bar.add(new JMenu("Help")).add("About").addActionListener(e -> AboutDialog.mostrarAcercaDe(false));
    setJMenuBar(bar);

    fix.setVisible(false);
    // The button is hidden before the action runs, so each fix runs at most once per error that
    // showed the button.
    fix.addActionListener(e -> {
      fix.setVisible(false);
      fixAction.run();
    });
    JPanel state = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 4));
    state.add(http);
    state.add(https);
    state.add(watcher);
    state.add(fix);
    add(new JScrollPane(list), BorderLayout.CENTER);
    add(state, BorderLayout.SOUTH);
    setSize(720, 420);
    setLocationRelativeTo(null);

    // invokeLater keeps all changes to the list, labels and button on the Swing thread.
    Events.addListener((type, value) -> EventQueue.invokeLater(() -> onEvent(type, value)));
    // The services publish no event for their state, so it is read after each event and every second.
    new Timer(1000, e -> refreshState()).start();
    // Runs once now so the labels are filled before the first timer tick.
    refreshState();
  }

  private void onEvent(Events.Type type, Object value) {
    switch(type) {
      case ERROR -> {
        // ERROR events must carry a FileWatcherError; any other value fails this cast.
        FileWatcherError error = (FileWatcherError) value;
        add("ERROR " + (error.title != null ? error.title + ": " : "") + error.getMessage());
        if(error.fixAction != null) {
          fixAction = error.fixAction;
          fix.setVisible(true);
        }
      }
      case APP_MESSAGE_ERROR -> add("ERROR " + value);
      // Event types not named in the switch add no message and only refresh the state.
      case MESSAGE -> add(String.valueOf(value));
    }
    refreshState();
  }

  private void add(String message) {
    messages.addElement(message);
    // Scrolls so that the newest message, at index size - 1, stays in view.
    list.ensureIndexIsVisible(messages.size() - 1);
  }

  /**
   * Queries the services directly. Both callers, the timer and onEvent, run on the event thread.
   */
  private void refreshState() {
    WebPrintService web = WebPrintService.getInstance();
    http.setText("HTTP 9100: " + (web.isHttpAlive() ? "running" : "stopped"));
    https.setText("HTTPS 9101: " + (web.isHttpsAlive() ? "running" : "stopped"));
    watcher.setText("Folder watcher: " + (FileWatcherService.getInstance().isRunning() ? "running" : "stopped"));
  }
}

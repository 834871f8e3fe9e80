/*
 * Owns the program icon, which MainFrame also uses, and shows it in the system tray and in the
 * taskbar or dock. initTrayIcon and destroyTrayIcon pair up through the trayIcon field, while
 * initDock only sets the taskbar image.
 */
package text2barcode.ui;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.TrayIcon;

import text2barcode.ui.dialogs.AboutDialog;
import text2barcode.utils.Log;

/** The tray icon and the taskbar/dock icon, where the desktop has them. */
public class Dock {
  private static Dock instance;
  /**
   * Loaded once per Dock, so the window, the tray and the taskbar all use the same image.
   */
  final Image icon = Toolkit.getDefaultToolkit().getImage(Dock.class.getResource("/text2barcode/img/icon_64.png"));
  private TrayIcon trayIcon;

  public static synchronized Dock get() {
    if(instance == null) {
      instance = new Dock();
    }
    return instance;
  }

  /** A tray icon with Open, About and Exit; nothing where there is no system tray. */
  public void initTrayIcon() {
    if(!SystemTray.isSupported()) {
      return;
    }
    PopupMenu menu = new PopupMenu();
    item(menu, "Open", () -> MainFrame.getInstance().setVisible(true));
    item(menu, "About", () -> AboutDialog.mostrarAcercaDe(false));
    item(menu, "Exit", () -> System.exit(0));
    TrayIcon tray = new TrayIcon(icon, "text2barcode", menu);
    tray.setImageAutoSize(true);
    // The tray icon's own action, separate from its menu, reopens the main window just as Open
    // does.
    tray.addActionListener(e -> MainFrame.getInstance().setVisible(true));
    // If the tray refuses the icon, trayIcon stays null and destroyTrayIcon later does nothing.
    try {
      SystemTray.getSystemTray().add(tray);
      trayIcon = tray;
    }
    catch(Exception e) {
      Log.d("Dock.initTrayIcon: %s", e);
    }
  }

  private static void item(PopupMenu menu, String label, Runnable action) {
    MenuItem item = new MenuItem(label);
    item.addActionListener(e -> action.run());
    menu.add(item);
  }

  /** The taskbar/dock icon image, where the desktop supports it. */
  public void initDock() {
    if(Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
      Taskbar.getTaskbar().setIconImage(icon);
    }
  }

  public void destroyTrayIcon() {
    if(trayIcon != null) {
      SystemTray.getSystemTray().remove(trayIcon);
      // Cleared after removal so that a second call does not try to remove the icon again.
      trayIcon = null;
    }
  }
}

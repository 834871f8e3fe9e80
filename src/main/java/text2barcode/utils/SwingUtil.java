/*
 * Swing helpers: a Copy/Paste popup menu attached to text fields, and a modal error dialog built
 * from an exception.
 */
package text2barcode.utils;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public final class SwingUtil {

  private SwingUtil() {
  }

  /** Gives each field a right-click menu with Copy and Paste. */
  public static void rightClick(JTextComponent... fields) {
    for(JTextComponent field : fields) {
      JPopupMenu menu = new JPopupMenu();
      menu.add("Copy").addActionListener(e -> field.copy());
      menu.add("Paste").addActionListener(e -> field.paste());
      field.setComponentPopupMenu(menu);
    }
  }

  public static void showError(Component parent, Exception error) {
    // When the exception has no message, toString() supplies at least its class name, so the
    // dialog never shows "null".
    String message = error.getMessage() != null ? error.getMessage() : error.toString();
    JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
  }
}

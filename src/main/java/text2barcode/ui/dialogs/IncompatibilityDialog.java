/*
 * A dialog telling the user the program does not run on this system; showDialog reports whether OK
 * was pressed.
 */
package text2barcode.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

/** Tells that this version is not compatible with the system; showDialog is true when acknowledged with OK. */
public class IncompatibilityDialog extends JDialog {
  private boolean resultOk;

  public IncompatibilityDialog(Frame parent, boolean modal) {
    super(parent, "Incompatibility", modal);
    JLabel text = new JLabel("This version of the program is not compatible with your system.");
    text.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    JButton ok = new JButton("OK");
    ok.addActionListener(e -> {
      resultOk = true;
      dispose();
    });
    add(text, BorderLayout.CENTER);
    add(ok, BorderLayout.SOUTH);
    pack();
  }

  public boolean showDialog(JComponent component) {
    // Reset on each call so a dialog shown again does not report an earlier OK.
    resultOk = false;
    setLocationRelativeTo(component);
    // A modal dialog blocks here until OK is pressed or the window is closed; closing it leaves
    // false. A non-modal dialog returns at once, so the result is false.
    setVisible(true);
    return resultOk;
  }
}

package text2barcode.ui;

import java.awt.Color;

import javax.swing.UIManager;

import text2barcode.utils.Log;

/** Look and feel and the shared colours. */
public final class UI {
  public static final Color PRO_COLOR = new Color(0, 150, 136);
  public static final Color FREE_COLOR = new Color(204, 0, 0);

  private UI() {
  }

  /** The system's look and feel; the default one stays if it cannot be set. */
  public static void init() {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      Log.d("UI.init: %s", e);
    }
  }
}

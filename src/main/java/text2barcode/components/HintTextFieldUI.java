/*
 * Draws a grey hint string inside a text field whenever the field holds no text.
 */
package text2barcode.components;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/** Paints a grey hint while the field is empty. */
public class HintTextFieldUI extends BasicTextFieldUI {
  private final String hint;

  public HintTextFieldUI(String hint) {
    this.hint = hint;
  }

  @Override
  protected void paintSafely(Graphics g) {
    // The normal painting runs first, so the hint is drawn over the empty field's background
    // rather than under it.
    super.paintSafely(g);
    JTextComponent field = getComponent();
    if(field.getText().isEmpty()) {
      Insets in = field.getInsets();
      g.setFont(field.getFont());
      g.setColor(Color.GRAY);
      FontMetrics fm = g.getFontMetrics();
      // The baseline centres the text vertically: with height 30, ascent 12 and descent 3 it is
      // (30 + 12 - 3) / 2 = 19. The left inset lines the hint up with where typed text starts.
      g.drawString(hint, in.left, (field.getHeight() + fm.getAscent() - fm.getDescent()) / 2);
    }
  }
}

package text2barcode.components;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.Border;

/** Marks invalid form fields: a red border and the message as the field's tooltip. */
public class ErrorProvider {
  private final Map<JTextField, Border> marked = new HashMap<>();

  public void clear() {
    marked.forEach((field, border) -> {
      field.setBorder(border);
      field.setToolTipText(null);
    });
    marked.clear();
  }

  public void setError(JTextField field, String message) {
    marked.putIfAbsent(field, field.getBorder());
    field.setBorder(BorderFactory.createLineBorder(Color.RED));
    field.setToolTipText(message);
  }

  /** True when the field's text is not an e-mail address; the field is then marked with the message. */
  public boolean notIsEmail(JTextField field, String message) {
    boolean invalid = !field.getText().trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    if(invalid) {
      setError(field, message);
    }
    return invalid;
  }
}

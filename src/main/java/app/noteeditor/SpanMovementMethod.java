package app.noteeditor;

import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;

/**
 * Cursor movement and selection of the note editor, as in any EditText. Taps on links,
 * checkboxes and attachments are left to NoteEditor's own touch and gesture handling, so a tap
 * that places the cursor never follows a link as well.
 */
public class SpanMovementMethod extends ArrowKeyMovementMethod {
  private static SpanMovementMethod instance;

  public static MovementMethod getInstance() {
    if (instance == null) {
      instance = new SpanMovementMethod();
    }
    return instance;
  }
}

package app.noteeditor;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Gives each &lt;img&gt; of a note a plain grey placeholder, the size of the editor's image tile.
 * The source is kept on the span, and NoteEditor.refreshSpans swaps the placeholder for the
 * labelled tile before the preview loads.
 */
public class HtmlImageGetter implements Html.ImageGetter {

  @Override
  public Drawable getDrawable(String source) {
    Drawable placeholder = new ColorDrawable(Color.LTGRAY);
    placeholder.setBounds(0, 0, 200, 200);
    return placeholder;
  }
}

package app.noteeditor;

import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Gives each &lt;img&gt; of a note the shared placeholder tile. The source is kept on the span,
 * and NoteEditor.refreshSpans swaps the placeholder for the labelled tile before the preview loads.
 */
public class HtmlImageGetter implements Html.ImageGetter {

  @Override
  public Drawable getDrawable(String source) {
    return NoteEditor.imageIcon;
  }
}

/*
 * Paints the given color behind the spanned text, as its own span type.
 */
package app.span;

import android.text.style.BackgroundColorSpan;

public class HighlightSpan extends BackgroundColorSpan {
  public HighlightSpan(int color) {
    super(color);
  }
}

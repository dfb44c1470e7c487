/*
 * A style span fixed to italic, which needs no arguments.
 */
package app.span;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

public class ItalicSpan extends StyleSpan {
  public ItalicSpan() {
    super(Typeface.ITALIC);
  }
}

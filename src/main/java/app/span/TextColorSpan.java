/*
 * Colors the spanned text with the given foreground color, as its own type.
 */
package app.span;

import android.text.style.ForegroundColorSpan;

public class TextColorSpan extends ForegroundColorSpan {
  public TextColorSpan(int color) {
    super(color);
  }
}

package app.span;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

public class BoldSpan extends StyleSpan {
  public BoldSpan() {
    // The style applied is Typeface.BOLD, the span the bold tool makes.
    super(Typeface.BOLD);
  }
}

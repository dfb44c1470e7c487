package app.span;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

public class BoldSpan2 extends StyleSpan {
  public BoldSpan2() {
    // The style applied is Typeface.ITALIC. Lookups by this class find only these spans.
    super(Typeface.ITALIC);
  }
}

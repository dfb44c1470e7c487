/*
 * An ImageSpan that also reports ALIGN_CENTER as an AlignmentSpan, so the paragraph holding the
 * image is laid out centered.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan implements AlignmentSpan {

  public CenteredImageSpan(Drawable drawable, String source) {
    super(drawable, source);
  }

  @Override
  public void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom,
      Paint paint) {
    // Only forwards to ImageSpan. The centering comes from the layout reading getAlignment.
    super.draw(canvas, charSequence, start, end, x, top, y, bottom, paint);
  }

  @Override
  public Layout.Alignment getAlignment() {
    return Layout.Alignment.ALIGN_CENTER;
  }
}

// Stand-in for top.defaults:colorpicker (not served on Maven Central): a working colour pad with
// the members the app calls. Hue runs left to right; the top half goes from white to the full
// colour, the bottom half from the full colour to black. A touch picks the colour under it and
// tells the observers.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap palette;
    private int color = Color.BLACK;
    private float markerX = -1, markerY = -1;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.GRAY);
    }

    public void setInitialColor(int color) {
        this.color = color;
        markerX = markerY = -1;
        invalidate();
        notifyObservers(false);
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    public int getColor() {
        return color;
    }

    /** The colour at (x, y) of a pad w wide and h high. */
    static int colorAt(float x, float y, int w, int h) {
        float hue = 360f * Math.max(0, Math.min(w - 1, x)) / Math.max(1, w - 1);
        float half = h / 2f;
        float saturation = y < half ? y / half : 1f;
        float value = y < half ? 1f : 1f - (y - half) / half;
        return Color.HSVToColor(new float[]{hue % 360f, Math.max(0, Math.min(1, saturation)), Math.max(0, Math.min(1, value))});
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        palette = null;
        if (w > 0 && h > 0) {
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = colorAt(x, y, w, h);
                }
            }
            palette = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (palette != null) {
            canvas.drawBitmap(palette, 0, 0, null);
        }
        if (markerX >= 0) {
            canvas.drawCircle(markerX, markerY, 8 * getResources().getDisplayMetrics().density, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            markerX = Math.max(0, Math.min(getWidth(), event.getX()));
            markerY = Math.max(0, Math.min(getHeight(), event.getY()));
            color = colorAt(markerX, markerY, getWidth(), getHeight());
            invalidate();
            notifyObservers(true);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void notifyObservers(boolean fromUser) {
        for (ColorObserver observer : new ArrayList<>(observers)) {
            observer.onColor(color, fromUser, true);
        }
    }
}

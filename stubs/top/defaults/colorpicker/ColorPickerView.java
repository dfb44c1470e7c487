/*
 * Converts touches into an HSV colour: a touch above the bottom 15% strip sets hue from x and
 * saturation from y, while a touch in the strip sets brightness from x. Each touch redraws the
 * view and passes the colour to a copy of the observer list, always with fromUser true. Unlike the
 * library, which exposes getColor publicly, this stub keeps it private.
 */
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the colour picker library (top.defaults:colorpicker), which Maven Central does not
 * serve: written from the project's callers (app.ui.ColorPickerDialog and ColorPickerPopup). An
 * HSV picker: the upper area spans hue (left to right) and saturation (top to bottom), the strip
 * below it the brightness. Each touch reports the colour to the subscribed observers.
 */
public class ColorPickerView extends View {
    private static final float STRIP_SHARE = 0.15f;

    private final float[] hsv = {0f, 0f, 1f};
    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setInitialColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    private int getColor() {
        return Color.HSVToColor(hsv);
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    private float areaHeight() {
        return getHeight() * (1 - STRIP_SHARE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : width * 3 / 4;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float area = areaHeight();
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        paint.setShader(new LinearGradient(0, 0, width, 0, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, area, paint);
        paint.setShader(new LinearGradient(0, 0, 0, area, Color.TRANSPARENT, Color.WHITE, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, area, paint);
        int bright = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f});
        paint.setShader(new LinearGradient(0, 0, width, 0, Color.BLACK, bright, Shader.TileMode.CLAMP));
        canvas.drawRect(0, area, width, getHeight(), paint);
        paint.setShader(null);

        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        float radius = markerPaint.getStrokeWidth() * 3;
        canvas.drawCircle(hsv[0] / 360f * width, (1 - hsv[1]) * area, radius, markerPaint);
        canvas.drawCircle(hsv[2] * width, area + (getHeight() - area) / 2, radius, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        float y = Math.max(0, Math.min(event.getY(), getHeight()));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (y < areaHeight()) {
            hsv[0] = Math.min(359.99f, x / getWidth() * 360f);
            hsv[1] = 1 - y / areaHeight();
        } else {
            hsv[2] = x / getWidth();
        }
        invalidate();
        int color = getColor();
        for (ColorObserver observer : new ArrayList<>(observers)) {
            observer.onColor(color, true, true);
        }
        return true;
    }
}

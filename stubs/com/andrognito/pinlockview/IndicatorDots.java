package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the indicator dots of the PIN pad library (com.andrognito.pinlockview), which Maven
 * Central does not serve: written from the project's callers. One dot per PIN digit; the dots of
 * the digits typed so far are filled. PinLockView updates it once attached.
 */
public class IndicatorDots extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pinLength = PinLockView.DEFAULT_PIN_LENGTH;
    private int filled;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF5A5A5A);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        invalidate();
    }

    void updateDot(int length) {
        filled = length;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = (int) (16 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(dot * (2 * pinLength - 1), widthMeasureSpec),
                resolveSize(dot, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / (float) (2 * pinLength - 1);
        float radius = Math.min(step, getHeight()) / 2 - paint.getStrokeWidth();
        for (int i = 0; i < pinLength; i++) {
            paint.setStyle(i < filled ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(step * (2 * i) + step / 2, getHeight() / 2f, radius, paint);
        }
    }
}

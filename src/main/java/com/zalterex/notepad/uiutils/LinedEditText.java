/*
 * Edit text that paints horizontal rules in the edit_note_line colour, then lets the normal text
 * drawing run on top of them.
 */
package com.zalterex.notepad.uiutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.zalterex.notepad.R;

public class LinedEditText extends AppCompatEditText {
    private boolean drawLines;
    private Rect r = new Rect();
    private Paint paint = new Paint();

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.edit_note_line));
        drawLines = true;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Draw the ruled lines behind the text
        int height = canvas.getHeight();

        int yStart;

        // getLineBounds returns the first line's baseline and fills r with that line's left and
        // right edges, which the first loop uses as the span of each rule. Rules start 3 pixels
        // below the baseline and repeat every line height until the canvas bottom. For example,
        // baseline 40, line height 20 and canvas height 100 give rules at 43, 63 and 83.
        int firstLine = getLineBounds(0, r);
        if (drawLines) {
            yStart = firstLine + 3;
            for (; yStart < height; yStart += getLineHeight()) {
                canvas.drawLine(r.left, yStart, r.right, yStart, paint);
            }
        } else
            yStart = 0;

        float startX = getPaddingLeft();
        float stopX = getWidth() - getPaddingRight();
        yStart = yStart - getLineHeight();
        for (int i = 0; i < getLineCount(); i++) {
            float startY = yStart + getLineHeight() * i;
            canvas.drawLine(startX, startY, stopX, startY, paint);
        }

        super.onDraw(canvas);
    }
}

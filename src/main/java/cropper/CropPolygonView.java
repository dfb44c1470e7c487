package cropper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalterex.notepad.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The crop frame over the photo editor's image: four draggable handles joined by lines. Points
 * are keyed 0 top left, 1 top right, 2 bottom left, 3 bottom right, in pixels of the displayed
 * image; the view is R.dimen.scanPadding larger than the image on every side, so a handle can be
 * grabbed at the image's edge. In free mode each corner moves alone; in rect mode the frame stays
 * a rectangle.
 */
public class CropPolygonView extends FrameLayout {

    public enum Corner {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    public interface PointerListener {
        void onPointerPressed(Corner corner);

        void onPointerMoved(Corner corner, View view);

        void onPointerReleased(Corner corner);
    }

    private final ImageView[] handles = new ImageView[4];
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float padding;
    private final int handleSize;
    private boolean rectMode;
    private PointerListener pointerListener;

    public CropPolygonView(Context context) {
        super(context);
        padding = context.getResources().getDimension(R.dimen.scanPadding);
        handleSize = (int) (2 * padding);
        linePaint.setColor(Color.parseColor("#2196F3"));
        linePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        linePaint.setStyle(Paint.Style.STROKE);
        for (Corner corner : Corner.values()) {
            ImageView handle = new ImageView(context);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.parseColor("#662196F3"));
            circle.setStroke((int) linePaint.getStrokeWidth(), Color.parseColor("#2196F3"));
            handle.setImageDrawable(circle);
            handle.setLayoutParams(new LayoutParams(handleSize, handleSize));
            handle.setOnTouchListener(new HandleTouchListener(corner));
            handles[corner.ordinal()] = handle;
            addView(handle);
        }
        setPoints(defaultPoints());
    }

    public void setPointerListener(PointerListener listener) {
        this.pointerListener = listener;
    }

    public void setFreeMode() {
        rectMode = false;
    }

    public void setRectMode() {
        rectMode = true;
    }

    public void setPoints(Map<Integer, PointF> points) {
        for (int i = 0; i < 4; i++) {
            PointF point = points.get(i);
            if (point != null) {
                placeHandle(i, point.x + padding, point.y + padding);
            }
        }
        invalidate();
    }

    public Map<Integer, PointF> getPoints() {
        Map<Integer, PointF> points = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            points.put(i, new PointF(centerX(i) - padding, centerY(i) - padding));
        }
        return points;
    }

    /**
     * Orders four points as corners: the top left has the smallest x + y, the bottom right the
     * largest, the top right the largest x - y and the bottom left the smallest.
     */
    public Map<Integer, PointF> getOrderedPoints(List<PointF> points) {
        Map<Integer, PointF> ordered = new HashMap<>();
        if (points == null || points.isEmpty()) {
            return ordered;
        }
        PointF topLeft = points.get(0), topRight = points.get(0), bottomLeft = points.get(0), bottomRight = points.get(0);
        for (PointF p : points) {
            if (p.x + p.y < topLeft.x + topLeft.y) topLeft = p;
            if (p.x + p.y > bottomRight.x + bottomRight.y) bottomRight = p;
            if (p.x - p.y > topRight.x - topRight.y) topRight = p;
            if (p.x - p.y < bottomLeft.x - bottomLeft.y) bottomLeft = p;
        }
        ordered.put(0, topLeft);
        ordered.put(1, topRight);
        ordered.put(2, bottomLeft);
        ordered.put(3, bottomRight);
        return ordered;
    }

    /**
     * True for four corners that make a convex quadrilateral with some area, in the order top
     * left, top right, bottom right, bottom left.
     */
    public boolean isValidShape(Map<Integer, PointF> points) {
        if (points == null || points.size() != 4) {
            return false;
        }
        PointF[] ring = {points.get(0), points.get(1), points.get(3), points.get(2)};
        for (PointF p : ring) {
            if (p == null) return false;
        }
        for (int i = 0; i < 4; i++) {
            PointF a = ring[i], b = ring[(i + 1) % 4], c = ring[(i + 2) % 4];
            float cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
            if (cross <= 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int[] ring = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            int from = ring[i], to = ring[(i + 1) % 4];
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), linePaint);
        }
        super.dispatchDraw(canvas);
    }

    private Map<Integer, PointF> defaultPoints() {
        Map<Integer, PointF> points = new HashMap<>();
        points.put(0, new PointF(0, 0));
        points.put(1, new PointF(handleSize, 0));
        points.put(2, new PointF(0, handleSize));
        points.put(3, new PointF(handleSize, handleSize));
        return points;
    }

    private float centerX(int index) {
        return handles[index].getX() + handleSize / 2f;
    }

    private float centerY(int index) {
        return handles[index].getY() + handleSize / 2f;
    }

    private void placeHandle(int index, float x, float y) {
        handles[index].setX(x - handleSize / 2f);
        handles[index].setY(y - handleSize / 2f);
    }

    /**
     * Moves a handle to (x, y), kept inside the image; in rect mode the two neighbours follow.
     */
    private void moveHandle(Corner corner, float x, float y) {
        if (getWidth() > 0 && getHeight() > 0) {
            x = Math.max(padding, Math.min(getWidth() - padding, x));
            y = Math.max(padding, Math.min(getHeight() - padding, y));
        }
        int index = corner.ordinal();
        placeHandle(index, x, y);
        if (rectMode) {
            // the corner sharing x is the one above or below, the one sharing y beside it
            int sameX = index ^ 2;
            int sameY = index ^ 1;
            placeHandle(sameX, x, centerY(sameX));
            placeHandle(sameY, centerX(sameY), y);
        }
        invalidate();
    }

    private class HandleTouchListener implements OnTouchListener {
        private final Corner corner;
        private float downRawX, downRawY, downX, downY;

        HandleTouchListener(Corner corner) {
            this.corner = corner;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downX = centerX(corner.ordinal());
                    downY = centerY(corner.ordinal());
                    if (pointerListener != null) pointerListener.onPointerPressed(corner);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    moveHandle(corner, downX + event.getRawX() - downRawX, downY + event.getRawY() - downRawY);
                    if (pointerListener != null) pointerListener.onPointerMoved(corner, view);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (pointerListener != null) pointerListener.onPointerReleased(corner);
                    return true;
            }
            return false;
        }
    }
}

package cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

/**
 * A loupe shown while a crop corner is dragged: it draws the original view magnified, centred on
 * the window whose top left corner is focusPoint (in the original view's pixels), with a cross
 * hair at the centre.
 */
public class MagnifierView extends View {
    private static final float ZOOM = 2f;

    public PointF focusPoint = new PointF();
    private View originalView;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MagnifierView(Context context, View originalView) {
        super(context);
        this.originalView = originalView;
        framePaint.setColor(Color.parseColor("#2196F3"));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setOriginalView(View originalView) {
        this.originalView = originalView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawColor(Color.WHITE);
        if (originalView != null) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), getHeight());
            canvas.scale(ZOOM, ZOOM, cx, cy);
            canvas.translate(-focusPoint.x, -focusPoint.y);
            originalView.draw(canvas);
            canvas.restore();
        }
        float arm = Math.min(cx, cy) / 4;
        canvas.drawLine(cx - arm, cy, cx + arm, cy, framePaint);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, framePaint);
        canvas.drawRect(0, 0, getWidth(), getHeight(), framePaint);
    }
}

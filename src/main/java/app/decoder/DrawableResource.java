package app.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

/**
 * Holds a decoded drawable as a bitmap. A BitmapDrawable's own bitmap is kept as it is and never
 * pooled; any other drawable is drawn into a bitmap taken from the pool, at the requested size, or
 * at its own size for Target.SIZE_ORIGINAL, and that bitmap goes back to the pool on recycle.
 */
final class DrawableResource implements Resource<Drawable> {
    private final Bitmap bitmap;
    private final BitmapPool bitmapPool;

    private DrawableResource(Bitmap bitmap, BitmapPool bitmapPool) {
        this.bitmap = bitmap;
        this.bitmapPool = bitmapPool;
    }

    /**
     * Returns null when the drawable has no size to draw at.
     */
    static Resource<Drawable> obtain(BitmapPool bitmapPool, Drawable drawable, int width, int height) {
        Drawable current = drawable.getCurrent();
        if (current instanceof BitmapDrawable) {
            return new DrawableResource(((BitmapDrawable) current).getBitmap(), null);
        }
        int w = width == Target.SIZE_ORIGINAL ? current.getIntrinsicWidth() : width;
        int h = height == Target.SIZE_ORIGINAL ? current.getIntrinsicHeight() : height;
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = bitmapPool.get(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        current.setBounds(0, 0, w, h);
        current.draw(canvas);
        canvas.setBitmap(null);
        return new DrawableResource(bitmap, bitmapPool);
    }

    @Override
    public Class<Drawable> getResourceClass() {
        return Drawable.class;
    }

    @Override
    public Drawable get() {
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    @Override
    public int getSize() {
        return Util.getBitmapByteSize(bitmap);
    }

    @Override
    public void recycle() {
        if (bitmapPool != null) {
            bitmapPool.put(bitmap);
        }
    }
}

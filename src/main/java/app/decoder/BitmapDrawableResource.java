package app.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.util.Preconditions;

/**
 * Presents a Bitmap resource as a BitmapDrawable. Size, recycling and initialization are all
 * passed through to the wrapped resource.
 */
public final class BitmapDrawableResource implements Resource,
        Initializable {
    private final Resources resources;
    private final Resource resource;

    /**
     * Returns a new {@link BitmapDrawableResource} wrapping the given {@link Resource} if it
     * is non-null and null if the given {@link Resource} is null.
     *  @param resources A Resources object to use to create the new {@link android.graphics.drawable.BitmapDrawable}.
     * @param resource The {@link Resource} to wrap.
     */
    public static Resource obtain(Resources resources, Resource resource) {
        if (resource == null) {
            return null;
        }
        return new BitmapDrawableResource(resources, resource);
    }

    private BitmapDrawableResource(Resources resources, Resource resource) {
        this.resources = Preconditions.checkNotNull(resources);
        this.resource = Preconditions.checkNotNull(resource);
    }

    @Override
    public void recycle() {
        resource.recycle();
    }

    @Override
    public int getSize() {
        return resource.getSize();
    }

    @Override
    public Class<BitmapDrawable> getResourceClass() {
        return BitmapDrawable.class;
    }

    @Override
    public BitmapDrawable get() {
        // Each call builds a new BitmapDrawable around the same Bitmap. The wrapped resource must
        // hold a Bitmap, or the cast throws ClassCastException.
        return new BitmapDrawable(resources, (Bitmap)resource.get());
    }

    @Override
    public void initialize() {
        // Forwards only when the wrapped resource supports it. Otherwise it does nothing.
        if (resource instanceof Initializable) {
            ((Initializable) resource).initialize();
        }
    }
}

/*
 * Decodes only android.resource URIs. Glide's ResourceDrawableDecoder loads the Drawable, and that
 * Drawable is then rewrapped through DrawableResource.obtain with the bitmap pool and the
 * requested width and height.
 */
package app.decoder;

import android.content.ContentResolver;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.drawable.ResourceDrawableDecoder;

/**
 * Decodes resource {@link Uri}s into {@link android.graphics.drawable.Drawable}s and wraps the
 * result using the given {@link BitmapPool}.
 */
public class ResourceUriDecoder implements ResourceDecoder<Uri, Drawable> {
  private final ResourceDrawableDecoder uriDecoder;
  private final BitmapPool bitmapPool;

  public ResourceUriDecoder(ResourceDrawableDecoder uriDecoder,
      BitmapPool bitmapPool) {
    this.uriDecoder = uriDecoder;
    this.bitmapPool = bitmapPool;
  }

  @Override
  public Resource<Drawable> decode(Uri source, int width, int height,
      Options options) {
    Resource<Drawable> drawableResource = uriDecoder.decode(source, width, height, options);
    // A null from the inner decoder is returned as is, before get() would be called on it.
    if (drawableResource == null) {
      return null;
    }
    // Only the Drawable is carried over. The inner Resource object is dropped after get().
    return DrawableResource.obtain(bitmapPool, drawableResource.get(), width, height);
  }

  @Override
  public boolean handles(Uri source, Options options) {
    // Matches only the scheme "android.resource", so content or file URIs return false. A Uri with
    // no scheme yields null here, and equals also returns false.
    return ContentResolver.SCHEME_ANDROID_RESOURCE.equals(source.getScheme());
  }
}

/*
 * Glide decoder that accepts every Drawable source and "decodes" it by wrapping it in a
 * DrawableBitmapResource. The requested width, height and options are ignored, and a null source
 * yields a null resource.
 */
package drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

public class DrawableDecoder implements ResourceDecoder<Drawable, Drawable> {
  @Override
  public boolean handles(Drawable source, Options options) {
    return canHandle(source, options);
  }
  
  @Override
  public Resource<Drawable> decode(Drawable source, int width, int height, Options options) {
    return wrapDrawable(source, width, height, options);
  }
  
  public Resource<Drawable> wrapDrawable(Drawable source, int width, int height, Options options) {
    return DrawableBitmapResource.wrap(source);
  }
  
  public boolean canHandle(Drawable source, Options options) {
    return true;
  }
}

/*
 * Glide Resource that wraps a Drawable. The wrap factory turns a null drawable into a null
 * resource, recycle does nothing, and size is estimated at 4 bytes per intrinsic pixel.
 */
package drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

final class DrawableBitmapResource extends DrawableResource {
  private DrawableBitmapResource(Drawable drawable) {
    super(drawable);
  }
  
  static Resource<Drawable> wrap(Drawable drawable) {
    return (drawable != null) ? new DrawableBitmapResource(drawable) : null;
  }
  
  @Override
  public void recycle() {}
  
  @Override
  public int getSize() {
    // A 10x20 drawable reports 800 bytes; a zero or negative product is raised to 1.
    return Math.max(1, this.drawable.getIntrinsicWidth() * this.drawable.getIntrinsicHeight() * 4);
  }
  
  @Override
  public Class getResourceClass() {
    return this.drawable.getClass();
  }
}

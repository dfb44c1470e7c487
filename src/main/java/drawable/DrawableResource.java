/*
 * Base Glide Resource that holds a non-null drawable; Preconditions.checkNotNull throws
 * NullPointerException for null. get hands each caller a fresh copy when a constant state exists.
 * initialize prepares the bitmap of a BitmapDrawable, or the first frame of a GifDrawable, for
 * drawing.
 */
package drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.util.Preconditions;

public abstract class DrawableResource implements Resource<Drawable>, Initializable {
  protected final Drawable drawable;
  
  public DrawableResource(Drawable drawable) {
    this.drawable = (Drawable)Preconditions.checkNotNull(drawable);
  }
  
  @Override
  public final Drawable get() {
    Drawable.ConstantState constantState = this.drawable.getConstantState();
    // Without a constant state, every caller shares the one held drawable.
    if (constantState == null)
      return this.drawable; 
    return constantState.newDrawable();
  }
  
  @Override
  public void initialize() {
    Bitmap bitmap;
    Drawable drawable1 = this.drawable;
    if (drawable1 instanceof BitmapDrawable) {
      bitmap = ((BitmapDrawable)drawable1).getBitmap();
    } else if (drawable1 instanceof GifDrawable) {
      bitmap = ((GifDrawable)drawable1).getFirstFrame();
    } else {
      // Other drawable types have no bitmap to prepare.
      return;
    } 
    bitmap.prepareToDraw();
  }
}

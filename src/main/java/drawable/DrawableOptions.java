/*
 * Glide transition options for drawables. createDefault applies a cross-fade from a default
 * CrossFadeFactory.Builder, and each apply method returns the options cast from transition's
 * result, so the calls can be chained.
 */
package drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.TransitionOptions;

import image.transition.CrossFadeFactory;

public final class DrawableOptions extends TransitionOptions<DrawableOptions, Drawable> {
  public static DrawableOptions createDefault() {
    return (new DrawableOptions()).applyDefaults();
  }
  
  public DrawableOptions applyDefaults() {
    return applyBuilder(new CrossFadeFactory.Builder());
  }
  
  public DrawableOptions applyBuilder(CrossFadeFactory.Builder builder) {
    return applyOptions(builder.build());
  }
  
  public DrawableOptions applyOptions(CrossFadeFactory options) {
    return (DrawableOptions)transition(options);
  }
}

package drawable;

import com.bumptech.glide.k_2;

import image.transition.CrossFadeFactory;

/**
 * Drawable request options with the cross-fade transition applied by default.
 */
public final class DrawableOptions extends k_2 {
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
    // Cast back so calls on DrawableOptions can chain.
    return (DrawableOptions)d(options);
  }
}

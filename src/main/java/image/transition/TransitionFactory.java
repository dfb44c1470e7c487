/*
 * Narrows Glide's transition factory to this package's Transition type, and build passes Glide's
 * request straight to createTransition.
 */
package image.transition;

import com.bumptech.glide.load.DataSource;

public interface TransitionFactory extends com.bumptech.glide.request.transition.TransitionFactory<Object> {
  Transition createTransition(DataSource dataSource, boolean isFirstResource);

  /**
   * Glide asks its factories through build.
   */
  @Override
  default Transition build(DataSource dataSource, boolean isFirstResource) {
    return createTransition(dataSource, isFirstResource);
  }
}

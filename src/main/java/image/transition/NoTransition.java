/*
 * Provides a single shared transition that does nothing, plus a factory that always returns it,
 * for loads that should appear without animation.
 */
package image.transition;

import com.bumptech.glide.load.DataSource;

public class NoTransition implements Transition {
  static final NoTransition NO_TRANSITION = new NoTransition();
  private static final TransitionFactory FACTORY = new NoTransitionFactory();

  public static Transition getNoTransition() {
    return NO_TRANSITION;
  }

  public static TransitionFactory getFactory() {
    return FACTORY;
  }

  @Override
  public boolean transition(Object current, ViewAdapter adapter) {
    // False tells Glide the transition did not set anything, so Glide sets the resource itself.
    return false;
  }

  public static class NoTransitionFactory implements TransitionFactory {
    @Override
    public Transition createTransition(DataSource dataSource, boolean isFirstResource) {
      return NO_TRANSITION;
    }
  }
}

package image.transition;

import data.DataSource;

public interface TransitionFactory {
  /**
   * Callers may receive a shared instance rather than a new one.
   */
  Transition createTransition(DataSource dataSource, boolean isFirstResource);
}

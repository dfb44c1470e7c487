package image.transition;

import android.graphics.drawable.Drawable;

public interface Transition  {

  public interface TransitionTarget {
    public void setDrawable(Drawable drawable);
    public Drawable getCurrentDrawable();

  }
  /**
   * Returns true only when it has set a drawable on the target itself.
   */
  public boolean transition(Object current, TransitionTarget adapter);


}

package image.transition;

/**
 * A Glide transition; the target it sets drawables on is Glide's Transition.ViewAdapter.
 */
public interface Transition extends com.bumptech.glide.request.transition.Transition<Object> {

  /**
   * Returns true only when it has set a drawable on the target itself.
   */
  public boolean transition(Object current, ViewAdapter adapter);


}

/*
 * Animates a newly loaded drawable into a view by layering it over whatever the view currently
 * shows in a TransitionDrawable and starting the fade.
 */
package image.transition;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class CrossFadeTransition implements Transition {
    private final int duration;
    private final boolean crossFade;

    public CrossFadeTransition(int duration, boolean crossFade) {
        this.duration = duration;
        this.crossFade = crossFade;
    }

    @Override
    public boolean transition(Object current, Transition.ViewAdapter target) {
        return crossFadeInto((Drawable) current, target);
    }

    public boolean crossFadeInto(Drawable currentDrawable, Transition.ViewAdapter target) {
        Drawable previous = target.getCurrentDrawable();
        // With no previous drawable, a transparent layer is used so the first image still fades in
        // from nothing.
        if(previous == null) previous = new ColorDrawable(Color.TRANSPARENT);
        TransitionDrawable transitionDrawable =
                new TransitionDrawable(new Drawable[] {previous,currentDrawable});
        // When crossFade is false, the old layer stays opaque while the new one fades in over it;
        // when true, the old layer also fades out.
        transitionDrawable.setCrossFadeEnabled(this.crossFade);
        transitionDrawable.startTransition(duration);
        target.setDrawable(transitionDrawable);

        // Returning true tells Glide the transition has already set the drawable on the view.
        return true;
    }
}

/*
 * Chooses the animation for a Glide image load. Images served from the memory cache appear at once
 * with no animation, and all other loads share one cross-fade transition. The transition is
 * created the first time it is needed and reused after that. The Builder supplies the duration and
 * leaves crossFade false.
 */
package image.transition;

import com.bumptech.glide.load.DataSource;

public class CrossFadeFactory implements TransitionFactory {
    private CrossFadeTransition transition;
    private final int duration;
    private final boolean crossFade;

    protected CrossFadeFactory(int duration, boolean crossFade) {
        this.duration = duration;
        this.crossFade = crossFade;
    }

    private Transition crossFadeTransition() {
        // One instance serves every load because the transition keeps only the fixed duration and
        // flag.
        if (transition == null) {
            transition = new CrossFadeTransition(duration, crossFade);
        }
        return transition;
    }

    @Override
    public Transition createTransition(DataSource dataSource, boolean isFirstResource) {
        return dataSource == DataSource.MEMORY_CACHE ? NoTransition.getNoTransition() : crossFadeTransition();
    }

    public static class Builder {
        private final int duration;
        private boolean crossFade;

        public Builder() {
            // The default duration is 300 milliseconds, the unit
            // TransitionDrawable.startTransition uses.
            this(300);
        }

        public Builder(int duration) {
            this.duration = duration;
        }

        public CrossFadeFactory build() {
            return new CrossFadeFactory(duration, crossFade);
        }
    }
}

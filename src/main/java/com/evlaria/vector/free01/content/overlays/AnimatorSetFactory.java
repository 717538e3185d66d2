/*
 * Hands out a new, empty AnimatorSet on every call, for callers that need one.
 */
package com.evlaria.vector.free01.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory {

    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }

}

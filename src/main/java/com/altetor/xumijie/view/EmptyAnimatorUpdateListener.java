/*
 * Animator update listener that ignores every frame update it is given.
 */
package com.altetor.xumijie.view;

import android.animation.ValueAnimator;

class EmptyAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

    }
}

/*
 * Scrolls a view as a ValueAnimator runs: on each frame the owner's target view is moved
 * vertically to the animated Integer value plus a fixed offset.
 */
package app.screenshot;

import android.animation.ValueAnimator;

import screenshot.ScreenshotCapture;

public final class ScrollUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final ScreenshotCapture owner;
    public final int value;

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        int scrollY = (Integer) animator.getAnimatedValue() + this.value;
        owner.targetView.scrollTo(0, scrollY);
    }

    public ScrollUpdateListener(ScreenshotCapture owner, int value) {
        this.owner = owner;
        this.value = value;
    }
}

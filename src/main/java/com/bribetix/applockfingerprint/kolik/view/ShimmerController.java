/*
 * Drives a ShimmerTextView's progress from 0 to 1 at a steady rate, restarting forever, with one
 * pass per duration. cancel stops the animator and calls stopShimmer on the view last passed to
 * start.
 */
package com.bribetix.applockfingerprint.kolik.view;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Sweeps the bright band across a ShimmerTextView, once per duration, until cancel().
 */
public class ShimmerController {
    /**
     * Given in milliseconds. start reads it when it builds the animator, so setDuration only
     * affects later starts.
     */
    private long duration = 1000;
    private ValueAnimator animator;
    private ShimmerTextView textView;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void start(final ShimmerTextView view) {
        textView = view;
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The progress goes to the view passed to this start call.
                view.setShimmerProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Stops the sweep and leaves the text plain.
     */
    public void cancel() {
        // Before any start there is no animator, and the call does nothing.
        if (animator != null) {
            animator.cancel();
            textView.stopShimmer();
        }
    }
}

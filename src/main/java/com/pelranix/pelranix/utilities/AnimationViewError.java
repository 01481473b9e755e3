/*
 * Shakes a set of views to flag them as invalid. Callers add views and then call start, which runs
 * one translationX animator per view. The list persists until clear, so calling start again shakes
 * the same views again.
 */
package com.pelranix.pelranix.utilities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the views of invalid fields and shakes them all sideways when started.
 */
public class AnimationViewError {
    /**
     * Duration in milliseconds for the whole run of eight keyframes.
     */
    private static final long SHAKE_DURATION = 500;

    private final List<View> views = new ArrayList<>();
    private final float shakeDistance;

    public AnimationViewError(Context context) {
        // 8dp in pixels
        shakeDistance = 8 * context.getResources().getDisplayMetrics().density;
    }

    public void add(View view) {
        views.add(view);
    }

    public void clear() {
        views.clear();
    }

    public void start() {
        for (View view : views) {
            // Keyframes go 0, +d, −d, +d, −d, d/2, −d/2, 0 and end at 0, so each view comes back
            // to its place. At density 2, d is 16 px.
            ObjectAnimator.ofFloat(view, "translationX", 0, shakeDistance, -shakeDistance, shakeDistance,
                    -shakeDistance, shakeDistance / 2, -shakeDistance / 2, 0)
                    .setDuration(SHAKE_DURATION)
                    .start();
        }
    }
}

/*
 * Chooses how container layout changes animate: LayoutTransition-based on Honeycomb and later,
 * otherwise a no-op animator with a fixed duration.
 */
package com.zenlabex.android.ui.transition;

import android.os.Build;
import android.view.ViewGroup;

public abstract class LayoutAnimator {
    public static LayoutAnimator create() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? new LayoutTransitionAnimator() : new FixedLayoutAnimator();
    }

    public abstract void disable(ViewGroup viewGroup);
    public abstract void enable(ViewGroup viewGroup);
    public abstract long getDuration(ViewGroup viewGroup);
}

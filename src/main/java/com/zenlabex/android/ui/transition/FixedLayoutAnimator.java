package com.zenlabex.android.ui.transition;

import android.view.ViewGroup;

/**
 * Fallback animator for platforms without LayoutTransition: enabling and disabling do nothing, and
 * the duration is always 100.
 */
public class FixedLayoutAnimator extends LayoutAnimator {
    private long duration = 100;

    @Override
    public void enable(ViewGroup group) {
    }

    @Override
    public void disable(ViewGroup group) {
    }

    @Override
    public long getDuration(ViewGroup group) {
        return duration;
    }

}

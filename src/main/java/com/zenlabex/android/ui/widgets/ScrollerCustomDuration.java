package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that NuvoViewPager puts in place of ViewPager's own. Once setFixedDuration is called,
 * every scroll takes that duration instead of the one it is started with.
 */
public class ScrollerCustomDuration extends Scroller {

    /**
     * Negative until setFixedDuration is called; scrolls then keep their own duration.
     */
    private int fixedDuration = -1;

    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setFixedDuration(int duration) {
        this.fixedDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, fixedDuration < 0 ? duration : fixedDuration);
    }
}

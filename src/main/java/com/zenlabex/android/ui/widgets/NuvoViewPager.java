package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

/**
 * ViewPager whose page-change scroll duration can be fixed with setScrollDuration.
 */
public class NuvoViewPager extends ViewPager {

    private ScrollerCustomDuration scroller = null;

    public NuvoViewPager(Context context) {
        super(context);
        installScroller();
    }

    public NuvoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    /**
     * Swaps ViewPager's private scroller, field "mScroller", for a ScrollerCustomDuration built with the
     * static interpolator in field "sInterpolator". If either field is absent, the exception is swallowed and
     * the default scroller stays.
     */
    private void installScroller() {
        try {
            Class<?> viewpager = ViewPager.class;
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = viewpager.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            this.scroller = new ScrollerCustomDuration(getContext(),
                    (Interpolator)interpolator.get(null));
            scroller.set(this, this.scroller);
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
    }

    /**
     * Does nothing when installScroller failed to find the fields.
     */
    public void setScrollDuration(int duration){
        if(this.scroller != null) {
            this.scroller.setFixedDuration(duration);
        }
    }
}

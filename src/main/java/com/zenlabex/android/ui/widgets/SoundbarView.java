/*
 * Zone tile for soundbar zones that shows the zone's power state through its frame background.
 * Active shows the plain background and Learning the highlighted one. Standby shows a breathing
 * color animation unless the tile is in Drag mode or disabled. The running ObjectAnimator is kept
 * as the frame layout's tag, the only record that breathing is on.
 */
package com.zenlabex.android.ui.widgets;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

import com.zenlabex.android.zones.Zone;

import com.zenlabex.android.debug.check.Assertions;
import us.bridanix.android.R;

public class SoundbarView extends ZoneView {

    protected SoundbarView(Context context, Mode mode) {
        super(context, mode);
    }

    /**
     * Walks down through getCurrent() until it reaches a GradientDrawable, so a container
     * background still yields the gradient inside it; returns null for a null drawable.
     */
    private GradientDrawable findGradient(Drawable drawable) {

        if (drawable == null)
            return null;
        if (drawable instanceof GradientDrawable)
            return (GradientDrawable)drawable;
        else
            return findGradient(drawable.getCurrent());
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void stopBreathing(boolean cancelled) {
        if (getFrameLayout().getTag() instanceof ObjectAnimator) {
            ObjectAnimator oldAnimator = (ObjectAnimator)getFrameLayout().getTag();
            // Only an outside stop ends the animator. end() itself fires onAnimationEnd, which
            // comes back here with false, clears the tag and restores the background before this
            // call finishes.
            if (cancelled)
                oldAnimator.end();
            getFrameLayout().setTag(null);
            getFrameLayout().setBackgroundResource(R.drawable.zone_background_layout);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startBreathing() {

        ObjectAnimator oldAnimator = null;

        if (getFrameLayout().getTag() instanceof ObjectAnimator)
            oldAnimator = (ObjectAnimator)getFrameLayout().getTag();

        // Breathing is already running, so a second animator is not started.
        if (oldAnimator != null)
            return;

        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                stopBreathing(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                stopBreathing(false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };

        // A mutated copy is animated so that changing its color does not alter other drawables
        // loaded from the same resource.
        Drawable copy = getResources().getDrawable(R.drawable.zone_background_gradient).getConstantState().newDrawable().mutate();
        getFrameLayout().setBackgroundDrawable(copy);

        int[] colors = {getResources().getColor(R.color.soundbar_background_breathing_start),
                        getResources().getColor(R.color.soundbar_background_breathing_end)};
        // Each leg lasts half the period, and REVERSE mode plays start-to-end and then
        // end-to-start, so one full breath takes the whole period. A 4000 ms period gives 2000 ms
        // legs.
        int duration = getResources().getInteger(R.integer.soundbar_background_breathing_period) / 2;

        PropertyValuesHolder pv = PropertyValuesHolder.ofInt("color", colors);
        // The "color" property drives GradientDrawable.setColor, and ArgbEvaluator blends each
        // color channel instead of interpolating the raw int values.
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(findGradient(copy), pv);
        objectAnimator.setEvaluator(new ArgbEvaluator());
        objectAnimator.setDuration(duration);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        objectAnimator.addListener(animatorListener);
        objectAnimator.start();

        getFrameLayout().setTag(objectAnimator);
    }

    /**
     * true selects the highlighted background and false the plain one; Learning passes true and
     * Active passes false.
     */
    private void setLearning(boolean normal) {
        Drawable copy = normal ? getResources().getDrawable(R.drawable.zone_background_highlighted) :
                getResources().getDrawable(R.drawable.zone_background);
        getFrameLayout().setBackgroundDrawable(copy);
    }

    @Override
    public void setZone(Zone zone) {
        super.setZone(zone);
        // The check runs after super.setZone and requires a non-null zone for which isP500() or
        // isP400() is true.
        Assertions.assertTrue("Zone must be a Soundbar instance", zone != null && (zone.isP500() || zone.isP400()));
    }

    @Override
    public void updateView() {
        super.updateView();

        switch (getZone().getPowerState()) {
            case Active:
                stopBreathing(true);
                setLearning(false);
                break;
            case Standby:
                if (getMode() != Mode.Drag&& isEnabled())
                    startBreathing();
                else
                    stopBreathing(true);
                break;
            case Learning:
                stopBreathing(true);
                setLearning(true);
                break;
            // Other power states leave the background as it is.
            default:
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends any running breathing animation once the view leaves the window.
        stopBreathing(true);
    }
}

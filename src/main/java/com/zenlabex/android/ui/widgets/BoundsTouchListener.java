/*
 * Swallows touches whose x position falls outside subclass-supplied bounds widened by the slop on
 * both sides, and lets every touch through while touch is disabled; the vertical position is never
 * checked.
 */
package com.zenlabex.android.ui.widgets;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.zenlabex.android.utils.LogUtils;

public abstract class BoundsTouchListener implements View.OnTouchListener {

    private static final String TAG = LogUtils.tagFor(BoundsTouchListener.class);

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (this.isTouchDisabled()) {
            return false;
        }

        // Copied so that widening by the slop leaves the Rect returned by getBounds unchanged.
        Rect bounds = new Rect(getBounds());
        bounds.left -= getSlop();
        bounds.right += getSlop();

        // Consume touches that fall outside the widened bounds
        return (!(event.getX() >= bounds.left) || !(event.getX() <= bounds.right));
    }

    public abstract Rect getBounds();

    public abstract boolean isTouchDisabled();

    public abstract int getSlop();

}

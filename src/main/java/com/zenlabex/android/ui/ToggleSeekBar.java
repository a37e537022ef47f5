/*
 * A SeekBar with an on/off toggled state. When toggled, it adds R.attr.state_toggled to its
 * drawable state and draws a solid-color progress drawable instead of R.drawable.nuvo_seekbar,
 * keeping the drawable's bounds across the swap.
 */
package com.zenlabex.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import us.bridanix.android.R;

public class ToggleSeekBar extends SeekBar {

    private boolean toggled = false;

    private static final int[] TOGGLED_STATE_SET = { R.attr.state_toggled };

    public ToggleSeekBar(Context context) {
        super(context);
    }

    public ToggleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isToggled() {
        return toggled;
    }

    public void toggle() {
        setToggled(!toggled);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that merging the toggled state cannot overflow the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (toggled) {
            mergeDrawableStates(drawableState, TOGGLED_STATE_SET);
        }
        return drawableState;
    }

    public void setToggled(boolean isToggled) {
        toggled = isToggled;
        // The bounds are saved before the swap and set on the new drawable so it draws in the same
        // place.
        Rect bounds = getProgressDrawable().getBounds();
        setProgressDrawable(toggled ? new ColorDrawable(-5855578) : getResources()
                .getDrawable(R.drawable.nuvo_seekbar));
        getProgressDrawable().setBounds(bounds);
        // refreshDrawableState reruns onCreateDrawableState so the toggled state reaches the
        // drawables.
        refreshDrawableState();
        invalidate();
    }
}

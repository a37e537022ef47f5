/*
 * Vertical LinearLayout. Both constructors force vertical orientation after the superclass reads
 * its attributes, which overrides any orientation given in XML, and onMeasure just defers to
 * LinearLayout.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PlayerInfoLinearLayout extends LinearLayout {

    public PlayerInfoLinearLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    public PlayerInfoLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

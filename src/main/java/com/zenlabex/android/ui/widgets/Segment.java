/*
 * Segmented control built on RadioGroup. Callers add buttons one by one with addSegment, picking a
 * first, middle or last layout for each, and then call distributeWidth to size them evenly.
 * Because the buttons are RadioGroup children with ids, checking one unchecks the others.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenlabex.android.utils.ViewUtils;

import java.util.ArrayList;

import us.bridanix.android.R;

public class Segment extends RadioGroup {

    public enum SegmentPosition {
        FIRST,
        MIDDLE,
        LAST
    }

    public Segment(Context context) {
        super(context);
        inflateLayout();
    }

    public Segment(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The segment_control layout is inflated into the group and every child it added is
        // removed at once, so the group starts empty.
        inflater.inflate(R.layout.segment_control, this, true);
        removeAllViews();
    }

    public RadioButton addSegment(String title, Object tag, SegmentPosition position) {

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int resId = -1;
        switch (position) {
            case FIRST:
                resId = R.layout.segment_button_first;
                break;
            case MIDDLE:
                resId = R.layout.segment_button_middle;
                break;
            case LAST:
                resId = R.layout.segment_button_last;
                break;
        }

        // Each button's id is the child count before it is added, so buttons added in order get
        // ids 0, 1, 2 and so on. The tag is stored on the button for the caller.
        RadioButton rb = (RadioButton)inflater.inflate(resId, null);
        rb.setText(title);
        rb.setTag(tag);
        rb.setId(getChildCount());
        addView(rb);
        return rb;
    }

    public void distributeWidth() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // With MATCH_PARENT width, every child gets width 0 and weight 1 so they share the row
        // equally. Otherwise, including when no layout params are set yet, the children are passed
        // to ViewUtils.matchWidths.
        if (layoutParams != null && layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            for (int i = 0; i < getChildCount(); i++) {
                LayoutParams child_lp = (LayoutParams)getChildAt(i).getLayoutParams();
                child_lp.width = 0;
                child_lp.weight = 1;
            }
            requestLayout();
        } else {
            ArrayList<View> views = new ArrayList<View>();
            for (int i = 0; i < getChildCount(); i++) {
                views.add(getChildAt(i));
            }
            ViewUtils.matchWidths(views);
        }
    }
}

/*
 * TextView that lowers its text size by one fixed step when the text, at its base size, is wider
 * than the content area. The base size comes from the textSize attribute and the step from the
 * TitleTextView styleable. fitTextToWidth reruns after layout changes, size changes and text
 * changes.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import us.bridanix.android.R;

public class TitleTextView extends TextView {

    private final int reductionStep;
    private final int baseTextSize;

    public TitleTextView(Context context) {
        this(context, null, 0);
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleTextView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleTextView, defStyle, 0);
            // The step is the styleable's first attribute in pixels. It is 0 when that attribute
            // is absent or there are no attributes, and a step of 0 disables shrinking.
            reductionStep = a.getDimensionPixelSize(0, 0);
            a.recycle();
        } else
            reductionStep = 0;


        if (attrs != null) {
            TypedArray ts = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
            // Without an explicit textSize attribute, the base size falls back to 15 px.
            baseTextSize = ts.getDimensionPixelSize(0, 15);
            ts.recycle();
        } else
            baseTextSize = (int)getTextSize();

    }

    private void fitTextToWidth() {
        // Called from the parent constructor before the base size is known.
        if (baseTextSize == 0)
            return;
        float textSize = getTextSize();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // Measuring always starts from baseTextSize, not the current size, so repeated calls never
        // shrink the text further: the result is either the base size or the base size minus one
        // step.
        paint.setTextSize(baseTextSize);
        Rect textBounds = new Rect();
        paint.getTextBounds(getText().toString(), 0, getText().length(), textBounds);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Example: with a 30 px base and a 4 px step, text 220 px wide in a 200 px content area
        // gets 26 px, while text 180 px wide stays at 30 px.
        int discount = textBounds.width() > width ? reductionStep : 0;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize - discount);

        // A relayout is posted only when the size actually changed, so it runs after the current
        // pass and an unchanged size triggers none.
        if (textSize != getTextSize())
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            fitTextToWidth();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int past_w, int past_h) {

        super.onSizeChanged(w, h, past_w, past_h);
        fitTextToWidth();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int past, int now) {

        super.onTextChanged(text, start, past, now);
        fitTextToWidth();
    }
}

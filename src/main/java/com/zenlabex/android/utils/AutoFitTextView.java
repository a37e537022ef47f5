/*
 * Shrinks a TextView's font so its single-line text fits the width available inside the padding.
 * Each fit restarts at the maximum size and steps down by 0.5 until the measured text fits or the
 * size nears the minimum. A fit runs after every measure pass, on each width change and on each
 * text change. It does nothing in the layout editor or while the width is zero.
 */
package com.zenlabex.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import us.bridanix.android.R;

public class AutoFitTextView extends TextView {

    /**
     * Lower bound for fitting. Note that the fitting loop stops before actually applying this
     * value.
     */
    private float minTextSize;
    private float maxTextSize;
    
    public AutoFitTextView(Context context) {
        super(context);
        initAttributes(null);
    }
    
    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }
    
    private void initAttributes(AttributeSet attrs) {
        // Outside the layout editor, builds where isLyriqBuild is false take the starting size in
        // sp, as fitText applies it, and set any size under 35 to 30; the floor defaults to 20.
        // In the editor both bounds keep the XML size.
        if (isInEditMode() == false) {
            maxTextSize = getTextSize();
            if (!NuvoApplication.getInstance().isLyriqBuild()) {
                maxTextSize /= getResources().getDisplayMetrics().scaledDensity;
                if (maxTextSize < 35) {
                    maxTextSize = 30;
                }
            }
            minTextSize = 20;
        } else {
            minTextSize = getTextSize();
            maxTextSize = getTextSize();
        }
        // The custom attribute overrides only the floor. It is read through getDimensionPixelSize,
        // so it comes back in pixels.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AutoFitTextView, 0, 0);
            if (a != null) {
                minTextSize = a.getDimensionPixelSize(0, (int)minTextSize);
                a.recycle();
            }
        }
    }
    
    /**
     * Example with max 30 and min 20: it tries 30, 29.5 and so on. After 20.5 is applied the size
     * drops to 20, the loop condition fails, and 20.5 remains the smallest size ever set. The
     * width checked belongs to the size just applied.
     */
    private void fitText(String text, int containerWidth) {
        if ((isInEditMode()) || (containerWidth <= 0)) {
            return;
        }
        float currentTextSize;
        float availWidth = containerWidth - (getPaddingLeft() + getPaddingRight());
        currentTextSize = maxTextSize;
        // Sizes are applied as sp, or as raw pixels when isLyriqBuild is true.
        int unitSize = TypedValue.COMPLEX_UNIT_SP;
        if (NuvoApplication.getInstance().isLyriqBuild()) {
            unitSize = TypedValue.COMPLEX_UNIT_PX;
        }
        float textWidth;
        do {
            setTextSize(unitSize, currentTextSize);
            textWidth = getPaint().measureText(text);
            currentTextSize -= 0.5;
        } while (currentTextSize > minTextSize && textWidth > availWidth);
    }
    
    public float getMaxTextSize() {
        return maxTextSize;
    }
    
    public float getMinTextSize() {
        return minTextSize;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the size part of the spec whatever its mode, so an UNSPECIFIED spec may pass 0 and
        // skip fitting.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        fitText(getText().toString(), parentWidth);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Height-only changes do not refit.
        if (w != oldw) {
            fitText(getText().toString(), w);
        }
    }
    
    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after) {
        // getWidth is 0 before the first layout, so a text change at that point is ignored until
        // measuring.
        fitText(text.toString(), getWidth());
    }
    
    /**
     * Setting a bound does not refit by itself; the new value applies at the next measure, resize
     * or text change.
     */
    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }
    
    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }
    
}

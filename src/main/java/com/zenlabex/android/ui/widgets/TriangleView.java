/*
 * View that fills the triangle between its top-left, top-right and bottom-left corners, the
 * upper-left half of its bounds, in a single color.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import us.bridanix.android.R;

public class TriangleView extends View {

    private final int fillColor;
    private final Paint paint = new Paint();

    public TriangleView(Context context) {
        super(context);
        fillColor = 0;
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TriangleView);
        // The fill color is the styleable's first attribute, or 0 when that attribute is absent;
        // the context-only constructor always uses 0.
        fillColor = a.getColor(0, 0);
        a.recycle();
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TriangleView);
        fillColor = a.getColor(0, 0);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        // The path is rebuilt from the current width and height on each draw, so the triangle
        // follows size changes.
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        path.lineTo(0, getHeight());
        path.lineTo(0, 0);
        canvas.drawPath(path, paint);
    }
}

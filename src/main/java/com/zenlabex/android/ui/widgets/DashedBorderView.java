/*
 * A View that draws a dashed rectangular outline along its own bounds. Color and stroke width come
 * from the DashedBorderView styled attributes when the view is built with attributes, falling back
 * to 0 and 3. The dash on and off lengths always come from dimension resources. onDraw reapplies
 * these settings to one shared Paint and strokes a closed path around the edges.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import us.bridanix.android.R;

public class DashedBorderView extends View {
	private final Paint paint = new Paint();
	private final int color;
	private final float strokeWidth;
	private final float[] dashIntervals;
	 
	public DashedBorderView(Context context) {
		super(context);
		// Without attributes the color is 0, which as an ARGB value is fully transparent, so this
		// constructor draws no visible border.
		color = 0;
		strokeWidth = 3;
		dashIntervals = new float[]{
				getResources().getDimension(R.dimen.top10_action_dash_on_distance), 
				getResources().getDimension(R.dimen.top10_action_dash_off_distance)
				};
	}
	
	public DashedBorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray attribs = getContext().obtainStyledAttributes(attrs, R.styleable.DashedBorderView);
	    // Indexes 0 and 1 are the first two entries of the styleable array; missing attributes
	    // fall back to color 0 and width 3.
	    color = attribs.getColor(0, 0);
	    strokeWidth = attribs.getDimension(1, 3);
	    // The TypedArray is recycled as soon as both values are read, before dashIntervals is
	    // filled.
	    attribs.recycle();
		dashIntervals = new float[]{
				getResources().getDimension(R.dimen.top10_action_dash_on_distance), 
				getResources().getDimension(R.dimen.top10_action_dash_off_distance)
				};
	    
	}
	
	public DashedBorderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray attribs = getContext().obtainStyledAttributes(attrs, R.styleable.DashedBorderView);
	    color = attribs.getColor(0, 0);
	    strokeWidth = attribs.getDimension(1, 3);
	    attribs.recycle();
		dashIntervals = new float[]{
				getResources().getDimension(R.dimen.top10_action_dash_on_distance), 
				getResources().getDimension(R.dimen.top10_action_dash_off_distance)
				};
	    
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		// The intervals alternate on and off lengths; a phase of 0 starts the pattern with a dash
		// at the top-left corner.
		paint.setPathEffect(new DashPathEffect(dashIntervals, 0));
		
		// The stroke is centered on this path, so with the path on the view's edges only about
		// half the stroke width lies inside the view.
		Path path = new Path();
		path.moveTo(0,0);
		path.lineTo(getWidth(),0);
		path.lineTo(getWidth(),getHeight());
		path.lineTo(0,getHeight());
		path.lineTo(0,0);
		
		canvas.drawPath(path, paint);
	}
}

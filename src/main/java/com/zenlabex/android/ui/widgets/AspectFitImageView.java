/*
 * An ImageView subclass whose three constructors pass straight to ImageView's and whose onMeasure
 * defers entirely to ImageView, so it measures and draws the same way a plain ImageView does.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectFitImageView extends ImageView {

	public AspectFitImageView(Context context) {
		super(context);
	}

	public AspectFitImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectFitImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}

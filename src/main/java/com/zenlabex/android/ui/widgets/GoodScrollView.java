package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports scroll origin changes to one listener.
 */
public class GoodScrollView extends ScrollView {

	public interface OnScrollListener {
		/**
		 * Called on scroll change
		 * @param l - current horizontal scroll origin
		 * @param t - current vertical scroll origin
		 * @param oldl - previous horizontal scroll origin
		 * @param oldt - previous vertical scroll origin
		 */
		public void onScrolled(int l, int t, int oldl, int oldt);
	}
	
	/**
	 * Holds at most one listener. Setting another replaces it, and null removes it.
	 */
	OnScrollListener listener;
	
	public GoodScrollView(Context context) {
		super(context);
	}

	public GoodScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoodScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The listener runs after ScrollView has handled the change and receives both the new and
		// old origins.
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onScrolled(l, t, oldl, oldt);
		}
	}
	
	public void setOnScrollListener(final OnScrollListener listener) {
		this.listener = listener;
	}
	
}

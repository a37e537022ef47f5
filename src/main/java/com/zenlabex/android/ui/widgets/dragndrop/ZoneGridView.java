/*
 * Specializes the draggable grid for zone tiles. Only views tagged with a usable Zone can be
 * dragged, and the drag image is a bitmap of that zone drawn in drag mode. Setting a tap listener
 * installs a touch listener that feeds a GestureDetector. The detector's callbacks map the touch
 * point to a child and forward single taps, double taps and long presses on ZoneView children to
 * the listener. When the listener returns true, cancelDragIfNeeded is called. A flag records
 * whether the D-pad center key is held; key release or any touch clears it.
 */
package com.zenlabex.android.ui.widgets.dragndrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlabex.android.ui.widgets.ZoneView;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;

public class ZoneGridView extends DraggableGridView {
	// TAG
	private static final String logTag = LogUtils.tagFor(ZoneGridView.class);
	
	/**
	 * Each method returns true to have the grid call cancelDragIfNeeded after the gesture.
	 */
	public static interface ZoneTapListener {
		public boolean onZoneSingleTap(ZoneView view);
		public boolean onZoneDoubleTap(ZoneView view);
		public boolean onZoneLongPress(ZoneView view);
	}
	
	/**
	 * Returns false for every gesture, so no gesture on a zone ever triggers cancelDragIfNeeded.
	 */
	public static class NoOpTapListener implements ZoneTapListener {
		@Override
		public boolean onZoneSingleTap(ZoneView view) { return false; }
		@Override
		public boolean onZoneDoubleTap(ZoneView view) { return false; }
		@Override
		public boolean onZoneLongPress(ZoneView view) { return false; }
	}

	private ZoneTapListener tapListener;
	
	private boolean enterKeyDown = false;
	
	/**
	 * Maps each gesture's coordinates to a grid child through pointToPosition and getChildAt.
	 * Children that are not ZoneView fall through to the default handling.
	 */
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			int position = pointToPosition((int)e.getX(), (int)e.getY());  
			final View view = getChildAt(position);
			
			String.format("%s.onSingleTapConfirmed: position=%d, view=%s", TapGestureListener.class.getName(), position, view);

			// The event is consumed whenever an enabled zone was hit and a listener is set,
			// whatever the listener returns. The listener's result only decides whether
			// cancelDragIfNeeded runs.
			if (view instanceof ZoneView && view.isEnabled()) {
				if (tapListener != null) {
					if (tapListener.onZoneSingleTap((ZoneView)view))
						cancelDragIfNeeded();
					return true;
				}
			}
								
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			int position = pointToPosition((int)e.getX(), (int)e.getY());  
			final View view = getChildAt(position);

			String.format("%s.onDoubleTap: position=%d, view=%s", TapGestureListener.class.getName(), position, view);

			if (view instanceof ZoneView && view.isEnabled()) {
				if (tapListener != null) {
					if (tapListener.onZoneDoubleTap((ZoneView)view))
						cancelDragIfNeeded();
					return true;
				}
			}
								
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			
			int position = pointToPosition((int)e.getX(), (int)e.getY());  
			final View view = getChildAt(position);

			String.format("%s.onLongPress: position=%d, view=%s", TapGestureListener.class.getName(), position, view);

			// Unlike the tap handlers, this does not check isEnabled, so disabled zones also reach
			// onZoneLongPress.
			if (view instanceof ZoneView) {
				if (tapListener != null) {
					if (tapListener.onZoneLongPress((ZoneView)view))
						cancelDragIfNeeded();
				}
			}
		}
	};
		
	public ZoneGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoneGridView(Context context) {
		super(context);
	}

	/**
	 * Renders a fresh drag-mode ZoneView for the dragged tile's Zone tag at exactly the source
	 * view's size, draws it into an ARGB_8888 bitmap of that size and shows it in iv. The Zone is
	 * also set as iv's tag. Measure and layout must come before draw, since an unmeasured view has
	 * zero size and would draw nothing.
	 */
	@Override
	public void prepareDragView(ImageView iv, View view) {
		Zone zone = (Zone)view.getTag();
		final LinearLayout dragView = ZoneView.createOrReuseView(null, getContext(), zone, null, ZoneView.Mode.Drag);
		int measuredWidth = MeasureSpec.makeMeasureSpec(view.getWidth(), MeasureSpec.EXACTLY);
		int measuredHeight = MeasureSpec.makeMeasureSpec(view.getHeight(), MeasureSpec.EXACTLY);
		dragView.measure(measuredWidth, measuredHeight);
		dragView.layout(0, 0, dragView.getMeasuredWidth(), dragView.getMeasuredHeight());
	    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		dragView.draw(canvas);
		iv.setImageBitmap(bitmap);
		iv.setTag(zone);
	}

	@Override
	public boolean isDragEnabled(View view) {
		Object tag = view.getTag();
		if (tag instanceof Zone) {
			Zone zone = (Zone)tag;
			return zone != null && zone.isUsable();
		}
		return false;
	}

	public boolean isEnterKeyDown() {
		return enterKeyDown;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// enterKeyDown stays true from the center-key press until that key is released or the next
		// touch event arrives.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			enterKeyDown = true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			enterKeyDown = false;
		}
		return super.onKeyUp(keyCode, event);
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	// Cleared before the grid handles the touch, so isEnterKeyDown reads false during
    	// touch-driven handling.
    	enterKeyDown = false;
    	return super.onTouchEvent(e);
    }    
    
    public void setOnTapListener(ZoneTapListener listener) {
    	this.tapListener = listener;
    	
    	// A null listener removes the touch listener entirely, so touches go only to the grid's
    	// own onTouchEvent.
    	OnTouchListener touchListener = null;
    	if (tapListener != null) {
    		touchListener = new OnTouchListener() {
    			GestureDetector	gestureDetector = new GestureDetector(getContext(), new TapGestureListener());

    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				// Under the View.OnTouchListener contract, returning true here means the
    				// grid's own onTouchEvent is skipped for that event.
    				return gestureDetector.onTouchEvent(event);
    			}
    		};
    	}
    	setOnTouchListener(touchListener);
    }
}

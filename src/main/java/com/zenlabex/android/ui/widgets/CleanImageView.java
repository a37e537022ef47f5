package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import us.bridanix.android.R;

/**
 * ImageView that holds on to the last bitmap it was given and recycles it when the image is
 * replaced or cleared. With scale type MATRIX, it fits and centers the image itself.
 */
public class CleanImageView extends ImageView {

	private static final int[] busyStateSet = { R.attr.state_busy };
	
	private boolean busy;
	private boolean layoutSuppressed;
	
	private Bitmap bitmap;
	private Drawable drawable;

	/**
	 * Default constructor
	 */
	public CleanImageView(Context context) {
		super(context);
	}

	/**
	 * Layout constructor 
	 */
	public CleanImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Attributable costructor
	 */
	public CleanImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Updates the image matrix so that the image of the given size
	 * is fitted and centered inside the view when the scale type is MATRIX.
	 * @param width image width
	 * @param height image height
	 */
	private void updateMatrix(int width, int height) {
		// Does nothing until the view has a nonzero size, because onSizeChanged reapplies the
		// matrix once the size is known. Only the MATRIX scale type reads the image matrix.
		if ((getWidth() > 0) && (getHeight() > 0) && getScaleType() == ScaleType.MATRIX) {
			RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
			RectF imageRect = new RectF(0, 0, width, height);
			Matrix matrix = new Matrix();
			// CENTER scales uniformly to fit and then centers the result. For example, a 200x100
			// image in a 400x400 view is scaled by 2 to 400x200 and placed 100 down.
			matrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
			setImageMatrix(matrix);
		}
	}

	/**
	 * Recycles the bitmap and drops the bitmap and drawable references
	 */
	private void releaseImage() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		drawable = null;
	}

	/**
	 * Clears the image and releases all resources
	 */
	public void clearImage() {
		// Resource id 0 removes the current image from ImageView before the references are
		// released.
		super.setImageResource(0);
        releaseImage();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for state_busy, which mergeDrawableStates writes into.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (busy) {
			mergeDrawableStates(drawableState, busyStateSet);
		}
	    return drawableState;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int width = 0;
		int height = 0;
		// A stored bitmap takes precedence over a drawable. With neither stored there is nothing
		// to fit, so the matrix is left alone.
		if (bitmap != null) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		} else if (drawable != null) {
			width = drawable.getIntrinsicWidth();
			height = drawable.getIntrinsicHeight();
		} else {
			return;
		}
		updateMatrix(width, height);
	}

	@Override
	public void requestLayout() {
		// Layout requests are dropped while setImageDrawable is swapping one drawable for another.
		if (!layoutSuppressed) {
			super.requestLayout();
		}
	}

	/**
	 * Sets the busy state for the drawable
	 */
	public void setBusy(boolean b) {
		busy = b;
	    refreshDrawableState();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// The same bitmap is kept as it is rather than recycled while on display.
		if (bm == bitmap) {
			bitmap = null;
		}
		super.setImageBitmap(bm);
		// The old image is released before the new bitmap is stored, otherwise releaseImage would
		// drop the new reference as well.
		releaseImage();
		bitmap = bm;
		if (bitmap != null) {
			updateMatrix(bitmap.getWidth(), bitmap.getHeight());
		}
	}

	@Override
	public void setImageDrawable(Drawable dr) {
		// skip the layout request when an existing drawable is replaced
		layoutSuppressed = (getDrawable() != null);
		super.setImageDrawable(dr);
		// Reset straight away so that later layout requests go through again.
		layoutSuppressed = false;
		releaseImage();
		drawable = dr;
		if (drawable != null) {
			updateMatrix(dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
		}
	}

	@Override
	public void setImageResource(int resId) {
		if (resId != 0) {
			// Goes through setImageDrawable so the layout suppression and matrix update apply. Id
			// 0 clears the image instead.
			setImageDrawable(getContext().getResources().getDrawable(resId));
		} else {
			super.setImageResource(0);
			releaseImage();
		}
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		// URI images are not tracked, so no matrix is computed for them.
		releaseImage();
	}
}

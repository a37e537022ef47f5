/*
 * Decodes bitmaps from resources or byte arrays at a reduced sample size, builds faded
 * mirror-image reflections, downloads image bytes over HTTP, and sets busy, highlight and image
 * state on views. Each decode first reads only the bounds, then computeSampleOptions picks a
 * power-of-two sample size from them, and then the full decode runs with those options. Every
 * BitmapFactory call in the class is serialised on one shared lock. applyReflectionFromView feeds
 * a view's drawing cache into applyReflection, which sizes the reflection to the target view,
 * calls createReflection and puts the result on the view.
 */
package com.zenlabex.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zenlabex.android.ui.widgets.CleanImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageUtils {
	private final static String tag = LogUtils.tagFor(ImageUtils.class);

	private static int bufferSize = 8192; // 8K
	/**
	 * Shared monitor held around every BitmapFactory decode in this class, so no two of these
	 * decodes run at once.
	 */
	private static Object lock = new Object();
	private static boolean hostnameVerifierSet = false;
	private static int REDIRECT_MOVED_PERMANENTLY = 301;
	private static int REDIRECT_FOUND = 302;
	private static int REDIRECT_SEE_OTHER = 303;
	private static int REDIRECT_TEMPORARY = 307;
	private static int REDIRECT_PERMANENT = 308;
	
	/**
	 * Returns the resource scaled down by the sample size from computeSampleOptions, or null when
	 * decoding throws NullPointerException or runs out of memory.
	 */
	public static Bitmap decodeSampledResource(Resources r, int resId, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		
		try {
			BitmapFactory.Options opts = decodeResourceBounds(r, resId);
			BitmapFactory.Options decodeOpts = computeSampleOptions(
					opts, reqWidth, reqHeight);
			
			synchronized(lock) {
				bitmap = BitmapFactory.decodeResource(r, resId, decodeOpts);
			}
		} catch (NullPointerException e) {
		} catch (OutOfMemoryError e) {
		}
		
		return bitmap;
	}
	
	/**
	 * Builds a vertically flipped copy of originalImage whose opacity fades from about half at the
	 * top to fully clear at the bottom. The caller keeps ownership of originalImage, and the
	 * intermediate bitmaps are recycled here. Returns null when memory runs out.
	 */
	public static Bitmap createReflection(
			Bitmap originalImage, int reflectionWidth, int reflectionHeight) {
		
		Bitmap reflectionImage = null;
		
		try {
			final Matrix matrix = new Matrix();
			// A y scale of -1 mirrors the image top to bottom, so row 0 of the flipped copy is the
			// original's last row.
			matrix.preScale(1, -1);
			
			Bitmap flippedImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, false);
			Bitmap cropImage = flippedImage;
			
			// Crop the flippedImage if it is at least as large as the requested size in both dimensions
			if (reflectionHeight <= originalImage.getHeight() && reflectionWidth <= originalImage.getWidth()) {
				cropImage = Bitmap.createBitmap(flippedImage, 0, 0, reflectionWidth, reflectionHeight);
				// createBitmap can hand back the same object when the crop covers the whole
				// bitmap, and recycling it then would destroy the image that is still to be drawn.
				if (cropImage != flippedImage) {
					flippedImage.recycle();
				}
			}
			
			// When the requested size is larger than the source in either dimension, no crop
			// happens and the whole flipped image is drawn at the top-left of a larger transparent
			// bitmap.
			reflectionImage = Bitmap.createBitmap(reflectionWidth, reflectionHeight, Bitmap.Config.ARGB_8888);
			final Paint paint = new Paint();
			
			Canvas canvas = new Canvas(reflectionImage);
			canvas.drawBitmap(cropImage, 0, 0, paint);
			
			cropImage.recycle();
			// Alpha mask that goes from 0x80 at the top through 0x30 halfway down to 0x00 at the
			// bottom; under DST_IN only the alpha of these colours matters.
			paint.setShader(new LinearGradient(0, 0, 0, reflectionHeight,
					new int[] { 0x80FFFFFF, 0x30FFFFFF, 0x00FFFFFF },
					new float[] { 0f, 0.5f, 1f }, Shader.TileMode.REPEAT));
	
			// DST_IN keeps the pixels already drawn and multiplies their alpha by the gradient's,
			// so the rectangle fades the image instead of painting over it.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawRect(0, 0, reflectionWidth, reflectionHeight, paint);
		} catch (OutOfMemoryError e) {
			reflectionImage = null;
		}

		return reflectionImage;
	}
	
	public static Bitmap decodeSampledByteArray(byte[] byteArray, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		
		try {
			BitmapFactory.Options opts = decodeByteArrayBounds(byteArray);
			BitmapFactory.Options decodeOpts = computeSampleOptions(
					opts, reqWidth, reqHeight);
			
			synchronized(lock) {
				bitmap = BitmapFactory.decodeByteArray(
					byteArray, 0, byteArray.length, decodeOpts);
			}
		} catch (NullPointerException e) {
		} catch (OutOfMemoryError e) {
		}
		
		return bitmap;
	}

	private static BitmapFactory.Options decodeResourceBounds(Resources r, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		opts.inJustDecodeBounds = true; 
		
		synchronized(lock) {
			BitmapFactory.decodeResource(r, resId, opts);
		}
		
		return opts;
	}

	/**
	 * Doubles inSampleSize while the bounds divided by the next power of two still meet both
	 * requested sizes. Example: bounds of 1000x800 with a request of 200x200 give 500x400 at 2 and
	 * 250x200 at 4, both large enough, then 125x100 at 8, which is too small, so the result is 4.
	 * With a request of zero, the loop instead stops once either dimension would reach 1.
	 */
	private static BitmapFactory.Options computeSampleOptions(BitmapFactory.Options decodeBounds, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = true;
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inSampleSize = 1;
		
		// Calculate inSampleSize
	    while (true) {
	    	int nextPowerOfTwo = options.inSampleSize * 2;
	        final int tmpWidth = decodeBounds.outWidth / nextPowerOfTwo;
	        final int tmpHeight = decodeBounds.outHeight / nextPowerOfTwo;
	        
	        if (tmpWidth >= reqWidth && tmpHeight >= reqHeight) {
	        	options.inSampleSize *= 2;
	        	if (tmpWidth <= 1 || tmpHeight <= 1) {
	        		break;
	        	}
	        } else {
	        	break;
	        }
	    }
	    
	    return options;
	}

	private static BitmapFactory.Options decodeByteArrayBounds(byte[] byteArray) {
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		opts.inJustDecodeBounds = true; 
		
		synchronized(lock) {
			BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, opts);
		}
		
		return opts;
	}

	/**
	 * Reads the whole response body into memory and returns it, or returns null on any
	 * IOException. For 301, 302, 303, 307 and 308 with a non-empty Location header, a new
	 * connection is opened to that address and its body is read instead.
	 */
	public static ByteArrayOutputStream downloadImage(String uri) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = null;
		HttpURLConnection connection;
		
		try {
			URL url = new URL(uri);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setUseCaches(true);
			
			if (urlConnection instanceof HttpURLConnection) {
		        connection = (HttpURLConnection) urlConnection;
		        int status = connection.getResponseCode();
		        boolean redirect = (status == REDIRECT_MOVED_PERMANENTLY
		        		|| status == REDIRECT_FOUND
		        		|| status == REDIRECT_SEE_OTHER
		        		|| status == REDIRECT_TEMPORARY
		        		|| status == REDIRECT_PERMANENT);
		        
		        if (redirect) {
		        	String newUrl = connection.getHeaderField("Location");
		        	if (!TextUtils.isEmpty(newUrl)) {
			        	URL newURL = new URL(newUrl);
			        	connection.disconnect();
			        	urlConnection = newURL.openConnection();
		        	}
		        }
		    }
			
			in = new BufferedInputStream(urlConnection.getInputStream(), bufferSize);
			final int IO_BUFFER_SIZE = 64*1024;
			byte[] buffer = new byte[IO_BUFFER_SIZE];
			
			int bytesRead = 0;
			while((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			String errMessage = "Could not download image from uri " + uri;
			try {
				out.close();
			} catch (IOException e1) {
		
			}
			out = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
		
				}
			}
		}
		
		return out;
	}
	
	/**
	 * Only a CleanImageView changes: while busy it is disabled as well as marked busy, and other
	 * views are left alone.
	 */
	public static void updateBusyState(View v, boolean busy) {
		if (v instanceof CleanImageView) {
			CleanImageView imageView = (CleanImageView)v;
			imageView.setEnabled(!busy);
			imageView.setBusy(busy);
		}
	}
	
	/**
	 * A resource id of 0 clears the image instead of being passed to setImageResource.
	 */
	public static void setImageOrClear(ImageView v, int resId) {
		if (resId == 0) {
			v.setImageDrawable(null);
		} else {
			v.setImageResource(resId);
		}
	}
	
	/**
	 * Uses the smaller of the view's measured size and the bitmap's size, so a view that has not
	 * been measured yet gives 0 and the method returns false without touching the bitmap.
	 * Otherwise the source bitmap is recycled and must not be used afterwards. An ImageView gets
	 * the reflection as its image and any other view gets it as its background. Returns true only
	 * when a reflection was built.
	 */
	public static boolean applyReflection(Bitmap bitmap, View v) {
		int width = Math.min(v.getMeasuredWidth(), bitmap.getWidth());
		int height = Math.min(v.getMeasuredHeight(), bitmap.getHeight());
		
		boolean result = width > 0 && height > 0;
		
		if (result) {
			Bitmap reflection = ImageUtils.createReflection(bitmap, width, height);
			bitmap.recycle();
			
			if (reflection != null) {
				if (v instanceof ImageView) {
					((ImageView) v).setImageBitmap(reflection);
				} else if (v != null) {
					Drawable background = new BitmapDrawable(
							v.getContext().getResources(), reflection);  
					v.setBackgroundDrawable(background);
				}
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Reflects src, captured through its drawing cache, onto trg. The cache is destroyed in the
	 * finally block even when applying throws. Returns false when src yields no cache bitmap.
	 */
	public static boolean applyReflectionFromView(View src, View trg) {
		boolean result = false;
		
		try {
			src.buildDrawingCache();
			Bitmap bitmap = src.getDrawingCache();
        	if (bitmap != null) {
        		result = applyReflection(bitmap, trg);
        		bitmap.recycle();
        	}
		} finally {
			src.destroyDrawingCache();
		}
		
		return result;
	}
	
	/**
	 * Unlike updateBusyState, this leaves the view's enabled state as it is.
	 */
	public static void setBusy(View v, boolean busy) {
		if (v instanceof CleanImageView) {
			((CleanImageView)v).setBusy(busy);
		}
	}

	/**
	 * Marks the view as highlighted through its selected state, so a state list drawable can show
	 * it.
	 */
	public static void setHighlighted(View v, boolean highlighted) {
		v.setSelected(highlighted);
	}
}

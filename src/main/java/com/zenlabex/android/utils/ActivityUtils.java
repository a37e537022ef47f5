/*
 * Sets up an activity's window according to device class: on non-tablets it locks the screen to
 * portrait, while on tablets it can stretch the window to fill the screen and switch to
 * fullscreen. applyOrientation returns whether the tablet path was taken.
 */
package com.zenlabex.android.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.zenlabex.android.NuvoApplication;

import us.bridanix.android.R;

public class ActivityUtils
{
	public static void applyTheme(final Activity activity, final Configuration configuration)
	{
		final NuvoApplication app = NuvoApplication.getInstance();
		
		if (app.isUseTableModals()) 
		{
			final Drawable bg = activity.getResources().getDrawable(R.drawable.dialog_background);
			final Window window = activity.getWindow();
		}
	}
	
	public static boolean applyOrientation( Activity activity, boolean resizable, boolean fullscreen )
	{
		boolean fillParent = NuvoApplication.getInstance().isTablet();
		
		if ( !fillParent )
		{
			// API 9 and later gets sensor portrait, which allows either portrait direction; older
			// releases get fixed portrait.
			activity.setRequestedOrientation( 
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)?
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );			
		}
		else
		{
			if (resizable) 
			{
				applyTheme( activity, activity.getResources().getConfiguration() );
				
				final LayoutParams params = activity.getWindow().getAttributes();
				
				params.height = LayoutParams.FILL_PARENT;
				params.width = LayoutParams.FILL_PARENT;
				// The changed attributes take effect only once they are handed back to the window.
				activity.getWindow().setAttributes( params );
			}		
			
			if (fullscreen)
				activity.getWindow().setFlags( LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN );
		}
		// True means tablet, so callers learn which branch ran.
		return fillParent;
	}

}

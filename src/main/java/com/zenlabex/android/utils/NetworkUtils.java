/*
 * Looks up NetworkInfo through ConnectivityManager, either for a network type or from a
 * connectivity-change broadcast, and tests whether it is connected, treating null as not
 * connected.
 */
package com.zenlabex.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	private final static String TAG = LogUtils.tagFor(NetworkUtils.class);
	
	public static NetworkInfo getNetworkInfo(Context context, int networkType) {
		NetworkInfo networkInfo = null;
		
		// The system service is taken from the application context, so the lookup does not depend
		// on which context the caller passes.
		ConnectivityManager connectivityManager = 
			(ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		networkInfo = connectivityManager.getNetworkInfo(networkType);

		return networkInfo;
	}
	
	public static NetworkInfo getNetworkInfoFromIntent(Context context, Intent intent) {
		NetworkInfo networkInfo = null;
		
		// A network type in the intent is preferred, and its info is looked up fresh; the
		// NetworkInfo carried in the intent is used only when there is no type. With neither
		// extra, the result is null.
		if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_TYPE)) {
	        final int networkType = intent.getIntExtra(
		    	ConnectivityManager.EXTRA_NETWORK_TYPE, 
		        ConnectivityManager.TYPE_DUMMY);

	        networkInfo = NetworkUtils.getNetworkInfo(context, networkType);
	    } else if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
	    	networkInfo = intent.getParcelableExtra(
	    		ConnectivityManager.EXTRA_NETWORK_INFO);
	    }
		
		String message = "Connectivity change (" + intent.getAction() + "), network info: " + networkInfo;
		
		return networkInfo;
	}
	
	public static boolean isConnected(NetworkInfo info) {
		return (info != null && info.isConnected());
	}

	public static boolean isConnectedOrConnecting(NetworkInfo info) {
		return (info != null && info.isConnectedOrConnecting());
	}
}

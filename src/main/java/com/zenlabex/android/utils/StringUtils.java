/*
 * Resolves a string resource, formatting it only when arguments are passed, and returns an empty
 * string when the context is null.
 */
package com.zenlabex.android.utils;

import android.content.Context;

public class StringUtils {
	public static String getFormattedString(Context context, int resId, Object... formatArgs) {
		String formattedString = "";
		
		if (context != null) {
			if (formatArgs.length > 0) {
				formattedString = context.getString(resId, formatArgs);
			} else {
				//no format arguments, use the plain string
				formattedString = context.getString(resId);
			}
		}
		
		return formattedString;
	}
}

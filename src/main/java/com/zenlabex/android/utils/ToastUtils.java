/*
 * Shows a toast from a resource id or a string, skipping it when the context is null or is an
 * Activity that is finishing.
 */
package com.zenlabex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * The duration is passed straight to Toast.makeText, normally Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, int message, int duration) {
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            if (context != null && !a.isFinishing()) {
                Toast.makeText(context, message, duration).show();
            }
        } else {
            if (context != null) {
                Toast.makeText(context, message, duration).show();
            }
        }
    }

    public static void showToast(Context context, String message, int duration) {
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            if (context != null && !a.isFinishing()) {
                Toast.makeText(context, message, duration).show();
            }
        } else {
            if (context != null) {
                Toast.makeText(context, message, duration).show();
            }
        }
    }
}

/*
 * Abstract base for Application.ActivityLifecycleCallbacks implementations, marked as requiring
 * API level 14.
 */
package com.zenlabex.android;

import android.annotation.TargetApi;
import android.app.Application;

@TargetApi(14)
abstract public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
}

package com.garnolix.androidsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garnolix.androidsdk.helpers.ExceptionHandler;

/**
 * A broadcast receiver implementation that prevents uncaught exceptions.
 * Subclasses implement handleReceive instead of onReceive.
 */
public abstract class SafeReceiver extends BroadcastReceiver {

    @Override
    final public void onReceive(Context context, Intent intent) {
        try {
            handleReceive(context, intent);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    public abstract void handleReceive(Context context, Intent intent);
}

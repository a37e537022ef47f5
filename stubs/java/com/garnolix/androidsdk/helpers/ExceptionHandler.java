package com.garnolix.androidsdk.helpers;

import android.util.Log;

/**
 * Stands in for the GarnoLix SDK's ExceptionHandler (outside code, not to be had here): the one
 * place the SDK's wrappers (GarnoLixApi, SafeRunnable, SafeReceiver, SafeThread) hand their
 * exceptions to. It logs them and lets the app go on.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final ExceptionHandler instance = new ExceptionHandler();

    public static ExceptionHandler getInstance() {
        return instance;
    }

    public void handleException(Exception e) {
        Log.e("GarnoLix", "caught exception", e);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("GarnoLix", "uncaught exception in " + thread.getName(), e);
    }
}

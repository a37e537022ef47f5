package com.garnolix.androidsdk;

import com.garnolix.androidsdk.helpers.ExceptionHandler;

/**
 * A thread class that should be substituted for the default thread class.
 * This class prevents uncaught exceptions from escaping.
 */
public class SafeThread extends Thread {

    /**
     * Nothing inside run() is caught here. An uncaught throwable still ends the thread, but it is
     * reported to ExceptionHandler instead of the thread's default handler.
     */
    public SafeThread() {
        setUncaughtExceptionHandler(ExceptionHandler.getInstance());
    }

    /**
     * A thread with a particular configuration for name. This version sets the exception
     * handler on the thread.
     * @param name A string that is nice for the name of this thread.
     */
    public SafeThread(String name) {
        super(name);
        setUncaughtExceptionHandler(ExceptionHandler.getInstance());
    }
}

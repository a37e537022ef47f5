package com.garnolix.androidsdk;

import com.garnolix.androidsdk.helpers.ExceptionHandler;

/**
 * Runnable implementation that prevents uncaught exceptions.
 * Subclasses implement execute() instead of run().
 */
public abstract class SafeRunnable implements Runnable {

    @Override
    public void run() {
        // Catches Exception only. An Error thrown by execute() still escapes run().
        try {
            execute();
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    public abstract void execute();
}

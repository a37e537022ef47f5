package com.garnolix.androidsdk;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

/**
 * Callback class to be used when processing asynchronous responses.
 * @param <T> The parameter to be passed into the callback.
 */
@Keep
public abstract class GarnoLixCallback<T> {

    /**
     * Uses the calling thread's looper, or the main looper on threads without one (such as plain
     * worker threads), so a Handler can always be built. Each call creates a new Handler.
     */
    public static Handler getHandler() {
        Looper myLooper = Looper.myLooper();

        if (myLooper == null) {
            myLooper = Looper.getMainLooper();
        }

        return new Handler(myLooper);
    }

    /**
     * Method to post a response from a worker thread to a handler.
     *
     * This causes the onResponse method to get called from a specific thread.
     * @param handler The handler that you want to call the callback.
     * @param responseData The data that you want to pass into the callback method.
     */
    public void postResponse(Handler handler, final T responseData) {
        // onResponse runs on the handler's thread inside SafeRunnable. An exception thrown by the
        // callback goes to ExceptionHandler instead of propagating out of the posted task.
        handler.post(new SafeRunnable() {
            @Override
            public void execute() {
                onResponse(responseData);
            }
        });
    }

    /**
     * The method to be called with the response asynchronously.
     * @param responseData The data that you want to pass into the callback method.
     */
    @Keep
    public abstract void onResponse(T responseData);
}

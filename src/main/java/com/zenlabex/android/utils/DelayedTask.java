/*
 * Runs performTask once on a Handler after a fixed delay, with a flag that keeps repeated schedule
 * calls from queuing more than one post.
 */
package com.zenlabex.android.utils;

import android.os.Handler;

public abstract class DelayedTask implements Runnable {
    private final int delayMillis;
    private final Handler handler;
    private boolean scheduled;

    public DelayedTask(Handler handler, int delayMillis) {
        this.handler = handler;
        this.delayMillis = delayMillis;
    }

    /**
     * Removes any pending post of this task and clears the flag, so the next schedule call posts
     * again.
     */
    public void cancel() {
        handler.removeCallbacks(this);
        scheduled = false;
    }

    protected abstract void performTask();

    public void schedule() {
        if (!scheduled) {
            scheduled = true;
            handler.postDelayed(this, delayMillis);
        }
    }

    @Override
    public void run() {
        performTask();
        // Cleared only after performTask returns, so a schedule call made from inside performTask
        // is ignored.
        scheduled = false;
    }
}

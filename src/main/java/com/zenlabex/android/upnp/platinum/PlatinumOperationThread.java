/*
 * Dedicated looper thread that runs Platinum operations. The constructor starts it and blocks
 * until run has created the Handler. After that, dispatch posts work to that handler, or runs it
 * inline when already on this thread.
 */
package com.zenlabex.android.upnp.platinum;

import android.os.Handler;
import android.os.Looper;

import com.zenlabex.android.debug.check.Assertions;

class PlatinumOperationThread extends Thread{
    private Handler handler;
    public PlatinumOperationThread(){
        super("Platinum Looper Thread");
        try {
            synchronized (this) {
                // Started while holding the lock so the notify cannot happen before the wait
                start();
                wait();
            }
        }catch(InterruptedException e){
            // Interrupted while waiting for the looper to start
        }
    }

    public Handler getHandler(){
        return handler;
    }

    public void dispatch(PlatinumOperation op){
        if(op.canRun()) {
            op.prepare();
            // Calls made from this same thread run synchronously instead of being posted behind
            // the current message.
            if(Thread.currentThread() != this) {
                Assertions.assertNotNull(handler);
                handler.post(op);
            }
            else{
                op.run();
            }
        }
    }

    @Override
    public void run(){
        Looper.prepare();
        handler = new Handler(Looper.myLooper());
        // Wakes the constructor waiting on this object once handler has been set.
        synchronized (this){
            notifyAll();
        }
        Looper.loop();
    }
}

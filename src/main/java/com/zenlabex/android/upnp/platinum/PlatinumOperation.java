/*
 * Base for units of work run on the Platinum operation thread. The dispatcher calls canRun, then
 * prepare, then run. Because run is final, a subclass supplies only execute and a name.
 */
package com.zenlabex.android.upnp.platinum;

import android.util.Log;

import com.zenlabex.android.utils.LogUtils;

abstract class PlatinumOperation implements Runnable{
    private static final String logTag = LogUtils.tagFor(PlatinumOperation.class);

    public void prepare(){}
    public boolean canRun(){
        return true;
    }
    public abstract void execute();
    public abstract String getName();

    @Override
    public final void run(){
        if(LogUtils.isLoggable(logTag, Log.VERBOSE)){
            StringBuffer dbg = new StringBuffer("Running operation ").append(getName());
        }
        execute();
        if(LogUtils.isLoggable(logTag, Log.VERBOSE)){
            StringBuffer dbg = new StringBuffer("Ran operation ").append(getName());
        }
    }

}

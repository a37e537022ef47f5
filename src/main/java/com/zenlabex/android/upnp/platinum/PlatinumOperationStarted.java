/*
 * Operation base that refuses to run unless its PlatinumService reports the STARTED state. When it
 * refuses, it writes a verbose log line with the operation name and the current state.
 */
package com.zenlabex.android.upnp.platinum;

import android.util.Log;

import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

abstract class PlatinumOperationStarted extends PlatinumOperation{
    private static final String logTag = LogUtils.tagFor(PlatinumOperation.class);

    private final PlatinumService service;

    public PlatinumOperationStarted(PlatinumService service){
        super();
        this.service = service;
    }
    @Override
    public boolean canRun(){
        // The state is read once for the check and again for the message, so the printed state can
        // differ if it changes in between.
        boolean b = service.getServiceState() == NuvoService.ServiceState.STARTED;
        if(!b){
            if(LogUtils.isLoggable(logTag, Log.VERBOSE)){
                StringBuilder s = new StringBuilder();
                s.append(String.format("Cannot run operation \"%s\" because service is not started (state=%s)",
                                             getName(),
                                             service.getServiceState().name()));
                Log.v(logTag, s.toString());
            }
        }
        return b;
    }
}

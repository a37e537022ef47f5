/*
 * Response answering a position query: setPositionInfo takes over the request, then stores UDN,
 * instance id, position and duration; only position and duration have getters here.
 */
package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;

public class PlaybackPositionEvent extends Response {
    public void setPositionInfo(Request request, String udn, int instanceId, long position, long duration) {
        super.initializeFromRequest(request);
        getBundle().putString("avtransport.get_position_info.response.udn", udn);
        getBundle().putInt("avtransport.get_position_info.response.instance_id", instanceId);
        getBundle().putLong("avtransport.get_position_info.response.position", position);
        getBundle().putLong("avtransport.get_position_info.response.duration", duration);
    }

    @Override
	public void onComplete() {
    }

    /**
     * Both getters read 0 when setPositionInfo was never called.
     */
    public long getDuration() {
        return getBundle().getLong("avtransport.get_position_info.response.duration");
    }
    
    public long getPosition() {
        return getBundle().getLong("avtransport.get_position_info.response.position");
    }
}

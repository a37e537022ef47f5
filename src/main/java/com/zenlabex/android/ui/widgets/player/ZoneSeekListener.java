/*
 * Seek-bar listener that turns a finished drag into a relative-time seek on the zone given by
 * getZone. A tracking flag, readable through isTracking, is set from the first touch until
 * release, so owners can ignore position updates during the drag. The shared position poller is
 * reset when the drag starts, then restarted or refreshed after the seek's response.
 */
package com.zenlabex.android.ui.widgets.player;

import android.widget.SeekBar;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.MediaPositionPoller;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.RequestFactory;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.SeekRequest;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;

public abstract class ZoneSeekListener implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = LogUtils.tagFor(ZoneSeekListener.class);

    private boolean tracking;

    protected abstract Zone getZone();

    public boolean isTracking() {
        return tracking;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
        NuvoApplication.getInstance().getPositionPoller().reset(false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        final NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
        RequestFactory actions = serviceClient.getRequestFactory();
        Zone zone = getZone();
        // An incomplete zone sends no seek, but tracking is still cleared below.
        if (Zone.isComplete(zone)) {
            AvTransportService atService = zone.getStatus();
            // The seek target is the bar's progress at release, the same value position updates
            // write through setProgress.
            Request request =
                    actions.seekRequest(atService.zoneId, atService.state,
                                                    SeekRequest.SeekUnit.REL_TIME,
                                                    seekBar.getProgress());
            // The callback is attached before sendRequest so it is in place for the reply. An
            // ErrorEvent makes the poller refresh; any other response schedules its restart.
            serviceClient.addCallback(request, new ServiceClient.ResponseCallback() {

                @Override
                public void onResponse(Response response) {
                    MediaPositionPoller poller = NuvoApplication.getInstance().getPositionPoller();
                    if (response instanceof ErrorEvent) {
                        poller.refresh();
                    }
                    else {
                        poller.scheduleStart();
                    }
                }

                @Override
                public void onError() {
                    // nothing to do here
                }
            });
            serviceClient.sendRequest(request);
        }
        tracking = false;
    }

}

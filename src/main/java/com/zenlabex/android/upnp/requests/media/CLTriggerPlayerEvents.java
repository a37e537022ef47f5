/*
 * Builds one EventSubscription for a player by having its device's EventInfo dispatch events into
 * it. process looks up the device data and its event info, and replies with an error if either is
 * missing. Otherwise it hands dispatchEvents an EventCatcher in place of the real helper. The
 * catcher turns each sent event into an entry on the subscription, and deliver then sends the
 * filled subscription once through the real helper.
 */
package com.zenlabex.android.upnp.requests.media;

import android.app.Service;
import android.os.Messenger;

import com.zenlabex.android.service.Command;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.EventSubscription;
import com.zenlabex.android.service.events.upnp.TriggerRequest;
import com.zenlabex.android.upnp.DeviceData;
import com.zenlabex.android.upnp.EventInfo;
import com.zenlabex.android.upnp.NuvoServiceHelper;

public class CLTriggerPlayerEvents extends TriggerRequest {

    // Collects the events dispatched for a device into a single subscription response
    private class EventCatcher extends ServiceHelper {
        ServiceHelper context;
        EventSubscription subscription;

        EventCatcher(ServiceHelper context, EventSubscription subscription) {
            this.context = context;
            this.subscription = subscription;
        }

        @Override
        public void sendEvent(Command event, Messenger messenger) {
            // Events are appended instead of sent, so nothing reaches the messenger until deliver
            // is called, and a Command that is not an Event throws a ClassCastException.
            subscription.appendEvent((Event) event);
        }

        public void deliver(Messenger messenger) {
            context.sendResponse(subscription, messenger);
        }

        /**
         * Delegates to the wrapped helper, so code that is given the catcher still reaches the
         * running service.
         */
        @Override
        public Service getService() {
            return context.getService();
        }

    }

    @Override
    public void process(ServiceHelper serviceHelper, Messenger messenger) {
        NuvoServiceHelper helper = (NuvoServiceHelper) serviceHelper;
        DeviceData deviceData = helper.getOrCreateDeviceData(getUdn());
        if (deviceData == null) {
            serviceHelper.sendError(-1, "Device not found: " + getUdn(),
                    this, messenger);
            return;
        }
        EventInfo eventInfo = deviceData.getEventInfo();
        if (eventInfo == null) {
            serviceHelper.sendError(-1,
                    "No information on device: " + getUdn(), this, messenger);
            return;
        }
        EventSubscription response = new EventSubscription();
        response.setPlayerUdn(this, getUdn(), getInstance());

        EventCatcher catcher = new EventCatcher(serviceHelper, response);
        eventInfo.dispatchEvents(catcher, messenger, getUdn());
        // deliver must follow dispatchEvents so that the subscription holds every event collected
        // before it is sent.
        catcher.deliver(messenger);
    }
}

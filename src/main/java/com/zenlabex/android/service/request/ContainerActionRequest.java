/*
 * Base for requests that run one ContentDirectory action on a zone's container. setContainerId
 * stores the zone UDN and container ID. process then asks the service's ActionUtility to invoke
 * the action named by getActionName, and its listener fills in ContainerID plus any subclass
 * arguments. On success the listener sends an ActionSuccessEvent carrying the returned Events
 * value, then passes the action to onActionSuccess. On error it sends an ErrorEvent with the code
 * and description. Both events go to the messenger given to process.
 */
package com.zenlabex.android.service.request;

import android.os.Messenger;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ActionSuccessEvent;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.ActionUtility.ActionListener;
import com.zenlabex.android.upnp.ActionUtility.ActionWrapper;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public abstract class ContainerActionRequest extends ZoneRequest {

    private final static String TAG = LogUtils.tagFor(ContainerActionRequest.class);

    @Override
    public void process(final ServiceHelper serviceHelper, final Messenger messenger) {
        ActionListener listener = new ActionListener() {

            @Override
            public void onError(int errorCode, String errorDesc) {
                ErrorEvent errorEvent = new ErrorEvent();
                // The error event is tied to this request, so the receiver can match the failure
                // to it.
                errorEvent.setError(ContainerActionRequest.this, errorCode, errorDesc);
                serviceHelper.sendEvent(errorEvent, messenger);
            }

            @Override
            public void onSetParameters(ActionWrapper action) {
                action.setArgumentValue("ContainerID", getContainerId());
                // prepareArguments runs after ContainerID is set, so a subclass can add arguments
                // and sees the container already filled in.
                prepareArguments(action);
            }

            @Override
            public void onSuccess(ActionWrapper action) {
                final String events = action.getArgumentValue("Events");

                ActionSuccessEvent actionSuccessEvent = new ActionSuccessEvent();
                actionSuccessEvent.setEvents(ContainerActionRequest.this, events);
                serviceHelper.sendEvent(actionSuccessEvent, messenger);
                // onActionSuccess runs only after the success event has been sent.
                onActionSuccess(serviceHelper, messenger, action);
            }
        };

        // The cast requires the helper's service to be a NuvoService, or it throws
        // ClassCastException.
        NuvoService service = (NuvoService) serviceHelper.getService();
        ActionUtility actionUtility = service.getActionUtility();
        // The zone UDN returned by getUdn serves as the action ID.
        actionUtility.invokeActionSafely(TAG, serviceHelper, getUdn(), "urn:upnp-org:serviceId:ContentDirectory", getActionName(), listener,
                this);
    }

    protected abstract void prepareArguments(ActionWrapper action);

    protected abstract void onActionSuccess(ServiceHelper serviceHelper, Messenger messenger, ActionWrapper action);

    protected abstract String getActionName();

    public void setContainerId(String udn, String objectId) {
        super.setUdn(udn);

        getBundle().putString("container.id", objectId);
    }

    public String getContainerId() {
        return getBundle().getString("container.id");
    }

}

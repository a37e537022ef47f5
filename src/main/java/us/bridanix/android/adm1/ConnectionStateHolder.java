/*
 * Carries a client connection state as an event: setState stores the state name in the bundle and
 * decodes it at once, while handleEvent repeats the decoding on the receiving side to set the
 * state field.
 */
package us.bridanix.android.adm1;

import com.zenlabex.android.service.Event;
import com.zenlabex.android.utils.LogUtils;

public class ConnectionStateHolder extends Event {

    private static final String PARAM_STATE = "param.state";
    private static final String LOG_TAG = LogUtils.tagFor(JsonEventCache.class);
    private AdmServiceClient.ClientState state;

    public void setState(String newState) {
        super.initializeWithNextId();
        getBundle().putString(PARAM_STATE, newState);
        handleEvent();
    }

    @Override
    public void handleEvent() {
        String newState = getBundle().getString(PARAM_STATE);

        // A null name, or one matching no ClientState constant, falls back to STATE_DISCONNECTED.
        state = AdmServiceClient.ClientState.STATE_DISCONNECTED;

        if (newState != null) {
            for (AdmServiceClient.ClientState aState : AdmServiceClient.ClientState.values()) {
                if (newState.equals(aState.name())) {
                    state = aState;
                    break;
                }
            }
        }
    }

    public AdmServiceClient.ClientState getState() {
        return state;
    }

}

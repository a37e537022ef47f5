/*
 * Extends the setup browse fragment so it tells a given SetupActivity to refresh its devices
 * whenever a device is found or updated. It also reloads its content on every activation. Both
 * event handling and activation first run the parent's logic.
 */
package com.zenlabex.android.fragments;

import android.annotation.SuppressLint;

import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.events.upnp.DeviceFoundEvent;
import com.zenlabex.android.service.events.upnp.DeviceUpdatedEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

public class SetupBrowseFragment extends com.zenlabex.android.setup.fragments.SetupBrowseFragment {

    /**
     * Set by the constructor. onEvent dereferences it on device events, so it must not be null.
     */
    SetupActivity setupActivity = null;

    @SuppressLint("ValidFragment")
    public SetupBrowseFragment(SetupActivity activity, SetupActivity.SetupFragmentArgs args,
                                BrowseContext browseContext, QueryResponseEntry container,
                                int indexInParent) {
        super(args, browseContext, container, indexInParent);
        setupActivity = activity;
    }

    @Override
    public void onEvent(Event event) {
        super.onEvent(event);
        if (     (event instanceof DeviceFoundEvent)
              || (event instanceof DeviceUpdatedEvent)) {
            // A device appeared or changed: let the activity refresh its devices.
            setupActivity.refreshDevices();
        }
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // Reloads after the parent's activation, so each activation fetches the content again.
        reloadContent();
    }

}

package com.zenlabex.android.fragments;

import android.os.Bundle;
import android.view.View;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

/**
 * Sets the shared-active flag when its view is created and clears it in onRelease.
 */
public class PlayerFragment extends LibraryFragment {
    @Override
    protected void onRelease() {
        super.onRelease();

        NuvoApplication.getInstance().setSharedActive(false);
    }

    public PlayerFragment() {
    }

    public PlayerFragment(
            BrowseContext browseContext, QueryResponseEntry entry, int requestId) {
        super(browseContext, entry, requestId);
    }

    /**
     * Same lookup order as WirelessSetupFragment: the container entry first.
     */
    @Override
    public Zone getCurrentZone() {
        Zone zone = ZoneUtils.getZoneFromEntry(getActivity(), getContainerEntry());

        // fall back to the inherited lookup when the entry has no zone
        if (zone != null) {
            return zone;
        }

        return super.getCurrentZone();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        NuvoApplication.getInstance().setSharedActive(true);
    }
}

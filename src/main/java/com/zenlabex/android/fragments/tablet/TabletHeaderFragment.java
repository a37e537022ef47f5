/*
 * Builds the tablet player header and keeps its zone name and section layout current. relayout
 * moves the volume, info and controls sections between the top and bottom containers according to
 * orientation. onEvent sets the zone name from the selected zone's title on matching service
 * events and group broadcasts. In Lyriq builds, updateZoneName instead sets it from the selected
 * source's names on ADM packets and source changes. onActivityCreated registers the receivers and
 * the service listener, and onRelease removes them.
 */
package com.zenlabex.android.fragments.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.zones.Zone;

import org.json.JSONObject;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmRepoPacketReceiver;
import us.bridanix.android.adm1.AdmServiceClient;
import us.bridanix.android.adm1.SourceInfo;

public class TabletHeaderFragment extends BaseZoneFragment implements ServiceClient.CommandListener {

    private TextView zoneNameView;
    private View zoneNameContainer;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer;
    /**
     * Looked up in the activity rather than in this header, and only in Lyriq builds. It stays
     * null otherwise.
     */
    private View musicSelectionView;
    private View volumeSection;
    private View infoSection;
    private View controlsSection;

    /**
     * Zone properties whose change events make onEvent refresh the header.
     */
    private static final String memberGroupProperty = Zone.composeKey(
            "urn:upnp-org:serviceId:ZoneService", "MemberGroup");
    private static final String titleProperty = Zone.composeKey(
            "urn:upnp-org:serviceId:ZoneService", "Title");

    /**
     * Group selection broadcasts trigger the same forced refresh as a null event.
     */
    private BroadcastReceiver groupChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEvent(null);
        }
    };

    private BroadcastReceiver sourceChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateZoneName();
        }
    };

    /**
     * Shows the names of the source selected in the app, or empty text when the repository has no
     * source for that selection.
     */
    private void updateZoneName()
    {
        NuvoApplication app = NuvoApplication.getInstance();
        SourceInfo srcInfo =
                app.getAdmClient().getRepo().getSource(app.getSelectedSource());
        String name = srcInfo != null ? srcInfo.getSourceNames() : "";
        zoneNameView.setText(name);
    }

    /**
     * A null packet always refreshes the name. ZonePropertyChanged refreshes only when it touches
     * Source, Power or Name, and ReportZonePropertiesUpdated always refreshes. Every other
     * notification is ignored.
     */
    private BroadcastReceiver admPacketReceiver = new AdmRepoPacketReceiver() {

        private final String[] propertyNames = { "Source", "Power", "Name" };

        @Override
        public void handlePacket(Context context, Intent intent, JSONObject packet) {
            if (packet != null) {
                final String notification = getServiceName(packet);
                if (TextUtils.equals(notification, "ZonePropertyChanged")) {
                    if (!hasAnyProperty(packet, propertyNames))
                        return;
                } else if (!TextUtils.equals(notification, "ReportZonePropertiesUpdated")) {
                    return;
                }
            }

            updateZoneName();
        }
    };

    /**
     * Waits for the ADM client to report the connected state, then re-runs relayout with the
     * current orientation. It unregisters itself afterwards, so it acts once per registration.
     */
    private BroadcastReceiver clientStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int state = intent.getIntExtra("us.bridanix.android.adm1.clientState", -1);
            if (state == AdmServiceClient.ClientState.STATE_CONNECTED.ordinal()) {
                // re-layout header
                relayout(getResources().getConfiguration().orientation);
                // unregister receiver, no longer needed
                LocalBroadcastManager.getInstance(getActivity()).
                        unregisterReceiver(clientStateReceiver);
            }
        }
    };

    /**
     * Does nothing unless the relayout_on_rotation resource is true. Both containers are emptied
     * first because a view can have only one parent. Portrait with zone control moved to the top
     * puts info above volume and controls, and shows the name unless a Lyriq build is
     * disconnected. Every other case puts all three in the top row and hides the bottom container
     * and the name.
     */
    private void relayout(int orientation) {
        if (!getResources().getBoolean(R.bool.relayout_on_rotation))
            return;

        topContainer.removeAllViews();
        bottomContainer.removeAllViews();

        final boolean isLyriq = NuvoApplication.getInstance().isLyriqBuild();

        if (orientation == Configuration.ORIENTATION_PORTRAIT &&
                NuvoApplication.getInstance().isMoveZoneControlToTop()) {

            topContainer.addView(infoSection);
            bottomContainer.addView(volumeSection);
            bottomContainer.addView(controlsSection);
            bottomContainer.setVisibility(View.VISIBLE);
            zoneNameContainer.setVisibility(isLyriq && !NuvoApplication.getInstance().isLyriqConnected() ?
                    View.GONE : View.VISIBLE);
        } else {
            topContainer.addView(volumeSection);
            topContainer.addView(infoSection);
            topContainer.addView(controlsSection);
            bottomContainer.setVisibility(View.GONE);
            zoneNameContainer.setVisibility(View.GONE);

            // match the info section width to the music selection view
            if (isLyriq && musicSelectionView != null && musicSelectionView.getWidth() > 0) {
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)infoSection.getLayoutParams();
                param.weight = 0.12f;
                param.width = musicSelectionView.getWidth();
                infoSection.setLayoutParams(param);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.tablet_header_fragment, container, false);
        // Header background comes from a color resource, since the layout's own background is
        // overridden here.
        view.setBackgroundColor(getResources().getColor(R.color.nuvo_player_header_background));

        zoneNameView = (TextView) view.findViewById(R.id.zone_name);
        zoneNameView.setText("");
        zoneNameContainer = view.findViewById(R.id.zone_name_container);

        topContainer = (ViewGroup) view.findViewById(R.id.container_top);
        bottomContainer = (ViewGroup) view.findViewById(R.id.container_bottom);
        volumeSection = view.findViewById(R.id.section_volume);
        infoSection = view.findViewById(R.id.section_info);
        controlsSection = view.findViewById(R.id.section_controls);
        if (NuvoApplication.getInstance().isLyriqBuild()) {
            musicSelectionView = getActivity().findViewById(R.id.dashboard_music_selection);
        }

        // handle dynamic width update of volume control

        final View volumeControl = view.findViewById(R.id.volume_control);
        // Weight 1 lets the volume control take the free space in its row. Every global layout
        // pass then reports its current pixel width to the app through setRefreshCount.
        if (volumeControl != null) {
            ((LinearLayout.LayoutParams)volumeControl.getLayoutParams()).weight = 1.0f;

            volumeControl.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (volumeControl != null) {
                                NuvoApplication.getInstance().setRefreshCount(volumeControl.getWidth());
                            }
                        }
                    });
        }

        return view;
    }

    /**
     * A null event forces a refresh, and otherwise only MemberGroup or Title changes refresh.
     * While Lyriq is connected, the name is left as updateZoneName set it. Controls become
     * INVISIBLE, keeping their space, when no zone is selected.
     */
    @Override
    public void onEvent(Event event) {
        if (event == null || UpnpEvent.matchesAnyKey(
                event, null, memberGroupProperty, titleProperty)) {

            final Zone zone = NuvoApplication.getInstance().getSelectedZone();
            if (!NuvoApplication.getInstance().isLyriqConnected()) {
                zoneNameView.setText(Zone.isComplete(zone) ? zone.getTitle() : "");
            }

            controlsSection.setVisibility(zone == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * relayout needs the views from onCreateView. The direct onReceive calls fill the name without
     * waiting for the first broadcast. onEvent runs last to set the initial zone state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // apply layout on orientation
        final int orientation = getResources().getConfiguration().orientation;
        relayout(orientation);

        NuvoApplication.getInstance().getServiceHub().addListener(this);
        final IntentFilter zoneSelectedChanged = new IntentFilter();
        zoneSelectedChanged.addAction("nuvo.selected_group.changed");
        zoneSelectedChanged.addAction("nuvo.selected_group.available");
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(groupChangeReceiver, zoneSelectedChanged);
        if (NuvoApplication.getInstance().isLyriqBuild()) {
            final IntentFilter packetFilter = new IntentFilter("us.bridanix.android.adm1.changed");
            LocalBroadcastManager.getInstance(getActivity()).
                    registerReceiver(admPacketReceiver, packetFilter);
            admPacketReceiver.onReceive(getActivity(), null);

            IntentFilter stateFilter = new IntentFilter();
            stateFilter.addAction("us.bridanix.android.adm1.clientState.changed");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(clientStateReceiver, stateFilter);

            final IntentFilter sourceFilter = new IntentFilter("lyriq.selected_source.changed");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sourceChangeReceiver, sourceFilter);
            sourceChangeReceiver.onReceive(getActivity(), null);
        }

        onEvent(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // relayout uses the new orientation, so rotating rebuilds the container contents.
        super.onConfigurationChanged(newConfig);

        // apply layout on orientation
        relayout(newConfig.orientation);
    }

    /**
     * Removes all four receivers, including the Lyriq-only ones and a clientStateReceiver that may
     * have already removed itself. LocalBroadcastManager ignores receivers that are not
     * registered.
     */
    @Override
    protected void onRelease() {
        super.onRelease();

        NuvoApplication.getInstance().getServiceHub().removeListener(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupChangeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(admPacketReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(clientStateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sourceChangeReceiver);
    }
}

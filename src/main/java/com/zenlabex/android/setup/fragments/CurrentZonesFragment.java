/*
 * Shows the zones collected during setup as a list, where each row has the zone's icon and name
 * and, for wireless players that support it, a button that opens the wireless setup dialog for
 * that zone. The step state, cast to CurrentZonesListener, supplies the zone list and receives the
 * add and done clicks. onActivityCreated fills zones and zoneList and then registers a local
 * receiver for wireless-setup completion. That receiver flags the matching zones and rebuilds the
 * list, and onRelease unregisters it.
 */
package com.zenlabex.android.setup.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.ui.ModalDialogActivity;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.zones.Zone;

import java.util.List;

import us.bridanix.android.R;

public class CurrentZonesFragment extends SetupStepFragment {

    public interface CurrentZonesListener {
        void onDone();
        List<SetupActivity.SetupZone> getZones();
        void onAddZone();
    }

    private ListView zoneList;
    private List<SetupActivity.SetupZone> zones;

    /**
     * One listener serves every row, because getView puts each zone's UDN on its button as the tag
     * and the zone is looked up by that tag here.
     */
    private View.OnClickListener wirelessClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NuvoApplication app = NuvoApplication.getInstance();

            app.getServiceHub();
            Zone zone = app.findZone((String) v.getTag());

            // When there is no default zone yet, the service hub is asked to connect before the
            // dialog opens.
            if (app.getDefaultZone() == null)
                NuvoApplication.getInstance().getServiceHub().connect();

            final String title = getResources().getString(R.string.setup_zone_wireless_setup);
            // Opens the modal dialog on the wireless setup path for the chosen zone, titled with
            // the localized wireless setup string.
            ModalDialogActivity.show(getActivity(),
                    zone,
                    new BrowseContext(),
                    new QueryResponseEntry("/nuvo/wirelessSetup", title),
                    0,
                    false,
                    true);
        }
    };

    /**
     * Handles the local ACTION_WIRELESS_SETUP_COMPLETED broadcast. An intent whose param.udn extra
     * is missing or empty changes nothing. Every zone with a matching UDN is marked completed, not
     * just the first.
     */
    private BroadcastReceiver wirelessSetupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String udn = intent.getStringExtra("param.udn");
            if (!TextUtils.isEmpty(udn)) {
                for (SetupActivity.SetupZone zone : zones)
                    if (udn.equals(zone.getUdn()))
                        zone.setWirelessCompleted(true);

                // A new adapter is set rather than the old one being notified, so every row is
                // redrawn from the updated zones.
                zoneList.setAdapter(new CurrentZonesAdapter());
            }
        }
    };

    public CurrentZonesFragment(SetupActivity.SetupFragmentArgs setupArgs) {
        super(setupArgs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_current_zone_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The step state must implement CurrentZonesListener, or this cast throws
        // ClassCastException.
        final CurrentZonesListener listener = (CurrentZonesListener) getStepState();

        Button add = (Button)getView().findViewById(R.id.setup_button_zone_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddZone();
            }
        });
        Button done = (Button)getView().findViewById(R.id.setup_button_zone_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDone();
            }
        });

        zoneList = (ListView) getView().findViewById(R.id.setup_list_current_zone);

        // zones must be set before the adapter is attached. Until then getCount reports 0 and
        // getItem cannot be used.
        zones = listener.getZones();

        zoneList.setAdapter(new CurrentZonesAdapter());

        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getActivity());
        // The registration here is paired with the unregisterReceiver call in onRelease.
        localBroadcast.registerReceiver(wirelessSetupReceiver, new IntentFilter("ACTION_WIRELESS_SETUP_COMPLETED"));
    }

    @Override
    protected void onRelease() {
        super.onRelease();

        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getActivity());
        localBroadcast.unregisterReceiver(wirelessSetupReceiver);
    }

    /**
     * Serves the fragment's zones field, and item ids are simply list positions.
     */
    public class CurrentZonesAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            if (zones != null)
                return zones.size();
            else
                return 0;
        }

        @Override
        public SetupActivity.SetupZone getItem(int i) {

            return zones.get(i);
        }

        @Override
        public long getItemId(int i) {

            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when one is given. Otherwise a row is inflated without a
            // parent.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.setup_item_current_zone, null);
            }

            SetupActivity.SetupZone zone = getItem(i);

            ImageView icon = (ImageView)view.findViewById(R.id.setup_current_zone_item_image);
            icon.setImageResource((zone.getIconRes()));

            String name = zone.getName();

            TextView title = (TextView)view.findViewById(R.id.setup_current_zone_item_text);
            title.setText(name);

            Button button = (Button)view.findViewById(R.id.setup_wireless_button);
            // The button is shown only when the player type is Wireless and the zone supports
            // wireless. Otherwise it is GONE and takes no space. Its label switches to the edit
            // text once the zone is configured.
            button.setVisibility(zone.getPlayerType() == SetupActivity.SetupSource.Wireless && zone.supportsWireless() ? View.VISIBLE : View.GONE);
            button.setOnClickListener(wirelessClickListener);
            button.setText(zone.isWirelessConfigured() ? R.string.setup_zone_edit_wireless_setup : R.string.setup_zone_wireless_setup);
            // The UDN tag is what wirelessClickListener reads to find the zone.
            button.setTag(zone.getUdn());

            return view;
        }
    }
}

/*
 * Shows the success page after a wireless join, with the network name as its title and a finish
 * button in the right control bar slot. Tapping finish sends the join reply's events back to the
 * zone and navigates back once the reply arrives. setSuccessArgs must be called before the
 * fragment is shown. onViewCreated and the click handler read ssid, udn and events from those
 * arguments.
 */
package com.zenlabex.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.NavigationActivity;

import org.json.JSONArray;

import us.bridanix.android.R;

public class WirelessSuccessFragment extends BaseZoneFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.wireless_success, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ControlBar controlBar = getControlBar();
        controlBar.setTitle(getArguments().getString("ssid"));

        View.OnClickListener finishListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disable the button
                controlBar.setButtonEnabled(ControlBar.ButtonSlot.RIGHT, false);

                final NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
                // The events string is the JSON array text stored by setSuccessArgs, sent together
                // with the zone udn.
                final Request request = client.getRequestFactory().parseEventsRequest(
                        getArguments().getString("udn"),
                        getArguments().getString("events"));
                client.addCallback(request, new ServiceClient.ResponseCallback.DefaultResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        controlBar.setButtonEnabled(ControlBar.ButtonSlot.RIGHT, true);

                        NavigationActivity activity = (NavigationActivity) getActivity();
                        // getActivity returns null once the fragment is detached, so a reply
                        // arriving after that skips navigation.
                        if (activity != null) {
                            activity.navigateBack();
                        }
                    }
                });
                client.sendRequest(request);
            }
        };

        controlBar.setButtonDrawable(
                ControlBar.ButtonSlot.RIGHT,
                0, 0, R.string.control_bar_finish,
                finishListener);
    }

    /**
     * The events array is stored as JSON text because a Bundle has no JSON type.
     */
    public void setSuccessArgs(String ssid, String udn, JSONArray events) {
        Bundle args = new Bundle();
        args.putString("ssid", ssid);
        args.putString("udn", udn);
        args.putString("events", events.toString());
        setArguments(args);
    }
}

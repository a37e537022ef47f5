/*
 * Asks whether a gateway is used during wireless setup. It shows two buttons whose clicks forward
 * to onGatewayYes or onGatewayNo on a GatewayListener. The listener is the step state, cast in
 * onActivityCreated, so it is null until then and the step state object must implement
 * GatewayListener.
 */
package com.zenlabex.android.setup.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.zenlabex.android.setup.SetupActivity;

import us.bridanix.android.R;

public class WirelessTypeFragment extends SetupStepFragment {
    public interface GatewayListener {
        void onGatewayYes();

        void onGatewayNo();
    }

    @SuppressLint("ValidFragment")
    public WirelessTypeFragment(SetupActivity.SetupFragmentArgs args) {
        super(args);
    }

    private GatewayListener listener = null;

    private OnClickListener gatewayYesListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onGatewayYes();
        }
    };

    private OnClickListener gatewayNoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onGatewayNo();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_zone_wireless_type_fragment, container, false);

        // Each button gets a handler only if the layout contains its id. A missing id leaves that
        // choice without a click action.
        View button = view.findViewById(R.id.setup_zone_gateway_yes);
        if (button != null) {
            button.setOnClickListener(gatewayYesListener);
        }

        button = view.findViewById(R.id.setup_zone_gateway_no);
        if (button != null) {
            button.setOnClickListener(gatewayNoListener);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener = (GatewayListener) getStepState();
    }
}

/*
 * Lets the user choose how a component joins the network: wired single-zone, wired multi-zone, or
 * wireless. onCreateView picks a layout and button ids from the component type given by
 * getStateHolder. It then attaches each button it finds to a click listener that forwards to a
 * NetworkSetupListener. That listener is the step state, cast in onActivityCreated. It stays null
 * until then, so clicks rely on onActivityCreated having run first.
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

public class NetworkSetupFragment extends SetupStepFragment {
    /**
     * Callbacks for the three choices. The object returned by getStepState must implement this
     * interface, or the cast in onActivityCreated throws ClassCastException.
     */
    public interface NetworkSetupListener {
        void onSingleZoneWired();

        void onMultiZoneWired();

        void onWirelessSelected();
    }

    @SuppressLint("ValidFragment")
    public NetworkSetupFragment(SetupActivity.SetupFragmentArgs args) {
        super(args);
    }

    private NetworkSetupListener listener = null;

    private OnClickListener wiredSingleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onSingleZoneWired();
        }
    };

    private OnClickListener wiredMultiListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onMultiZoneWired();
        }
    };

    private OnClickListener wirelessListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onWirelessSelected();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutResId;
        int wiredButtonResId;
        int wiredMultiButtonResId;

        // The default branch falls through into the P4300/Player case. Every type except Soundbar
        // therefore gets the zone network layout with both wired buttons.
        switch (getStateHolder()) {
            default:
                String.format("Component type not supported: %s", getStateHolder());
                // unsupported types fall back to the player layout
            case P4300:
            case Player:
                layoutResId = R.layout.setup_zone_network_fragment;
                wiredButtonResId = R.id.setup_zone_network_wired_single_zone;
                wiredMultiButtonResId = R.id.setup_zone_network_wired_multi_zone;
                break;
            case Soundbar:
                layoutResId = R.layout.setup_soundbar_network_fragment;
                wiredButtonResId = R.id.setup_zone_network_wired;
                // Zero marks that the soundbar layout has no multi-zone wired button, so the check
                // below skips that lookup.
                wiredMultiButtonResId = 0;
                break;
        }
        View view = inflater.inflate(layoutResId, container, false);
        if (wiredButtonResId != 0) {
            View button = view.findViewById(wiredButtonResId);
            // findViewById returns null when the inflated layout lacks the id, and such a button
            // is simply left without a handler.
            if (button != null) {
                button.setOnClickListener(wiredSingleListener);
            }
        }
        if (wiredMultiButtonResId != 0) {
            View button = view.findViewById(wiredMultiButtonResId);
            if (button != null) {
                button.setOnClickListener(wiredMultiListener);
            }
        }
        // The wireless button is looked up by the same id whichever layout was inflated.
        View button = view.findViewById(R.id.setup_zone_network_wireless);
        if (button != null) {
            button.setOnClickListener(wirelessListener);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener = (NetworkSetupListener) getStepState();
    }
}

/*
 * Inflates the "prepare" instructions layout for the current component type and setup flow, and
 * hides the yoke image where the flow calls for it. The fragment only builds its view; the
 * activity decides what comes next.
 */
package com.zenlabex.android.setup.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.setup.SetupActivity.SetupFragmentArgs;
import com.zenlabex.android.setup.SetupActivity.SetupSource;
import com.zenlabex.android.ui.NuvoActivity;

import us.bridanix.android.R;

public class PreparePlayerFragment extends SetupStepFragment {
    @SuppressLint("ValidFragment")
    public PreparePlayerFragment(SetupFragmentArgs args) {
        super(args);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(SetupActivity.LOG_TAG, "SetupPlayerPrepare.onCreateView()");
        int layoutId;
        boolean hideYoke = true;
        // Unknown component types log a warning and fall back to the Player choices.
        switch (getStateHolder()) {
            case Player:
                // Only the Wireless flow gets the wireless layout; WirelessWithGateway uses the
                // standard prepare layout but still hides the yoke below.
                if (getFlowConfig() == SetupSource.Wireless) {
                    layoutId = R.layout.setup_player_prepare_wireless_fragment;
                } else {
                    layoutId = R.layout.setup_player_prepare_fragment;
                }
                hideYoke = getFlowConfig() == SetupSource.Wireless ||
                        getFlowConfig() == SetupSource.WirelessWithGateway;
                break;

            case Soundbar:
                // Soundbar also switches layout on Wireless, but its yoke image stays hidden in
                // every flow because hideYoke stays true.
                if (getFlowConfig() == SetupSource.Wireless) {
                    layoutId = R.layout.setup_soundbar_prepare_wireless_fragment;
                } else {
                    layoutId = R.layout.setup_soundbar_prepare_fragment;
                }
                break;

            case P4300:
                // P4300 has a single prepare layout for every flow and keeps hideYoke true.
                layoutId = R.layout.setup_p4300_prepare_fragment;
                break;

            default:
                Log.w(NuvoActivity.TAG, "SetupPreparePlayer: no assigned layout for component type: "
                        + getStateHolder());
                // Default to Player layout.
                if (getFlowConfig() == SetupSource.Wireless) {
                    layoutId = R.layout.setup_player_prepare_wireless_fragment;
                } else {
                    layoutId = R.layout.setup_player_prepare_fragment;
                }
                hideYoke = getFlowConfig() == SetupSource.Wireless ||
                        getFlowConfig() == SetupSource.WirelessWithGateway;
                break;

        }
        View v = inflater.inflate(layoutId, container, false);
        if (hideYoke){
            // Hide the yoke image.
            ImageView yokeImage = (ImageView)v.findViewById(R.id.iv_p600_prepare);
            // findViewById returns null when the chosen layout has no iv_p600_prepare view.
            if(yokeImage != null){
                yokeImage.setVisibility(View.INVISIBLE);
            }
        }
        return v;
    }
}

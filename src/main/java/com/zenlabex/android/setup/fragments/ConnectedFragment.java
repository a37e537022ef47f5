/*
 * Shows the final "connected" screen of a setup flow and hands control back to the flow one second
 * later. onCreateView picks the layout and yoke visibility: on Lyriq builds from the
 * "lyriq.updating" argument, otherwise from the zone model or, when no zone was given, from the
 * component type. onActivityCreated posts advanceRunnable on the fragment's view and onPause
 * removes it, so leaving the screen within that second cancels the advance. Each constructor
 * supplies only one of the two inputs: either a zone or the updating flag.
 */
package com.zenlabex.android.setup.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.setup.SetupActivity.SetupFragmentArgs;
import com.zenlabex.android.setup.SetupActivity.SetupSource;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

/**
 * Shows the connected screen, then calls onAdvance() 1000 ms after onActivityCreated().
 */
public class ConnectedFragment extends SetupStepFragment {
    private static final String logTag = LogUtils.tagFor(SetupStepFragment.class);

    /**
     * Runs on the view's message queue. The step state is cast to ConnectedListener, so it must
     * implement that interface; a null step state just skips the advance.
     */
    private final Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            ConnectedListener listener = (ConnectedListener) getStepState();
            if (listener != null) {
                listener.onAdvance();
            }
        }
    };

    @SuppressLint("ValidFragment")
    public ConnectedFragment(SetupFragmentArgs args, Zone zone) {
        // This constructor leaves "lyriq.updating" unset, so onCreateView reads it as false.
        super(args);
        this.zone = zone;
    }

    @SuppressLint("ValidFragment")
    public ConnectedFragment(SetupFragmentArgs args, boolean isUpdating) {
        super(args);
        // Writes into the arguments bundle created by super(args). This constructor leaves zone
        // unset, so on non-Lyriq builds the layout comes from the component-type switch.
        Bundle bundle = getArguments();
        bundle.putBoolean("lyriq.updating", isUpdating);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(SetupActivity.LOG_TAG, "SetupPlayerConnected.onCreateView()");
        View view;
        if(NuvoApplication.getInstance().isLyriqBuild()){
            view = inflater.inflate(R.layout.setup_player_lyriq_connected_fragment, container, false);
            View updatingView = view.findViewById(R.id.source_updating);
            // Defaults to false when the fragment was built with the Zone constructor.
            Boolean isChangingNetwork = getArguments().getBoolean("lyriq.updating", false);
            if(isChangingNetwork == true){
                // INVISIBLE rather than GONE, so the updating view still takes up its space in the
                // layout.
                updatingView.setVisibility(View.VISIBLE);
            }else{
                updatingView.setVisibility(View.INVISIBLE);
            }
        }else{
            int layoutId;
            boolean hideYoke = true;
            // instanceof is false for null, so a fragment built without a zone falls through to
            // the switch on getStateHolder().
            if(zone instanceof Zone) {
                // P500 and P400 zones use the soundbar layout and amp models use the P4300 layout;
                // both keep hideYoke true.
                if(zone.isP500() || zone.isP400()){
                    layoutId = R.layout.setup_soundbar_connected_fragment;
                }else if(zone.isAmpModel()){
                    layoutId = R.layout.setup_p4300_connected_fragment;
                }else {
                    // For other zone models the yoke stays visible only when the flow is neither
                    // Wireless nor WirelessWithGateway.
                    hideYoke = getFlowConfig() == SetupSource.Wireless ||
                            getFlowConfig() == SetupSource.WirelessWithGateway;
                    layoutId = R.layout.setup_player_connected_fragment;
                }
            }else{
                switch (getStateHolder()) {
                    case Player:
                        layoutId = R.layout.setup_player_connected_fragment;
                        hideYoke = getFlowConfig() == SetupSource.Wireless ||
                                getFlowConfig() == SetupSource.WirelessWithGateway;
                        break;

                    case Soundbar:
                        layoutId = R.layout.setup_soundbar_connected_fragment;
                        break;

                    case P4300:
                        layoutId = R.layout.setup_p4300_connected_fragment;
                        break;

                    default:
                        Log.e(SetupActivity.LOG_TAG, "SetupPlayerConnected no assigned layout for component " + getStateHolder());
                        // Default to Player layout.
                        layoutId = R.layout.setup_player_connected_fragment;
                        hideYoke = getFlowConfig() == SetupSource.Wireless ||
                                getFlowConfig() == SetupSource.WirelessWithGateway;
                        break;
                }
            }
            view = inflater.inflate(layoutId, container, false);
            // Soundbar and P4300 layouts reach this point with hideYoke still true.
            if (hideYoke){
                // Hide the yoke image.
                ImageView yokeImage = (ImageView) view.findViewById(R.id.iv_p600_connected);
                // findViewById returns null when the chosen layout has no view with this id.
                if(yokeImage != null){
                    yokeImage.setVisibility(View.INVISIBLE);
                }
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is the view returned by onCreateView; the advance fires 1000 ms after this
        // point unless onPause runs first.
        getView().postDelayed(advanceRunnable, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing in this class posts advanceRunnable again on resume, so pausing within the
        // second cancels the advance for this view.
        getView().removeCallbacks(advanceRunnable);
    }

    /**
     * Implemented by the step state that advanceRunnable casts to.
     */
    public interface ConnectedListener {
        public void onAdvance();
    }
}

/*
 * Handles the answer to the gateway question in setup. Yes goes straight to the gateway-connect
 * step. No marks the setup source as wireless. Then, on non-Lyriq builds with a default zone, it
 * compares the app's and the player's "wifiThirdParty" API ranges to choose between a
 * firmware-update prompt and the player-prepare step. Every path that does not show the prompt
 * ends at player-prepare.
 */
package com.zenlabex.android.setup;

import android.app.AlertDialog;
import android.util.Log;

import com.zenlabex.android.ApiVersionChecker;
import com.zenlabex.android.ApiVersions;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.setup.fragments.WirelessTypeFragment;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.widgets.ConfirmationDialogBuilder;
import com.zenlabex.android.zones.Zone;

import org.json.JSONException;

import us.bridanix.android.R;

class SetupFlowCallback implements WirelessTypeFragment.GatewayListener{

    final SetupActivity activity;

    SetupFlowCallback(SetupActivity.SetupFragmentArgs step, SetupActivity activity){
        this.activity = activity;
    }

    @Override
    public void onGatewayYes() {
        activity.startStepFragment(SetupActivity.SetupFragmentArgs.GATEWAY_CONNECT, NavigationActivity.FragmentTransition.CONTENT_CHANGE, NuvoApplication.getInstance().getDefaultZone());
    }

    @Override
    public void onGatewayNo() {
        activity.setSetupSource(SetupActivity.SetupSource.Wireless);
        if (!NuvoApplication.getInstance().isLyriqBuild()) {
            final Zone zone = NuvoApplication.getInstance().getDefaultZone();
            if (zone != null) {
                try {
                    // The app's supported versions and the player's reported versions are parsed
                    // into the same form, so their ranges for one feature can be compared.
                    ApiVersions v = ApiVersionChecker.buildVersion();
                    ApiVersions deviceVersion = new ApiVersions(zone.getApiVersion());
                    ApiVersions.VersionRange range = v.getVersions().get("wifiThirdParty");
                    ApiVersions.VersionRange deviceRange = deviceVersion.getVersions().get("wifiThirdParty");
                    // Offer a firmware update when the player's version is missing or not above the app's minimum
                    if (range != null && (deviceRange == null || deviceRange.max <= range.min)) {
                        AlertDialog.Builder builder = new ConfirmationDialogBuilder(activity, new WirelessUpdateListener(SetupFlowCallback.this, zone), null);
                        builder.setTitle(R.string.setup_wireless_master_update_title);
                        builder.setMessage(R.string.setup_wireless_master_update_message);
                        builder.show();
                        // Returning here leaves the flow on the dialog, and the next step is left
                        // to the WirelessUpdateListener given to it.
                        return;
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged, so setup falls through to the player-prepare
                    // step.
                    String tag = SetupActivity.LOG_TAG;
                    Log.e(tag, "Failed to parse API versions during gateway setup", e);
                }
            }
        }
        activity.startStepFragment(SetupActivity.SetupFragmentArgs.PLAYER_PREPARE, NavigationActivity.FragmentTransition.CONTENT_CHANGE, NuvoApplication.getInstance().getDefaultZone());
    }
}

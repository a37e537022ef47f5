/*
 * Positive answer to the wireless firmware-update prompt. It sets the setup activity's update
 * fields, then opens the player firmware-update step for the zone it was built with.
 */
package com.zenlabex.android.setup;

import android.content.DialogInterface;

import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.zones.Zone;

class WirelessUpdateListener implements DialogInterface.OnClickListener {

    final SetupFlowCallback flowCallback;
    final Zone zone;

    WirelessUpdateListener(SetupFlowCallback flowCallback, Zone zone) {
        this.flowCallback = flowCallback;
        this.zone = zone;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // All three fields are written before startStepFragment, so the activity already holds
        // them when the step opens.
        flowCallback.activity.updateState = Zone.UpdateState.DOWNLOAD;
        flowCallback.activity.updateMaster = true;
        flowCallback.activity.allowSkipFM = true;
        flowCallback.activity.startStepFragment(SetupActivity.SetupFragmentArgs.PLAYER_FIRMWARE_UPDATE,
                NavigationActivity.FragmentTransition.OPEN, zone);
    }


}

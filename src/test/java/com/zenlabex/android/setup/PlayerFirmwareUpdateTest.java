package com.zenlabex.android.setup;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.zenlabex.android.Host;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.zones.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The single-player update of the setup (J12): the step downloads and installs the new software on
 * the player through its own HTTP endpoint, then the wizard goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerFirmwareUpdateTest {

    private static SetupActivity.SetupFragmentArgs step(SetupActivity setup) {
        for (Fragment f : setup.getSupportFragmentManager().getFragments()) {
            if (f instanceof SetupActivity.StepProvider && f.isResumed()) {
                return ((SetupActivity.StepProvider) f).getStep();
            }
        }
        return null;
    }

    @Test
    public void masterUpdatedFromTheWirelessPromptGoesOnToPrepare() {
        final NuvoApplication app = NuvoApplication.getInstance();
        Host.runUntil("the system's master zone", () -> app.getDefaultZone() != null);
        final Zone master = app.getDefaultZone();
        final SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();

        // "Yes" to the prompt to update the master before a wireless player joins
        new WirelessUpdateListener(new SetupFlowCallback(SetupActivity.SetupFragmentArgs.WIRELESS_TYPE, setup), master)
                .onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SetupActivity.SetupFragmentArgs.PLAYER_FIRMWARE_UPDATE, step(setup));

        Host.runUntil("the update to be installed and the wizard to go on",
                () -> step(setup) == SetupActivity.SetupFragmentArgs.PLAYER_PREPARE);
        assertEquals("4.3.0", app.getServiceHub().getZoneManager().getZoneByUdn(master.getId()).getFirmwareVersion());
    }
}

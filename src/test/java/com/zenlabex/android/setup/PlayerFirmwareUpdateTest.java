package com.zenlabex.android.setup;

import static com.zenlabex.android.Screen.tap;
import static com.zenlabex.android.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;

import com.zenlabex.android.Host;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.zones.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The single-player update of the setup: a wireless setup of the new player P200, whose
 * software lacks third-party Wi-Fi, prompts for its update; the step downloads and installs the new
 * software on the player through its own HTTP endpoint, then the wizard goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerFirmwareUpdateTest {
    private static final String NEW_PLAYER = "00000000-0000-0000-0000-0050c2a10003";

    private static SetupActivity.SetupFragmentArgs step(SetupActivity setup) {
        for (Fragment f : setup.getSupportFragmentManager().getFragments()) {
            if (f instanceof SetupActivity.StepProvider && f.isResumed()) {
                return ((SetupActivity.StepProvider) f).getStep();
            }
        }
        return null;
    }

    /** Add a Component, a wireless player with no gateway, then the prompt to update P200 once it is found. */
    private static AlertDialog wirelessSetupPrompt(SetupActivity setup) {
        tap(setup, "Player");
        tap(setup, "Wireless");
        tap(setup, "No, I have no gateway");
        SetupTest.tapRight(setup, "Next");
        until(setup, "the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Player update required", shadowOf(prompt).getTitle().toString());
        return prompt;
    }

    private static SetupActivity addAComponent() {
        Activity settings = Host.startSettings();
        tap(settings, "System");
        tap(settings, "Add a Component");
        return Robolectric.buildActivity(SetupActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static Zone player() {
        return NuvoApplication.getInstance().getServiceHub().getZoneManager().getZoneByUdn(NEW_PLAYER);
    }

    @Test
    public void theNewPlayerUpdatedAtTheWirelessPromptIsConnectedAndNamed() {
        SetupActivity setup = addAComponent();
        wirelessSetupPrompt(setup).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(setup, "the update step", () -> step(setup) == SetupActivity.SetupFragmentArgs.PLAYER_FIRMWARE_UPDATE);
        until(setup, "the update to be installed and the player connected",
                () -> step(setup) == SetupActivity.SetupFragmentArgs.ZONE_ICON);
        assertEquals("4.3.0", player().getFirmwareVersion());
        tap(setup, "Office");
        SetupTest.tapRight(setup, "Save");
        SetupTest.tapRight(setup, "Done");
        until(setup, "setup to finish", setup::isFinishing);
        Host.runUntil("the name on the player", () -> "Office".equals(player().getTitle()));
    }

    @Test
    public void aDeclinedPromptConnectsThePlayerOnItsOwnSoftware() {
        SetupActivity setup = addAComponent();
        wirelessSetupPrompt(setup).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(setup, "the player connected", () -> step(setup) == SetupActivity.SetupFragmentArgs.ZONE_ICON);
        assertEquals("4.1.0", player().getFirmwareVersion());
    }
}

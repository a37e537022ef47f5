package com.zenlabex.android.setup;

import static com.zenlabex.android.Screen.find;
import static com.zenlabex.android.Screen.tap;
import static com.zenlabex.android.Screen.until;
import static com.zenlabex.android.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlabex.android.Host;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.ui.ModalDialogActivity;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.zones.Zone;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Setup, wireless setup, name and icon, from the screens the app opens them
 * from, on the stand-in devices: the third stand-in player waits in no system to be set up.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private static final String NEW_PLAYER = "00000000-0000-0000-0000-0050c2a10003";
    private static final String SYSTEM = "system-0050c2a1f001";

    private static Zone zone(String udn) {
        return NuvoApplication.getInstance().getServiceHub().getZoneManager().getZoneByUdn(udn);
    }

    @Test
    public void newSystemFromTheWelcomeScreenSetsUpTheWaitingPlayer() {
        // the app has found the players and read the members of the system it sees, as it does at its start
        Host.runUntil("the system's members", () -> NuvoApplication.getInstance().getServiceHub().getCachedZones() != null);
        Activity welcome = Robolectric.buildActivity(SetupWelcomeActivity.class).setup().get();
        tap(welcome, "Set up a new system");
        Intent started = shadowOf(welcome).getNextStartedActivity();
        Activity setup = Robolectric.buildActivity(SetupActivity.class, started).setup().get();
        tap(setup, "Player");
        tap(setup, "Wired, one zone");
        tapRight(setup, "Next");
        tap(setup, "Kitchen");
        tapRight(setup, "Save");
        waitFor(setup, "Add another zone");
        tap(setup, "Done");
        tap(setup, "Canada");
        tapRight(setup, "Next");
        tap(setup, "Finish");
        until(setup, "setup to finish", setup::isFinishing);
        shadowOf(welcome).receiveResult(started, shadowOf(setup).getResultCode(), null);
        assertTrue(welcome.isFinishing());

        Zone player = zone(NEW_PLAYER);
        Host.runUntil("the name and icon on the player", () -> "Kitchen".equals(player.getTitle())
                && "skin:iconZoneKitchen".equals(player.getIcon()));
        assertEquals(NuvoApplication.getInstance().getActiveCommand(), player.getSystemId());
        assertFalse(player.isConnecting());
    }

    @Test
    public void addAComponentFromTheSystemSettingsJoinsThePlayerToTheSystem() {
        Activity settings = Host.startSettings();
        tap(settings, "System");
        tap(settings, "Add a Component");
        Activity setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        tap(setup, "Player");
        tap(setup, "Wired, one zone");
        tapRight(setup, "Next");
        tap(setup, "Office");
        tapRight(setup, "Save");
        tapRight(setup, "Done");
        until(setup, "setup to finish", setup::isFinishing);

        Zone player = zone(NEW_PLAYER);
        assertEquals(SYSTEM, player.getSystemId());
        Host.runUntil("the name on the player", () -> "Office".equals(player.getTitle()));
    }

    @Test
    public void theWirelessFormsNetworkReachesThePlayerAndTheSuccessPageShows() {
        Activity settings = Host.startSettings();
        tap(settings, "System");
        tap(settings, "Wireless Setup");
        Activity modal = Robolectric.buildActivity(ModalDialogActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        tap(modal, "Join a Wireless Network");
        waitFor(modal, "Network Name");
        type(modal, "Network name", "HomeNet");
        tapRight(modal, "Join");
        // the success page: the network the player joined is its title
        until(modal, "the success page", () -> find(bar(modal).getView(), "HomeNet") != null
                && "Finish".equals(((TextView) right(modal)).getText().toString()));
    }

    @Test
    public void renameAndReIconAZoneFromItsSettingsEntry() {
        Activity settings = Host.startSettings();
        Zone zone = ((NavigationActivity) settings).getZone();
        tap(settings, "Name and Icon");
        Activity setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        tap(setup, "Library");
        tap(setup, "Edit name");
        // the name field holds the name of the icon picked; an empty name can't be saved
        type(setup, "Library", "");
        assertFalse(right(setup).isEnabled());
        type(setup, "", "Reading Room");
        tapRight(setup, "Save");
        until(setup, "setup to finish", setup::isFinishing);
        Host.runUntil("the name and icon on the zone", () -> "Reading Room".equals(zone.getTitle())
                && "skin:iconZoneLibrary".equals(zone.getIcon()));
    }

    // ---------------------------------------------------------------- the user's hand

    /** Types into the shown field that holds the text (or shows it as its hint). */
    private static void type(Activity activity, String shown, String text) {
        Predicate<View> field = v -> v instanceof EditText && (shown.equals(((EditText) v).getText().toString())
                || shown.equals(String.valueOf(((EditText) v).getHint())));
        until(activity, "a field with " + shown, () -> find(activity.getWindow().getDecorView(), field) != null);
        ((EditText) find(activity.getWindow().getDecorView(), field)).setText(text);
        Host.runUntil("typing " + text, () -> true);
    }

    private static ControlBar bar(Activity activity) {
        return ((NavigationActivity) activity).getControlBar();
    }

    private static View right(Activity activity) {
        return bar(activity).getButton(ControlBar.ButtonSlot.RIGHT);
    }

    static void tapRight(Activity activity, String label) {
        until(activity, label + " enabled", () -> right(activity).isEnabled() && right(activity).isShown()
                && label.equals(((TextView) right(activity)).getText().toString()));
        right(activity).performClick();
        Host.runUntil("the tap on " + label, () -> true);
    }
}

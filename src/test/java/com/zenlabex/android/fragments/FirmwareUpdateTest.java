package com.zenlabex.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.zenlabex.android.Host;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.StringProperty;
import com.zenlabex.android.ui.FirmwareUpdateActivity;
import com.zenlabex.android.ui.widgets.ContentActionDialog;
import com.zenlabex.android.zones.Zone;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.bridanix.android.R;

/**
 * The system update: the update item the zones offer, the update screen counting down while
 * every zone and the gateway download and install, installed or not installed.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final String LIVING_ROOM = "00000000-0000-0000-0000-0050c2a10001";
    private static final String DEN = "00000000-0000-0000-0000-0050c2a10002";

    private NuvoApplication app;
    private NuvoServiceClient client;

    @Before
    public void connect() {
        app = NuvoApplication.getInstance();
        client = app.getServiceHub();
        Host.runUntil("both zones and the gateway", () -> zone(LIVING_ROOM) != null && zone(LIVING_ROOM).isActive()
                && zone(DEN) != null && zone(DEN).isActive() && client.getGatewayRegistry().size() == 1);
    }

    private Zone zone(String udn) {
        return client.getZoneManager().getZoneByUdn(udn);
    }

    /**
     * Opens the zones' update offer as a list of settings does (an alert container), taps its update
     * item and opens the update screen that starts, then lets its first minute pass.
     */
    private FirmwareUpdateActivity update() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        QueryResponseEntry offer = new QueryResponseEntry("/nuvo/update/offer", "", "object.container.x_nuvo_alertContainer");
        final ContentActionDialog dialog = new ContentActionDialog(host, app.getDefaultZone(), null, offer, 0);
        Host.runUntil("the update offer", dialog::isShowing);
        assertEquals("Update Now", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        final Intent[] started = new Intent[1];
        Host.runUntil("the update screen", () -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        assertEquals("4.3.0", started[0].getStringExtra("firmware.version"));
        FirmwareUpdateActivity screen = Robolectric.buildActivity(FirmwareUpdateActivity.class, started[0]).setup().get();
        // the screen waits a minute before the install is asked for
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        return screen;
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.firmware_update_title)).getText().toString();
    }

    @Test
    public void systemUpdateInstallsOnEveryComponentAndTheScreenFinishes() {
        FirmwareUpdateActivity screen = update();
        Host.runUntil("the update to be installed", () -> "Update installed".equals(title(screen)));
        assertEquals("4.3.0", zone(LIVING_ROOM).getFirmwareVersion());
        assertEquals("4.3.0", zone(DEN).getFirmwareVersion());
        assertTrue(app.getFirmwareUpdateMonitor().getGateways().isEmpty());

        screen.findViewById(R.id.control_bar_right_button).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(app.isInSetup());
    }

    @Test
    public void aPlayerThatCannotInstallLeavesTheUpdateNotInstalled() {
        // the Den's update channel does not carry the new software, so it never gets it
        Host.send(client.getRequestFactory().updateObjectRequest(DEN,
                "settings:/system/firmwareUpdateLocal/effectiveChannelUrl",
                new StringProperty("http://127.0.0.1/firmware/beta"), new StringProperty("http://127.0.0.1/firmware/stable")));

        FirmwareUpdateActivity screen = update();
        Host.runUntil("the living room to be updated", () -> "4.3.0".equals(zone(LIVING_ROOM).getFirmwareVersion())
                && app.getFirmwareUpdateMonitor().getGateways().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(420));
        assertEquals("Update not installed", title(screen));
        // The monitor holds every zone found when the update began (getConnectedZones), so also the
        // stand-in's P200 of no system if it was found by then: the system's update does not reach
        // it, and it leaves only if it happens to report in again. Of the system, only the Den is left.
        List<String> pending = new ArrayList<>();
        for (Zone zone : app.getFirmwareUpdateMonitor().getZones()) {
            if (TextUtils.isEmpty(zone.getSystemId())) {
                assertEquals("P200", zone.getTitle());
            } else {
                pending.add(zone.getTitle());
            }
        }
        assertEquals(Collections.singletonList("Den"), pending);
        assertEquals("4.2.1", zone(DEN).getFirmwareVersion());
    }
}

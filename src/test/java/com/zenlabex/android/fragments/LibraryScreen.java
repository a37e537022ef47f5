package com.zenlabex.android.fragments;

import static com.zenlabex.android.Screen.find;
import static com.zenlabex.android.Screen.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenlabex.android.Host;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.ui.LibraryActivity;
import com.zenlabex.android.zones.Zone;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The library screen as the app opens it for a selected group: a user whose phone joined the
 * system earlier taps a zone on the dashboard, the app makes it a group of its own, selects the
 * group and starts LibraryActivity as soon as the group is made (ZoneGrid's group callback).
 * Tabs are found and tapped by the text they show.
 */
final class LibraryScreen {
    static final String LIVING_ROOM = "00000000-0000-0000-0000-0050c2a10001";
    static final String DEN = "00000000-0000-0000-0000-0050c2a10002";

    private static ActivityController<LibraryActivity> shown;

    private LibraryScreen() {
    }

    /** The UDN of the system's zone that is not its master (the master is the zone found first). */
    static String notTheMaster() {
        final NuvoApplication app = NuvoApplication.getInstance();
        // the phone joined the system earlier: setup is done before the master is found, as only
        // then ZoneManager.updateMaster makes the master's system the app's, whose zones make groups
        app.setSetupCompleted(true);
        Host.runUntil("the system's master", () -> Zone.isComplete(app.getDefaultZone()));
        return LIVING_ROOM.equals(app.getDefaultZone().getId()) ? DEN : LIVING_ROOM;
    }

    /** The zone (by UDN) made a group of its own, selected, and the library opened for it. */
    static LibraryActivity open(final String udn) {
        final NuvoApplication app = NuvoApplication.getInstance();
        app.setSetupCompleted(true);
        Host.runUntil("the zone and the system master", () -> Zone.isComplete(app.getDefaultZone())
                && Zone.isComplete(app.findZone(udn)) && !app.getServiceHub().getZoneManager().getMasterEligibleZones().isEmpty());
        Zone zone = app.findZone(udn);
        final Activity dashboard = Robolectric.buildActivity(Activity.class).setup().get();
        GroupManager groups = app.getServiceHub().getGroupManager();
        groups.beginTransaction();
        groups.enqueueOperationWithCallback(GroupManager.GroupOperationType.NEW_NODE_FROM_ZONE, groups.createNode(zone), zone,
                new GroupManager.GroupCallback() {
                    @Override
                    public void onSuccess(String groupId) {
                        app.selectGroup(groupId);
                        LibraryActivity.start(dashboard, 0, null);
                    }

                    @Override
                    public void onError(int code, String message) {
                        throw new AssertionError(message);
                    }
                });
        groups.endTransaction(dashboard);
        Host.runUntil("the library started", () -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        shown = Robolectric.buildActivity(LibraryActivity.class, intent).setup();
        waitFor(shown.get(), "Albums");
        return shown.get();
    }

    /** The library made again by the system, as after a rotation; returns the new one. */
    static LibraryActivity recreate() {
        shown.recreate();
        return shown.get();
    }

    /** Leaves the library, so that its fragments stop listening to this test's service client. */
    static void close() {
        if (shown != null) {
            shown.pause().stop().destroy();
            shown = null;
        }
    }

    /** Waits until the zone plays the track with this title. */
    static void waitForPlaying(String udn, String title) {
        final Zone zone = NuvoApplication.getInstance().findZone(udn);
        Host.runUntil(zone.getTitle() + " playing " + title, () -> zone.getTransportState() == PlaybackState.PLAYING
                && zone.getInfo() != null && title.equals(zone.getInfo().getTitle()));
    }

    /** Waits until a dialog shows (a menu, an action dialog). */
    static void waitForDialog() {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Host.runUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Taps the tab of the music service tab wheel that shows the text. */
    static void tab(Activity activity, String text) {
        waitFor(activity, text);
        View tab = (View) find(activity.getWindow().getDecorView(), text).getParent();
        View wheel = (View) tab.getParent().getParent();
        float x = tab.getLeft() + tab.getWidth() / 2f - wheel.getScrollX();
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
    }
}

package com.zenlabex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenlabex.android.Host;
import com.zenlabex.android.Screen;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.widgets.ContentActionDialog;
import com.zenlabex.android.ui.widgets.ZoneView;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.zones.Zone;

import java.time.Duration;
import java.util.Collections;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.tesla.StandInDevices;
import us.bridanix.android.R;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    private final NuvoApplication app = NuvoApplication.getInstance();
    private final GroupManager groups = app.getServiceHub().getGroupManager();

    @Test
    public void joiningShowsTheZonesOfTheSystem() {
        View grid = Host.startDashboard(LAUNCH).get().findViewById(R.id.zone_grid_container);
        Host.runUntil("the zones", () -> zoneView(grid, "Living Room") != null && zoneView(grid, "Den") != null);
    }

    @Test
    public void zonesDraggedOntoTheControlBarAndAGroupAreGroupedAndDraggedOutUngrouped() {
        DashboardActivity activity = livingRoomInAGroupOfItsOwn();
        View grid = activity.findViewById(R.id.zone_grid_container);
        View nodes = activity.findViewById(R.id.node_list);
        drag(activity, zoneView(grid, "Den"), zoneView(nodes, "Living Room"));
        Host.runUntil("Den in that group", () -> zoneView(nodes, "Den") != null && groups.getNodes().size() == 1);
        drag(activity, zoneView(nodes, "Den"), grid);
        Host.runUntil("Den out of the group", () -> zoneView(grid, "Den") != null && zoneView(nodes, "Den") == null);
    }

    @Test
    public void aZoneTappedIntoAGroupOfItsOwnThenDraggedIntoAnotherLeavesNoEmptyGroupAndDraggedOutIsUngrouped() {
        DashboardActivity activity = livingRoomInAGroupOfItsOwn();
        View grid = activity.findViewById(R.id.zone_grid_container);
        View nodes = activity.findViewById(R.id.node_list);
        Zone livingRoom = zoneView(nodes, "Living Room").getZone();
        Zone den = zoneView(grid, "Den").getZone();

        tap(activity, zoneView(grid, "Den"));
        Host.runUntil("Den's own group", () -> shownInItsGroup(nodes, den) && groups.getNodes().size() == 2);
        drag(activity, zoneView(nodes, "Den"), zoneView(nodes, "Living Room"));
        Host.runUntil("Den in Living Room's group, its own disbanded", () -> groups.findNodeForZone(den) == groups.findNodeForZone(livingRoom)
                && den.getMasterGroup().getId().isEmpty() && shownInItsGroup(nodes, den));
        assertEquals(1, groups.getNodes().size());

        drag(activity, zoneView(nodes, "Den"), grid);
        Host.runUntil("Den out of the group", () -> zoneView(grid, "Den") != null && den.getMemberGroup().getId().isEmpty());
        assertEquals(1, groups.getNodes().size());
        assertEquals(Collections.singletonList(livingRoom), groups.getNodes().get(0).getZones());
    }

    @Test
    public void aZoneDraggedIntoAPlayingGroupPlaysWithItAndPausesWithIt() {
        DashboardActivity activity = livingRoomInAGroupOfItsOwn();
        View grid = activity.findViewById(R.id.zone_grid_container);
        View nodes = activity.findViewById(R.id.node_list);
        Zone livingRoom = zoneView(nodes, "Living Room").getZone();
        Zone den = zoneView(grid, "Den").getZone();
        app.getServiceHub().sendRequest(app.getServiceHub().getRequestFactory().setPlayUriRequest(
                livingRoom.getUdn(), 0, "x-nuvo-item:/music/library/playlists/0", ""));
        Host.runUntil("the group playing", () -> groups.getPlayingCount() == 1);

        drag(activity, zoneView(grid, "Den"), zoneView(nodes, "Living Room"));
        Host.runUntil("Den playing the group's track", () -> groups.findNodeForZone(den) == groups.findNodeForZone(livingRoom)
                && den.getTransportState() == PlaybackState.PLAYING && Objects.equals(trackUri(den), trackUri(livingRoom)));

        activity.findViewById(R.id.control_bar_right_image_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.runUntil("both zones paused", () -> livingRoom.getTransportState() == PlaybackState.PAUSED_PLAYBACK
                && den.getTransportState() == PlaybackState.PAUSED_PLAYBACK);
    }

    @Test
    public void aTapOnAZoneInNoGroupSelectsTheGroupTheDeviceAnswersAndOpensTheLibrary() {
        DashboardActivity activity = Host.startDashboard(LAUNCH).get();
        View grid = activity.findViewById(R.id.zone_grid_container);
        Host.runUntil("the zones", () -> zoneView(grid, "Den") != null);
        Zone den = zoneView(grid, "Den").getZone();

        tap(activity, zoneView(grid, "Den"));
        Host.runUntil("Den's group selected", () -> !den.getMemberGroup().getId().isEmpty()
                && den.getMemberGroup().getId().equals(app.getSelectedGroupId()));
        assertTrue(started(LibraryActivity.class));
    }

    @Test
    public void theControlBarMakesANewGroupFromThePreferredZone() {
        DashboardActivity activity = Host.startDashboard(LAUNCH).get();
        Zone master = app.getMasterZone();

        activity.findViewById(R.id.control_bar_right_image_button).performClick();
        Host.runUntil("a group of the zone this controller connected to", () -> groups.findNodeForZone(master) != null);
    }

    @Test
    public void pauseAllOnTheControlBarPausesEveryPlayingZone() {
        DashboardActivity activity = Host.startDashboard(LAUNCH).get();
        View grid = activity.findViewById(R.id.zone_grid_container);
        View controlBar = activity.findViewById(R.id.control_bar_container);
        Host.runUntil("the zones", () -> zoneView(grid, "Living Room") != null && zoneView(grid, "Den") != null);
        drag(activity, zoneView(grid, "Living Room"), controlBar);
        Host.runUntil("a group of Living Room", () -> zoneView(grid, "Living Room") == null);
        drag(activity, zoneView(grid, "Den"), controlBar);
        Host.runUntil("a group of Den", () -> groups.getNodes().size() == 2);
        for (ZoneGroup group : groups.getNodes()) {
            app.getServiceHub().sendRequest(app.getServiceHub().getRequestFactory().setPlayUriRequest(
                    group.getZones().get(0).getUdn(), 0, "x-nuvo-item:/music/library/playlists/0", ""));
        }
        Host.runUntil("both groups playing", () -> groups.getPlayingCount() == 2);

        activity.findViewById(R.id.control_bar_right_image_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_pause_all), confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.runUntil("both zones paused", () -> groups.getNodes().stream().allMatch(
                group -> group.getZones().get(0).getTransportState() == PlaybackState.PAUSED_PLAYBACK));
    }

    @Test
    public void aMasterWithAnApiOutOfRangeShowsTheVersionCheck() {
        for (String udn : new String[] {"00000000-0000-0000-0000-0050c2a10001", "00000000-0000-0000-0000-0050c2a10002"}) {
            Host.runUntil("the stand-in devices", () -> StandInDevices.setZoneState(app, udn, "APIVersion", "{\"api\":{\"min\":16,\"max\":17}}"));
        }
        Host.startDashboard(LAUNCH);

        assertTrue(started(VersionCheckActivity.class));
    }

    @Test
    public void anAlertRaisedOnTheMasterShowsAsADialogWhoseButtonDismissesItOnTheDevice() {
        ActivityController<DashboardActivity> dashboard = Host.startDashboard(LAUNCH);
        // Settings from the dashboard's menu, then System and its Check for Updates, whose answer is an alert
        shadowOf(dashboard.get()).clickMenuItem(R.id.menu_item_settings);
        Intent opened = shadowOf(dashboard.get()).getNextStartedActivity();
        dashboard.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        Screen.tap(settings, "System");
        Screen.tap(settings, "Check for Updates");
        Host.runUntil("the alert's dialog", () -> ShadowDialog.getLatestDialog() instanceof ContentActionDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // the system alert's dialog (SystemAlertManager), which the back key does not close
        assertFalse(shadowOf(alert).isCancelable());
        assertEquals("Software Update", shadowOf(alert).getTitle().toString());
        assertEquals(app.getMasterZone().getTitle() + " runs version 4.2.1, the latest software.", shadowOf(alert).getMessage().toString());

        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.runUntil("the alert off the master", () -> !alert.isShowing()
                && served(app.getMasterZone().getUdn(), "/nuvo/alerts") == 0);
    }

    @Test
    public void theModalBrowserOpensAnEntryOfItsZoneAndAZoneOfflineIsToldInAToast() {
        DashboardActivity dashboard = Host.startDashboard(LAUNCH).get();
        ModalDialogActivity.show(dashboard, app.getMasterZone(), new BrowseContext(),
                new QueryResponseEntry("/nuvo/settings", "Settings"), 0);
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        Activity modal = Robolectric.buildActivity(ModalDialogActivity.class, opened).setup().get();
        Screen.waitFor(modal, "Loudness");

        ModalDialogActivity.show(dashboard, null, new BrowseContext(), new QueryResponseEntry("/nuvo/settings", "Settings"), 0);
        assertEquals(dashboard.getString(R.string.zone_offline_error), ShadowToast.getTextOfLatestToast());
    }

    static boolean started(Class<? extends Activity> type) {
        for (Intent next; (next = shadowOf(NuvoApplication.getInstance()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The number of entries a zone serves in a container, as the app browses it. */
    private long served(String udn, String container) {
        Response answer = Host.send(app.getServiceHub().getRequestFactory().queryRequest(udn, container, 0, 0, null, false, null));
        return ((BrowseResponse) answer).getTotalMatches();
    }

    /** The dashboard with both zones shown, Living Room dragged onto the control bar: a group of its own. */
    private DashboardActivity livingRoomInAGroupOfItsOwn() {
        DashboardActivity activity = Host.startDashboard(LAUNCH).get();
        View grid = activity.findViewById(R.id.zone_grid_container);
        Host.runUntil("the zones", () -> zoneView(grid, "Living Room") != null && zoneView(grid, "Den") != null);
        Zone livingRoom = zoneView(grid, "Living Room").getZone();
        drag(activity, zoneView(grid, "Living Room"), activity.findViewById(R.id.control_bar_container));
        Host.runUntil("a group of Living Room", () -> shownInItsGroup(activity.findViewById(R.id.node_list), livingRoom));
        return activity;
    }

    /** The node list shows the zone in the view of the group it is in now (it is redrawn a moment after each change). */
    private boolean shownInItsGroup(View nodes, Zone zone) {
        ZoneView shown = zoneView(nodes, zone.getTitle());
        return shown != null && shown.getNodeView().getNode() == groups.findNodeForZone(zone);
    }

    private static String trackUri(Zone zone) {
        return zone.getStringProperty("urn:upnp-org:serviceId:AVTransport", "CurrentTrackURI");
    }

    static ZoneView zoneView(View in, String title) {
        return (ZoneView) Screen.find(in, v -> v instanceof ZoneView && title.equals(((ZoneView) v).getZone().getTitle()));
    }

    /** A finger holds the tile until the grid lifts it, moves it onto the target and lets go. */
    private static void drag(Activity activity, View from, View onto) {
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, center(from));
        idle(200);
        touch(activity, down, MotionEvent.ACTION_MOVE, center(onto));
        idle(50);
        touch(activity, down, MotionEvent.ACTION_MOVE, center(onto));
        idle(50);
        touch(activity, down, MotionEvent.ACTION_UP, center(onto));
    }

    private static void tap(Activity activity, View view) {
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, center(view));
        idle(50);
        touch(activity, down, MotionEvent.ACTION_UP, center(view));
        idle(400);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int[] center(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    private static void touch(Activity activity, long down, int action, int[] at) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}

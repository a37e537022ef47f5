package com.zenlabex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.zenlabex.android.Host;
import com.zenlabex.android.MusicServiceCatalog;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.PlayerQueue;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.PlaybackPositionEvent;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.zones.Zone;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import us.bridanix.android.R;

/**
 * The Player screen as the app opens it: a group selected, Player.startPlayer's intent, and the
 * stand-in zones of stubs/data/standin/tesla/home.json behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String LIVING_ROOM = "00000000-0000-0000-0000-0050c2a10001";
    private static final String DEN = "00000000-0000-0000-0000-0050c2a10002";

    private NuvoApplication app;
    private NuvoServiceClient client;
    private ActivityController<Player> shown;

    @Before
    public void systemWithZones() {
        app = NuvoApplication.getInstance();
        client = app.getServiceHub();
        Host.runUntil("both zones to be found and active", () -> zone(LIVING_ROOM) != null
                && zone(LIVING_ROOM).isActive() && zone(DEN) != null && zone(DEN).isActive());
        app.setSetupCompleted(true);
        app.findMaster(true);
    }

    private Zone zone(String udn) {
        return client.getZoneManager().getZoneByUdn(udn);
    }

    /** The titles of a zone's container as the device serves them. */
    private List<String> served(String udn, String container) {
        Response response = Host.send(client.getRequestFactory().queryRequest(udn, container, 0, 0, null, false, null));
        List<String> titles = new ArrayList<>();
        for (QueryResponseEntry entry : ((BrowseResponse) response).getEntries(app)) {
            titles.add(entry.getTitle());
        }
        return titles;
    }

    /** A group of these zones (the first its master), as the dashboard makes one. */
    private ZoneGroup group(String... udns) {
        ArrayList<String> members = new ArrayList<>();
        for (String udn : udns) {
            members.add(zone(udn).getMemberId());
        }
        Host.send(client.getRequestFactory().groupCreateRequest(udns[0], members));
        final ZoneGroup[] found = new ZoneGroup[1];
        Host.runUntil("the group", () -> {
            for (ZoneGroup g : client.getGroupManager().getNodes()) {
                if (g.hasConfig() && g.getZones().size() == udns.length && g.containsZone(zone(udns[0]))) {
                    found[0] = g;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The group selected and the Player started as Player.startPlayer starts it. */
    private Player openPlayer(ZoneGroup group) {
        app.selectGroup(group.getGroupId());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Player.startPlayer(from, 0);
        Intent intent = shadowOf(from).getNextStartedActivity();
        shown = Robolectric.buildActivity(Player.class, intent).setup();
        return shown.get();
    }

    /** The Player's volume bar, which holds its context menu and queue buttons. */
    private static View volumeBar(Player player) {
        return player.getSupportFragmentManager().findFragmentById(R.id.player_volume_container).getView();
    }

    /** The queue button of the volume bar flips the now playing view to the queue. */
    private static PlayerQueue showQueue(Player player) {
        volumeBar(player).findViewById(R.id.player_queue).performClick();
        return (PlayerQueue) player.getSupportFragmentManager().findFragmentById(R.id.player_queue);
    }

    /** Leaves the Player, so that its fragments stop listening to this test's service client. */
    @After
    public void leaveThePlayer() {
        if (shown != null) {
            shown.pause().stop().destroy();
        }
    }

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    private int volume(String udn) {
        return Integer.parseInt(zone(udn).getStringProperty("urn:upnp-org:serviceId:RenderingControl", "Volume"));
    }

    /** The list position of the row with that title, -1 while it is not there (or not loaded). */
    private static int row(PlayerQueue queue, String title) {
        for (int i = 0; i < queue.getSectionAdapter().getCount(); i++) {
            Object item = queue.getSectionAdapter().getItem(i);
            if (item instanceof QueryResponseEntry && title.equals(((QueryResponseEntry) item).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** A finger held on a row, right of the drag handle area, as long as a long press takes. */
    private static void longPress(View list, View row) {
        float x = list.getWidth() * 0.8f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger put on the bar's thumb and moved right by that many steps, then lifted. */
    private static void drag(SeekBar bar, int steps) {
        float step = (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / (float) bar.getMax();
        float x = bar.getPaddingLeft() + step * (bar.getProgress() + 0.5f);
        float y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + steps * step, y, 0));
    }

    @Test
    public void playPauseAndNextReachTheZoneAndTheScreenFollows() {
        Host.send(client.getRequestFactory().setPlayUriRequest(LIVING_ROOM, 0, "x-nuvo-item:/music/library/albums/0", ""));
        Host.runUntil("the zone's context", () -> !TextUtils.isEmpty(zone(LIVING_ROOM).getStringProperty("urn:upnp-org:serviceId:AVTransport", "X_NUVO_Context")));
        Player player = openPlayer(group(LIVING_ROOM));
        // the zone's context is known as the Player opens, so its menu button is not left busy
        assertTrue(volumeBar(player).findViewById(R.id.player_context).isEnabled());
        View pause = player.findViewById(R.id.player_pause);
        View play = player.findViewById(R.id.player_play);
        TextView title = player.findViewById(R.id.player_info_line1);
        Host.runUntil("the pause button of a playing zone", () -> shown(pause));
        assertEquals("Low Tide", title.getText().toString());

        pause.performClick();
        Host.runUntil("the zone paused", () -> zone(LIVING_ROOM).getTransportState() == PlaybackState.PAUSED_PLAYBACK);
        Host.runUntil("the play button", () -> shown(play) && !shown(pause));

        player.findViewById(R.id.player_next).performClick();
        Host.runUntil("the next track on screen", () -> "Lanterns".equals(title.getText().toString()));
        assertEquals("Lanterns", zone(LIVING_ROOM).getInfo().getTitle());

        View like = player.findViewById(R.id.player_like);
        like.performClick();
        Host.runUntil("like shown selected", like::isSelected);
    }

    @Test
    public void upNextReordersByDragAndARowMenuRemovesARow() {
        Host.send(client.getRequestFactory().setPlayUriRequest(LIVING_ROOM, 0, "x-nuvo-item:/music/library/albums/0", ""));
        Host.send(client.getRequestFactory().addChildRequest(LIVING_ROOM, "/nuvo/upNext", "/music/library/albums/1", -1, null, 0));
        Player player = openPlayer(group(LIVING_ROOM));
        PlayerQueue queue = showQueue(player);
        DragSortListView list = (DragSortListView) queue.getListView();
        Host.runUntil("the queue with its Up Next rows", () -> list.isShown()
                && row(queue, "Orbit Song") > queue.getSectionAdapter().getFirstSectionSize() && row(queue, "Blue Comet") > 0);

        list.moveItem(row(queue, "Orbit Song"), row(queue, "Blue Comet"));
        Host.runUntil("the device's new order", () -> Arrays.asList("Blue Comet", "Orbit Song").equals(served(LIVING_ROOM, "/nuvo/upNext")));

        int blueComet = row(queue, "Blue Comet");
        list.setSelection(blueComet);
        Host.runUntil("the row scrolled into view", () -> list.getChildAt(blueComet - list.getFirstVisiblePosition()) != null);
        longPress(list, list.getChildAt(blueComet - list.getFirstVisiblePosition()));
        Host.runUntil("the row's menu", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        Host.runUntil("the row off the device", () -> Arrays.asList("Orbit Song").equals(served(LIVING_ROOM, "/nuvo/upNext")));
        Host.runUntil("the row off the list", () -> row(queue, "Blue Comet") < 0);

        // a tapped Up Next row plays now, moved to just after the current row of Now Playing
        int orbitSong = row(queue, "Orbit Song");
        list.setSelection(orbitSong);
        Host.runUntil("the row in view", () -> list.getChildAt(orbitSong - list.getFirstVisiblePosition()) != null);
        list.performItemClick(list.getChildAt(orbitSong - list.getFirstVisiblePosition()), orbitSong, list.getItemIdAtPosition(orbitSong));
        Host.runUntil("the tapped row playing", () -> "Orbit Song".equals(zone(LIVING_ROOM).getInfo().getTitle()));
        assertEquals(Arrays.asList("Low Tide", "Orbit Song", "Lanterns", "Breakwater"), served(LIVING_ROOM, "/nuvo/nowPlaying"));
        assertEquals(Arrays.asList(), served(LIVING_ROOM, "/nuvo/upNext"));
        Host.runUntil("the row among Now Playing on screen", () -> row(queue, "Orbit Song") == 2);
    }

    @Test
    public void anUpNextRowShowsTheIconOfTheServiceThatMadeIt() {
        Host.send(client.getRequestFactory().setPlayUriRequest(LIVING_ROOM, 0, "x-nuvo-item:/music/library/albums/0", ""));
        Host.send(client.getRequestFactory().addChildRequest(LIVING_ROOM, "/nuvo/upNext", "/music/radio/local/1", -1, null, 0));
        Host.runUntil("the music services", () -> MusicServiceCatalog.findService("tuneIn") != null);
        PlayerQueue queue = showQueue(openPlayer(group(LIVING_ROOM)));
        ListView list = queue.getListView();
        Host.runUntil("the station's row", () -> row(queue, "Jazz 88") > 0);
        list.setSelection(row(queue, "Jazz 88"));
        Host.runUntil("the station's row in view", () -> list.getChildAt(row(queue, "Jazz 88") - list.getFirstVisiblePosition()) != null);
        View station = list.getChildAt(row(queue, "Jazz 88") - list.getFirstVisiblePosition());
        assertNotNull(((ImageView) station.findViewById(R.id.item_service_icon)).getDrawable());
    }

    @Test
    public void aStationShowsStopInPlaceOfPauseAndStopStopsTheZone() {
        Host.send(client.getRequestFactory().setPlayUriRequest(LIVING_ROOM, 0, "x-nuvo-item:/music/radio/local/0", ""));
        Player player = openPlayer(group(LIVING_ROOM));
        View stop = player.findViewById(R.id.player_stop);
        Host.runUntil("the stop button of a playing station", () -> shown(stop) && !shown(player.findViewById(R.id.player_pause)));
        stop.performClick();
        Host.runUntil("the zone stopped", () -> zone(LIVING_ROOM).getTransportState() == PlaybackState.STOPPED);
    }

    @Test
    public void aVolumeKeyAndABarDragReachEachZoneOfAGroup() {
        // Den the louder one (Living Room 30): the group's bar shows the loudest zone
        Host.send(client.getRequestFactory().setVolumeRequest(DEN, 0, 40));
        Player player = openPlayer(group(LIVING_ROOM, DEN));
        SeekBar bar = player.getSupportFragmentManager().findFragmentById(R.id.player_volume_container).getView()
                .findViewById(R.id.volume_control);
        Host.runUntil("the group's volume on its bar", () -> bar.getProgress() == 40);

        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        Host.runUntil("a step up on each zone", () -> volume(LIVING_ROOM) == 32 && volume(DEN) == 42);

        Host.runUntil("the bar at the group's volume", () -> bar.getProgress() == 42 && bar.isShown());
        drag(bar, 6);
        Host.runUntil("the bar's change on each zone", () -> volume(DEN) > 42 && volume(DEN) == bar.getProgress()
                && volume(LIVING_ROOM) == volume(DEN) - 10);
    }

    @Test
    public void theTabletFullScreenPlayerSeeksTheZone() {
        RuntimeEnvironment.setQualifiers("xlarge-land");
        assertTrue(app.isTablet());
        Host.send(client.getRequestFactory().setPlayUriRequest(LIVING_ROOM, 0, "x-nuvo-item:/music/library/albums/0", ""));
        // paused, so the zone stays where the seek puts it
        Host.send(client.getRequestFactory().pauseRequest(LIVING_ROOM, 0));
        app.selectGroup(group(LIVING_ROOM).getGroupId());
        // as the tablet's playing-info strip opens it for the selected group
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        TabletFullScreenPlayer.launch(from, app.getSelectedZone(), 0);
        Intent intent = shadowOf(from).getNextStartedActivity();
        TabletFullScreenPlayer player = Robolectric.buildActivity(TabletFullScreenPlayer.class, intent).setup().get();
        SeekBar slider = player.findViewById(R.id.slider);
        Host.runUntil("the track's length (s) on the slider", () -> slider.isEnabled() && slider.getMax() == 205);

        drag(slider, 60);
        int target = slider.getProgress();
        assertTrue("dragged to " + target, target >= 50);
        Host.runUntil("the zone at the slider's position", () -> ((PlaybackPositionEvent) Host.send(
                client.getRequestFactory().positionRequest(LIVING_ROOM, 0))).getPosition() == target);
    }
}

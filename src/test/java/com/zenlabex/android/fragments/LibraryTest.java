package com.zenlabex.android.fragments;

import static com.zenlabex.android.Screen.find;
import static com.zenlabex.android.Screen.row;
import static com.zenlabex.android.Screen.tap;
import static com.zenlabex.android.Screen.waitFor;
import static com.zenlabex.android.fragments.LibraryScreen.DEN;
import static com.zenlabex.android.fragments.LibraryScreen.LIVING_ROOM;
import static com.zenlabex.android.fragments.LibraryScreen.tab;
import static com.zenlabex.android.fragments.LibraryScreen.waitForPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.ui.LibraryActivity;
import com.zenlabex.android.ui.Player;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import us.bridanix.android.R;

/** Browsing the music services from the library screen of a selected group. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @After
    public void leaveTheLibrary() {
        LibraryScreen.close();
    }

    @Test
    public void aTrackBrowsedToPlaysOnTheSelectedZone() {
        LibraryActivity library = LibraryScreen.open(LIVING_ROOM);
        tap(library, "Albums");
        tap(library, "Harbor Lights");
        tap(library, "Lanterns");
        waitForPlaying(LIVING_ROOM, "Lanterns");
        assertEquals(Player.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }

    /** The context menu goes to the master with the group's id, a content action to the group's zone. */
    @Test
    public void actionsOfAGroupWhoseZoneIsNotTheMasterReachThatZone() {
        String zone = LibraryScreen.notTheMaster();
        String master = DEN.equals(zone) ? LIVING_ROOM : DEN;
        LibraryActivity library = LibraryScreen.open(zone);
        tap(library, "Albums");
        row(library, "Paper Planets").findViewById(R.id.item_right).performClick();
        LibraryScreen.waitForDialog();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf("Play Now"));
        waitForPlaying(zone, "Orbit Song");

        tab(library, "tuneIn");
        tap(library, "Station of the Day");
        LibraryScreen.waitForDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForPlaying(zone, "Jazz 88");
        assertEquals(PlaybackState.NO_MEDIA_PRESENT, NuvoApplication.getInstance().findZone(master).getTransportState());
    }

    /** Made again by the system (a rotation), the library starts over at its service's top. */
    @Test
    public void aSegmentsContainerOpensWithItsSegmentsAndSurvivesARotation() {
        LibraryActivity library = LibraryScreen.open(LIVING_ROOM);
        tab(library, "tuneIn");
        tap(library, "Genres");
        waitFor(library, "News");
        waitFor(library, "Blue Note Radio");
        waitFor(LibraryScreen.recreate(), "Station of the Day");
    }

    @Test
    public void aContainerLongerThanAPageLoadsItsLaterRowsWhenScrolled() {
        LibraryActivity library = LibraryScreen.open(LIVING_ROOM);
        tab(library, "tuneIn");
        tap(library, "All Stations");
        ListView list = (ListView) row(library, "FM 88.1").getParent();
        assertNull(find(list, "FM 103.7"));
        list.setSelection(list.getCount() - 1);
        waitFor(library, "FM 103.7");
    }
}

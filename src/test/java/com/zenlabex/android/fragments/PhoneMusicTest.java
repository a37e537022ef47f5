package com.zenlabex.android.fragments;

import static com.zenlabex.android.Screen.tap;
import static com.zenlabex.android.Screen.waitFor;
import static com.zenlabex.android.fragments.LibraryScreen.LIVING_ROOM;
import static com.zenlabex.android.fragments.LibraryScreen.tab;
import static com.zenlabex.android.fragments.LibraryScreen.waitForPlaying;

import com.zenlabex.android.PhoneMusic;
import com.zenlabex.android.ui.LibraryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's own music, shared by the app's media server and browsed through a zone. */
@RunWith(RobolectricTestRunner.class)
public class PhoneMusicTest {
    @After
    public void leaveTheLibrary() {
        LibraryScreen.close();
    }

    @Test
    public void anArtistsTracksAreListedAndOnePlaysOnTheZone() {
        LibraryActivity library = LibraryScreen.open(LIVING_ROOM);
        PhoneMusic.add();
        tab(library, "dms");
        waitFor(library, "This phone");
        tap(library, "Artists");
        tap(library, "Ada North");
        waitFor(library, "All tracks");
        tap(library, "Night Ferry");
        waitFor(library, "Harbour Wind");
        waitFor(library, "Lamps on the Pier");
        tap(library, "Crossing");
        waitForPlaying(LIVING_ROOM, "Crossing");
    }
}

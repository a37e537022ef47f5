package com.zenlabex.android.fragments;

import static com.zenlabex.android.Screen.tap;
import static com.zenlabex.android.Screen.waitFor;
import static com.zenlabex.android.fragments.LibraryScreen.LIVING_ROOM;
import static com.zenlabex.android.fragments.LibraryScreen.tab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenlabex.android.Host;
import com.zenlabex.android.ui.LibraryActivity;
import com.zenlabex.android.ui.widgets.library.LibraryItemSpotifyInstructions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.bridanix.android.R;

/** The Spotify tab: how to play Spotify on the zones, and a row that opens the Spotify app. */
@RunWith(RobolectricTestRunner.class)
public class SpotifyTest {
    @After
    public void leaveTheLibrary() {
        LibraryScreen.close();
    }

    @Test
    public void theTabShowsItsRowsTheInstructionsTakeNoTapAndOpenLeadsToTheStoreWithoutTheApp() {
        LibraryActivity library = LibraryScreen.open(LIVING_ROOM);
        tab(library, "spotify");
        Host.runUntil("the instructions", () -> library.findViewById(R.id.instructions_4) != null
                && library.findViewById(R.id.instructions_4).getParent().getParent() instanceof LibraryItemSpotifyInstructions);
        tap(library, library.getString(R.string.spotify_instructions_1));
        tap(library, "Open Spotify");
        Intent store = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.spotify.music", store.getDataString());
        // made again by the system (a rotation), the library shows the tab again
        waitFor(LibraryScreen.recreate(), "Open Spotify");
    }
}

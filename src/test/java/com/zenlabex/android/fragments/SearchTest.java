package com.zenlabex.android.fragments;

import static com.zenlabex.android.Screen.tap;
import static com.zenlabex.android.Screen.until;
import static com.zenlabex.android.Screen.waitFor;
import static com.zenlabex.android.fragments.LibraryScreen.waitForPlaying;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenlabex.android.ui.LibraryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.bridanix.android.R;

/** Search within a music service, from its search bar in the library. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @After
    public void leaveTheLibrary() {
        LibraryScreen.close();
    }

    @Test
    public void aSearchFindsTracksAndOnePlays() {
        // SearchHeader asks the system's master for the query id, and the library browses it on its
        // own zone: here one that is not the master
        String zone = LibraryScreen.notTheMaster();
        LibraryActivity library = LibraryScreen.open(zone);
        searchComet(library);
        tap(library, "Blue Comet");
        waitForPlaying(zone, "Blue Comet");
    }

    /** Made again by the system (a rotation) while it shows search results, the library starts over. */
    @Test
    public void theLibrarySurvivesARotationWhileItShowsSearchResults() {
        searchComet(LibraryScreen.open(LibraryScreen.LIVING_ROOM));
        waitFor(LibraryScreen.recreate(), "Albums");
    }

    /** Opens the search from the library's search bar, types "comet" and waits for its result. */
    private static void searchComet(LibraryActivity library) {
        // the search bar opens the search once the library has the service's search modes
        until(library, "the search", () -> {
            View header = library.findViewById(R.id.search_text);
            if (header == null || !header.isShown()) {
                long now = SystemClock.uptimeMillis();
                library.findViewById(R.id.search_bar_text).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                return false;
            }
            return true;
        });
        waitFor(library, "Albums");
        waitFor(library, "Songs");
        EditText text = library.findViewById(R.id.search_text).findViewById(R.id.edit_text);
        text.setText("comet");
        waitFor(library, "Blue Comet");
    }
}

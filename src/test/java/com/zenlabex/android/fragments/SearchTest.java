package com.zenlabex.android.fragments;

import static com.zenlabex.android.Screen.tap;
import static com.zenlabex.android.Screen.waitFor;
import static com.zenlabex.android.fragments.LibraryScreen.waitForPlaying;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.zenlabex.android.Host;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.ui.LibraryActivity;
import com.zenlabex.android.zones.Zone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.bridanix.android.R;

/** Search within a music service, from its search bar in the library (J8). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @After
    public void leaveTheLibrary() {
        LibraryScreen.close();
    }

    @Test
    public void aSearchFindsTracksAndOnePlays() {
        // SearchHeader asks the system's master (the default zone) for the query id, and the library
        // browses it on its own zone; each stand-in zone knows only the query ids it gave, so the
        // search is made in the master's library (the zone found first: devices answer a search
        // after a random delay).
        NuvoApplication app = NuvoApplication.getInstance();
        app.setSetupCompleted(true);
        Host.runUntil("the system's master", () -> Zone.isComplete(app.getDefaultZone()));
        String master = app.getDefaultZone().getId();
        LibraryActivity library = LibraryScreen.open(master);
        long now = SystemClock.uptimeMillis();
        library.findViewById(R.id.search_bar_text).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(library, "Albums");
        waitFor(library, "Songs");
        EditText text = library.findViewById(R.id.search_text).findViewById(R.id.edit_text);
        text.setText("comet");
        tap(library, "Blue Comet");
        waitForPlaying(master, "Blue Comet");
    }
}

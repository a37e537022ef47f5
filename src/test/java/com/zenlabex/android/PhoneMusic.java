package com.zenlabex.android;

import android.content.ContentValues;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

/**
 * The phone's own music, as a phone has it: a few tracks in Robolectric's media store (the
 * provider Robolectric installs for the "media" authority), which the app's media server shares.
 * Add them once the app's first screen is up: the inserts hold the main thread for a second or
 * two, and the app's service client must register before the devices first report.
 */
public final class PhoneMusic {
    /** Artist, album, album id, title, track number, length in seconds. */
    private static final Object[][] TRACKS = {
        {"Ada North", "Night Ferry", 1, "Harbour Wind", 1, 214},
        {"Ada North", "Night Ferry", 1, "Lamps on the Pier", 2, 187},
        {"Ada North", "Night Ferry", 1, "Crossing", 3, 243},
        {"Ada North", "Small Hours", 2, "Kettle Song", 1, 176},
        {"Bo Linden", "Field Notes", 3, "Meadow", 1, 201},
    };

    private PhoneMusic() {
    }

    public static void add() {
        for (Object[] t : TRACKS) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.ARTIST, (String) t[0]);
            v.put(MediaStore.Audio.Media.ALBUM, (String) t[1]);
            v.put(MediaStore.Audio.Media.ALBUM_ID, (Integer) t[2]);
            v.put(MediaStore.Audio.Media.TITLE, (String) t[3]);
            v.put(MediaStore.Audio.Media.TRACK, (Integer) t[4]);
            v.put(MediaStore.Audio.Media.DURATION, (Integer) t[5] * 1000);
            v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            v.put(MediaStore.Audio.Media.DISPLAY_NAME, t[3] + ".mp3");
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }
    }
}

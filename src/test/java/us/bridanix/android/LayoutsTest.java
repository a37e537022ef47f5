package us.bridanix.android;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every layout inflates with the app's theme: its custom views, their attributes and the fragments
 * its fragment tags name (each layout in an activity of its own, as a screen has it).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /** Screens whose fragments need their own activity as host (FirmwareUpdateActivity, Player). */
    private static final List<String> OWN_HOST = Arrays.asList("firmware_update", "player");

    @Test
    public void everyLayoutInflates() throws Exception {
        List<String> failed = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            if (OWN_HOST.contains(field.getName())) {
                continue;
            }
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            LayoutInflater inflater = activity.getLayoutInflater();
            try {
                try {
                    inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
                } catch (InflateException e) {
                    if (!String.valueOf(e.getMessage()).contains("<merge />")) {
                        throw e;
                    }
                    inflater.inflate(field.getInt(null), new FrameLayout(activity), true);
                }
            } catch (RuntimeException e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}

package com.zenlabex.android.ui;

import static com.zenlabex.android.Screen.find;
import static com.zenlabex.android.Screen.row;
import static com.zenlabex.android.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zenlabex.android.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import us.bridanix.android.R;

/**
 * In the wall-controller build (mvn -Pcontroller, running_on_controller true): the rows only
 * that build offers in controller settings (Settings, System, Controller Settings) change the
 * phone's system settings and show them when the screen is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerSettingsTest {
    @Test
    public void brightnessAndScreenTimeoutSetTheSystemSettingsAndAutoLockToggles() throws Exception {
        SettingsActivity settings = Host.startSettings();
        openControllerSettings(settings);

        // A finger drags the brightness bar from its start to three quarters of its track.
        SeekBar bar = row(settings, "Brightness").findViewById(R.id.settings_item_slider_seekbar);
        drag(settings, bar, 0.75f);
        int brightness = bar.getProgress();
        assertTrue(brightness > 150 && brightness < 220);
        assertEquals(brightness, Settings.System.getInt(settings.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(brightness / 250f, settings.getWindow().getAttributes().screenBrightness, 0.001f);

        tap(settings, "Screen timeout");
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(2);
        assertEquals("5 minutes", shadowOf(options).getItems()[2]);
        assertEquals(300000, Settings.System.getInt(settings.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertFalse(options.isShowing());

        CheckBox autoLock = row(settings, "Auto-lock").findViewById(R.id.settings_item_checkbox);
        assertTrue(autoLock.isChecked());
        autoLock.performClick();
        assertFalse(autoLock.isChecked());

        // Opened again, the rows show what the system settings hold.
        tap(settings, "Back");
        openControllerSettings(settings);
        assertEquals(brightness, ((SeekBar) row(settings, "Brightness").findViewById(R.id.settings_item_slider_seekbar)).getProgress());
        tap(settings, "Screen timeout");
        ListView shown = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("5 minutes", shown.getItemAtPosition(shown.getCheckedItemPosition()));

        // A confirmed network scan leaves the system settings as the rows set them.
        tap(settings, "Quick network scan");
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Scan").performClick();
        Host.runUntil("the scan to start", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(brightness, Settings.System.getInt(settings.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(300000, Settings.System.getInt(settings.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    private static void openControllerSettings(SettingsActivity settings) {
        tap(settings, "System");
        tap(settings, "Controller Settings");
    }

    /** Down at the bar's start, a move to the fraction of its track and up, through the activity's window. */
    private static void drag(SettingsActivity settings, SeekBar bar, float fraction) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float y = at[1] + bar.getHeight() / 2f;
        float start = at[0] + bar.getPaddingLeft();
        float end = start + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        View window = settings.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, start, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, end, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, end, y, 0));
    }
}

package com.zenlabex.android.ui;

import static com.zenlabex.android.Screen.find;
import static com.zenlabex.android.Screen.tap;
import static com.zenlabex.android.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlabex.android.Host;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.ui.widgets.ClearableEditText;
import com.zenlabex.android.zones.Zone;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import us.bridanix.android.R;

/**
 * The settings screens as a user opens them (the dashboard's menu: the settings tree of the
 * system's master zone): device rows save to the zone and show the value it answers; controller
 * settings and the debug screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String ZONE_SERVICE = "urn:upnp-org:serviceId:ZoneService";

    private NuvoApplication app;
    private ActivityController<SettingsActivity> shown;
    private SettingsActivity settings;

    @Before
    public void openSettings() {
        app = NuvoApplication.getInstance();
        shown = Host.openSettings();
        settings = shown.get();
        Host.runUntil("the settings rows", () -> row("Audio Input") != null
                && ((TextView) row("Audio Input").findViewById(R.id.settings_item_value)).length() > 0);
    }

    @Test
    public void deviceSettingsSaveToTheZoneAndTheRowsShowItsAnswer() {
        Zone zone = app.getDefaultZone();

        row("Loudness").findViewById(R.id.settings_item_checkbox).performClick();
        Host.runUntil("Loudness off", () -> Boolean.FALSE.equals(value(row("Loudness"))));

        // A tap on the track right of the thumb moves one step up.
        SeekBar bass = row("Bass").findViewById(R.id.settings_item_slider_seekbar);
        SeekBar.OnSeekBarChangeListener slider = shadowOf(bass).getOnSeekBarChangeListener();
        slider.onStartTrackingTouch(bass);
        slider.onProgressChanged(bass, bass.getMax(), true);
        slider.onStopTrackingTouch(bass);
        Host.runUntil("Bass 1", () -> Integer.valueOf(1).equals(value(row("Bass"))) && text(row("Bass")).contains("| 1 | "));

        tap(settings, "Audio Input");
        Host.runUntil("the input options", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(Arrays.asList(shadowOf(options).getItems()).indexOf("Analog"));
        Host.runUntil("input analog", () -> "analog".equals(zone.getStringProperty(ZONE_SERVICE, "AudioInput"))
                && text(row("Audio Input")).contains("Analog"));

        GridView icons = row("Zone Icon").findViewById(R.id.zone_grid);
        icons.performItemClick(icons.getChildAt(2), 2, 2);
        Host.runUntil("the kitchen icon", () -> "skin:iconZoneKitchen".equals(zone.getStringProperty(ZONE_SERVICE, "Icon"))
                && "skin:iconZoneKitchen".equals(value(row("Zone Icon"))));

        tap(settings, "Zone Name");
        Host.runUntil("the name editor", () -> settings.findViewById(R.id.settings_edit_text) != null);
        ((ClearableEditText) settings.findViewById(R.id.settings_edit_text)).getWrappedEditText().setText("Lounge");
        find(settings.getWindow().getDecorView(), app.getString(R.string.control_bar_save)).performClick();
        Host.runUntil("the zone renamed", () -> "Lounge".equals(zone.getTitle()) && row("Zone Name") != null
                && text(row("Zone Name")).contains("Lounge"));

        // A numeric choice, last in the list, shows the label of the option it holds.
        list().setSelection(list().getCount() - 1);
        Host.runUntil("the crossover's label", () -> text(row("Crossover")).contains("| 80 Hz | "));
    }

    /** Made again by the system (a rotation), the settings show the zone's rows again. */
    @Test
    public void theSettingsSurviveARotation() {
        shown.recreate();
        waitFor(shown.get(), "Audio Input");
    }

    @Test
    public void controllerSettingsShowTheVersionAndResetClearsSetup() {
        openControllerSettings();
        // versionName "2.1.0-57" is shown as "2.1.0 (57)", the build number is versionCode.
        assertTrue(text(list()).contains("| Version | 2.1.0 (57) |"));
        assertTrue(text(list()).contains("| Build number | 57 |"));

        tap(settings, app.getString(R.string.settings_controller_reset));
        Button reset = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.dialog_reset), reset.getText());
        reset.performClick();
        // The app is no longer set up, and settings close for the dashboard (goto.dashboard).
        Host.runUntil("setup cleared and settings closed", () -> !app.isSetupDone() && settings.isFinishing());
    }

    @Test
    public void aDebugBuildOpensTheDebugScreenWhoseToggleFlipsExtraDebug() {
        // A debug build (the app's debuggable flag) lists the debug screen in controller settings.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        openControllerSettings();
        tap(settings, app.getString(R.string.settings_controller_debug));
        Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
        DebugInfo debug = Robolectric.buildActivity(DebugInfo.class, started).setup().get();

        assertFalse(app.isDebugEnabled());
        debug.findViewById(R.id.enable_extra_debug).performClick();
        assertTrue(app.isDebugEnabled());
    }

    /** System, then Controller Settings, as a user taps them. */
    private void openControllerSettings() {
        tap(settings, "System");
        tap(settings, "Controller Settings");
        waitFor(settings, app.getString(R.string.settings_controller_reset));
    }

    /** The list shown now (each screen of the activity has its own). */
    private ListView list() {
        return (ListView) find(settings.getWindow().getDecorView(), v -> v instanceof ListView);
    }

    /** The settings row bound to the entry with this title, or null while it is not shown. */
    private ViewGroup row(String title) {
        ListView list = list();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            if (row.getTag() instanceof QueryResponseEntry && title.equals(((QueryResponseEntry) row.getTag()).getTitle())) {
                return (ViewGroup) row;
            }
        }
        return null;
    }

    /** The value of the entry a row is bound to, as the zone last answered it. */
    private static Object value(View row) {
        return row == null ? null : QueryFactory.getValue((QueryResponseEntry) row.getTag());
    }

    /** The visible texts of a view, each followed by " | ". */
    private static String text(View view) {
        StringBuilder texts = new StringBuilder("| ");
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.append(((TextView) view).getText()).append(" | ");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}

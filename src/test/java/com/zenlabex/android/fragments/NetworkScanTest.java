package com.zenlabex.android.fragments;

import static com.zenlabex.android.Screen.find;
import static com.zenlabex.android.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Button;

import com.zenlabex.android.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.garnolix.ScanBackend;

/**
 * The network scan of controller settings (Settings, System, Controller Settings), run against
 * the loopback stand-in of the scan backend.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkScanTest {
    @Test
    public void quickScanCompletesWithItsCodeAndTheBackendHoldsTheResults() throws Exception {
        Activity settings = openControllerSettings();
        List<String> before = new ArrayList<>(ScanBackend.get().analyses().keySet());

        ProgressDialog scan = startScan(settings, "Quick network scan");
        Host.runUntil("the scan to complete", () -> "Network scan complete".contentEquals(shadowOf(scan).getTitle()));
        Host.runUntil("the end of the session", () -> ended(newAnalysis(before)));
        JSONObject analysis = newAnalysis(before);
        // The code shown is the name the backend files the scan's results under.
        Host.runUntil("the code to reach the backend",
                () -> ScanBackend.get().clients().get(analysis.optString("clientId")).has("username"));
        String code = ScanBackend.get().clients().get(analysis.getString("clientId")).getString("username");
        assertNotNull(find(scan.getWindow().getDecorView(), "Scan code: " + code));

        assertTrue(analysis.getJSONObject("request").getBoolean("isQuickScan"));
        JSONArray commands = analysis.getJSONArray("commands");
        JSONObject download = result(commands, "DownloadTest").getJSONArray("servers").getJSONObject(0);
        assertEquals(1 << 20, download.getInt("bytes"));
        assertEquals("127.0.0.1", result(commands, "GatewayTask").getString("gateway"));
    }

    @Test
    public void withoutWifiTheScanFailsAndStopCancelsARunningScan() throws Exception {
        Activity settings = openControllerSettings();
        List<String> before = new ArrayList<>(ScanBackend.get().analyses().keySet());

        Host.wifi(false);
        ProgressDialog failed = startScan(settings, "Quick network scan");
        Host.runUntil("the scan to fail", () -> "Network scan failed".contentEquals(shadowOf(failed).getTitle()));
        assertEquals(before, new ArrayList<>(ScanBackend.get().analyses().keySet()));
        failed.dismiss();

        Host.wifi(true);
        int pings = pings();
        ProgressDialog scan = startScan(settings, "Full network scan");
        // The latency test times empty downloads from the backend until it is stopped or cancelled.
        Host.runUntil("the latency test to run", () -> pings() > pings);
        press(scan, "Stop");
        Host.runUntil("the end of the session", () -> ended(newAnalysis(before)));
        assertTrue(newAnalysis(before).getJSONArray("commands").toString().contains("explicitly-terminated"));
        int cancelledAt = pings();
        Thread.sleep(1000);
        assertEquals(cancelledAt, pings());
    }

    /** Settings as a user opens them from the dashboard, then System, then Controller Settings. */
    private static Activity openControllerSettings() {
        Activity settings = Host.startSettings();
        tap(settings, "System");
        tap(settings, "Controller Settings");
        return settings;
    }

    /** Taps the scan row, confirms, and returns the scan's progress dialog. */
    private static ProgressDialog startScan(Activity settings, String row) {
        tap(settings, row);
        press(ShadowAlertDialog.getLatestAlertDialog(), "Scan");
        Host.runUntil("the scan dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, String label) {
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (label.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        fail("no button " + label);
    }

    /** The one analysis the backend opened since it held those given. */
    private static JSONObject newAnalysis(List<String> before) {
        List<String> ids = new ArrayList<>(ScanBackend.get().analyses().keySet());
        ids.removeAll(before);
        assertEquals(1, ids.size());
        return ScanBackend.get().analyses().get(ids.get(0));
    }

    /** The results and the session's end are sent after the run: end-session comes last. */
    private static boolean ended(JSONObject analysis) {
        JSONArray commands = analysis.optJSONArray("commands");
        return commands.length() > 0 && "end-session".equals(commands.optJSONObject(commands.length() - 1).optString("command"));
    }

    private static JSONObject result(JSONArray commands, String task) {
        for (int i = 0; i < commands.length(); i++) {
            JSONObject body = commands.optJSONObject(i).optJSONObject("body");
            if (body.has(task)) return body.optJSONObject(task);
        }
        throw new AssertionError("no result of " + task + " in " + commands);
    }

    private static int pings() {
        return Collections.frequency(ScanBackend.get().requests(), "GET /api/download?bytes=0");
    }
}

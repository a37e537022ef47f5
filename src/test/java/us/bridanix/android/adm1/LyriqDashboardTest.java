package us.bridanix.android.adm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlabex.android.Host;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.ui.DashboardActivity;
import com.zenlabex.android.ui.EntryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import us.bridanix.android.R;
import us.bridanix.android.adm1.ui.AdmDashboardListItem;
import us.bridanix.android.adm1.ui.AdmZoneView;

/**
 * The LYRIQ flavour (mvn -Plyriq) from the app's start, on the stand-in matrix
 * (stubs/data/standin/tesla/matrix.json): sources S1 "FM Tuner" (Kitchen, Bedroom off) and S2
 * "Living Room" (Dining Room, played by the stand-in zone Living Room), and Office on its own input.
 */
@RunWith(RobolectricTestRunner.class)
public class LyriqDashboardTest {
    private static final String PASSWORD = "matrix";
    private static final String LIVING_ROOM_UDN = "00000000-0000-0000-0000-0050c2a10001";

    private DashboardActivity dashboard;

    private static AdmRepo repo() {
        return NuvoApplication.getInstance().getAdmClient().getRepo();
    }

    /** The launcher intent, through EntryActivity to the dashboard, storage permission granted. */
    private void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
        dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dashboard).getLastRequestedPermission();
        shadowOf(dashboard.getApplication()).grantPermissions(asked.requestedPermissions);
        dashboard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** Waits for a password prompt other than the one before. */
    private Fragment prompt(Fragment before) {
        Host.runUntil("the password prompt", () -> {
            Fragment f = dashboard.getSupportFragmentManager().findFragmentByTag("passwordDialog");
            return f != null && f != before && f.getView() != null;
        });
        return dashboard.getSupportFragmentManager().findFragmentByTag("passwordDialog");
    }

    private static void type(Fragment prompt, String password) {
        ((EditText) prompt.getView().findViewById(R.id.password)).setText(password);
        prompt.getView().findViewById(R.id.save_button).performClick();
    }

    private ListView sources() {
        Host.runUntil("the dashboard's sources", () -> {
            ListView list = dashboard.findViewById(android.R.id.list);
            return list != null && list.isShown() && list.getChildCount() > 1;
        });
        return dashboard.findViewById(android.R.id.list);
    }

    /** The zone tiles of a view: their names, in order. */
    private static List<String> zones(View v) {
        List<String> names = new ArrayList<>();
        if (v instanceof AdmZoneView) {
            names.add(((TextView) v.findViewById(R.id.lyriq_zone_name)).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                names.addAll(zones(((ViewGroup) v).getChildAt(i)));
            }
        }
        return names;
    }

    /** The zones of each source row, and of the off tray last. */
    private List<List<String>> rows() {
        ListView list = sources();
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof AdmDashboardListItem) {
                rows.add(zones(list.getChildAt(i)));
            }
        }
        rows.add(zones(dashboard.findViewById(R.id.lyriq_off_zone_tray)));
        return rows;
    }

    private void connect() {
        launch();
        type(prompt(null), PASSWORD);
        sources();
    }

    @Test
    public void startConnectsToTheMatrixAndListsItsSourcesAndZones() {
        connect();

        assertEquals(AdmServiceClient.ClientState.STATE_CONNECTED, NuvoApplication.getInstance().getAdmClient().getState());
        assertEquals(Arrays.asList(Collections.singletonList("Kitchen"), Collections.singletonList("Dining Room"),
                Collections.singletonList("Office"), Collections.singletonList("Bedroom")), rows());
        assertEquals("1. FM Tuner", ((TextView) sources().getChildAt(0).findViewById(R.id.lyriq_source_name)).getText().toString());
    }

    @Test
    public void aWrongPasswordBringsThePromptBackAndTheRightOneConnects() {
        launch();
        Fragment first = prompt(null);
        type(first, "wrong");
        Fragment again = prompt(first);
        assertTrue(again.getView().findViewById(R.id.incorrect_password_label).isShown());
        assertFalse(NuvoApplication.getInstance().isLyriqConnected());

        type(again, PASSWORD);
        sources();
        assertTrue(NuvoApplication.getInstance().isLyriqConnected());
    }

    /**
     * Robolectric has no drag surface, so AdmZoneView.startZoneDrag starts nothing: the test
     * dispatches the drag as the system does, the tile's zone as its local state.
     */
    @Test
    public void draggingAZoneOntoASourceSetsItsSourceOnTheMatrix() {
        connect();
        ListView list = sources();
        GridView tiles = list.getChildAt(0).findViewById(R.id.lyriq_source_zone_grid);
        View target = list.getChildAt(1);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            dashboard.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setX(at[0] + target.getWidth() / 2f).setY(at[1] + target.getHeight() / 2f)
                    .setLocalState(tiles.getAdapter().getItem(0)).setResult(true).build());
        }

        Host.runUntil("Kitchen on the source Living Room", () -> "S2".equals(repo().getZoneById("Z1").source));
        Host.runUntil("the rows redrawn", () -> rows().get(0).isEmpty());
        assertEquals(Arrays.asList("Kitchen", "Dining Room"), rows().get(1));
    }

    @Test
    public void muteAllThenPowerOffAllChangeTheZones() {
        connect();

        dashboard.findViewById(R.id.control_bar_right_image_button2).performClick();
        Host.runUntil("the powered zones muted", () -> repo().getZoneById("Z1").mute && repo().getZoneById("Z2").mute
                && repo().getZoneById("Z3").mute);
        assertFalse(repo().getZoneById("Z4").mute);

        dashboard.findViewById(R.id.control_bar_right_image_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.runUntil("every zone off", () -> {
            for (ZoneInfo zone : repo().getZones().values()) {
                if (zone.power) {
                    return false;
                }
            }
            return true;
        });
        Host.runUntil("the zones in the off tray", () -> rows().get(rows().size() - 1).size() == 4);
    }

    /** A source renamed on the matrix (SetSourceProperty Name) renames the player zone that plays it. */
    @Test
    public void aSourceRenamedOnTheMatrixRenamesItsPlayerZone() {
        connect();
        NuvoApplication.getInstance().getAdmClient().sendRequest(
                AdmRequestFactory.createSourcePropertyRequest("S2", Collections.<String, Object>singletonMap("Name", "Lounge")));

        Host.runUntil("the player zone renamed", () -> NuvoApplication.getInstance().findZone(LIVING_ROOM_UDN) != null
                && "Lounge".equals(NuvoApplication.getInstance().findZone(LIVING_ROOM_UDN).getTitle()));
    }
}

package com.zenlabex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenlabex.android.Host;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.zones.Zone;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Links a browser or another app opens, on a first start and while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class EntryLinksTest {
    private static final String DEN = "00000000-0000-0000-0000-0050c2a10002";

    private final NuvoApplication app = NuvoApplication.getInstance();

    @Test
    public void aZoneLinkOnTheFirstStartSelectsTheGroupOfThatZone() {
        DashboardActivity dashboard = Host.startDashboard(link("nuvoplayer://dashboard?zone=" + DEN)).get();
        waitForTheGroupOf(dashboard, DEN);
    }

    @Test
    public void aZoneLinkWhileTheAppRunsReachesTheRunningDashboard() throws Exception {
        ActivityController<DashboardActivity> dashboard = Host.startDashboard(DashboardTest.LAUNCH);
        Intent handedOn = shadowOf(openWhileRunning(link("nuvoplayer://dashboard?zone=" + DEN))).getNextStartedActivity();

        // A dashboard launched singleTask is not created again: the running one gets the intent.
        ActivityInfo info = app.getPackageManager().getActivityInfo(handedOn.getComponent(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        dashboard.pause().newIntent(handedOn).resume();
        waitForTheGroupOf(dashboard.get(), DEN);
    }

    @Test
    public void anotherLinkIsSentToTheDefaultZonesOauthObject() {
        Host.startDashboard(DashboardTest.LAUNCH);
        String redirect = "nuvoplayer://oauth/amazonMusic?code=c0de";
        openWhileRunning(link(redirect));

        Zone zone = app.getDefaultZone();
        Host.runUntil("the link on the device", () -> redirect.equals(valueOf(zone, "/stable/oauth")));
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** The activity the manifest names for the link, started on top of the app's task. */
    private Activity openWhileRunning(Intent intent) {
        String name = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        assertEquals(EntryActivity.class.getName(), name);
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class, intent);
        shadowOf(entry.get()).setIsTaskRoot(false);
        return entry.setup().get();
    }

    private void waitForTheGroupOf(Activity dashboard, String udn) {
        Host.runUntil("the group of " + udn + " selected", () -> {
            Host.answerPrompts(dashboard);
            Zone zone = app.findZone(udn);
            return zone != null && zone.getMemberGroup() != null && !zone.getMemberGroup().getId().isEmpty()
                    && zone.getMemberGroup().getId().equals(app.getSelectedGroupId());
        });
    }

    /** The text value of a device's object, browsed as the app browses. */
    private String valueOf(Zone zone, String objectId) {
        Response response = Host.send(app.getServiceHub().getRequestFactory().createBrowseRequest(zone.getConfig().zoneId,
                objectId, 0, 1, true, new BrowseContext(objectId)));
        try {
            return new JSONObject(new QueryResponseEntry(((BrowseResponse) response).getContainerProperties())
                    .getValue()).getString("string_");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}

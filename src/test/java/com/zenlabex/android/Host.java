package com.zenlabex.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.setup.SetupWelcomeActivity;
import com.zenlabex.android.ui.DashboardActivity;
import com.zenlabex.android.ui.SettingsActivity;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import us.bridanix.android.R;

/**
 * The host's state and clock for the start and the tests: the phone's Wi-Fi, and a main looper
 * that runs, 50 ms of its clock at a time, while the stand-in devices answer on their own threads.
 */
public final class Host {
    /** As long as the code's own first search of a fresh JVM may take. */
    private static final long WAIT_MS = 60000;

    /** The permission request last granted by answerPrompts. */
    private static ShadowActivity.PermissionsRequest answered;

    private Host() {
    }

    /**
     * The phone on (or off) the system's Wi-Fi network, as a user's phone is. On it, the phone's
     * address and its router's (DHCP gateway) are 127.0.0.1, so nothing leaves this machine.
     */
    public static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        shadowOf(wifiInfo).setInetAddress(on ? InetAddress.getLoopbackAddress() : null);
        shadowOf(wm).setConnectionInfo(wifiInfo);
        DhcpInfo dhcp = new DhcpInfo();
        // Android keeps IPv4 addresses as ints with the first octet in the low byte.
        dhcp.ipAddress = dhcp.gateway = on ? 0x0100007f : 0;
        shadowOf(wm).setDhcpInfo(dhcp);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(on ? info : null);
    }

    /** Runs the main looper until the condition holds; fails after WAIT_MS of real time. */
    public static void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends a request through the app's service client, as its screens do, and waits for the answer. */
    public static Response send(Request request) {
        NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
        final Response[] answer = new Response[1];
        client.addCallback(request, new ServiceClient.ResponseCallback.DefaultResponseCallback() {
            @Override
            public void onResponse(Response response) {
                answer[0] = response;
            }
        });
        assertTrue(client.sendRequest(request));
        runUntil("an answer to " + request, () -> answer[0] != null);
        return answer[0];
    }

    /**
     * The app from an intent (the launcher's, or a link's) to the dashboard, as a user takes it: the
     * activity the manifest names for the intent is started, the permission prompts are granted and
     * "Join an existing system" is taken on the welcome screen. Returns once the dashboard shows the
     * system, or once it opens a screen of its own (left for the caller to find).
     */
    public static ActivityController<DashboardActivity> startDashboard(Intent intent) {
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Activity entry = Robolectric.buildActivity(classOf(found.activityInfo.name), intent).setup().get();
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup();
        final DashboardActivity activity = dashboard.get();
        runUntil("the dashboard", () -> answerPrompts(activity)
                && (activity.findViewById(R.id.dashboard_content).isShown()
                        || shadowOf(activity).peekNextStartedActivity() != null));
        return dashboard;
    }

    /** Settings as a user opens them: the app started to the dashboard, then Settings in its menu. */
    public static SettingsActivity startSettings() {
        return openSettings().get();
    }

    /** As startSettings, with the controller that makes the screen again. */
    public static ActivityController<SettingsActivity> openSettings() {
        DashboardActivity dashboard = startDashboard(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        shadowOf(dashboard).clickMenuItem(R.id.menu_item_settings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
    }

    /** Grants a permission request and joins the existing system on the welcome screen; true when none was open. */
    public static boolean answerPrompts(Activity activity) {
        if (grantPermissions(activity)) {
            return false;
        }
        ShadowActivity shadow = shadowOf(activity);
        Intent next = shadow.peekNextStartedActivity();
        if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            shadow.getNextStartedActivity();
            return false;
        }
        if (next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(SetupWelcomeActivity.class.getName())) {
            shadow.getNextStartedActivity();
            SetupWelcomeActivity welcome = Robolectric.buildActivity(SetupWelcomeActivity.class, next).setup().get();
            welcome.findViewById(R.id.setup_button_join_existing).performClick();
            shadow.receiveResult(next, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
            return false;
        }
        return true;
    }

    /** Grants the activity's permission request, as a user does at the prompt; false when none is new. */
    public static boolean grantPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null || asked == answered) {
            return false;
        }
        answered = asked;
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

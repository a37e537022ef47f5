/*
 * Base activity that closes itself when the app loses its connection, when a goto.dashboard
 * broadcast arrives, or when zone changes leave no master-eligible zone outside shared mode.
 * onCreate registers local receivers and a ZoneManager listener according to the
 * shouldMonitorConnection and shouldSubscribeZones hooks, and dismissInputWindow unregisters them.
 * Subclasses override those hooks and requiresMasterZone to choose which checks apply to them.
 */
package com.zenlabex.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneManager;

import java.util.List;

public class ConnectionMonitorActivity extends FontActivity
        implements ZoneManager.ZoneChangeListener {

    public static final String logTag = LogUtils.tagFor(ConnectionMonitorActivity.class);

    /**
     * The receiver reads the current state from the application rather than from the intent. Only
     * IDLE, DISCONNECTING and DISCONNECTED finish the activity, and every other state is ignored.
     */
    private final BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NuvoApplication app = NuvoApplication.getInstance();

            switch (app.getConnectionState()) {
            case IDLE:
            case DISCONNECTING:
            case DISCONNECTED:
                // the connection is gone, so close this screen
                String className = ConnectionMonitorActivity.this.getClass().getSimpleName();
                String message = "Finishing activity due to WIFI disconnection: " + className;
                finish();

                break;
            }
        }
    };

    private final BroadcastReceiver gotoDashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            gotoDashboard(intent);
        }
    };

    /**
     * Handles the goto.dashboard broadcast and can be overridden. The default finishes with no
     * exit animation.
     */
    protected void gotoDashboard(Intent intent) {
        String message = "gotoDashboard for " + this.getClass().getSimpleName();

        finish();
        // close without a transition animation
        overridePendingTransition(0, 0);
    }

    @Override
    public void onZoneChanged(Zone zone, Bundle props) {
        NuvoApplication app = NuvoApplication.getInstance();
        NuvoServiceClient serviceUnit = app.getServiceHub();
        ZoneManager zm = serviceUnit.getZoneManager();

        List<Zone> masterEligibleZones = zm.getMasterEligibleZones();
        final boolean hasZones = !masterEligibleZones.isEmpty();

        if (!app.isSharedActive()) {
            if (!hasZones) {
                finish();
            }
        } else {
            // pick a master when zones are present but none is set yet
            if (app.getDefaultZone() == null && hasZones) {
                zm.updateMaster();
            }
        }
    }

    @Override
    protected void dismissInputWindow() {
        super.dismissInputWindow();

        // Removes both receivers and the zone listener that onCreate may have added.
        LocalBroadcastManager.getInstance(ConnectionMonitorActivity.this).unregisterReceiver(gotoDashboardReceiver);
        LocalBroadcastManager.getInstance(ConnectionMonitorActivity.this).unregisterReceiver(connectionStateReceiver);
        NuvoApplication.getInstance().getServiceHub().getZoneManager().removeZoneListener(this);
    }

    /**
     * Subclasses return true to have the activity finished in onCreate when no default zone
     * exists.
     */
    protected boolean requiresMasterZone() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldMonitorConnection()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("NuvoApplication.connection_state.changed");
            LocalBroadcastManager.getInstance(ConnectionMonitorActivity.this).registerReceiver(connectionStateReceiver, filter);
        }

        if (shouldSubscribeZones()) {
            NuvoApplication.getInstance().getServiceHub().getZoneManager().addZoneListener(this);
        }

        // The goto.dashboard receiver is registered for every subclass, whatever the two hooks
        // return.
        IntentFilter filter = new IntentFilter();
        filter.addAction("goto.dashboard");
        LocalBroadcastManager.getInstance(ConnectionMonitorActivity.this).registerReceiver(gotoDashboardReceiver, filter);

        if (LogUtils.isLoggable(logTag, Log.DEBUG)) {
            String message = "onCreate: " + getClass().getSimpleName();
        }

        // finish() does not end onCreate early, and the registrations above have already been made
        // by this point.
        if (requiresMasterZone()) {
            if (NuvoApplication.getInstance().getDefaultZone() == null) {
                String message = "onCreate: finishing activity since controller master is not present: "
                        + getClass().getSimpleName();
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (LogUtils.isLoggable(logTag, Log.DEBUG)) {
            String message = "onNewIntent: " + getClass().getSimpleName();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (LogUtils.isLoggable(logTag, Log.DEBUG)) {
            String message = "onPause: " + getClass().getSimpleName();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (LogUtils.isLoggable(logTag, Log.DEBUG)) {
            String message = "onResume: " + getClass().getSimpleName();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (LogUtils.isLoggable(logTag, Log.DEBUG)) {
            String message = "onStart: " + getClass().getSimpleName();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (LogUtils.isLoggable(logTag, Log.DEBUG)) {
            String message = "onStop: " + getClass().getSimpleName();
        }
    }

    /**
     * Defaults to true. Subclasses return false to skip the connection-state receiver.
     */
    protected boolean shouldMonitorConnection() {
        return true;
    }

    /**
     * Defaults to true. Subclasses such as FirmwareUpdateActivity return false to skip zone change
     * callbacks.
     */
    protected boolean shouldSubscribeZones() {
        return true;
    }
}

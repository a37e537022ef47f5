/*
 * Base activity that keeps system alerts current while it is in the foreground. onResume registers
 * a local receiver for show and dismiss broadcasts. It then refetches alerts for the default zone
 * from the nuvo alert path, and from the lyriq path as well when a Lyriq system is connected.
 * onPause unregisters the receiver. Each broadcast names an alert path, which selects one of the
 * two alert managers.
 */
package com.zenlabex.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.utils.SystemAlertManager;
import com.zenlabex.android.zones.Zone;

public class AlertReceiverActivity extends ConnectionMonitorActivity {
    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Zone defaultZone = NuvoApplication.getInstance().getDefaultZone();
            String path = intent.getStringExtra("nuvo.alert.path");
            // A missing or empty path extra falls back to the nuvo alerts. Any path other than the
            // two known ones is ignored.
            if (TextUtils.isEmpty(path)) {
                path = "/nuvo/alerts";
            }
            SystemAlertManager manager = null;
            if ("/lyriq/alerts".equals(path)) {
                manager = NuvoApplication.getInstance().getLyriqAlertManager();
            } else if ("/nuvo/alerts".equals(path)) {
                manager = NuvoApplication.getInstance().getAlertManager();
            } else {
                return;
            }
            AlertReceiverActivity activity = AlertReceiverActivity.this;

            // A show action refetches directly, and a dismiss action cancels first and then
            // refetches. Any other action does nothing. Example: action nuvo.alert.dismiss with
            // path /lyriq/alerts cancels and refetches through the Lyriq manager.
            if (!"nuvo.alert.show".equals(intent.getAction())) {
                if (!"nuvo.alert.dismiss".equals(intent.getAction())) {
                    return;
                }
                manager.cancel();
            }
            manager.fetchAlerts(activity, defaultZone, path);
        }
    };

    @Override
    protected void dismissInputWindow() {
        super.dismissInputWindow();

        // Both managers are cancelled here regardless of which were fetched, and the receiver is
        // unregistered here as well as in onPause.
        NuvoApplication.getInstance().getAlertManager().cancel();
        NuvoApplication.getInstance().getLyriqAlertManager().cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("nuvo.alert.show");
        filter.addAction("nuvo.alert.dismiss");
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, filter);

        SystemAlertManager manager = null;
        manager = NuvoApplication.getInstance().getAlertManager();
        // cancel is called before each fetch, the same order the dismiss path in the receiver
        // uses.
        manager.cancel();
        Zone defaultZone = NuvoApplication.getInstance().getDefaultZone();
        manager.fetchAlerts(this, defaultZone, "/nuvo/alerts");

        if (NuvoApplication.getInstance().isLyriqConnected()) {
            manager = NuvoApplication.getInstance().getLyriqAlertManager();
            manager.cancel();
            manager.fetchAlerts(this, defaultZone, "/lyriq/alerts");
        }
    }
}

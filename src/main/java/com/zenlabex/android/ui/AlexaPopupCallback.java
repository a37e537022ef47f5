/*
 * Handles the reply to a browse of the master zone's settings:/alexa/authToken setting. A
 * BrowseResponse is read from its cursor's first row and turned into a Property, and that
 * Property's value is parsed as JSON; a non-empty object shows a confirmation dialog whose second
 * listener is AlexaPopupClickListener. An ErrorEvent reply, while the dashboard's alexaRetryCount
 * is under 5, rebuilds the same browse request and registers this callback for it again.
 * AlexaRetryTask then sends it 500 ms later on the stored Handler. The counter lives on the
 * dashboard, so every callback it creates shares one retry limit.
 */
package com.zenlabex.android.ui;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.ui.widgets.ConfirmationDialogBuilder;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneDevice;

import org.json.JSONObject;

import us.bridanix.android.R;

// Checks the Alexa auth token and offers the cloud update when it is set
class AlexaPopupCallback implements ServiceClient.ResponseCallback {
    /**
     * queryAlexaAuth passes the same DashboardActivity as both dashboard and activity. dashboard
     * supplies the dialog context and the retry counter, while AlexaPopupClickListener navigates
     * with activity.
     */
    final DashboardActivity dashboard;
    final DashboardActivity activity;
    final Zone zone;
    /**
     * serviceClient, zoneDevice and handler are kept so a retry can rebuild and resend the same
     * browse; AlexaRetryTask reads serviceClient directly.
     */
    final NuvoServiceClient serviceClient;
    final ZoneDevice zoneDevice;
    final Handler handler;

    AlexaPopupCallback(
            DashboardActivity dashboard, DashboardActivity activity, Zone zone,
            NuvoServiceClient serviceClient, ZoneDevice zoneDevice, Handler handler) {
        this.dashboard = dashboard;
        this.activity = activity;
        this.zone = zone;
        this.serviceClient = serviceClient;
        this.zoneDevice = zoneDevice;
        this.handler = handler;
    }

    @Override
    public void onError() {
        Log.d(DashboardActivity.LOG_TAG, "Failure when trying to figure out whether logged into alexa");
    }

    @Override
    public void onResponse(Response response) {
        if (response instanceof BrowseResponse) {
            BrowseResponse brRes = (BrowseResponse) response;
            QueryResponseEntry queryEntry = null;
            // Only the first row is used. The cursor is closed whether or not it had rows, and a
            // null or empty cursor ends the call with no dialog.
            Cursor cursor = brRes.queryCursor(NuvoApplication.getInstance());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    queryEntry = new QueryResponseEntry(cursor);
                }
                cursor.close();
            }
            if (queryEntry == null) {
                return;
            }

            // Starts as an empty object, so a missing Property or an unparsable value leaves
            // length 0 and no dialog is shown.
            JSONObject obj = new JSONObject();
            final Property queryProp = QueryFactory.create(queryEntry);
            if (queryProp != null) {
                try {
                    obj = new JSONObject(queryProp.getValue().toString());
                    Log.d(DashboardActivity.LOG_TAG, "Alexa Auth Token for determining popup parsed");
                } catch (Exception e) {
                    Log.d(DashboardActivity.LOG_TAG, "Could not parse json when determining Alexa Auth Token's existence");
                }
            }
            // Any key in the parsed token object is enough to show the dialog; "{}" shows nothing.
            if (obj.length() > 0) {
                ConfirmationDialogBuilder builder =
                        new ConfirmationDialogBuilder(
                                this.dashboard,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                new AlexaPopupClickListener(this),
                                R.string.setup_later, R.string.cloud_update_update_button, R.string.cloud_update_required_title, R.string.cloud_update_required_message);
                builder.show();
            }
        } else {
            String errorMessage = response.toString();
            Log.d(DashboardActivity.LOG_TAG, "Error: " + errorMessage);
            // Only ErrorEvent replies retry; any other non-browse reply is just logged.
            // onSystemReady leaves the counter at 1. Successive errors then raise it to 2, 3, 4
            // and 5, and the fifth error stops, which gives four retries.
            if (response instanceof ErrorEvent && this.dashboard.alexaRetryCount < 5) {
                int timeToRetry = 500;

                Log.d(DashboardActivity.LOG_TAG, "Trying again in " + timeToRetry + " milliseconds.");
                this.dashboard.alexaRetryCount++;

                Request retry = serviceClient.getRequestFactory().browseRequest(this.zoneDevice.zoneId, "settings:/alexa/authToken", false,
                        new BrowseContext());
                // The callback is registered before the delayed send, so the retry's reply comes
                // back to this same object.
                serviceClient.addCallback(retry, this);
                handler.postDelayed(new AlexaRetryTask(this, retry), timeToRetry);
            }
        }
    }
}

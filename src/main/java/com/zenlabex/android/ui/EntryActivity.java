/*
 * Entry activity that never stays open: it passes its intent on to DashboardActivity or handles a
 * deep-link URI, and then finishes. When it is the task root, the intent goes straight to the
 * dashboard. Otherwise a URI with a non-empty zone query parameter also goes to the dashboard. Any
 * other URI is sent as an update to the default zone's /stable/oauth object.
 */
package com.zenlabex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.StringProperty;
import com.zenlabex.android.zones.Zone;

public class EntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstState) {
        super.onCreate(savedInstState);

        if (isTaskRoot()) {
            Intent i = getIntent();
            i.setClass(this, DashboardActivity.class);
            startActivity(i);
        } else {
            Uri uri = getIntent().getData();
            if (uri != null) {
                String queryArg = uri.getQueryParameter("zone");
                if (!TextUtils.isEmpty(queryArg)) {
                    Intent i = getIntent();
                    i.setClass(this, DashboardActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    try {
                        NuvoServiceClient svc = NuvoApplication.getInstance().getServiceHub();
                        StringProperty url = new StringProperty(uri.toString());
                        StringProperty code = new StringProperty("");
                        Zone zone = NuvoApplication.getInstance().getDefaultZone();
                        // The full URI string and an empty code are sent as the object update, and
                        // then the modal dialog activity is relaunched. A ValueException while
                        // building the properties skips both steps.
                        svc.sendRequest(svc.getRequestFactory().updateObjectRequest(zone.getConfig().zoneId,
                                "/stable/oauth", url, code));
                        ModalDialogActivity.relaunch();
                    } catch (Property.ValueException e) {
                    }
                }
            }
        }
        // Every branch reaches this call, so the activity closes right after dispatching.
        finish();
    }
}

/*
 * Builds an alert dialog of actions for one browsed content entry. The constructor extends the
 * browse context with the entry and, when the zone is complete and the entry non-null, sends a
 * browse request for it; the response callback fills the entries list and only then calls
 * buildAndShow, so the dialog appears later or not at all. Each button runs performEntryAction,
 * which sends an action request through sendEntryAction and may open the entry's resource URI.
 * Replies to that action open a modal, show a toast or an error dialog, or start the firmware
 * update flow.
 */
package com.zenlabex.android.ui.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryRequest;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.DashboardActivity;
import com.zenlabex.android.ui.FirmwareUpdateActivity;
import com.zenlabex.android.ui.ModalDialogActivity;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.upnp.subscriptions.Subscription;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ToastUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import us.bridanix.android.R;

public class ContentActionDialog extends AlertDialog {

    private static final String TAG = LogUtils.tagFor(ContentActionDialog.class);
    /**
     * Read with get() at each use; once the context has been collected, get() returns null.
     */
    private WeakReference<Context> contextRef;
    /**
     * Child entries from the browse response; buildAndShow turns the first one or two into
     * buttons.
     */
    private ArrayList<QueryResponseEntry> entries = new ArrayList<QueryResponseEntry>();
    private QueryResponseEntry entry;
    private BrowseContext browseContext;
    private String zoneName;
    private Zone zone;

    public ContentActionDialog(Context context, Zone zone, BrowseContext browseContext, QueryResponseEntry entry, int idx) {

        super(context);

        contextRef = new WeakReference<Context>(context);

        if (browseContext == null) {
            browseContext = new BrowseContext();
        }

        // The stored context already includes this entry, so later browse and action requests are
        // scoped beneath it.
        this.browseContext = browseContext.withEntry(entry, idx);

        // On this branch zone and entry stay null, no browse is sent and the dialog is never
        // shown.
        if (!Zone.isComplete(zone) || entry == null) {
            zoneName = "";
        } else {
            this.zone = zone;
            this.entry = entry;

            loadEntries();
            // Passed on to FirmwareUpdateActivity when the update item's action returns.
            zoneName = zone.fetchUpdateState().version;
        }
    }

    /**
     * Entries whose UPnP class is not an action item do nothing when clicked; for action items the
     * request is sent first, then the resource URI, if any, is opened with ACTION_VIEW from the
     * live context.
     */
    private void performEntryAction(BrowseContext browseContext, QueryResponseEntry entry, int idx) {
        if (DidlTypes.isActionItem(entry.getUpnpClass())) {
            sendEntryAction(browseContext, entry, idx);
            String uri = entry.getResourceUri();
            if (!TextUtils.isEmpty(uri) && this.contextRef.get() != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                contextRef.get().startActivity(intent);
            }
        }
    }

    private void buildAndShow() {

        // No dialog is shown over an activity that is already finishing.
        if (this.contextRef.get() instanceof Activity) {
            if (((Activity) this.contextRef.get()).isFinishing()) {
                return;
            }
        }

        setTitle(entry.getTitle());
        String description = DIDLUtils.getLongDescription(this.entry);
        if (!TextUtils.isEmpty(description)) {
            setMessage(description);
        }
        // Exactly two entries give a neutral and a negative button, one entry gives a neutral
        // button, and zero or more than two leave only title and message; each button passes its
        // own entry's index.
        if (entries.size() == 2) {
            setButton(BUTTON_NEUTRAL, entries.get(0).getTitle(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performEntryAction(browseContext, entries.get(0), 0);
                }
            });
            setButton(AlertDialog.BUTTON_NEGATIVE, entries.get(1).getTitle(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performEntryAction(browseContext, entries.get(1), 1);
                }
            });
        } else if (entries.size() == 1) {
            setButton(AlertDialog.BUTTON_NEUTRAL, entries.get(0).getTitle(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performEntryAction(browseContext, entries.get(0), 0);
                }
            });
        }
        show();
    }

    private void sendEntryAction(BrowseContext browseContext, final QueryResponseEntry entry, final int idx) {

        if (entry == null || TextUtils.isEmpty(entry.getObjectId())) {
            return;
        }

        // The scope zone, from the activity intent or else the app default, only supplies the
        // group id; a zone that is not a ZoneGroup leaves it empty.
        Zone scopeZone = null;

        if (contextRef.get() instanceof Activity) {
            scopeZone = ZoneUtils.getZoneFromIntent(((Activity) this.contextRef.get()).getIntent());
        }

        if (scopeZone == null) {
            scopeZone = NuvoApplication.getInstance().getDefaultZone();
        }

        String groupId = "";
        if (scopeZone instanceof ZoneGroup) {
            groupId = ((ZoneGroup) scopeZone).getGroupId();
        }

        NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();

        // Checked against the dialog's zone, not the scope zone; an incomplete zone shows an
        // offline toast and sends nothing.
        if (!Zone.isComplete(zone)) {
            ToastUtils.showToast(contextRef.get(), R.string.zone_offline_error, Toast.LENGTH_LONG);
            return;
        }

        // The field context already holds the dialog entry, so dialog entry A with a clicked child
        // B at index 1 gives a context for A then B.
        final BrowseContext nextContext = browseContext.withEntry(entry, idx);

        ServiceClient.ResponseCallback callback = new ServiceClient.ResponseCallback() {

            @Override
            public void onResponse(Response response) {

                // Action results arrive as a QueryRequest response carrying the resulting entry.
                if (response instanceof QueryRequest) {

                    QueryResponseEntry resultEntry = ((QueryRequest) response).getEntry();

                    // Keyed on the clicked entry's item id, so this branch runs even when the
                    // result entry is null.
                    if ("controller:update".equals(entry.getItemId())) {

                        NuvoApplication.getInstance().startSetup();
                        DashboardActivity.gotoDashboard((Activity) contextRef.get(), false);
                        FirmwareUpdateActivity.start((Activity) contextRef.get(), zoneName, 2003);

                    } else if (resultEntry != null) {

                        // Playable results open a modal dialog activity at index 0 with the
                        // extended context; a plain object.item with a title only shows the title
                        // as a toast; any other result is ignored.
                        if (resultEntry.isPlayable()) {

                            ModalDialogActivity.show((Activity) contextRef.get(), zone, nextContext, resultEntry, 0);

                        } else if ("object.item".equals(resultEntry.getUpnpClass())
                                && !TextUtils.isEmpty(resultEntry.getTitle())) {

                            ToastUtils.showToast(contextRef.get(), resultEntry.getTitle(), Toast.LENGTH_SHORT);
                        }
                    }
                } else if (response instanceof ErrorEvent) {

                    AlertDialogUtils.showAlertDialog(contextRef.get(), NuvoAlertDialogBuilder.DialogKind.ERROR,
                            ((ErrorEvent) response).getErrorMessage());
                }
            }

            @Override
            public void onError() {
                // failures are ignored
            }
        };

        // Targets the dialog zone's id and the clicked entry's object id, plus the group id, which
        // stays empty unless the scope zone is a ZoneGroup.
        Request request = client.getRequestFactory().actionRequest(
                zone.getConfig().zoneId, entry.getObjectId(), groupId, nextContext);

        // The callback is registered for this request before sending so the client can route the
        // reply to it.
        client.addCallback(request, callback);
        client.sendRequest(request);
    }

    private void loadEntries() {

        if (entry == null || TextUtils.isEmpty(entry.getObjectId())) {
            return;
        }

        if (!Zone.isComplete(zone)) {
            return;
        }

        Request request = NuvoApplication.getInstance().getServiceHub().getRequestFactory().createBrowseRequest(
                zone.getConfig().zoneId, entry.getObjectId(), 0, 0, true, browseContext);

        final ServiceClient client = NuvoApplication.getInstance().getServiceHub();

        ServiceClient.ResponseCallback callback = new ServiceClient.ResponseCallback() {

            @Override
            public void onResponse(Response response) {
                if (response instanceof ErrorEvent) {

                    AlertDialogUtils.showAlertDialog(contextRef.get(), NuvoAlertDialogBuilder.DialogKind.ERROR,
                            ((ErrorEvent) response).getErrorMessage());

                } else if (response instanceof BrowseResponse) {

                    BrowseResponse browseResponse = (BrowseResponse) response;
                    // Non-empty container properties replace the entry, so the title and
                    // description shown come from the response.
                    String header = browseResponse.getContainerProperties();
                    if (!TextUtils.isEmpty(header)) {
                        entry = new QueryResponseEntry(header);
                    }

                    // Each cursor row becomes an entry appended in order, and the cursor is closed
                    // after reading.
                    Cursor cursor = browseResponse.queryCursor(NuvoApplication.getInstance());
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                QueryResponseEntry listEntry = new QueryResponseEntry(cursor);
                                entries.add(listEntry);

                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                    // Runs even when no rows came back, in which case the dialog has no action
                    // buttons.
                    buildAndShow();
                }
            }

            @Override
            public void onError() {
                // failures are ignored
            }
        };
        client.addCallback(request, callback);
        client.sendRequest(request);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the Rows subscription tied to the entry's object id when the dialog leaves the
        // window.
        ZoneUtils.unsubscribe(getContext(), zone, entry.getObjectId(), Subscription.SubscriptionType.Rows, TAG);
    }
}

/*
 * Shows a context menu for a browse entry by requesting the entry's menu from the service hub and
 * turning the returned rows into dialog items. The constructor builds a browse context that ends
 * at the entry, installs a response callback, then calls fetchEntries. The callback fills
 * `entries`, sets the items, shows the dialog, and then replaces the top of the browse context
 * with the menu container. A click sends an action request, hands a container to the selection
 * listener, opens an action dialog for alert containers, or starts playback for audio items.
 * create registers the dialog for service events and its dismiss listener unregisters it, and
 * while registered a removal of the current item dismisses it.
 */
package com.zenlabex.android.ui.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.ActionCompleteEvent;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryRequest;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.notify.ContentEventRequest;
import com.zenlabex.android.ui.ModalDialogActivity;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.Player;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.KeyboardUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ToastUtils;
import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;

import us.bridanix.android.R;

public class ContextMenuDialog extends NuvoAlertDialogBuilder implements ServiceClient.CommandListener {

    public static final String TAG = LogUtils.tagFor(ContextMenuDialog.class);

    /**
     * Hides the keyboard first. A remote request or an active entry goes to the modal dialog
     * activity; otherwise the entry is opened in place with the OPEN transition, but only when the
     * activity is a NavigationActivity, and any other activity gets no navigation.
     */
    private static void openEntry(final Activity context, Zone zone, BrowseContext browseContext, final QueryResponseEntry entry, int position, boolean withRemote) {
        KeyboardUtils.hideKeyboard(context);

        boolean showOverfade = withRemote || DIDLUtils.isActive(entry);
        if (showOverfade) {
            ModalDialogActivity.show(context, zone, browseContext, entry, position);
        } else if (context instanceof NavigationActivity) {
            NavigationActivity activity = (NavigationActivity) context;
            activity.openEntry(browseContext, entry, position, true, NavigationActivity.FragmentTransition.OPEN);
        }
    }

    /**
     * Receives the dialog's browse context, the chosen entry and its row index in the menu.
     */
    public interface ItemSelectionListener {
        void onItemSelected(BrowseContext browseContext, QueryResponseEntry entry, int position);
    }

    /**
     * onError gets a code and a message, where 0 is used for failures found locally. onReady
     * follows the dialog being shown, and isAvailable decides whether it is shown at all.
     */
    public interface MenuListener {
        void onError(int code, String message);
        void onReady();
        boolean isAvailable();
    }

    /**
     * Rows of the latest browse response, in menu order; a click's `which` indexes straight into
     * this list, and it stays null until a BrowseResponse arrives.
     */
    private ArrayList<QueryResponseEntry> entries;
    private MenuListener menuListener;
    private BrowseContext browseContext;
    private ServiceClient.ResponseCallback callback;
    private ItemSelectionListener actionListener;
    private Zone zone;

    /**
     * Set by create; onEvent skips dismissal while it is still null.
     */
    private AlertDialog dialog;

    public static void showWithSelectionListener(BrowseContext browseContext,
                                                 QueryResponseEntry entry,
                                                 final int position,
                                                 final Zone zone,
                                                 final Context context,
                                                 ItemSelectionListener selectionListener,
                                                 MenuListener menuListener,
                                                 final boolean overFade) {
        // Without a supplied listener a default one is built. A context container opens a nested
        // menu through show, reusing menuListener and overFade. Browsable non-audio, form and
        // plain containers open through openEntry. Anything else is ignored. The default listener
        // casts the context to Activity.
        ItemSelectionListener selection = selectionListener != null ? selectionListener : new ItemSelectionListener() {
            @Override
            public void onItemSelected(BrowseContext browseContext, QueryResponseEntry entry, int index) {
                final Activity activity = (Activity) context;

                if (DidlTypes.isContextContainer(entry.getUpnpClass())) {
                    show(browseContext, entry, index, zone, context, menuListener, overFade);
                    return;
                }

                if ((DidlTypes.isBrowsableContainer(entry) && !DidlTypes.isAudioItem(entry.getUpnpClass()))
                        || DidlTypes.isFormContainer(entry.getUpnpClass())
                        || DidlTypes.isContainer(entry.getUpnpClass())) {
                    openEntry(activity, zone, browseContext, entry, index, overFade);
                    return;
                }

            }
        };

        // The instance is not kept: the constructor starts the request, and the dialog is shown
        // from the response callback.
        new ContextMenuDialog(context, zone, browseContext, entry, position, selection, menuListener);
    }

    public static void show(BrowseContext browseContext,
                            QueryResponseEntry entry,
                            final int position,
                            final Zone zone,
                            final Context context,
                            MenuListener menuListener,
                            final boolean overFade) {
        // Passes a null selection listener, so the default listener above handles selections.
        showWithSelectionListener(browseContext, entry, position, zone, context, null, menuListener, overFade);
    }

    public ContextMenuDialog(Context context,
                             Zone zone,
                             BrowseContext browseContext,
                             final QueryResponseEntry entry,
                             int position,
                             ItemSelectionListener actionListener,
                             MenuListener menuListener) {
        super(new ContextThemeWrapper(context, R.style.Dialog), DialogKind.CONTEXT_MENU);

        // A null browse context becomes an empty one, and withEntry pushes the entry as the
        // current item at `position`.
        BrowseContext context2 = browseContext != null ? browseContext : new BrowseContext();
        this.browseContext = context2.withEntry(entry, position);
        String message = "Context: " + this.browseContext;

        this.zone = zone;

        // An ErrorEvent is forwarded with its own code and message. A BrowseResponse builds the
        // menu. Any other response, and the local onError, report code 0 to menuListener when one
        // is set.
        this.callback = new ServiceClient.ResponseCallback() {
            @Override
            public void onError() {
                if (ContextMenuDialog.this.menuListener != null) {
                    ContextMenuDialog.this.menuListener.onError(0, context.getString(R.string.error_response_no_object));
                }
            }

            @Override
            public void onResponse(Response response) {
                if (response instanceof ErrorEvent) {
                    ErrorEvent errorEvent = (ErrorEvent) response;
                    if (ContextMenuDialog.this.menuListener == null) {
                        return;
                    }

                    ContextMenuDialog.this.menuListener.onError(errorEvent.getErrorCode(), errorEvent.getErrorMessage());
                    return;
                }

                if (response instanceof BrowseResponse) {
                    BrowseResponse browse = (BrowseResponse) response;

                    // Replaced on every browse response, so clicks always index the latest menu.
                    entries = new ArrayList<>();

                    // Each cursor row becomes one entry in order, and the cursor is closed once
                    // read.
                    Cursor cursor = browse.queryCursor(context);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                entries.add(new QueryResponseEntry(cursor));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                    // verify the number of entries matches the response
                    if (entries.size() != browse.getNumberReturned()) {
                        // A mismatch, such as 3 rows against a NumberReturned of 4, goes through
                        // onError, so no items are set and the dialog is not shown.
                        onError();
                        return;
                    }

                    // Labels are built in the same order as `entries`, so label i and entry i stay
                    // paired for the click listener.
                    String[] items = new String[entries.size()];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = entries.get(i).getTitle();
                    }

                    setItems(items, createClickListener(context));
                    // With no listener the dialog is always shown; with one, only when isAvailable
                    // returns true.
                    if (ContextMenuDialog.this.menuListener == null || ContextMenuDialog.this.menuListener.isAvailable()) {
                        show();
                        // notify the listener shortly after the dialog is shown
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ContextMenuDialog.this.menuListener != null) {
                                    ContextMenuDialog.this.menuListener.onReady();
                                }
                            }
                        }, 250);
                    }

                    // This runs whether or not the dialog was shown. The entry on top is swapped
                    // for one built from the response's container properties at the same index,
                    // and later action and play requests build on this context.
                    int position = ContextMenuDialog.this.browseContext.currentItem().getIndex();
                    ContextMenuDialog.this.browseContext = ContextMenuDialog.this.browseContext.withoutTop().withEntry(new QueryResponseEntry(browse.getContainerProperties()), position);
                    return;
                }

                if (ContextMenuDialog.this.menuListener != null) {
                    ContextMenuDialog.this.menuListener.onError(0, response.toString());
                }
            }
        };

        // Must be set before fetchEntries: an incomplete zone reports failure synchronously
        // through callback.onError, which reads menuListener.
        this.menuListener = menuListener;
        this.actionListener = actionListener;

        fetchEntries(context);
    }

    /**
     * The order of the checks decides the handling. Action items come first, then browsable or
     * form containers, then other non-audio entries, and any remaining audio item falls through to
     * playback.
     */
    private DialogInterface.OnClickListener createClickListener(final Context context) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                QueryResponseEntry entry = entries.get(which);
                if (entry == null) {
                    return;
                }

                // If the zone is incomplete, an action item falls out of this branch without
                // returning and reaches the offline toast at the end.
                if ("object.item.x_nuvo_actionItem".equals(entry.getUpnpClass())) {
                    final int itemPosition = which;
                    NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
                    if (Zone.isComplete(zone)) {
                        // A QueryRequest reply with a playable entry goes to the selection
                        // listener. A plain object.item with a title is shown as a toast. An
                        // ErrorEvent opens an error alert, and a send failure logs and alerts.
                        ServiceClient.ResponseCallback actionCallback = new ServiceClient.ResponseCallback() {
                            @Override
                            public void onResponse(Response response) {
                                if (response instanceof QueryRequest) {
                                    QueryRequest r = (QueryRequest) response;
                                    QueryResponseEntry entry = r.getEntry();
                                    if (entry != null) {
                                        if (entry.isPlayable()) {
                                            actionListener.onItemSelected(browseContext, entry, itemPosition);
                                        } else if ("object.item".equals(entry.getUpnpClass()) && !TextUtils.isEmpty(entry.getTitle())) {
                                            ToastUtils.showToast(context, entry.getTitle(), 0);
                                        }
                                    }
                                } else if (response instanceof ErrorEvent) {
                                    ErrorEvent errorEvent = (ErrorEvent) response;
                                    AlertDialogUtils.showAlertDialog(context, DialogKind.ERROR, errorEvent.getErrorMessage());
                                }
                            }

                            @Override
                            public void onError() {
                                String tag = TAG;
                                String message = "Error while sending " + entry.getObjectId() + " action.";
                                Log.e(tag, message);
                                AlertDialogUtils.showAlertDialog(context, DialogKind.ERROR, context.getString(R.string.error_response_no_object));
                            }
                        };
                        String groupId = NuvoApplication.getInstance().getSelectedGroupId();
                        // The action entry is pushed onto the dialog's context at its row, and
                        // that item's id, the zone id and the selected group id form the request.
                        BrowseContext browseContext2 = ContextMenuDialog.this.browseContext.withEntry(entry, which);
                        BrowseContext.Item item = browseContext2.currentItem();
                        Request request = client.getRequestFactory().actionRequest(
                                ContextMenuDialog.this.zone.getConfig().zoneId,
                                item.getId(),
                                groupId,
                                browseContext2
                        );
                        // The callback is registered before sending, so the response has a handler
                        // when it arrives.
                        client.addCallback(request, actionCallback);
                        client.sendRequest(request);
                        return;
                    }
                } else if (
                        (DidlTypes.isBrowsableContainer(entry) && !DidlTypes.isAudioItem(entry.getUpnpClass())) ||
                        DidlTypes.isFormContainer(entry.getUpnpClass()) ) {
                    // Here the listener is called without a null check, unlike the plain container
                    // case below.
                    actionListener.onItemSelected(browseContext, entry, which);
                    return;
                } else if (!DidlTypes.isAudioItem(entry.getUpnpClass())) {
                    // Alert containers open a ContentActionDialog on the application's default
                    // zone rather than this dialog's zone.
                    if (DidlTypes.isAlertContainer(entry.getUpnpClass())) {
                        Zone defaultZone = NuvoApplication.getInstance().getDefaultZone();
                        new ContentActionDialog(context, defaultZone, browseContext, entry, which);
                        return;
                    } else if (DidlTypes.isContainer(entry.getUpnpClass())) {
                        if (actionListener != null) {
                            actionListener.onItemSelected(browseContext, entry, which);
                        }
                        return;
                    }
                    // do nothing for everything else
                    return;
                }

                // item selected

                if (Zone.isComplete(zone)) {
                    // The zone status supplies the zone id and transport state for the play
                    // request.
                    AvTransportService avtStatus = zone.getStatus();

                    NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();

                    // On completion, phones start the Player activity when the context is an
                    // Activity, and tablets do not. An ErrorEvent shows an alert, and a send
                    // failure is ignored.
                    ServiceClient.ResponseCallback playCallback = new ServiceClient.ResponseCallback() {
                        @Override
                        public void onResponse(Response response) {
                            if (response instanceof ActionCompleteEvent) {
                                if (context instanceof Activity && !NuvoApplication.getInstance().isTablet()) {
                                    Player.startPlayer((Activity) context, 5789);
                                }

                            } else if (response instanceof ErrorEvent) {
                                ErrorEvent e = (ErrorEvent) response;
                                AlertDialogUtils.showAlertDialog(context, DialogKind.ERROR, e.getErrorMessage());
                            }
                        }

                        @Override
                        public void onError() {

                        }
                    };

                    // play the selected item within its parent
                    BrowseContext browseContext2 = browseContext.withEntry(entry, which + 1);
                    // The position given to withEntry is one more than the row, so menu row 0 is
                    // pushed as 1.
                    BrowseContext.Item item = browseContext2.currentItem();
                    // The parent supplies the container's URI and metadata, and the item supplies
                    // its own URI, metadata and index.
                    BrowseContext.Item p = item.getParent();

                    Request request = client.getRequestFactory().setPlayUriExtendedRequest(
                            avtStatus.zoneId,
                            avtStatus.state,

                            p.getEntry().getResourceUri(),
                            p.getMetaData(),
                            item.getEntry().getResourceUri(),
                            item.getMetaData(),
                            item.getIndex()
                    );

                    client.addCallback(request, playCallback);
                    client.sendRequest(request);
                    return;
                }

                // Reached by audio items, and by action items, whenever the zone is not complete.
                ToastUtils.showToast(context, R.string.zone_offline_error, 1);
            }
        };
    }

    /**
     * Requests the menu for the current entry, using a browse context truncated to the menu. An
     * incomplete zone reports failure through callback.onError.
     */
    public void fetchEntries(Context context) {
        if (Zone.isComplete(zone)) {
            NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();

            BrowseContext.Item lastItem = browseContext.currentItem();
            QueryResponseEntry entry = lastItem.getEntry();

            // The request targets the current entry's object id but carries the context truncated
            // to the menu.
            BrowseContext innerContext = browseContext.truncateToMenu();

            Request request = client.getRequestFactory().createBrowseRequest(
                    zone.getConfig().zoneId,
                    entry.getObjectId(),
                    0,
                    0,
                    true,
                    innerContext
            );
            // A null request is reported directly with code 0 and an empty message, bypassing
            // callback.onError and its no-object text.
            if (request != null) {
                client.addCallback(request, callback);
                client.sendRequest(request);
            } else if (menuListener != null) {
                menuListener.onError(0, "");
            }
            return;
        }

        callback.onError();
    }

    @Override
    public void onEvent(Event event) {
        // Dismisses only on a REMOVE for this zone whose path matches the current item, which
        // after a response is the menu container swapped in by the callback.
        if (event instanceof ContentEventRequest) {
            ContentEventRequest e = (ContentEventRequest) event;
            String objectId = browseContext.currentItem().getId();
            boolean isItemChanged = e.matchesZoneAndPath(zone, objectId) && e.getChangeType() == ContentEventRequest.ChangeType.REMOVE;
            if (isItemChanged && dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public AlertDialog create() {
        // The builder's show calls create before the response callback swaps the context's top, so
        // the title below comes from the entry the menu was opened for.
        dialog = super.create();

        // Registering here and unregistering on dismiss limits event delivery to the dialog's
        // lifetime.
        NuvoApplication.getInstance().getServiceHub().addListener(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                NuvoApplication.getInstance().getServiceHub().removeListener(ContextMenuDialog.this);
            }
        });

        QueryResponseEntry entry = browseContext.currentItem().getEntry();
        if (!TextUtils.isEmpty(entry.getTitle())) {
            dialog.setTitle(entry.getTitle());
        }
        return dialog;
    }
}

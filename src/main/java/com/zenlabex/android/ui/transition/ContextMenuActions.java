/*
 * Turns a tap on a browse entry into one UI or network action. dispatchAction first checks the
 * host activity, the zone, whether the entry is disabled and whether it is already playing. It
 * then runs the first handler in the static, ordered actions list whose matches accepts the entry.
 * Handlers open dialogs, start activities, navigate within a NavigationActivity or send requests
 * through the service hub. sendAction sends an action request, reports busy state through
 * ActionCallback and routes the reply through showResponse, which picks a dialog, screen or toast
 * from the response type and entry class.
 */
package com.zenlabex.android.ui.transition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.MusicServiceCatalog;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.service.events.upnp.ActionCompleteEvent;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryRequest;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.ui.LibraryActivity;
import com.zenlabex.android.ui.ModalDialogActivity;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.Player;
import com.zenlabex.android.ui.widgets.ContentActionDialog;
import com.zenlabex.android.ui.widgets.ContextMenuDialog;
import com.zenlabex.android.ui.widgets.LibraryItemWithSpinner;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.EnumPickerLauncher;
import com.zenlabex.android.utils.NuvoTimeoutMonitor;
import com.zenlabex.android.utils.ToastUtils;
import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import java.util.ArrayList;

import us.bridanix.android.R;

public class ContextMenuActions {

	/**
	 * One entry in the dispatch list: matches decides whether it claims the entry, and execute's
	 * return value becomes dispatchAction's result.
	 */
	private interface MenuAction {
        boolean matches(String actionName, QueryResponseEntry entry);
        boolean execute(String actionName, Activity activity, Zone zone, BrowseContext context, int position, QueryResponseEntry selectedEntry, QueryResponseEntry rootEntry,View view, ActionCallback callback);
    }
	
    /**
     * onBusyChanged(true) is called before a request is sent, and onBusyChanged(false) then
     * onResult when the reply arrives.
     */
    public interface ActionCallback {
        void onBusyChanged(boolean isBusy);
        void onResult(Response response);
    }
	
    /**
     * Filled once by the static block below. The order matters, because dispatchAction stops at
     * the first match.
     */
    private static final ArrayList<MenuAction> actions = new ArrayList<>();

    /**
     * Fill-parent entries get the medium spacing dimension on all four sides. If it resolves to 16
     * px the result is Rect(16,16,16,16). Null or other entries get an all-zero rect.
     */
    public static Rect getSpacingRect(Context context, QueryResponseEntry entry) {
        Rect rect = new Rect(0, 0, 0, 0);
        if (entry != null && entry.isFillParent()) {
            int spacing = context.getResources().getDimensionPixelSize(R.dimen.nuvo_spacing_medium);
            rect = new Rect(spacing, spacing, spacing, spacing);
        }
        return rect;
    }

    private static void showError(Activity activity, ErrorEvent error) {
        AlertDialogUtils.showAlertDialog(activity, NuvoAlertDialogBuilder.DialogKind.ERROR, error.getErrorMessage());
    }
    
    private static void showActionResult(String actionName, Activity activity, Zone zone, QueryRequest queryRequest, BrowseContext browseContext, int browsePosition) {
        QueryResponseEntry entry = queryRequest.getEntry();
        if (entry == null) {
            String.format("Action has not result: %s", queryRequest);
            return;
        }

        String.format("Action has a result: %s", entry);

        // A result entry is shown by the first branch it fits: alert containers open a
        // ContentActionDialog, playable entries open a screen, and a titled playlist of class
        // object.item only shows its title as a toast. Anything else produces no UI.
        if (DidlTypes.isAlertContainer(entry.getUpnpClass())) {
            new ContentActionDialog(activity, zone, browseContext, entry, browsePosition);
        } else if (entry.isPlayable()) {
            // Inside a modal dialog, entries from a known music service are sent to the library
            // instead, with request code 0.
            if (activity instanceof ModalDialogActivity && MusicServiceCatalog.isKnownService(DIDLUtils.getCreator(entry))) {
                LibraryActivity.startOrRedirect(activity, 0, entry);
            } else if (DIDLUtils.isActive(entry)) {
                // Active entries open in a modal dialog. Otherwise a NavigationActivity host
                // pushes the entry as a new screen, and other hosts do nothing.
                ModalDialogActivity.show(activity, zone, browseContext, entry, browsePosition);
            } else if (activity instanceof NavigationActivity) {
                ((NavigationActivity) activity).openEntry(browseContext, entry, browsePosition, true, NavigationActivity.FragmentTransition.OPEN);
            } else {
                String.format("Cannot open container: %s", entry);
            }
        } else if (entry.isPlaylist() && "object.item".equals(entry.getUpnpClass()) &&
                (!TextUtils.isEmpty(entry.getTitle()))) {
            // Enqueue confirmation
            ToastUtils.showToast(activity, entry.getTitle(), Toast.LENGTH_SHORT);
        }
    }
    public static void showResponse(String actionName, Activity activity, Zone zone, Response response, BrowseContext browseContext, int browsePosition) {
        // Errors become an alert dialog and QueryRequest replies are shown as results. Other
        // response types produce no UI.
        if (response instanceof ErrorEvent) {
            showError(activity, (ErrorEvent) response);
        } else if (response instanceof QueryRequest) {
            showActionResult(actionName, activity, zone, (QueryRequest) response, browseContext, browsePosition);
        } else {
            String.format("Unknown response type for action: %s", response);
        }
    }
    
	public static void sendAction(final String actionName, final Activity activity, Zone zone, final BrowseContext parentContext, int position, QueryResponseEntry entry, final ActionCallback callback) {
        // When the zone is incomplete the toast is the only effect, so the callback is never told
        // the action was busy.
        if (!Zone.isComplete(zone)) {
            ToastUtils.showToast(activity, R.string.zone_offline_error, Toast.LENGTH_LONG);
            return;
        }
        // Non-group zones send an empty group id.
        String groupId = zone instanceof ZoneGroup ? ((ZoneGroup) zone).getGroupId() : "";
        // The entry and its position are appended to the parent context, and the reply is shown in
        // this extended context.
        final BrowseContext browseContext = parentContext.withEntry(entry, position);
        if (callback != null) {
            callback.onBusyChanged(true);
        }
        NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
        // The request targets the zone's id and the entry's object id. The response callback is
        // registered before sendRequest is called.
        Request request = client.getRequestFactory().actionRequest(zone.getConfig().zoneId, entry.getObjectId(), groupId, browseContext);
        client.addCallback(request, new ServiceClient.ResponseCallback.DefaultResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (callback != null) {
                    callback.onBusyChanged(false);
                }
                // The reply is shown with position 0 rather than the tapped position. onResult
                // comes after the UI has handled the reply.
                showResponse(actionName, activity, zone, response, browseContext, 0);
                if (callback != null) {
                    callback.onResult(response);
                }
            }
        });
        client.sendRequest(request);	
	}	
    
    public static boolean dispatchAction(String actionName, Activity activity, final Zone zone,
                                         final BrowseContext browseContext, final int browsePosition,
                                         final QueryResponseEntry entry, final QueryResponseEntry rootEntry,
                                         View view, final ActionCallback callback) {
        boolean wasAccepted = false;
        // Returns false without acting when the host is gone or finishing, the zone is incomplete
        // (after a toast), or the entry is disabled.
        if (activity != null && !activity.isFinishing()) {
            if (!Zone.isComplete(zone)) {
                ToastUtils.showToast(activity, R.string.zone_offline_error, Toast.LENGTH_LONG);
                return false;
            }
            if (entry.isDisabled()) {
                return false;
            }
            // Tapping an audio item whose URI is already playing simply closes the modal dialog.
            if (activity instanceof ModalDialogActivity && DidlTypes.isAudioItem(entry.getUpnpClass()) && NuvoApplication.getInstance().getPlayingUris().contains(entry.getResourceUri())) {
                activity.finish();
                return false;
            }
            // Only the first matching handler runs. A playable container, for example, reaches the
            // playable handler and never the container handler further down.
            for (MenuAction action : actions) {
                if (!action.matches(actionName, entry)) {
                    continue;
                }
                wasAccepted = action.execute(actionName, activity, zone, browseContext, browsePosition, entry, rootEntry, view, callback);
                break;
            }
        }
        return wasAccepted;
	}

    static {

        // Context containers open a context menu. Menu errors are shown only when the message is
        // non-empty, for example "Busy : 3".
        actions.add(new MenuAction() {
            @Override
            public boolean matches(String actionName, QueryResponseEntry entry) {
                return DidlTypes.isContextContainer(entry.getUpnpClass());
            }

            @Override
            public boolean execute(String actionName, Activity activity, Zone zone, BrowseContext browseContext, int browsePosition, QueryResponseEntry selectedEntry, QueryResponseEntry rootEntry,View view, ActionCallback callback) {
                ContextMenuDialog.show(browseContext, selectedEntry, browsePosition, zone, activity, new ContextMenuDialog.MenuListener() {
                    @Override
                    public boolean isAvailable() {
                        // The menu is shown only while the host activity is not finishing.
                        return !activity.isFinishing();
                    }

                    @Override
                    public void onReady() {
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (!TextUtils.isEmpty(message)) {
                            AlertDialogUtils.showAlertDialog(activity, NuvoAlertDialogBuilder.DialogKind.ERROR, message + " : " + code);
                        }
                    }
                }, false);
                return false;
             }
        });

        actions.add(new MenuAction() {
            @Override
            public boolean matches(String actionName, QueryResponseEntry entry) {
                // Web items open their resource URI in whatever app handles ACTION_VIEW. An empty
                // URI does nothing.
                return DidlTypes.isWwwItem(entry.getUpnpClass());
            }

            @Override
            public boolean execute(String actionName, Activity activity, Zone zone, BrowseContext browseContext, int browsePosition, QueryResponseEntry selectedEntry, QueryResponseEntry rootEntry, View view, ActionCallback callback) {
               String uri = selectedEntry.getResourceUri();
                if (!TextUtils.isEmpty(uri)) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                }
                return false;
            }
        });

        actions.add(new MenuAction() {
            @Override
            public boolean matches(String actionName, QueryResponseEntry entry) {
                return DidlTypes.isAlertContainer(entry.getUpnpClass());
            }

            @Override
            public boolean execute(String actionName, Activity activity, Zone zone, BrowseContext browseContext, int browsePosition, QueryResponseEntry selectedEntry, QueryResponseEntry rootEntry, View view, ActionCallback callback) {
                new ContentActionDialog(activity, zone, browseContext, selectedEntry, browsePosition);
                return false;
            }
        });

        actions.add(new MenuAction() {

            @Override
            public boolean matches(String actionName, QueryResponseEntry entry) {
                // Add-component entries start setup for the zone with request code 0.
                return ZoneUtils.isAddComponentEntry(entry);
            }

            @Override
            public boolean execute(String actionName, Activity activity, Zone zone, BrowseContext browseContext, int browsePosition, QueryResponseEntry selectedEntry, QueryResponseEntry rootEntry, View view, ActionCallback callback) {
                SetupActivity.start(activity, 0, zone, selectedEntry);
                return false;
            }
        });

        actions.add(new MenuAction() {

            @Override
            public boolean matches(String actionName, QueryResponseEntry entry) {
                return DidlTypes.isSpecialEntry(entry);
            }

            @Override
            public boolean execute(String actionName, Activity activity, Zone zone, BrowseContext browseContext, int browsePosition, QueryResponseEntry selectedEntry, QueryResponseEntry rootEntry, View view, ActionCallback callback) {
                ModalDialogActivity.show(activity, zone, browseContext, selectedEntry, browsePosition);
                return false;
            }
        });

        actions.add(new MenuAction() {

            @Override
            public boolean matches(String actionName, QueryResponseEntry entry) {
                // Playable entries are only navigated to when the host is a NavigationActivity;
                // other hosts ignore the tap.
                return entry.isPlayable();
            }

            @Override
            public boolean execute(String actionName, Activity activity, Zone zone, BrowseContext browseContext, int browsePosition, QueryResponseEntry selectedEntry, QueryResponseEntry rootEntry, View view, ActionCallback callback) {
                if (activity instanceof NavigationActivity) {
                    ((NavigationActivity) activity).openEntry(browseContext, selectedEntry, browsePosition, true, NavigationActivity.FragmentTransition.OPEN);
                }
                return false;
            }
        });

        actions.add(new MenuAction() {

            @Override
            public boolean matches(String actionName, QueryResponseEntry entry) {
                // Action items go to the service as an action request, and the caller's callback
                // follows its busy state and reply.
                return DidlTypes.isActionItem(entry.getUpnpClass());
            }

            @Override
            public boolean execute(String actionName, Activity activity, Zone zone, BrowseContext browseContext, int browsePosition, QueryResponseEntry selectedEntry, QueryResponseEntry rootEntry, View view, ActionCallback callback) {
                ContextMenuActions.sendAction(actionName, activity, zone, browseContext, browsePosition, selectedEntry, callback);
                return false;
            }

        });


        actions.add(new MenuAction() {

            @Override
            public boolean matches(String actionName, QueryResponseEntry entry) {
                // Audio items are excluded here. Enum entries open a value picker, and other
                // browsable containers open as a new screen in a NavigationActivity.
                return DidlTypes.isBrowsableContainer(entry) && 
                      !DidlTypes.isAudioItem(entry.getUpnpClass());
            }

            @Override
            public boolean execute(String actionName, Activity activity, Zone zone, BrowseContext browseContext, int browsePosition, QueryResponseEntry selectedEntry, QueryResponseEntry rootEntry, View view, ActionCallback callback) {
	 			if(QueryFactory.isEnum(selectedEntry)) {
	 				EnumPickerLauncher.show(activity, browseContext, selectedEntry, browsePosition);
				}					 
                else if (activity instanceof NavigationActivity) {
                    ((NavigationActivity) activity).openEntry(browseContext, selectedEntry, browsePosition, true, NavigationActivity.FragmentTransition.OPEN);
                }
                return false;
            }
        });

        actions.add(new MenuAction() {
             @Override
            public boolean matches(String actionName, QueryResponseEntry entry) {
                // Last resort for containers, and the only handler that can return true. It plays
                // the selected entry in the currently selected zone, not the zone that was passed
                // in.
                return entry.isContainer();
            }
			
            @Override
            public boolean execute(String actionName, final Activity activity, Zone zone, final BrowseContext browseContext, int browsePosition, final QueryResponseEntry selectedEntry, final QueryResponseEntry rootEntry, View view, ActionCallback callback) {    
				zone = NuvoApplication.getInstance().getSelectedZone();
                if(!Zone.isComplete(zone)) {
                    return false;
                }
                final AvTransportService status = zone.getStatus(); 
                // A timeout monitor keyed by the selected URI is set app-wide and attached to a
                // spinner row, so that row can show progress until the reply arrives.
                final NuvoTimeoutMonitor selectedTimeoutMonitor = new NuvoTimeoutMonitor(selectedEntry.getResourceUri()); 
                NuvoApplication.setTimeoutMonitor(selectedTimeoutMonitor); 
                if (view instanceof LibraryItemWithSpinner) {
                    LibraryItemWithSpinner spinner = (LibraryItemWithSpinner) view;
                    spinner.setTimeoutMonitor(selectedTimeoutMonitor);
                }

                // The request receives the position plus one, so row 0 is sent as 1.
                browsePosition++;
				NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub(); 
			    // Both the root container and the selected entry are sent with their URIs and
			    // DIDL, together with the transport state read from the zone's status.
			    Request request = client.getRequestFactory().setPlayUriExtendedRequest(status.zoneId, status.state, rootEntry.getResourceUri(), rootEntry.getDidlXml(), selectedEntry.getResourceUri(), selectedEntry.getDidlXml(), browsePosition); 
                client.addCallback(request, new ServiceClient.ResponseCallback.DefaultResponseCallback(){
                    @Override
                    public void onResponse(Response response) {
                        // Replies arriving after the host has started finishing are dropped,
                        // including for the timeout monitor.
                        if (activity.isFinishing()) {
                            return;
                        }
                        selectedTimeoutMonitor.onServiceEvent(response);
                        // On phones only, a completed action opens the player screen with request
                        // code 5789.
                        if (!NuvoApplication.getInstance().isTablet() && response instanceof ActionCompleteEvent){
                            Player.startPlayer(activity, 5789); // launch player when playing item
                        }
                    }
                });
                client.sendRequest(request); 
                return true; //handled
            }
        });
    }
}

/*
 * A fragment that lays out the app's zones in two grids, rebuilding their adapters whenever zone
 * or group state changes while the fragment is resumed. Zone and group listeners schedule a
 * refresh through a delayed task, and refreshZones pulls a filtered, sorted zone list from
 * collectZones. Taps either send a tap request for the zone or ask the group manager to build a
 * new node from it. The context menu offers the same node creation or adding the zone to an
 * existing node. A drag-and-drop receiver ungroups zones or nodes dropped onto this view, and on
 * tablets a GroupWaiter delays the dashboard panel animation until a newly created group is
 * reported available.
 */
package com.zenlabex.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.request.group.GroupIdRequest;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.DashboardActivity;
import com.zenlabex.android.ui.LibraryActivity;
import com.zenlabex.android.ui.widgets.NodeView;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.ui.widgets.ZoneView;
import com.zenlabex.android.ui.widgets.dragndrop.DashboardDragAndDropIntent;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropReceiver;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropSource;
import com.zenlabex.android.ui.widgets.dragndrop.ZoneGridView;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.DelayedTask;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ViewUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneInfoService;
import com.zenlabex.android.zones.ZoneManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import us.bridanix.android.R;

/**
 * Displays a grid of Zone objects.
 */
@SuppressWarnings("MagicNumber")
public class ZoneGrid extends BaseZoneFragment implements ZoneManager.ZoneChangeListener, GroupManager.GroupChangeListener {
    private static final String TAG = LogUtils.truncateTag("ZoneGrid");

    /**
     * Header and grid views are assigned in onCreateView and must exist before refreshZones or
     * setDropHighlight runs.
     */
    private TextView soundbarsHeader;
    private ZoneGridView soundbarsGrid;
    private TextView playersHeader;
    private ZoneGridView playersGrid;

    private DelayedTask refreshThrottle = new DelayedTask(new Handler(), 250) {
        @Override
        protected void performTask() {
            // Runs the refresh only while an activity is attached and not finishing, so a task
            // that fires after detachment touches no views.
            if (getActivity() != null && !getActivity().isFinishing()) {
                refreshZones();
            }
        }
    };

    private ZoneGridView.ZoneTapListener tapListener = new ZoneGridView.NoOpTapListener() {
        @Override
        public boolean onZoneDoubleTap(ZoneView zoneView) {
            // While a drag is in progress the gesture is consumed (true) without acting; otherwise
            // the result of dispatchTap tells the grid whether the tap was used.
            return DragAndDropSource.dragging || dispatchTap(zoneView.getZone(), 2);
        }

        @Override
        public boolean onZoneLongPress(ZoneView zoneView) {
            Log.d(TAG, String.format("%s.onLongPress(%s)", ZoneGrid.this.getClass().getSimpleName(), zoneView));

            if (DragAndDropSource.dragging) {
                return true;
            }

            // The context menu is opened on the zone's own grid; with no grid the press is
            // reported as not handled.
            GridView gridView = zoneView != null ? zoneView.getGridView() : null;
            if (gridView != null) {
                gridView.showContextMenuForChild(zoneView);
            }
            return gridView != null;
        }

        @Override
        public boolean onZoneSingleTap(ZoneView zoneView) {
            return DragAndDropSource.dragging || dispatchTap(zoneView.getZone(), 1);
        }
    };

    /**
     * Backs one grid with a copy of a zone list, so later changes to the caller's list do not
     * reach a grid already showing it.
     */
    private class ZoneAdapter extends BaseAdapter {
        final ArrayList<Zone> items;

        public ZoneAdapter(List<Zone> zones) {
            // Defensive copy of the given list
            items = new ArrayList<Zone>(zones);
        }

        /**
         * Returns false because isEnabled differs per item, which tells the AdapterView to ask
         * isEnabled for each position.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Zone getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are plain positions, so they are only stable while the adapter's copy is
            // unchanged; refreshZones makes a new adapter rather than editing one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return ZoneView.createOrReuseView(TAG, getActivity(), getItem(position), convertView, ZoneView.Mode.Grid);
        }

        @Override
        public boolean isEnabled(int position) {
            // A null or unusable zone is disabled, so the grid does not treat it as selectable.
            final Zone zone = getItem(position);
            return zone != null && zone.isUsable();
        }
    }

    /**
     * Waits for a newly selected group to become available before animating the dashboard panel,
     * giving up after a timeout; only one instance is kept, in groupWaiter.
     */
    private class GroupWaiter extends BroadcastReceiver implements Runnable {
        private final Handler handler = new Handler();
        private final String groupId;

        GroupWaiter(String groupId) {
            this.groupId = groupId;

            // A non-hidden master group on the selected zone means the group is already usable, so
            // the wait is skipped.
            Zone.GroupInfo group = null;
            Zone zone = NuvoApplication.getInstance().getSelectedZone();
            if (zone != null) {
                group = zone.getMasterGroup();
                if (group != null && group.isHidden()) {
                    group = null;
                }
            }

            if (group != null) {
                LogUtils.isLoggable(TAG, Log.VERBOSE);
                ((DashboardActivity) getActivity()).animateDashboardPanel(true, true);
                // The field is cleared in a posted runnable, not directly, because the caller
                // assigns groupWaiter only after this constructor returns and would otherwise
                // overwrite the null.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        groupWaiter = null;
                    }
                });
            } else {
                LogUtils.isLoggable(TAG, Log.VERBOSE);
                IntentFilter filter = new IntentFilter();
                filter.addAction("nuvo.selected_group.available");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this, filter);
                // The waiter is its own timeout: after 5000 milliseconds run() fires and stops
                // waiting without animating.
                handler.postDelayed(this, 5000L);
            }
        }

        /**
         * Undoes both registrations made in the constructor and drops the fragment's reference;
         * calling it on a waiter that never registered its receiver is still reached from
         * onSuccess and onRelease.
         */
        public void cancelWait() {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
            handler.removeCallbacks(this);
            groupWaiter = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String nowAvailableGroupId = intent.getStringExtra("NuvoApplication.selectedGroupId");
            // Broadcasts for any other group id are ignored; equals on a missing extra returns
            // false, so those are ignored too.
            if (groupId.equals(nowAvailableGroupId)) {
                LogUtils.isLoggable(TAG, Log.VERBOSE);
                ((DashboardActivity) getActivity()).animateDashboardPanel(true, true);
                cancelWait();
            }
        }

        @Override // Runnable method
        public void run() {
            LogUtils.isLoggable(TAG, Log.VERBOSE);
            cancelWait();
        }
    }

    /**
     * At most one pending wait at a time; onSuccess cancels the old one before creating a new one,
     * and onRelease cancels it on teardown.
     */
    private GroupWaiter groupWaiter = null;

    private GroupManager.GroupCallback groupCallback = new GroupManager.GroupCallback() {
        @Override
        public void onError(int status, String message) {

        }

        @Override
        public void onSuccess(String newNodeId) {
            // The new node is selected first, then phones open the library screen while tablets in
            // the dashboard wait for the group before animating the panel.
            NuvoApplication.getInstance().selectGroup(newNodeId);
            if (!NuvoApplication.getInstance().isTablet()) {
                LibraryActivity.start(getActivity(), 0, null);
            } else if (getActivity() instanceof DashboardActivity && NuvoApplication.getInstance().isTablet()) {
                if (groupWaiter != null) {
                    groupWaiter.cancelWait();
                }
                groupWaiter = new GroupWaiter(newNodeId);
            }
        }
    };

    private DragAndDropReceiver<?> dragListener = new DragAndDropReceiver<DashboardDragAndDropIntent>("dashboard.Drag_and_drop") {
        @Override
        protected void onDragStarted(DashboardDragAndDropIntent intent) {
            Point dragPoint = intent.getDragPoint();
            View targetView = intent.getTargetView();
            // The highlight is shown only when the drag point falls inside this fragment's view.
            boolean haveDropSupport = ViewUtils.containsPoint(getView(), dragPoint.x, dragPoint.y);

            setDropHighlight(haveDropSupport);
        }

        @Override
        protected boolean shouldCancel(DashboardDragAndDropIntent intent) {

            Point dragPoint = intent.getDragPoint();
            View targetView = intent.getTargetView();

            boolean activate = false;
            // Dropping a zone here removes it from the node that holds it, and deletes that node
            // when the zone was its last. Dropping a node removes each of its zones and only then
            // deletes the node, so the node is empty when DELETE_NODE is queued. Any other target
            // returns false and leaves the highlight as it is.
            if (targetView instanceof ZoneView) {
                Zone zone = intent.getSourceZone();

                GroupManager groupManager = NuvoApplication.getInstance().getServiceHub().getGroupManager();
                // The drop counts only when it lands inside this fragment's view; a drop elsewhere
                // leaves activate false but still clears the highlight.
                if (zone != null && ViewUtils.containsPoint(getView(), dragPoint.x, dragPoint.y)) {
                    ZoneGroup node = groupManager.findNodeForZone(zone);
                    if (node != null) {
                        groupManager.enqueueOperation(GroupManager.GroupOperationType.REMOVE_ZONE_FROM_NODE, node, zone);
                        // A size of 1 means the dragged zone is the node's only zone, so removing
                        // it leaves the node empty.
                        if (node.getZones().size() == 1) {
                            groupManager.enqueueOperation(GroupManager.GroupOperationType.DELETE_NODE, node, null);
                        }
                        activate = true;
                    }
                }
            } else if (targetView instanceof NodeView) {
                ZoneGroup node = intent.getSourceNode();

                GroupManager groupManager = NuvoApplication.getInstance().getServiceHub().getGroupManager();
                if (node != null && ViewUtils.containsPoint(getView(), dragPoint.x, dragPoint.y)) {
                    for (Zone zone : node.getZones()) {
                        groupManager.enqueueOperation(GroupManager.GroupOperationType.REMOVE_ZONE_FROM_NODE, node, zone);
                    }
                    groupManager.enqueueOperation(GroupManager.GroupOperationType.DELETE_NODE, node, null);
                    activate = true;
                }
            } else {
                return false;
            }
            setDropHighlight(false);
            return activate;
        }
    };

    @Override // Fragment override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        setDropHighlight(false);
        // Registered once the activity exists, paired with unregister in onRelease; the highlight
        // is cleared first so the view starts with no background color.
        dragListener.register(getActivity());
    }

    private void refreshZones() {
        LogUtils.isLoggable(TAG, Log.VERBOSE);

        // Every refresh builds new adapters from a fresh collectZones result, so no grid keeps a
        // stale list.
        Collection<Zone> zones = collectZones();

        // All zones go to the players grid; the soundbars list stays empty
        List<Zone> soundbars = new ArrayList<Zone>();
        List<Zone> players = new ArrayList<Zone>();
        for (Zone zone : zones) {
            players.add(zone);
        }

        // With the soundbars list empty both headers evaluate to GONE; headers appear only when
        // both lists have zones.
        soundbarsHeader.setVisibility(soundbars.isEmpty() || players.isEmpty() ? View.GONE : View.VISIBLE);
        soundbarsGrid.setVisibility(soundbars.isEmpty() ? View.GONE : View.VISIBLE);
        // An empty list sets a null adapter instead of an empty one, and the grid is hidden as
        // well.
        soundbarsGrid.setAdapter(soundbars.isEmpty() ? null : new ZoneAdapter(soundbars));

        playersHeader.setVisibility(soundbars.isEmpty() || players.isEmpty() ? View.GONE : View.VISIBLE);
        playersGrid.setVisibility(players.isEmpty() ? View.GONE : View.VISIBLE);
        playersGrid.setAdapter(players.isEmpty() ? null : new ZoneAdapter(players));
    }

    /**
     * Collects the zones to show in the grid, sorted.
     *
     * @return zones
     */
    private Collection<Zone> collectZones() {
        ArrayList<Zone> result = new ArrayList<Zone>();

        NuvoApplication app = NuvoApplication.getInstance();
        NuvoServiceClient hub = app.getServiceHub();
        final boolean debug = app.isDebugEnabled();
        ZoneManager zoneManager = hub.getZoneManager();

        // Debug mode shows all connected zones; otherwise only the zone manager's slave zones are
        // considered.
        Collection<Zone> zones = debug ? zoneManager.getConnectedZones() : zoneManager.getSlaveZones();
        for (Zone zone : zones) {
            // A zone is shown when it has no member group, when that group's id does not resolve
            // through app.findZone, or when it has a pending update while inactive; grouped zones
            // otherwise stay out of this grid.
            Zone.GroupInfo masterGroup = zone.getMemberGroup();

            if (masterGroup == null) {
                result.add(zone);
            } else if (app.findZone(masterGroup.getId()) == null) {
                result.add(zone);
            } else if (zone.hasPendingUpdate() && !zone.isActive()) {
                result.add(zone);
            }
        }

        // Sorting happens after filtering so both grids receive zones in comparator order.
        Collections.sort(result, new Zone.ZoneComparator(true));

        return result;
    }

    /**
     * Whether or not the given zone is enabled enough to respond to a gesture
     */
    private boolean isTappable(Zone zone) {
        // Zone.isComplete is checked before zone.isUsable, so a zone that fails the first check is
        // never asked the second.
        return Zone.isComplete(zone) && zone.isUsable();
    }

    private boolean dispatchTap(Zone zone, int tapCount) {
        if (isTappable(zone)) {
            // Zones with a tap action update send the tap count to the service; without one only a
            // single tap creates a new node, and a double tap returns false.
            if (zone.hasTapActionUpdate()) {
                return sendZoneCommand(zone, tapCount);
            } else if (tapCount == 1) {
                return startNewNodeFromZone(zone);
            }
        }
        return false;
    }

    private boolean startNewNodeFromZone(Zone zone) {
        if (!isTappable(zone)) {
            return false;
        }

        // Create a new node for the given zone
        GroupManager groupManager = NuvoApplication.getInstance().getServiceHub().getGroupManager();
        // The single NEW_NODE_FROM_ZONE operation is wrapped in a transaction ended with the
        // activity; groupCallback then selects the resulting node.
        groupManager.beginTransaction();
        groupManager.enqueueOperationWithCallback(GroupManager.GroupOperationType.NEW_NODE_FROM_ZONE, null, zone, groupCallback);
        groupManager.endTransaction(getActivity());
        return true;
    }

    private boolean sendZoneCommand(Zone zone, int tapCount) {
        if (!isTappable(zone)) {
            return false;
        }

        NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();
        Request request;
        // A tap count of 2 builds a double-tap request; any other count builds a single-tap
        // request.
        if (tapCount == 2) {
            request = hub.getRequestFactory().doubleTapRequest(zone.getId());
        } else {
            request = hub.getRequestFactory().tapRequest(zone.getId());
        }

        // The callback is attached before sendRequest so it is in place by the time a response
        // comes back.
        hub.addCallback(request, new ServiceClient.ResponseCallback.DefaultResponseCallback() {
            @Override
            public void onResponse(Response response) {
                super.onResponse(response);
                if (response instanceof GroupIdRequest) {
                    GroupIdRequest groupIdRequest = (GroupIdRequest) response;
                    String groupId = groupIdRequest.getGroupId();
                    // A group id in the response takes the same path as a newly created node,
                    // including selection and the tablet wait.
                    groupCallback.onSuccess(groupId);
                } else if (response instanceof ErrorEvent) {
                    ErrorEvent errorEvent = (ErrorEvent) response;
                    // Error responses are shown to the user in an error dialog with the service's
                    // message.
                    AlertDialogUtils.showAlertDialog(getActivity(),
                            NuvoAlertDialogBuilder.DialogKind.ERROR,
                            errorEvent.getErrorMessage());
                }
            }
        });

        hub.sendRequest(request);
        return true;
    }

    private void setDropHighlight(boolean isTargetView) {
        // A color of 0 is fully transparent, so clearing the highlight removes the background
        // color entirely.
        int backgroundColor = 0;

        if (isTargetView) {
            backgroundColor = getResources().getColor(R.color.nuvo_action_highlight);
        }
        getView().setBackgroundColor(backgroundColor);
    }

    @Override // Fragment override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View result = inflater.inflate(R.layout.zone_grid_fragment, container, false);
        soundbarsHeader = (TextView) result.findViewById(R.id.soundbars_header);
        soundbarsGrid = (ZoneGridView) result.findViewById(R.id.soundbars_grid);
        // Both grids register for the context menu and share the same tap listener, so soundbars
        // and players behave alike.
        registerForContextMenu(soundbarsGrid);
        soundbarsGrid.setOnTapListener(tapListener);

        playersHeader = (TextView) result.findViewById(R.id.players_header);
        playersGrid = (ZoneGridView) result.findViewById(R.id.players_grid);
        registerForContextMenu(playersGrid);
        playersGrid.setOnTapListener(tapListener);
        return result;
    }

    @Override // BaseZoneFragment override
    protected void onRelease() {
        super.onRelease();
        // Unregisters the drag receiver registered in onActivityCreated and cancels any pending
        // group wait so no broadcast or timeout reaches a released fragment.
        dragListener.unregister(getActivity());
        if (groupWaiter != null) {
            groupWaiter.cancelWait();
            groupWaiter = null;
        }

    }

    /************************************************************************************************
     * ZoneManager.ZoneChangeListener implementation
     ***********************************************************************************************/

    @Override
    public void onZoneChanged(Zone zone, Bundle changes) {
        // A null zone always schedules a refresh; otherwise a refresh happens only when the change
        // bundle holds one of the five keys shown in the grid, and a null bundle with a non-null
        // zone is ignored.
        if (zone == null ||
                changes != null &&
                        (changes.containsKey(ZoneInfoService.TITLE) || changes.containsKey(ZoneInfoService.ICON) ||
                                changes.containsKey(ZoneInfoService.AUDIO_INPUT) || changes.containsKey(ZoneInfoService.POWER_STATE) ||
                                changes.containsKey(ZoneInfoService.UPDATE_STATE))) {
            refreshThrottle.schedule();
        }
    }

    @Override // GroupManager.GroupChangeListener
    public void onChanged() {
        // Group changes can move zones in or out of the grid, so the grid refreshes and the
        // dashboard's control bar icon is updated too.
        refreshThrottle.schedule();
        if (getActivity() instanceof DashboardActivity) {
            ((DashboardActivity) getActivity()).refreshControlBarIcon();
        }
    }

    @Override // Fragment override
    public void onPause() {
        super.onPause();
        // Listeners live only between onResume and onPause, and any refresh still pending is
        // cancelled here.
        NuvoApplication.getInstance().getServiceHub().getZoneManager().removeZoneListener(this);
        NuvoApplication.getInstance().getServiceHub().getGroupManager().removeListener(this);
        refreshThrottle.cancel();
    }

    @Override // Fragment override
    public void onResume() {
        super.onResume();
        NuvoApplication.getInstance().getServiceHub().getZoneManager().addZoneListener(this);
        NuvoApplication.getInstance().getServiceHub().getGroupManager().addListener(this);
        // Refreshes on resume because changes that happened while paused produced no listener
        // calls.
        refreshThrottle.run();
    }

    /************************************************************************************************
     * Fragment override to support creating a Context Menu on a ZoneView
     ***********************************************************************************************/

    @Override // Fragment override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Zone zone = null;
        // The menu is built only when the grid reports the enter key down and the menu info is
        // adapter info; otherwise it stays empty apart from what the superclass adds.
        if (((ZoneGridView) v).isEnterKeyDown() && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            View targetView = info.targetView;
            if (targetView instanceof ZoneView) {
                ZoneView zv = (ZoneView) targetView;
                zone = (Zone) zv.getTag();
                menu.setHeaderTitle(getString(R.string.dashboard_context_menu_zone_title, zone.getTitle()));
                String title = getString(R.string.dashboard_context_menu_zone_create);
                // The create entry uses the fragment's hashCode as its id, and each node entry
                // uses that node's hashCode, which is how onContextItemSelected tells them apart.
                menu.add(Menu.NONE, hashCode(), Menu.NONE, title);

                GroupManager groupManager = NuvoApplication.getInstance().getServiceHub().getGroupManager();
                for (int n = 0; n < groupManager.getNodeCount(); n++) {
                    ZoneGroup node = groupManager.getNode(n);
                    title = getString(R.string.dashboard_context_menu_zone_add, node.getTitle());
                    menu.add(Menu.NONE, node.hashCode(), Menu.NONE, title);
                }
            }
        }
    }

    @Override // Fragment override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            View targetView = info.targetView;
            if (targetView instanceof ZoneView) {
                ZoneView zv = (ZoneView) targetView;
                Zone zone = (Zone) zv.getTag();

                GroupManager groupManager = NuvoApplication.getInstance().getServiceHub().getGroupManager();
                groupManager.beginTransaction();
                // The selected id is compared to the fragment's hashCode first, then to every
                // current node's hashCode; each node that matches gets an ADD_ZONE_TO_NODE
                // operation.
                if (item.getItemId() == hashCode()) {
                    groupManager.enqueueOperation(GroupManager.GroupOperationType.NEW_NODE_FROM_ZONE, null, zone);
                    handled = true;
                } else {
                    for (ZoneGroup g : groupManager.getNodes()) {
                        if (g.hashCode() == item.getItemId()) {
                            groupManager.enqueueOperation(GroupManager.GroupOperationType.ADD_ZONE_TO_NODE, g, zone);
                            handled = true;
                        }
                    }
                }
                // The transaction is ended whether or not any operation was queued, and an
                // unmatched item falls through to the superclass.
                groupManager.endTransaction(getActivity());

                if (handled) {
                    return handled;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

}

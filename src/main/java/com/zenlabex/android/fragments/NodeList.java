/*
 * Shows each zone group (node) from the group manager as a NodeView stacked in one container, and
 * turns node clicks, zone taps, context-menu picks and drops on the empty-image area into
 * group-manager operations or service requests. Group-manager change notifications go through a
 * delayed task that rebuilds the whole list from a fresh NodeAdapter snapshot. Selected-group
 * broadcasts only refresh the existing views in place. refreshNodeViews carries decoded album art
 * across rebuilds by key and recycles what no new view claims. The listener, receiver and drag
 * target registered in onActivityCreated are removed in onRelease.
 */
package com.zenlabex.android.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.grouping.GroupManager.GroupChangeListener;
import com.zenlabex.android.grouping.GroupManager.GroupOperationType;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient.ResponseCallback.DefaultResponseCallback;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.DashboardActivity;
import com.zenlabex.android.ui.LibraryActivity;
import com.zenlabex.android.ui.Player;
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
import com.zenlabex.android.zones.ZoneManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import us.bridanix.android.R;

/**
 * Serves as the click listener for every NodeView it adds and as the change listener registered
 * with the group manager.
 */
public class NodeList extends BaseZoneFragment implements View.OnClickListener, GroupChangeListener {

    private static final String TAG = LogUtils.tagFor(NodeList.class);
    private View emptyImage;

    /**
     * Snapshot of the group manager's nodes taken when the adapter is built, so later changes are
     * not seen; each refresh therefore constructs a new adapter. It is used only as a view factory
     * by refreshNodeViews and is never attached to a list widget.
     */
    private class NodeAdapter extends BaseAdapter {

        final ArrayList<ZoneGroup> nodes;

        public NodeAdapter() {
            final GroupManager groupManager = NuvoApplication.getInstance().getServiceHub().getGroupManager();
            // A new list is made so the sort below does not reorder the manager's own collection.
            nodes = new ArrayList<ZoneGroup>(groupManager.getNodes());
            // Positions used by getItem and getItemId refer to this sorted order, which follows
            // ZoneGroupComparator with its flag set to false.
            Collections.sort(nodes, new ZoneGroup.ZoneGroupComparator(false));
        }

        @Override
        public int getCount() {
            return nodes.size();
        }

        @Override
        public ZoneGroup getItem(int position) {
            return nodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it is meaningful only within one adapter instance.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NodeView nodeView;
            // refreshNodeViews always passes null here, so in practice a new NodeView is created
            // for every row.
            if (convertView instanceof NodeView) {
                nodeView = (NodeView) convertView;
            } else {
                nodeView = new NodeView(getActivity());
            }
            ZoneGroup item = getItem(position);
            nodeView.bindNode(item);
            // Registration lets a long press reach onCreateContextMenu, which, like onClick, reads
            // the view's tag as a ZoneGroup.
            registerForContextMenu(nodeView);
            return nodeView;
        }
    }

    /**
     * Holds only NodeView children; groupReceiver and refreshNodeViews cast every child to
     * NodeView without checking.
     */
    private ViewGroup nodeContainer;
    private Handler handler = new Handler();
    /**
     * Runs performTask on handler after the 250 delay handed to DelayedTask; onChanged schedules
     * it and onRelease cancels it.
     */
    private DelayedTask refreshDebouncer = new DelayedTask(handler, 250) {
        @Override
        protected void performTask() {
            // The task may fire after the fragment has lost its activity, so it does nothing
            // unless a live, non-finishing activity is present.
            if (getActivity() != null && !getActivity().isFinishing()) {
                refreshNodeViews(new NodeAdapter());
            }
        }
    };

    private BroadcastReceiver groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) {
                return;
            }
            if(getActivity().isFinishing()) {
                return;
            }
            // A selection change only alters how existing nodes look, so each view is refreshed in
            // place instead of rebuilding the list.
            for (int i = 0; i < nodeContainer.getChildCount(); i++) {
                NodeView child = (NodeView) nodeContainer.getChildAt(i);
                child.refreshNode();
            }
        }
    };

    /**
     * Runs a one-operation transaction on the group manager: begin, enqueue REMOVE_ZONE_FROM_NODE
     * for this node and zone, then end with the activity.
     */
    private void removeZoneFromNode(ZoneGroup node, Zone zone) {
        NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
        GroupManager registry = serviceClient.getGroupManager();
        registry.beginTransaction();
        registry.enqueueOperation(GroupOperationType.REMOVE_ZONE_FROM_NODE, node, zone);
        registry.endTransaction(getActivity());
    }

    private void deleteNode(ZoneGroup node) {
        NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
        GroupManager registry = serviceClient.getGroupManager();
        registry.beginTransaction();
        // Same transaction shape as removeZoneFromNode; the zone argument is null because the
        // whole node is removed.
        registry.enqueueOperation(GroupOperationType.DELETE_NODE, node, null);
        registry.endTransaction(getActivity());
    }

    // tapType is 2 for a double tap, 1 for a single tap
    private boolean dispatchZoneRequest(Zone zone, int tapType) {
        // A request goes out only for a complete, active zone that has a tap action update;
        // otherwise nothing is sent and false goes back to the tap listener.
        boolean supported = Zone.isComplete(zone) && zone.isActive() && zone.hasTapActionUpdate();
        if (supported) {
            final NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
            final Request request;
            // Any tapType other than 2 is sent as a single tap.
            if (tapType == 2) {
                request = serviceClient.getRequestFactory().doubleTapRequest(zone.getId());
            } else {
                request = serviceClient.getRequestFactory().tapRequest(zone.getId());
            }
            // The callback is added before sendRequest so it is in place when the response
            // returns; an ErrorEvent response is shown as an error alert.
            serviceClient.addCallback(request, new DefaultResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    super.onResponse(response);
                    if (response instanceof ErrorEvent) {
                        ErrorEvent errorEvent = (ErrorEvent) response;
                        AlertDialogUtils.showAlertDialog(getActivity(), NuvoAlertDialogBuilder.DialogKind.ERROR, errorEvent.getErrorMessage());
                    }
                }
            });
            serviceClient.sendRequest(request);
        }
        return supported;
    }

    /**
     * While a drag is in progress, each handler returns true at once and does nothing else, so
     * finishing a drag does not also act as a tap.
     */
    private ZoneGridView.ZoneTapListener tapListener = new ZoneGridView.NoOpTapListener() {
        @Override
        public boolean onZoneSingleTap(ZoneView zoneView) {
            String.format("%s.onSingleTap: %s", getClass().getName(), zoneView);
            if (DragAndDropSource.dragging) {
                return true;
            }
            Zone zone = zoneView.getZone();
            // The request is sent first, and the node is opened whether or not a request went out;
            // the return value reflects only the request.
            boolean requestDispatched = dispatchZoneRequest(zone, 1);
            NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
            GroupManager groupManager = serviceClient.getGroupManager();
            // findNodeForZone may yield null, which openNode ignores.
            ZoneGroup node = groupManager.findNodeForZone(zoneView.getZone());
            openNode(node);
            return requestDispatched;
        }

        @Override
        public boolean onZoneDoubleTap(ZoneView zoneView) {
            String.format("%s.onDoubleTap: %s", getClass().getName(), zoneView);
            if (DragAndDropSource.dragging) {
                return true;
            }
            Zone zone = zoneView.getZone();
            return dispatchZoneRequest(zone, 2);
        }

        @Override
        public boolean onZoneLongPress(ZoneView zoneView) {
            String.format("%s.onLongPress(%s)", getClass().getName(), zoneView);
            if (DragAndDropSource.dragging) {
                return true;
            }
            LinearLayout nodeView = (zoneView != null) ? zoneView.getNodeView() : null;
            if (nodeView != null) {
                nodeView.showContextMenuForChild(zoneView);
            }
            // Reports false when the zone view has no node view to host the menu.
            return (nodeView != null);
        }
    };

    /**
     * Both branches style emptyImage; only the drawable differs between the focused and normal
     * look.
     */
    private void setDragHighlight(boolean highlight) {
        View targetView;
        int backgroundId;
        if (highlight) {
            targetView = emptyImage;
            backgroundId = R.drawable.dragging_area_focused;
        } else {
            targetView = emptyImage;
            backgroundId = R.drawable.dragging_area;
        }
        targetView.setBackgroundResource(backgroundId);
    }

    /**
     * Binds NewGroupDropTarget to this fragment's empty-image area, which both accepts the drop
     * and shows the highlight.
     */
    private final DragAndDropReceiver<?> dragListener = new NewGroupDropTarget() {
        @Override
        protected View getDropArea() {
            return emptyImage;
        }

        @Override
        protected void setDragHighlight(boolean highlight) {
            NodeList.this.setDragHighlight(highlight);
        }
    };

    /**
     * Handles drags on the "dashboard.Drag_and_drop" channel: a zone dropped inside the drop area
     * (the new-group area here, the phone's control bar too) becomes a new group. Only drags whose
     * target view is a ZoneView are acted on.
     */
    public abstract static class NewGroupDropTarget extends DragAndDropReceiver<DashboardDragAndDropIntent> {
        public NewGroupDropTarget() {
            super("dashboard.Drag_and_drop");
        }

        protected abstract View getDropArea();

        protected abstract void setDragHighlight(boolean highlight);

        @Override
        protected void onDragStarted(DashboardDragAndDropIntent dragIntent) {
            Point dropPoint = dragIntent.getDragPoint();
            boolean viewContainsPoint = false;
            // Drags whose target is not a ZoneView leave the highlight as it was.
            if (dragIntent.getTargetView() instanceof ZoneView) {
                // The highlight follows whether the current drag point lies inside the drop area.
                viewContainsPoint = ViewUtils.containsPoint(getDropArea(), dropPoint.x, dropPoint.y);
                setDragHighlight(viewContainsPoint);
            }
        }

        @Override
        protected boolean shouldCancel(DashboardDragAndDropIntent dragIntent) {
            Point dropPoint = dragIntent.getDragPoint();
            boolean shouldCancel = false;
            if (dragIntent.getTargetView() instanceof ZoneView) {
                Zone targetZone = null;
                targetZone = dragIntent.getSourceZone();
                NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
                GroupManager groupManager = serviceClient.getGroupManager();
                ZoneManager zoneManager = serviceClient.getZoneManager();
                // A new node is created only for a non-null dragged zone, dropped inside
                // the drop area, that the zone manager knows. Only that case returns true.
                if ((targetZone != null) && ViewUtils.containsPoint(getDropArea(), dropPoint.x, dropPoint.y)
                        && zoneManager.isKnownZone(targetZone)) {
                    // The node argument is null because the new node is made from the dragged
                    // zone.
                    groupManager.enqueueOperation(GroupOperationType.NEW_NODE_FROM_ZONE, null, targetZone);
                    shouldCancel = true;
                }
                // The highlight is cleared for every ZoneView drag at this point, whether or not a
                // node was created.
                setDragHighlight(false);
            }

            return shouldCancel;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.node_list_fragment, container, false);
        nodeContainer = (ViewGroup) rootView.findViewById(R.id.node_list);
        emptyImage = rootView.findViewById(R.id.empty_node_image);
        return rootView;
    }

    /**
     * Rebuilds the container while keeping decoded album art: bitmaps are detached from old views
     * into a map by key, reattached to new views with the same key, and any left over are
     * recycled. Example: old views keyed A and B and new views keyed A and C give A's bitmap to
     * the new A view, leave C without one, and recycle B's.
     */
    public void refreshNodeViews(NodeAdapter adapter) {
        Map<String, Bitmap> albumArtMap = new HashMap<String, Bitmap>();
        for (int i = 0; i < nodeContainer.getChildCount(); i++) {
            NodeView child = (NodeView) nodeContainer.getChildAt(i);
            String key = child.getAlbumArtKey();
            Bitmap bitmap = child.detachAlbumArtBitmap();
            // Views with an empty key or no bitmap add nothing to the map.
            if (!TextUtils.isEmpty(key) && bitmap != null) {
                albumArtMap.put(key, bitmap);
            }
            // Each old view is cleared before removeAllViews drops it from the container.
            child.clearNode();
        }
        nodeContainer.removeAllViews();
        // A null adapter leaves the container empty, and every kept bitmap then falls through to
        // the recycle loop.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            NodeView child = (NodeView) adapter.getView(i, null, nodeContainer);
            child.setOnClickListener(this);
            child.setOnTapListener(tapListener);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            nodeContainer.addView(child, param);
            String key = child.getAlbumArtKey();
            final Bitmap b = albumArtMap.get(key);
            if (b != null) {
                // Removing the entry keeps the bitmap from going to a second view with the same
                // key and from being recycled below.
                albumArtMap.remove(key);
                child.setAlbumArtBitmap(b);
            }
        }
        // release un-used bitmaps
        for (String key : albumArtMap.keySet()) {
            // Only bitmaps that no new view took remain in the map here.
            albumArtMap.get(key).recycle();
        }
    }
    /**
     * Ignores null nodes and nodes with no zones or no config. Otherwise it selects the group,
     * refreshes every node view so the selection shows, then on a phone starts Player when the
     * node has media or LibraryActivity when not, and on a tablet hosted by DashboardActivity
     * animates the dashboard panel.
     */
    public void openNode(ZoneGroup node) {
        if (node == null) {
            String message = "Invalid node from view: " + node;
            return;
        }
        if (node.getZones().isEmpty() || !node.hasConfig()) {
            return;
        }
        NuvoApplication.getInstance().selectGroup(node.getGroupId());
        for (int i = 0; i < nodeContainer.getChildCount(); i++) {
            View view = nodeContainer.getChildAt(i);
            if (view instanceof NodeView) {
                NodeView nodeView = (NodeView) view;
                nodeView.refreshNode();
            }
        }
        if (!NuvoApplication.getInstance().isTablet()) {
            if (node.hasMedia()) {
                Player.startPlayer(getActivity(), 0);
            } else {
                LibraryActivity.start(getActivity(), 0, null);
            }
        } else if (NuvoApplication.getInstance().isTablet() && getActivity() instanceof DashboardActivity) {
            ((DashboardActivity) getActivity()).animateDashboardPanel(true, true);
        }
    }

    @Override
    public void onChanged() {
        // Every change, however small, goes through the delayed task rather than rebuilding at
        // once.
        refreshDebouncer.schedule();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is built immediately here, and the onChanged call below schedules a second
        // rebuild after the delay.
        refreshNodeViews(new NodeAdapter());
        NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
        GroupManager groupManager = serviceClient.getGroupManager();
        groupManager.addListener(this);
        onChanged();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("nuvo.selected_group.changed");
        intentFilter.addAction("nuvo.selected_group.available");
        // The receiver, group listener and dragListener registered here are removed in
        // onRelease; keep the two sides paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupReceiver, intentFilter);

        // Registered against the activity; onRelease unregisters it against the same activity.
        dragListener.register(getActivity());
    }

    @Override
    public void onClick(View view) {
        String.format("%s.onClick: %s", NodeList.class.getName(), view);
        // A view without a ZoneGroup tag yields null, which openNode ignores.
        ZoneGroup grp = (ZoneGroup) view.getTag();
        openNode(grp);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!(v instanceof NodeView)) {
            return;
        }
        final ZoneGroup group = (ZoneGroup) v.getTag();
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // On a controller a dialog replaces the system menu: item 0 deletes the node and item i+1
        // removes zone i. For a node with zones Z0 and Z1, the items are delete-node, Z0, Z1, and
        // which == 2 removes Z1.
        if (NuvoApplication.getInstance().isRunningOnController()) {
            NuvoAlertDialogBuilder builder = new NuvoAlertDialogBuilder(getActivity(), NuvoAlertDialogBuilder.DialogKind.CONTEXT_MENU);
            builder.setTitle(R.string.dashboard_context_menu_title);
            String[] menuItems = new String[1 + group.getZones().size()];
            menuItems[0] = getString(R.string.dashboard_context_menu_item_delete_node);
            for (int i = 0; i < group.getZones().size(); i++) {
                Zone zone = group.getZones().get(i);
                menuItems[i + 1] = getString(R.string.dashboard_context_menu_item_delete, zone.getTitle());
            }
            builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        deleteNode(group);
                    } else {
                        Zone zoneToRemove = group.getZones().get(which - 1);
                        removeZoneFromNode(group, zoneToRemove);
                    }
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
        } else {
            // Elsewhere the system context menu is used, with delete-node as its only item.
            menu.clearHeader();
            MenuItem delete = menu.add(R.string.dashboard_context_menu_item_delete_node);
            delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    deleteNode(group);
                    return true;
                }
            });
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // The service hub may be absent during teardown, so the listener is removed only when the
        // hub exists.
        if (NuvoApplication.getInstance().hasServiceHub()) {
            NuvoApplication.getInstance().getServiceHub().getGroupManager().removeListener(this);
        }
        // Cancelled so a pending rebuild does not run against released views.
        refreshDebouncer.cancel();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupReceiver);

        dragListener.unregister(getActivity());
    }

}

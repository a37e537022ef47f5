package com.zenlabex.android.grouping;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.DeviceFoundEvent;
import com.zenlabex.android.service.events.upnp.DeviceRemovedEvent;
import com.zenlabex.android.service.events.upnp.DeviceUpdatedEvent;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.GatewaysClearedEvent;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.service.request.group.GroupIdRequest;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.Refreshable;
import com.zenlabex.android.utils.ZoneCommands;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.Zone.GroupInfo;
import com.zenlabex.android.zones.ZoneManager;
import com.zenlabex.android.zones.ZoneUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import us.bridanix.android.R;

/**
 * Keeps track of grouped zones. The list of {@link ZoneGroup} nodes is rebuilt
 * from the master-eligible zones whenever zones are found or removed, change
 * their grouping state, or are activated or deactivated.
 * <p>
 * Grouping operations are collected in a <b>transaction</b>: after
 * {@link GroupManager#beginTransaction()}, operations are enqueued with
 * {@link GroupManager#enqueueOperation} and sent together when
 * {@link GroupManager#endTransaction(Context)} is invoked. Removals of zones
 * from nodes run before all other operations, which keep the order in which
 * they were enqueued.
 */
public class GroupManager implements ServiceClient.CommandListener, Refreshable, ZoneManager.ZoneListener {

    /**
     * The {@link Log} tag value.
     */
    private static final String TAG = LogUtils.tagFor(GroupManager.class);

    /**
     * The key for retrieving information about the member group to which some
     * {@link Zone} belongs, if any.
     * 
     * @see Zone#getMemberGroup()
     * @see Zone.GroupInfo
     */
    private static final String MEMBER_GROUP_KEY = Zone.composeKey("urn:upnp-org:serviceId:ZoneService",
            "MemberGroup");

    /**
     * The key for retrieving information about the master group to which some
     * {@link Zone} is the master.
     * 
     * @see Zone#getMasterGroup()
     * @see Zone.GroupInfo
     */
    private static final String MASTER_GROUP_KEY = Zone.composeKey("urn:upnp-org:serviceId:ZoneService",
            "MasterGroup");

    /**
     * The Zone member ID.
     */
    private static final String MEMBER_ID_KEY = Zone.composeKey("urn:upnp-org:serviceId:ZoneService", "MemberID");

    /**
     * The Zone system ID.
     */
    private static final String SYSTEM_ID_KEY = Zone.composeKey("urn:upnp-org:serviceId:ZoneService", "SystemID");

    /**
     * The zone active flag.
     */
    private static final String ACTIVE_KEY = Zone.composeKey("urn:upnp-org:serviceId:ZoneService", "Active");

    /**
     * The list of {@link ZoneGroup} container {@code node}s.
     */
    private List<ZoneGroup> nodes = new ArrayList<ZoneGroup>();

    /**
     * The list of {@link GroupManager.GroupChangeListener} listeners.
     * 
     * @see GroupManager.GroupChangeListener
     */
    private ArrayList<GroupChangeListener> listeners = new ArrayList<GroupChangeListener>();

    /**
     * The queue of {@link GroupManager.GroupOperation}s of the open
     * transaction, or <code>null</code> if none is open.
     */
    private LinkedList<GroupOperation> transactions;

    /**
     * The listener that clears all nodes when the application is reset.
     * 
     * @see NuvoApplication.ResetListener
     */
    private NuvoApplication.ResetListener zoneChangeListener = new NuvoApplication.ResetListener() {
        @Override
        public void onReset(Context ctx) {
            // Nodes are cleared without notifying listeners. They learn of the change only on the
            // next rebuild.
            clearNodes();
        }
    };

    /**
     * Attempts to add the given <code>node</code> to the list.
     * <p>
     * The node is not added if it is <code>null</code> or if the node is
     * already in the list.
     * 
     * @param node
     *            the <code>ZoneGroup</code> to add.
     */
    private void addNode(ZoneGroup node) {
        // Duplicates are detected with equals(), so the same node is never listed twice.
        if ((node != null) && !nodes.contains(node)) {
            nodes.add(node);
        }
    }

    /**
     * Attempts to remove the given <code>node</code> from the list.
     * 
     * @param node
     *            the <code>ZoneGroup</code> to remove.
     */
    private void removeNode(ZoneGroup node) {
        if (node != null) {
            nodes.remove(node);
        }
    }

    /**
     * Attempts to remove each {@link ZoneGroup} contained in the list, if any.
     */
    private void clearNodes() {
        // Iterating a copy lets removeNode() change the list without a
        // ConcurrentModificationException.
        List<ZoneGroup> nodeCopy = new ArrayList<ZoneGroup>(nodes);
        for (ZoneGroup node : nodeCopy) {
            removeNode(node);
        }
    }

    /**
     * Notifies each {@link GroupManager.GroupChangeListener} that the group
     * list has changed.
     * 
     * @see GroupManager.GroupChangeListener
     */
    private void notifyListeners() {
        // A copy is iterated so that a listener may add or remove listeners inside onChanged().
        List<GroupChangeListener> currentListeners = new LinkedList<GroupChangeListener>(listeners);
        for (GroupChangeListener listener : currentListeners) {
            listener.onChanged();
        }
    }

    /**
     * Rebuilds the list of {@link ZoneGroup}s from the master-eligible zones.
     * <p>
     * A node is created for each master group ID, each zone with a member
     * group ID is added to the matching node, and listeners are notified.
     */
    private void rebuildGroups() {
        // Every rebuild replaces all node objects. A ZoneGroup held by a caller from before the
        // rebuild is no longer in the list.
        clearNodes();
        List<Zone> masterEligibleZones = NuvoApplication.getInstance().getServiceHub().getZoneManager()
                .getMasterEligibleZones();
        for (Zone zone : masterEligibleZones) {
            GroupInfo master = zone.getMasterGroup();
            if ((master != null) && !TextUtils.isEmpty(master.getId())) {
                // Only one node is created per master group ID. If two zones report the same
                // master ID, the first zone's member ID is used.
                if (findNodeByName(master.getId()) == null) {
                    addNode(new ZoneGroup(master.getId(), zone.getMemberId()));
                    if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                        String message = "Creating group " + master.getId();
                    }
                }
            }
        }
        // This is a second pass because every master node must exist before members are attached.
        // A single pass would drop members listed before their master zone.
        for (Zone zone : masterEligibleZones) {
            GroupInfo member = zone.getMemberGroup();
            if ((member != null) && !TextUtils.isEmpty(member.getId())) {
                ZoneGroup node = findNodeByName(member.getId());
                // A member whose group ID has no master node in the list is left out of every
                // node.
                if (node != null) {
                    node.addZone(zone);
                    if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                        String message = "Adding member " + zone.getMemberId()
                                + "to group " + member.getId();
                    }
                }
            }
        }
        int position = 0;
        for (ZoneGroup node : nodes) {
            // The index is set to the node's position in the list, matching getNode().
            node.setIndex(position++);
        }
        notifyListeners();
    }

    /**
     * Returns the {@link ZoneGroup} found at the specified <code>index</code> in
     * the list of groups.
     * 
     * @param index
     *            the index of the group to return
     * @return the {@link ZoneGroup} at the specified <code>index</code> in the
     *         list
     */
    public ZoneGroup getNode(int index) {
        // An index outside 0 to getNodeCount() - 1 throws IndexOutOfBoundsException.
        return nodes.get(index);
    }

    /**
     * Attempts to create a new {@link ZoneGroup} node with the specified
     * {@link Zone} as its sole member. If the zone specified is not
     * <code>null</code>, the group is added.
     * <p/>
     * <b>Warning:</b> This does not implement any business logic checks such as
     * checking if the zone already belongs to a group, etc.
     * 
     * @param zone
     *            the {@link Zone} to use as the sole member of the new group
     * @return the {@link ZoneGroup} created or <code>null</code>
     */
    public ZoneGroup createNode(Zone zone) {
        ZoneGroup node = null;
        if (zone != null) {
            node = new ZoneGroup(zone);
            addNode(node);
        }
        return node;
    }

    /**
     * Returns the {@link ZoneGroup} found with the specified group name/ID, or
     * <code>null</code> if one could not be found.
     * 
     * @param name
     *            the group name/ID of the group to search
     * @return the {@link ZoneGroup} found with the specified group name/ID or
     *         <code>null</code>
     */
    public ZoneGroup findNodeByName(String name) {
        ZoneGroup foundNode = null;
        for (ZoneGroup node : nodes) {
            // A null name never matches. The first node with an equal ID wins.
            if ((node.getGroupId() != null) && node.getGroupId().equals(name)) {
                foundNode = node;
                break;
            }
        }
        return foundNode;
    }

    /**
     * Returns the master-eligible {@link Zone} with the specified member ID, or
     * <code>null</code> if it could not be found in the list.
     * 
     * @param name
     *            the member ID of the zone to search
     * @return the {@link Zone} with the specified member ID or
     *         <code>null</code>
     */
    public Zone findZoneByName(String name) {
        Zone foundZone = null;
        List<Zone> zones = NuvoApplication.getInstance().getServiceHub().getZoneManager()
                .getMasterEligibleZones();
        if (zones != null) {
            for (Zone zone : zones) {
                // A null name never matches. The first zone with an equal member ID is returned.
                if ((zone.getMemberId() != null) && zone.getMemberId().equals(name)) {
                    foundZone = zone;
                    break;
                }
            }
        }
        return foundZone;
    }

    /**
     * Adds the specified {@link GroupManager.GroupChangeListener} to the list
     * of listeners listening for changes to groups.
     * 
     * @param listener
     *            the {@link GroupManager.GroupChangeListener} to add
     */
    public void addListener(GroupChangeListener listener) {
        // Null listeners and duplicates are ignored, so each listener is called at most once per
        // change.
        if ((listener != null) && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the specified {@link GroupManager.GroupChangeListener} from the
     * list of listeners listening for changes to groups.
     * 
     * @param listener
     *            the {@link GroupManager.GroupChangeListener} to remove
     */
    public void removeListener(GroupChangeListener listener) {
        if ((listener != null) && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Notifies each listener of type {@link GroupChangeListener} that the group
     * list has changed.
     * 
     * @see GroupManager.GroupChangeListener
     */
    public void notifyChanged() {
        notifyListeners();
    }

    /**
     * Initiates a new transaction for group operations. Each operation enqueued
     * using {@link GroupManager#enqueueOperation} will be executed only when
     * a call to {@link GroupManager#endTransaction(Context)} is made.
     * <p>
     * The call to <code>beginTransaction</code> initiates a new queue for
     * storing operations until a matching call is made to
     * {@link GroupManager#endTransaction(Context)}.
     * 
     * @see GroupManager.GroupOperation
     */
    public void beginTransaction() {
        // Any operations still queued from an unfinished transaction are discarded.
        transactions = new LinkedList<GroupOperation>();
        if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
            String message = "Starting new grouping transaction: " + transactions;
        }
    }

    /**
     * Executes all {@link GroupManager.GroupOperation}s stored since
     * {@link GroupManager#beginTransaction()} was called and closes the
     * transaction.
     * <p>
     * If any operation was executed and debug mode is off, the listeners are
     * notified.
     * 
     * @param context
     *            the current appwide {@link Context}
     * @see GroupManager.GroupOperation
     */
    public void endTransaction(Context context) {
        boolean debug = NuvoApplication.getInstance().isDebugEnabled(); 
        // Operations run in queue order. Each one only sends its command, so listeners are
        // notified after all commands are sent, not after the server answers.
        for (GroupOperation operation : transactions) {
            operation.execute(context, debug);
        }
        if (!transactions.isEmpty()) {
            // In debug mode no local change was made, so there is nothing new to report. Listeners
            // are also not notified when the transaction is empty.
            if (!debug) {
                notifyListeners();
            }
        }
        if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
            String message = "Ending grouping transaction: " + transactions;
        }
        // The transaction is closed here. Any enqueue before the next beginTransaction() fails.
        transactions.clear();
        transactions = null;
    }

    /**
     * Enqueues the specified <code>operation</code> for the given
     * <code>node</code> and <code>zone</code>.
     * 
     * @param operation
     *            the {@link GroupOperationType} describing the operation
     * @param node
     *            the {@link ZoneGroup} to use in the operation
     * @param zone
     *            the {@link Zone} to use in the operation
     */
    public void enqueueOperation(GroupOperationType operation, ZoneGroup node,
            Zone zone) {
        // With a null callback, results are only handled internally: error dialog, restore and
        // rebuild.
        enqueueOperationWithCallback(operation, node, zone, null);
    }

    /**
     * Enqueues the specified <code>operation</code> for the given
     * <code>node</code> and <code>zone</code>, reporting the status of the
     * operation upon completion to the specified <code>callback</code>.
     * <p>
     * The operation is added to the transaction opened by
     * {@link GroupManager#beginTransaction()} and executed when
     * {@link GroupManager#endTransaction(Context)} is called. Removals are put
     * at the head of the queue, all other operations at its end.
     * 
     * @param operation
     *            the {@link GroupOperationType} describing the operation
     * @param node
     *            the {@link ZoneGroup} to use in the operation
     * @param zone
     *            the {@link Zone} to use in the operation
     * @param callback
     *            the {@link GroupCallback} to notify of the operation status
     *            upon completion
     * @see GroupManager.GroupOperation
     * @see GroupManager.GroupOperationType
     */
    public void enqueueOperationWithCallback(GroupOperationType operation,
            ZoneGroup node, Zone zone, GroupCallback callback) {
        GroupOperation opRunner = new GroupOperation(this, operation, node, zone, callback);
        // The queue exists only between beginTransaction() and endTransaction(). Enqueuing outside
        // that window dereferences a null queue and throws a NullPointerException.
        switch (operation) {
            case REMOVE_ZONE_FROM_NODE:
                // Removals go to the head of the queue so that they run before every add, create
                // or delete in the same transaction. Because each one is put first, several
                // removals run in reverse order: enqueuing "remove A" and then "remove B" runs B
                // before A. All other operations keep their enqueue order at the tail.
                transactions.addFirst(opRunner);
                break;
            case ADD_ZONE_TO_NODE:
                // fallthrough
            case NEW_NODE_FROM_ZONE:
                // fallthrough
            case DELETE_NODE:
                transactions.addLast(opRunner);
                break;
            default:
                // Do nothing
                break;
        }
        if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
            String message = "Adding grouping operation to transaction: " + opRunner;
        }
    }

    /**
     * Attempts to notify this <code>GroupManager</code> to stop all playback
     * for each of the {@link ZoneGroup} this object contains.
     */
    public void stopPlayingNodes() {
        for (ZoneGroup node : nodes) {
            // Only nodes that are currently playing are acted on. Others are left untouched.
            if (node.getTransportState() == PlaybackState.PLAYING) {
                node.applyToSystem();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.zenlabex.android.service.client.ServiceClient.Listener
     *         #onEvent(com.zenlabex.android.service.Event)
     */
    @Override
    public void onEvent(Event event) {
        if (ZoneUtils.isZoneDevice(event)) {
            UpnpEvent upnpEvent = (UpnpEvent) event;
            if ((event instanceof DeviceFoundEvent) || (event instanceof DeviceRemovedEvent)) {
                rebuildGroups();
            } else if (event instanceof DeviceUpdatedEvent) {
                boolean grouping = false;
                Bundle bundle = upnpEvent.getServiceVariables();
                // Only updates that carry one of the five grouping-related keys cause a rebuild.
                // All other device updates leave the groups as they are.
                if (bundle.containsKey(MEMBER_GROUP_KEY) || bundle.containsKey(MASTER_GROUP_KEY)
                        || bundle.containsKey(MEMBER_ID_KEY) || bundle.containsKey(SYSTEM_ID_KEY)
                        || bundle.containsKey(ACTIVE_KEY)) {
                    grouping = true;
                }
                if (grouping) {
                    rebuildGroups();
                }
            }
        } else if (event instanceof GatewaysClearedEvent) {
            // Clearing the gateways empties or changes the zone set, so the groups are rebuilt
            // from what remains.
            rebuildGroups();
        }
    }

    /**
     * Registers this manager for service events, zone activation changes and
     * application resets.
     * 
     * @param client
     *            the {@link NuvoServiceClient} to register with
     */
    public void registerWith(NuvoServiceClient client) {
        // Three sources trigger rebuilds or clears: service events, zone activation changes and
        // application resets.
        client.addListener(this);
        client.getZoneManager().addActiveListener(this);
        NuvoApplication.getInstance().addListener(zoneChangeListener);
    }

    /* (non-Javadoc)
     * @see com.zenlabex.android.zones.ZoneManager.ZoneListener
     *     #onActivate()
     */
    @Override
    public void onActivate() {
        rebuildGroups();
    }

    /* (non-Javadoc)
     * @see com.zenlabex.android.zones.ZoneManager.ZoneListener
     *     #onDeactivate()
     */
    @Override
    public void onDeactivate() {
        rebuildGroups();
    }

    /* (non-Javadoc)
     * @see com.zenlabex.android.utils.Refreshable#onRefresh()
     */
    @Override
    public void onRefresh() {
        // A refresh only empties the list. Nothing is rebuilt and listeners are not notified.
        clearNodes();
    }

    /**
     * Returns the current number of {@link ZoneGroup} groups in the list.
     * 
     * @return the current number of {@link ZoneGroup} groups in the list
     */
    public int getNodeCount() {
        return nodes.size();
    }

    /**
     * Returns how many {@link ZoneGroup} nodes are currently playing, the same test
     * {@link #stopPlayingNodes()} applies.
     * 
     * @return the number of nodes whose transport state is PLAYING
     */
    public int getPlayingCount() {
        int count = 0;
        for (ZoneGroup node : nodes) {
            if (node.getTransportState() == PlaybackState.PLAYING) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the {@link ZoneGroup} that contains the specified
     * <code>zone</code> in its member list.
     * <p>
     * If the zone cannot be found, <code>null</code> is returned.
     * 
     * @param zone
     *            the {@link Zone} to find in the list of groups
     * @return the {@link ZoneGroup} that contains the specified
     *         <code>zone</code> in its member list or <code>null</code>
     */
    public ZoneGroup findNodeForZone(Zone zone) {
        ZoneGroup result = null;
        for (ZoneGroup node : nodes) {
            // The first node containing the zone is returned. ADD and NEW operations keep a zone
            // in one node at most.
            if (node.containsZone(zone)) {
                result = node;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the list of {@link ZoneGroup} nodes.
     * 
     * @return the list of {@link ZoneGroup} nodes
     */
    public List<ZoneGroup> getNodes() {
        // The live list is returned, and it is replaced in place on every rebuild.
        return nodes;
    }

    /**
     * Proxy to define callback interfaces for {@link GroupManager}.
     */
    public static interface GroupChangeListener {
        /**
         * Callback invoked when there is a change to the group list and all
         * zones have been recalculated.
         */
        void onChanged();
    }

    /**
     * Proxy to define callback interfaces for {@link GroupManager}.
     */
    public interface GroupCallback {

        /**
         * Callback invoked when operations to the server carried out
         * successfully.
         * 
         * @param groupId
         *            the group ID of the new group
         */
        void onSuccess(String groupId);

        /**
         * Callback invoked when an error occurs while attempting to apply
         * operations to the server.
         * 
         * @param code
         *            the integer error code
         * @param message
         *            the error code and message
         */
        void onError(int code, String message);
    }

    /**
     * Changes the group membership of a zone.
     */
    public enum GroupOperationType {

        /**
         * The operation used to remove a {@link Zone} from a
         * {@link ZoneGroup}.
         * 
         * @see ZoneCommands#removeZoneFromGroup
         */
        REMOVE_ZONE_FROM_NODE {
            @Override
            void execute(final Context context, GroupManager owner, ZoneGroup node,
                    final Zone zone, final GroupCallback callback, final boolean debug) {
                // The zone is taken out of the node locally before the command is sent.
                // onFinished() is then invoked only from reportFailure and restores the member
                // group info. The node membership is recomputed by the rebuild after it.
                if (!debug) {
                    node.removeZone(zone);
                    setMemberGroup(zone, "");
                }
                // The callback is final so the anonymous subclass can capture the debug flag and
                // the zone.
                final GroupRequestCallback delayedCallback = new GroupRequestCallback(context,
                        owner, R.string.grouping_operation_remove_zone, callback) {
                    @Override
                    void onSuccessMessage(String groupId) {
                    }

                    @Override
                    void onFinished() {
                        if (!debug) {
                            GroupOperationType.clearMemberGroup(zone);
                        }
                    }
                };
                ZoneCommands.sendWithEmptyKey(node.getUpdateStatus(), zone.getMemberId(), delayedCallback);
            }
        },

        /**
         * The operation used to add a {@link Zone} to an existing
         * {@link ZoneGroup}.
         * 
         * @see ZoneCommands#addZoneToGroup
         */
        ADD_ZONE_TO_NODE {
            @Override
            void execute(final Context context, GroupManager owner, final ZoneGroup node,
                    final Zone zone, final GroupCallback callback, final boolean debug) {
                if (!debug) {
                    // The zone is taken out of any other node first, so it is never a member of
                    // two nodes at once.
                    removeZoneFromOtherNode(owner, node, zone);
                    node.addZone(zone);
                    setMemberGroup(zone, node.getGroupId());
                }
                final GroupRequestCallback delayedCallback = new GroupRequestCallback(context,
                        owner, R.string.grouping_operation_add_zone, callback) {
                    @Override
                    void onSuccessMessage(String groupId) {
                        // This is the group ID reported by the server, not necessarily the node's
                        // local ID.
                        NuvoApplication.getInstance().selectGroup(groupId);
                    }

                    @Override
                    void onFinished() {
                        if (!debug) {
                            GroupOperationType.clearMemberGroup(zone);
                        }
                    }
                };
                ZoneCommands.send(node.getUpdateStatus(), node.getGroupId(), zone.getMemberId(),
                        delayedCallback);
            }
        },

        /**
         * The operation used to create a new {@link ZoneGroup} from a zone.
         * 
         * @see ZoneCommands#createGroup
         */
        NEW_NODE_FROM_ZONE {
            @Override
            void execute(final Context context, GroupManager owner, final ZoneGroup node,
                    final Zone zone, final GroupCallback callback, final boolean debug) {

                // With no zone, nothing is sent and the optional callback is never called.
                if (zone == null) {
                    return;
                }

                ZoneGroup newGroup = null;
                if (!debug) {
                    // createNode() adds the node without checking membership, so the zone is first
                    // removed from any node that holds it.
                    removeZoneFromOtherNode(owner, node, zone);
                    newGroup = owner.createNode(zone);
                    // Placeholder ID until the server reports the real one
                    newGroup.setGroupId("temporary"
                            + System.currentTimeMillis());
                    setMemberGroup(zone, newGroup.getGroupId());
                }
                // A final copy is needed for the anonymous callback, and it stays null in debug
                // mode.
                final ZoneGroup createdNode = newGroup;
                final GroupRequestCallback delayedCallback = new GroupRequestCallback(context,
                        owner, R.string.grouping_operation_new_group, callback) {
                    @Override
                    void onSuccessMessage(String groupId) {
                        // createdNode is null in debug mode, where no local node was made. In that
                        // case the server's group is only selected.
                        if (createdNode != null) {
                            // The server's ID replaces the placeholder on both the node and the
                            // zone, so later lookups by name find this node.
                            createdNode.setGroupId(groupId);
                            setMemberGroup(zone, groupId);
                        }
                        NuvoApplication.getInstance().selectGroup(groupId);
                    }

                    @Override
                    void onFinished() {
                        if (!debug) {
                            GroupOperationType.clearMemberGroup(zone);
                            GroupOperationType.clearMasterGroup(zone);
                        }
                    }
                };
                // The zone's own update status is used, because the new group has no server-side
                // node yet.
                ZoneCommands.send(zone.getUpdateStatus(), zone.getMemberId(),
                        delayedCallback);
            }
        },

        /**
         * The operation used to delete an entire {@link ZoneGroup}.
         * 
         * @see ZoneCommands#deleteGroup
         */
        DELETE_NODE {
            @Override
            void execute(final Context context, final GroupManager owner,
                    final ZoneGroup node, final Zone zone,
                    final GroupCallback callback, final boolean debug) {

                // The ID and member list are read before the local changes below, because the
                // node's ID is blanked and the node is dropped from the list. The command and the
                // failure restore both use these captured values.
                final String groupId = node.getGroupId();
                final List<Zone> members = node.getZones();
                if (!debug) {
                    owner.removeNode(node);
                    node.setGroupId("");
                    for (Zone member : members) {
                        // Only the member whose master group is the deleted group gets both infos
                        // blanked. Other members keep their group info until the server reports
                        // the change.
                        GroupInfo masterInfo = member.getMasterGroup();
                        if ((masterInfo != null) && TextUtils
                                .equals(groupId, masterInfo.getId())) {
                            GroupOperationType.setMemberGroup(member, "");
                            GroupOperationType.setMasterGroup(member, "");
                        }
                    }
                    NuvoApplication app = NuvoApplication.getInstance();
                    // A deleted group must not stay selected.
                    if (groupId.equals(app.getSelectedGroupId())) {
                        app.selectGroup(null);
                    }
                }

                GroupRequestCallback delayedCallback = new GroupRequestCallback(context, owner,
                        R.string.grouping_operation_delete_group, callback) {
                    @Override
                    void onSuccessMessage(String groupId) {
                        // Do nothing
                    }

                    @Override
                    void onFinished() {
                        if (!debug) {
                            // This runs only on failure. It puts back the ID and the node that
                            // were removed locally and restores both infos of every member. The
                            // rebuild that follows in reportFailure then recreates the nodes from
                            // that restored state.
                            node.setGroupId(groupId);
                            owner.addNode(node);
                            for (Zone member : members) {
                                GroupOperationType.clearMemberGroup(member);
                                GroupOperationType.clearMasterGroup(member);
                            }
                        }
                    }
                };
                // The captured ID is sent, because the node's ID was blanked above unless in debug
                // mode.
                ZoneCommands.remove(node.getUpdateStatus(), groupId, delayedCallback);
            }
        };

        /**
         * Executes this <code>GroupOperationType</code> using the specified
         * <code>node</code> and <code>zone</code> as arguments.
         * <p>
         * Unless <code>debug</code> is set, the change is first applied
         * locally. The command is then sent to the server. On success the group
         * ID of the response is passed to
         * {@link GroupRequestCallback#onSuccessMessage(String)} and to
         * {@link GroupCallback#onSuccess(String)}. On failure
         * {@link GroupRequestCallback#onFinished()} restores the local group
         * info, the groups are rebuilt, an error dialog is shown and
         * {@link GroupCallback#onError(int, String)} is called.
         * 
         * @param ctx
         *            the {@link Context} to use for reporting error messages
         * @param owner
         *            the parent {@link GroupManager} instance
         * @param node
         *            the {@link ZoneGroup} to which the operation applies
         * @param zone
         *            the {@link Zone} being grouped or ungrouped
         * @param callback
         *            the optional {@link GroupCallback} notified of result
         *            state after the operation completes
         * @param debug
         *            whether the local-only changes are skipped
         */
        abstract void execute(Context ctx, GroupManager owner, ZoneGroup node, Zone zone,
                GroupCallback callback, boolean debug);

        /**
         * Clears the specified <code>info</code>.
         * <p/>
         * If <code>info</code> is <code>null</code>, nothing is done.
         * 
         * @param info
         *            the <code>GroupInfo</code> to clear
         */
        private static void clearGroupInfo(GroupInfo info) {
            // restore() undoes the local-only setId of a failed operation. A null info is skipped
            // because a zone may lack that group info.
            if (info != null) {
                // Just restore original values.
                info.restore();
            }
        }

        /**
         * Sets the specified <code>info</code>'s ID value using the given
         * <code>groupId</code> argument.
         * <p/>
         * If <code>info</code> is <code>null</code>, nothing is done.
         * 
         * @param info
         *            the <code>GroupInfo</code> to update
         * @param groupId
         *            the group ID (or name) to assign
         */
        private static void setGroupInfo(GroupInfo info, String groupId) {
            if (info != null) {
                info.setId(groupId);
            }
        }

        /**
         * Removes the <code>zone</code> locally from the node that currently
         * contains it, if that node is not <code>dstNode</code>.
         * 
         * @param owner
         *            the {@link GroupManager} to check for a target node
         * @param dstNode
         *            the {@link ZoneGroup} the <code>zone</code> is moved to
         * @param zone
         *            the {@link Zone} being dragged or otherwise selected as
         *            the target zone to add to the target node
         * 
         * @return the {@link ZoneGroup} from which the target <code>zone</code>
         *         was removed, or <code>null</code> if no node contains it or
         *         the node containing it is <code>dstNode</code> itself
         */
        private static ZoneGroup removeZoneFromOtherNode(GroupManager owner, ZoneGroup dstNode,
                Zone zone) {
            ZoneGroup otherNode = owner.findNodeForZone(zone);
            ZoneGroup srcNode = null;
            // Identity is compared, so a zone already in the destination node stays there.
            if ((otherNode != null) && (otherNode != dstNode)) {
                if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                    String.format("Local-only: removing zone \"%s\" from node \"%s\"",
                            zone.getMemberId(), otherNode.getGroupId());
                }
                srcNode = otherNode;
                srcNode.removeZone(zone);
            }
            return srcNode;
        }

        /**
         * Restores the member group info of the specified zone.
         * 
         * @param zone
         *            the {@link Zone}
         */
        private static void clearMemberGroup(Zone zone) {
            if (zone != null) {
                clearGroupInfo(zone.getMemberGroup());
            }
        }

        /**
         * Sets the member group ID of the specified zone locally.
         * 
         * @param zone
         *            the {@link Zone}
         * @param groupId
         *            the group ID target to apply the (local-only) change
         */
        private static void setMemberGroup(Zone zone, String groupId) {
            if (zone != null) {
                setGroupInfo(zone.getMemberGroup(), groupId);
            }
        }

        /**
         * Restores the master group info of the specified zone.
         * 
         * @param zone
         *            the {@link Zone}
         */
        private static void clearMasterGroup(Zone zone) {
            if (zone != null) {
                clearGroupInfo(zone.getMasterGroup());
            }
        }

        /**
         * Sets the master group ID of the specified zone locally.
         * 
         * @param zone
         *            the {@link Zone}
         * @param groupId
         *            the group ID target to apply the (local-only) change
         */
        private static void setMasterGroup(Zone zone, String groupId) {
            if (zone != null) {
                setGroupInfo(zone.getMasterGroup(), groupId);
            }
        }
    };

    /**
     * {@link GroupManager.GroupOperation} instances wrap up the required
     * arguments for a single operation of type
     * {@link GroupManager.GroupOperationType} in a stored state for execution.
     * 
     * @see GroupOperationType
     */
    private static class GroupOperation {
        /**
         * The {@link GroupManager} that owns this operation.
         */
        final private GroupManager owner;

        /**
         * The {@code create/delete/add/remove} command being executed.
         */
        final private GroupOperationType operation;

        /**
         * The target {@link ZoneGroup} for this command.
         */
        final private ZoneGroup node;

        /**
         * The target {@link Zone} for this command.
         */
        final private Zone zone;

        /**
         * The callback to notify when the operation has completed.
         */
        final private GroupCallback callback;

        /**
         * Creates an operation with the given arguments.
         * 
         * @param owner
         *            the parent {@link GroupManager} instance that owns this
         *            operation
         * @param operation
         *            the {@code create/delete/add/remove} command being
         *            executed
         * @param group
         *            the target {@link ZoneGroup} for this command
         * @param zone
         *            the target {@link Zone} for this command
         * @param callback
         *            the callback to notify when the operation has completed
         */
        GroupOperation(GroupManager owner, GroupOperationType operation,
                ZoneGroup group, Zone zone, GroupCallback callback) {
            // The arguments are captured at enqueue time. Node and zone state is read only when
            // the operation executes.
            this.owner = owner;
            this.operation = operation;
            this.node = group;
            this.zone = zone;
            this.callback = callback;
        }

        /**
         * Executes this command asynchronously.
         */
        void execute(Context context, boolean debug) {
            if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                String message = "Executing grouping operation to transaction: " + this;
            }
            operation.execute(context, owner, node, zone, callback, debug);
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            StringBuilder contents = new StringBuilder();
            // Null node or zone print as "null" so that logging an operation never throws.
            contents.append(operation.name())
                    .append(" node=")
                    .append(node != null ? node.getGroupId() : "null")
                    .append(" zone=")
                    .append(zone != null ? zone.getMemberId() : "null");
            return contents.toString();
        }
    }

    /**
     * The {@link GroupRequestCallback} type defines the callback invoked when a
     * {@link GroupManager.GroupOperationType} completes.
     * 
     * @see ServiceClient.ResponseCallback
     */
    private static abstract class GroupRequestCallback
            implements ServiceClient.ResponseCallback {

        /**
         * The {@link Context} to use for reference.
         */
        private final WeakReference<Context> contextRef;

        /**
         * The {@link GroupManager} owner whose groups are rebuilt on failure.
         */
        private final GroupManager owner;

        /**
         * The resource ID of the string value to use as the title for an alert
         * dialog in the event of an error.
         */
        private final int titleResId;

        /**
         * The client callback to be notified upon completion of the operation.
         */
        private final GroupCallback callback;

        /**
         * Creates a callback for a grouping command.
         * 
         * @param ctx
         *            the {@link Context} to use for reporting errors
         * @param owner
         *            the {@link GroupManager} whose groups are rebuilt on
         *            failure
         * @param titleResId
         *            the resource ID of the string value to use as the title
         *            for an alert dialog in the event of an error
         * @param callback
         *            the callback to notify when the operation has completed
         */
        public GroupRequestCallback(Context ctx, GroupManager owner, int titleResId,
                GroupCallback callback) {
            // A weak reference lets a pending command outlive its Activity without keeping it
            // alive. If the context has been collected, no dialog is shown, but the rest of the
            // failure handling still runs.
            contextRef = new WeakReference<Context>(ctx);
            this.owner = owner;
            this.titleResId = titleResId;
            this.callback = callback;
        }

        /* (non-Javadoc)
         * @see com.zenlabex.android.service.client.ServiceClient.ResponseCallback
         *   #onError()
         */
        @Override
        public void onError() {
            // No request or error code is available here, so null and -1 are reported.
            reportFailure(contextRef.get(), null, -1, "Unknown error");
        }

        /**
         * Reports the specified error: restores the local group info, rebuilds
         * the groups, shows an error dialog in the specified {@link Context}
         * if it is a running {@link Activity}, and notifies the optional
         * {@link GroupManager.GroupCallback}.
         * 
         * @param ctx
         *            the {@link Context} to use for reporting the error
         * @param request
         *            the failed {@link Request}, or <code>null</code>
         * @param errorCode
         *            the error code
         * @param errorMsg
         *            the error message
         */
        protected void reportFailure(Context ctx, Request request, int errorCode,
                String errorMsg) {
            // The callback receives the code and message joined together. For example, code -1
            // gives "-1, Unknown error".
            String error = errorCode + ", " + errorMsg;
            String message = "Failure for request "
                    + (request != null ? request.getClass().getSimpleName() : "null") + ": "
                    + error;
            // onFinished() must run before rebuildGroups(), so the rebuild reads the restored
            // group info and not the failed local change.
            onFinished();
            owner.rebuildGroups();
            // The dialog needs a running Activity window. An application context, or an Activity
            // that is finishing, gets no dialog.
            if ((ctx instanceof Activity) && !((Activity) ctx).isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(titleResId);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.grouping_error_message);
                builder.setPositiveButton(R.string.grouping_error_ok, null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            if (callback != null) {
                callback.onError(errorCode, error);
            }
        }

        /*
         * (non-Javadoc)
         * @see com.zenlabex.android.service.client.ServiceClient.ResponseCallback
         *   #onResponse(com.zenlabex.android.service.Response)
         */
        @Override
        public void onResponse(Response response) {
            // The request is used only to name the failure in the message text.
            Request request = response.getOriginalRequest();
            // Only an ErrorEvent or a GroupIdRequest is expected. Any other response is treated as
            // a failure with code -1.
            if (response instanceof ErrorEvent) {
                reportFailure(
                        contextRef.get(),
                        request,
                        ((ErrorEvent) response).getErrorCode(),
                        ((ErrorEvent) response).getErrorMessage());
            } else if (response instanceof GroupIdRequest) {
                GroupIdRequest groupIdRequest = (GroupIdRequest) response;
                // On success the groups are not rebuilt here. The local change stays until zone
                // events trigger a rebuild.
                onSuccessMessage(groupIdRequest.getGroupId());
                if (callback != null) {
                    callback.onSuccess(groupIdRequest.getGroupId());
                }
            } else {
                reportFailure(contextRef.get(), request, -1,
                        "Invalid response from server");
            }
        }

        /**
         * Invoked with the group ID reported by the server when the command
         * succeeds.
         */
        abstract void onSuccessMessage(String groupId);

        /**
         * Invoked when the command fails, before the groups are rebuilt.
         */
        abstract void onFinished();
    }
}

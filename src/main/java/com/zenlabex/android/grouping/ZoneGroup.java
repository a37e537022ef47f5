/*
 * Represents a group of zones as one Zone: status, config, properties and the has-checks are
 * delegated to a master zone looked up by name through the application's GroupManager, while the
 * title joins the member titles. Members sit in an insertion-ordered list without duplicates,
 * changed only through package-level methods. The group id, index and master name come from the
 * constructors or package setters, and isCurrentGroup compares the id with the group the
 * application has selected.
 */
package com.zenlabex.android.grouping;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneDevice;
import com.zenlabex.android.zones.ZoneInfoService;

import java.util.ArrayList;
import java.util.List;

public class ZoneGroup extends Zone {
    private static final String LOG_TAG = LogUtils.tagFor(ZoneGroup.class);

    private List<Zone> zones;
    private String groupId = null;
    private String groupMaster = null;
    private int index = 0;

    /**
     * Wraps a single zone: that zone's id becomes the Zone id, the group id stays null and the
     * zone becomes the first member.
     */
    ZoneGroup(Zone zone) {
        super(zone.getId());
        groupId = null;
        zones = new ArrayList<Zone>();
        addZone(zone);
    }

    /**
     * Used when the group id and master name are already known; the member list starts empty and
     * is filled through addZone.
     */
    public ZoneGroup(String groupId, String groupMaster) {
        super(groupId);
        this.groupId = groupId;
        this.groupMaster = groupMaster;
        zones = new ArrayList<Zone>();
    }

    @Override
    public ZoneInfoService getUpdateStatus() {
        // Unlike the other accessors, this reads the zone manager's master zone, not this group's
        // master.
        Zone masterZone = NuvoApplication.getInstance().getServiceHub().getZoneManager().getMasterZone();
        return masterZone != null ? masterZone.getUpdateStatus() : null;
    }

    @Override
    public boolean hasStatus() {
        Zone masterZone = getMasterZone();
        return masterZone != null && masterZone.hasStatus();
    }

    @Override
    public boolean hasConfig() {
        Zone masterZone = getMasterZone();
        return masterZone != null && masterZone.hasConfig();
    }

    @Override
    public boolean hasUpdateStatus() {
        Zone masterZone = getMasterZone();
        return masterZone != null && masterZone.hasUpdateStatus();
    }

    /**
     * Groups always report themselves active and selectable, whatever the state of their members.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Returns null when the application has no service hub yet or no master name is set; otherwise
     * the result is whatever findZoneByName returns for groupMaster.
     */
    public Zone getMasterZone() {
        NuvoApplication application = NuvoApplication.getInstance();
        if (!application.hasServiceHub())
            return null;

        GroupManager groupManager = application.getServiceHub().getGroupManager();

        Zone masterZone = null;
        if (!TextUtils.isEmpty(groupMaster))
            masterZone = groupManager.findZoneByName(groupMaster);
        else
            String.format("Group \"%s\" does not have a master", getGroupId());

        return masterZone;
    }

    public String getGroupMaster() {
        return groupMaster;
    }

    public int getIndex() {
        return index;
    }

    public List<Zone> getZones() {
        return zones;
    }

    public boolean hasMedia() {
        // Any transport state other than NO_MEDIA_PRESENT and UNKNOWN counts as having media.
        PlaybackState state = getTransportState();
        return state != PlaybackState.NO_MEDIA_PRESENT && state != PlaybackState.UNKNOWN;
    }

    /*package*/ void setIndex(int index) {
        this.index = index;
    }

    /*package*/ void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isCurrentGroup() {
        String currentGroupId = NuvoApplication.getInstance().getSelectedGroupId();
        // With no selected group id, null or empty, the result is false, so a group whose own id
        // is null is never current.
        if (!TextUtils.isEmpty(currentGroupId)) {
            return currentGroupId.equals(getGroupId());
        } else {
            return false;
        }
    }

    /*package*/ void addZone(Zone zone) {
        // Skips a zone already present by equals, so adding the same member twice leaves one
        // entry.
        if (!zones.contains(zone))
            zones.add(zone);
    }
    
    public void applyToSystem() {
        // Acts only when the master zone has status: it sends a pause-or-stop request built from
        // the master's zone id and current transport state; otherwise nothing is sent.
        if (hasStatus()) {
            AvTransportService status = getStatus();
            NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
            client.sendRequest(client.getRequestFactory().pauseOrStopRequest(status.zoneId, status.state));
        }
    }

    public boolean containsZone(Zone zone) {
        // Scans the members, calling each one's equals with the argument.
        for (Zone each : zones) {
            if (each.equals(zone))
                return true;
        }
        return false;
    }

    /*package*/ void removeZone(Zone zone) {
        // Removes the first equal member; a zone that is not a member leaves the list unchanged.
        zones.remove(zone);
    }

    @Override
    public String getTitle() {
        // Joins member titles with ", " in list order, e.g. members titled Kitchen and Patio give
        // "Kitchen, Patio"; an empty group gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Zone zone : zones) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(zone.getTitle());
        }
        return sb.toString();
    }

    @Override
    public Bundle getProperties() {
        Zone masterZone = getMasterZone();
        if(masterZone != null) {
            return masterZone.getProperties();
        }
        // Without a master zone an empty Bundle is returned rather than null, unlike getStatus and
        // getConfig.
        return new Bundle();
    }

    @Override
    public AvTransportService getStatus() {
        Zone masterZone = getMasterZone();
        return masterZone != null ? masterZone.getStatus() : null;
    }

    @Override
    public ZoneDevice getConfig() {
        Zone masterZone = getMasterZone();
        return masterZone != null ? masterZone.getConfig() : null;
    }

    public static class ZoneGroupComparator extends Zone.ZoneComparator {
        public ZoneGroupComparator(boolean sortByKey) {
            super(sortByKey);
        }

        /**
         * A group takes the sort key of its master zone's master group info; a group with no
         * master or no group info gets Long.MAX_VALUE, the largest key. Zones that are not groups
         * use the inherited key.
         */
        @Override
        protected long sortKey(Zone zone) {
            if (zone instanceof ZoneGroup) {
                ZoneGroup group = (ZoneGroup)zone;
                Zone masterZone = group != null ? group.getMasterZone() : null;
                Zone.GroupInfo info = masterZone != null ? masterZone.getMasterGroup() : null;
                return info != null ? info.getSortKey() : Long.MAX_VALUE;
            }

            return super.sortKey(zone);
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(", groupId=");
        sb.append(groupId);
        sb.append(", groupMaster=");
        sb.append(groupMaster);
        sb.append(", zones=");
        // Every member, including the last, is followed by ", ".
        for(Zone zone : zones) {
        sb.append(zone.toString());
        sb.append(", ");
        }
        return sb.toString();
    }    
}

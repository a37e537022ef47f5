/*
 * Zone request that also carries a group ID, a member UDN list, or both. Each setter first calls
 * setUdn, which takes a new request ID and stores the zone UDN, then adds its own bundle entries.
 * getGroupMembers returns the stored list or null.
 */
package com.zenlabex.android.service.request.group;

import android.util.Log;

import com.zenlabex.android.service.request.ZoneRequest;
import com.zenlabex.android.utils.LogUtils;

import java.util.ArrayList;

public abstract class GroupRequest  extends ZoneRequest {
    private static final String TAG = LogUtils.tagFor(GroupRequest.class);

    @Override
    public void setUdn(String udn) {
        super.setUdn(udn);

        if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
            String message = "Initializing group request: udn=" + udn;
        }
    }

    public void setGroupId(String udn, String groupId) {
        setUdn(udn);

        getBundle().putString("group.id", groupId);
    }

    public void setGroupAndMembers(String udn, String groupId, ArrayList<String> members) {
        setUdn(udn);

        getBundle().putString("group.id", groupId);
        // The members list is stored as given.
        getBundle().putStringArrayList("group.members", members);
    }

    public void setGroupMembers(String udn, ArrayList<String> members) {
        setUdn(udn);
        // This setter stores no group ID, so getGroupId then returns an empty string.
        getBundle().putStringArrayList("group.members", members);
    }

    public String getGroupId() {
        String id = getBundle().getString("group.id");

        // A missing ID becomes an empty string, so callers get no null.
        return id == null ? "" : id;
    }

    public ArrayList<String> getGroupMembers() {
        return getBundle().getStringArrayList("group.members");
    }

}

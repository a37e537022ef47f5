/*
 * Serializes the member UDNs of a GroupRequest into a JSON array string, so members a and b give
 * ["a","b"].
 */
package com.zenlabex.android.service.request.group;

import android.util.Log;

import com.zenlabex.android.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class GroupMembersJson {

    private static final String TAG = LogUtils.tagFor(GroupMembersJson.class);

    public static String toJson(GroupRequest message) {
        JSONArray ids = new JSONArray();
        ArrayList<String> memberList = message.getGroupMembers();
        // A null member list still yields the empty array "[]" rather than null.
        if (memberList != null) {
            for (String udn : memberList)
                ids.put(udn);
        }

        String jsonMembers = ids.toString();
        if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
            String logMessage = "List of group members as JSON array: " + jsonMembers;
        }
        return jsonMembers;
    }

}

/*
 * Handles the result of one group creation started by DashboardFragment.createGroup. On failure it
 * schedules another attempt after 500 ms while the fragment's shared retryCount allows it; on
 * success it opens the new group after 500 ms. Both paths post to the fragment's handler.
 */
package com.zenlabex.android.fragments;

import com.zenlabex.android.grouping.GroupManager;

class CreateGroupCallback implements GroupManager.GroupCallback {

    final DashboardFragment fragment;
    final String zoneUuid;

    CreateGroupCallback(DashboardFragment fragment, String zoneUuid) {
        this.fragment = fragment;
        this.zoneUuid = zoneUuid;
    }

    @Override
    public void onError(int errorCode, String info) {
        String msgLog = String.format("Error=%d Failed to create Group : &s", errorCode, info);
        // retryCount is shared with selectZoneByUuid, so retries used there reduce those left
        // here; above 20 the failure is dropped.
        if (fragment.retryCount > 20) {
            // Max retries reached; stop retrying.
        } else {
            fragment.retryCount++;
            msgLog = "Retrying grouping in 500ms.  Retry #" + fragment.retryCount;
            // don't call create group directly, but with some delay:
            fragment.handler.postDelayed(new CreateGroupRunnable(this), 500);
        }

    }

    @Override
    public void onSuccess(String groupId) {
        fragment.handler.postDelayed(new SelectGroupRunnable(this, groupId), 500);
    }

}

/*
 * Delayed task that opens the newly created group on the callback's fragment once creation
 * succeeds.
 */
package com.zenlabex.android.fragments;

class SelectGroupRunnable implements Runnable {

    final CreateGroupCallback callback;
    final String groupId;

    SelectGroupRunnable(CreateGroupCallback callback, String groupId) {
        this.callback = callback;
        this.groupId = groupId;
    }

    @Override
    public void run() {
        callback.fragment.openGroup(groupId);
    }

}

/*
 * Delayed task that retries group creation for the zone held by its callback.
 */
package com.zenlabex.android.fragments;

class CreateGroupRunnable implements Runnable {

    final CreateGroupCallback callback;

    CreateGroupRunnable(CreateGroupCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.createGroup(callback.zoneUuid);
    }

}

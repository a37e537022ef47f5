/*
 * Transport action names, with a check against a text listing them.
 */
package com.zenlabex.android.service.events.upnp;

import android.text.TextUtils;

public enum TransportAction {
    Play,
    Pause,
    Stop,
    Next,
    Previous,
    Seek,
    X_NUVO_Like,
    X_NUVO_Dislike,
    X_NUVO_SeekTrackNr,
    X_NUVO_SeekRelTime,
    X_NUVO_Repeat,
    X_NUVO_Shuffle;

    /**
     * A substring test: empty or null text gives false, and Seek also matches inside
     * "X_NUVO_SeekTrackNr".
     */
    public static boolean containsAction(String actions, TransportAction action) {
        boolean containsAction = false;
        if (!TextUtils.isEmpty(actions)) {
            containsAction = actions.contains(action.name());
        }
        return containsAction;
    }
}

/*
 * Holds the fields of one update-status JSON object and formats them as a single line of text.
 */
package com.zenlabex.android.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateState {
    public String updateId;
    public String updateTitle;
    public String updateVersion;
    public long updateSize;
    public long updateReceived;

    public UpdateState(String updateInfoString) throws JSONException{
        JSONObject updateInfo = new JSONObject(updateInfoString);
        updateId = updateInfo.getString("id");
        updateTitle = updateInfo.getString("title");
        updateVersion = updateInfo.getString("version");
        // size and received are read with getInt, so values outside int range are not supported; a
        // missing key makes the constructor throw JSONException.
        updateSize = updateInfo.getInt("size");
        updateReceived = updateInfo.getInt("received");
    }

    @Override
    public String toString() {
        return String.format("UpdateState : id=%s, title=%s, version=%s, size=%d, received=%d",
                updateId, updateTitle, updateVersion, updateSize, updateReceived);

    }
}

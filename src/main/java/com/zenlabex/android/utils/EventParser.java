/*
 * Turns a JSON array string of event objects into ContentEventRequest instances for one uuid,
 * handling each one as it is built.
 */
package com.zenlabex.android.utils;

import com.zenlabex.android.service.notify.ContentEventRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventParser {
    private static final String tag = LogUtils.tagFor(EventParser.class);

    public static ArrayList<ContentEventRequest> parseEvents(String uuid, String eventsStr) {
        ArrayList<ContentEventRequest> output = new ArrayList<>();
        JSONArray jsonArray;
        try {
            // A parse failure on the array or on any element ends the loop; events built before it
            // are still returned, and an empty list comes back if the string is not a JSON array.
            jsonArray = new JSONArray(eventsStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ContentEventRequest event = new ContentEventRequest();
                event.setEvent(uuid, jsonObject);
                // handleEvent runs before the event is added, so every returned event has already
                // been handled.
                event.handleEvent();
                output.add(event);
            }
        } catch (JSONException e) {
            String message = "Could not parse event string: " + eventsStr;
        }
        return output;
    }
}

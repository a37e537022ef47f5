/*
 * Holds version ranges parsed from a JSON object that maps names to objects with optional "min"
 * and "max" integers. The "api" key fills the range returned by getApi, and every other key goes
 * into the name-keyed map returned by getVersions.
 */
package com.zenlabex.android;

import com.zenlabex.android.utils.LogUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiVersions {
    private static final String TAG = LogUtils.tagFor(ApiVersionChecker.class);

    private VersionRange api;
    private HashMap<String, VersionRange> versions = new HashMap<String, VersionRange>();

    /**
     * Sets only the api range and leaves the named map empty.
     */
    ApiVersions(int min, int max){
        api = new VersionRange(min, max);
    }

    public static class VersionRange {
        public final int min;
        public final int max;

        public VersionRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * A missing "min" becomes 0 and a missing "max" copies min, so {"min":3} gives 3..3 and {}
         * gives 0..0. If a read throws, the field still holds -1: a non-integer "min" leaves both
         * at -1.
         */
        public VersionRange(JSONObject o) {
            int min = -1, max = -1;
            try {
                if (o.has("min")) {
                    min = o.getInt("min");
                } else {
                    min = 0;
                }
                if (o.has("max")) {
                    max = o.getInt("max");
                } else {
                    max = min;
                }
            } catch (JSONException e) {
                String message = "Can't extract Min, Max values from API Version: " + o;
            }
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Each key other than "api" must map to a JSON object; otherwise getJSONObject throws and the
     * constructor fails.
     */
    public ApiVersions(String data) throws JSONException {
        JSONObject versions = new JSONObject(data);
        JSONArray names = versions.names();
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                if (names.get(i).equals("api")) {
                    api = new VersionRange(versions.getJSONObject("api"));
                } else {
                    VersionRange range = new VersionRange(versions.getJSONObject(names.get(i).toString()));
                    this.versions.put(names.get(i).toString(), range);
                }
            }
        }
        // When there is no "api" key, the api range is 0..0 rather than null.
        if (api == null) {
            api = new VersionRange(0, 0);
        }
    }

    public VersionRange getApi() {
        return api;
    }

    public HashMap<String, VersionRange> getVersions() {
        return versions;
    }

}

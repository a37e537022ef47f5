/*
 * Decides whether the app can work with a zone by comparing the app's supported API range and
 * per-feature version ranges against a version descriptor parsed from the zone's string. The
 * static block fills the feature table and sets the app range. The constructor and
 * initVersionRange re-pick that range from the application's build flag. buildVersion turns the
 * app's own ranges into an ApiVersions object. checkCompatibility parses the zone string, compares
 * the overall API range first, and compares per-feature ranges only when the overall ranges
 * overlap.
 */
package com.zenlabex.android;

import android.content.Context;

import com.zenlabex.android.ApiVersions.VersionRange;
import com.zenlabex.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

import us.bridanix.android.R;

public class ApiVersionChecker {
    private static final String TAG = LogUtils.tagFor(ApiVersionChecker.class);

    /**
     * VERSION_OLDER is chosen when the app's whole range lies below the zone's range,
     * VERSION_NEWER when it lies above, and the two MATCH values when the ranges overlap.
     */
    public static enum VersionCheckResult {
        VERSION_OLDER, VERSION_NEWER, VERSION_MATCH, VERSION_MATCH_INCOMPATIBLE_FEATURES
    }

    /**
     * Shared by all instances and reassigned by every initVersionRange call, including each
     * constructor call.
     */
    private static VersionRange appVersionRange;
    /**
     * Maps a feature name to the version range the app supports for it; buildVersion and
     * checkCompatibility both read it.
     */
    private static final HashMap<String, VersionRange> featureVersions = new HashMap<>();

    static {
        featureVersions.put("firmwareUpdate", new VersionRange(0, 1));
        featureVersions.put("wifiThirdParty", new VersionRange(0,1));
        featureVersions.put("userTapAction", new VersionRange(0,1));

        // Class initialization calls NuvoApplication.getInstance(), so the application instance
        // must be reachable the first time this class is used.
        initVersionRange();
    }

    public ApiVersionChecker () {
        initVersionRange();

    }

    /**
     * Copies each feature range into a new VersionRange in the map returned by getVersions(), so
     * the static table's objects are never handed out.
     */
    public static ApiVersions buildVersion() {
        ApiVersions versions = new ApiVersions(appVersionRange.min, appVersionRange.max);
        HashMap<String, VersionRange> hashmap = versions.getVersions();

        for(String key: featureVersions.keySet()) {
            VersionRange range = featureVersions.get(key);
            hashmap.put(key, new VersionRange(range.min, range.max));
        }

        return versions;
    }

    /**
     * A null or 0..0 range selects the first form, and any other range selects the path; for
     * example VersionRange(0, 1) gives "/nuvo/update".
     */
    public static String getUpdateUrl(VersionRange version) {
        String updateUrl;
        if(version==null || (version.min == 0 && version.max == 0)) {
            updateUrl = "nuvoremote:master/systemMgmt:firmwareUpdate/dialog";
        } else {
            updateUrl = "/nuvo/update";
        }
        return updateUrl;
    }

    /**
     * With the build flag set the app accepts API 13..16, otherwise 13..15.
     */
    public static void initVersionRange() {

        if(NuvoApplication.getInstance().isLyriqBuild())
            appVersionRange = new VersionRange(13, 16);
        else
            appVersionRange = new VersionRange(13, 15);
    }

    /**
     * Returns null when the zone string fails to parse, leaving compatibilityMessages untouched,
     * so callers must handle a null result.
     */
    public VersionCheckResult checkCompatibility(Context context, String zoneApiVersionString, ArrayList<String> compatibilityMessages) {
        VersionCheckResult result = null;
        ApiVersions zoneVersion = null;

        try {
            zoneVersion = new ApiVersions(zoneApiVersionString);
        } catch (JSONException e) {
            String msg = "Can't parse Zone API Version string: "+zoneApiVersionString;
            return null;
        }

        compatibilityMessages.clear();

        // With the app at 13..15, a zone at 16..18 gives 15 < 16, so VERSION_OLDER; a zone at
        // 10..12 gives 13 > 12, so VERSION_NEWER; any overlap falls through to the feature check.
        if(appVersionRange.max < zoneVersion.getApi().min) {
            result = VersionCheckResult.VERSION_OLDER;
        } else if(appVersionRange.min > zoneVersion.getApi().max) {
            result = VersionCheckResult.VERSION_NEWER;
        } else {
            // Features unknown to the app count as version range 0..0
            HashMap<String, VersionRange> remoteHashmap = zoneVersion.getVersions();
            // Only features the zone lists are checked; a feature only the app knows is never
            // compared.
            for (String nuvoAppKey:remoteHashmap.keySet()) {
                VersionRange remoteVersionRange = remoteHashmap.get(nuvoAppKey);
                VersionRange targetVersionRange = featureVersions.get(nuvoAppKey);
                if(targetVersionRange == null) {
                    targetVersionRange = new VersionRange(0,0);
                }
                if (remoteVersionRange != null) {
                    // Two ranges overlap when each one's max is at least the other's min. App
                    // firmwareUpdate 0..1 against zone 2..3 fails (1 < 2), and an unknown feature
                    // (0..0) against zone 0..1 passes.
                    if (!(targetVersionRange.max>=remoteVersionRange.min && targetVersionRange.min<=remoteVersionRange.max)) {
                        String incompText = context.getResources().getString(R.string.api_version_missing_feature_pattern, nuvoAppKey, remoteVersionRange.min, remoteVersionRange.max, targetVersionRange.min, targetVersionRange.max);
                        // Skips a message that is already in the list.
                        if(!compatibilityMessages.contains(incompText))
                            compatibilityMessages.add(incompText);
                    }
                }
            }

            // Any mismatched feature turns an overall match into
            // VERSION_MATCH_INCOMPATIBLE_FEATURES.
            if(compatibilityMessages.size()>0) {
                result = VersionCheckResult.VERSION_MATCH_INCOMPATIBLE_FEATURES;
            } else {
                result = VersionCheckResult.VERSION_MATCH;
            }
        }

        return result;
    }
}

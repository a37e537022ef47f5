/*
 * Static helpers: a lazily built Zone named LyriqZone, a zone icon list parsed once from JSON
 * returned by a native method, icon lookups over that list, and a parser for zone ids in settings
 * paths. The native library is loaded in the static block, and a load failure is caught there.
 */
package us.bridanix.android.adm1;

import android.util.Pair;

import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneDevice;
import com.zenlabex.android.zones.ZoneInfoService;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Constants {
    private static native String getZoneIconsAsJson();

    private static ArrayList<Pair<String, String>> zoneIcons = null;
    private static Zone lyriqZone = null;

    static {
        try {
            System.loadLibrary("tesla-jni");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    /**
     * Built once, with its own components keyed by its id, and then reused by later calls.
     */
    public static Zone getLyriqZone() {
        if (lyriqZone == null) {
            lyriqZone = new Zone("LyriqZone");
            lyriqZone.setConfig(new ZoneDevice(lyriqZone.getId()));
            lyriqZone.setStatus(new AvTransportService(lyriqZone.getId()));
            lyriqZone.setUpdateStatus(new ZoneInfoService(lyriqZone.getId()));
        }
        return lyriqZone;
    }

    /**
     * Returns the key of the last pair whose value equals icon, or "" when none matches or the
     * list could not be loaded.
     */
    public static String getZoneIconName(String icon) {
        String name = "";
        ArrayList<Pair<String, String>> loadZoneIcons = loadZoneIcons();
        if (loadZoneIcons != null) {
            for (Pair<String, String> pair : loadZoneIcons) {
                if (pair.second.equals(icon)) {
                    name = pair.first;
                }
            }
        }
        return name;
    }

    /**
     * Each JSON object may hold several keys, and every key/value becomes one pair in the order
     * the keys are iterated. The list is cached only after a full parse succeeds; on JSONException
     * zoneIcons stays null and the next call parses again.
     */
    public static ArrayList<Pair<String, String>> loadZoneIcons() {
        if (zoneIcons == null) {
            ArrayList<Pair<String, String>> arrayList = null;
            String zoneIconsAsJson = getZoneIconsAsJson();
            try {
                arrayList = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(zoneIconsAsJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        String string = jsonObject.getString(next);
                        arrayList.add(new Pair<>(next, string));
                    }
                }
                zoneIcons = arrayList;
            } catch (JSONException e) {
            }
        }
        return zoneIcons;
    }

    /**
     * Example: "/lyriq/settings/zonesAndGroups/Z1-Z2/name" gives [Z1, Z2]; a path without the
     * prefix gives an empty list.
     */
    public static ArrayList<String> parseZoneIds(String path) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (path.startsWith("/lyriq/settings/zonesAndGroups/")) {
            // 31 is the length of the prefix above
            String[] split = path.substring(31).split("/");
            if (split.length > 0) {
                String[] ids = split[0].split("-");
                for (int i = 0; i < ids.length; i++) {
                    arrayList.add(ids[i]);
                }
            }
        }
        return arrayList;
    }

    /**
     * Index of the first pair whose value equals icon, or -1 when none matches or the list could
     * not be loaded.
     */
    public static int indexOfZoneIcon(String icon) {
        ArrayList<Pair<String, String>> loadZoneIcons = loadZoneIcons();
        if (loadZoneIcons != null) {
            Iterator<Pair<String, String>> it = loadZoneIcons.iterator();
            while (it.hasNext()) {
                Pair<String, String> next = it.next();
                if (next.second.equals(icon)) {
                    return loadZoneIcons.indexOf(next);
                }
            }
            return -1;
        }
        return -1;
    }
}

package standin.tesla;

import android.content.Context;

import org.json.JSONObject;

/**
 * The tests' hand on the stand-in devices of the app that runs: a zone's ZoneService state as a
 * device with other firmware reports it, the values its ContentDirectory holds, and the end of the
 * previous test's app.
 */
public final class StandInDevices {
    private StandInDevices() {
    }

    /**
     * Each test starts the app as a new process does: the control points of the app before it stop,
     * as its native threads die with its process, so they call no app that is gone.
     */
    public static void endPreviousApp() {
        for (Long handle : Jni.points.keySet()) {
            Jni.destroyUpnp(null, handle);
        }
    }

    /** The string value (x:x_nuvo_value) of a zone's ContentDirectory object; null while the app has none. */
    public static String value(Context app, String udn, String objectId) {
        for (ControlPoint cp : Jni.points.values()) {
            if (cp.service.getApplication() == app) {
                JSONObject value = ((ZonePlayer) cp.home.devices.get(udn)).content.index.get(objectId).p.optJSONObject("x:x_nuvo_value");
                return value == null ? "" : value.optString("string_");
            }
        }
        return null;
    }

    /** Sets a ZoneService variable of a zone of the app's control point; false while the app has none. */
    public static boolean setZoneState(Context app, String udn, String variable, String value) {
        for (ControlPoint cp : Jni.points.values()) {
            if (cp.service.getApplication() == app) {
                cp.home.devices.get(udn).publish(Device.ZONE_SERVICE, variable, value);
                return true;
            }
        }
        return false;
    }
}

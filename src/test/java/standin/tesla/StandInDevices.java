package standin.tesla;

import android.content.Context;

/**
 * The tests' hand on the stand-in devices of the app that runs: a zone's ZoneService state as a
 * device with other firmware reports it.
 */
public final class StandInDevices {
    private StandInDevices() {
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

/*
 * Static builders for the ADM requests: each creates one concrete request, fills its JSON params
 * through that subclass's setter, and returns it as a plain Request ready for toMessage. Requests
 * with ids or properties get their request id inside putRequestParams, which those setters call,
 * while disconnect and discover have no setter, so their id is assigned here.
 */
package us.bridanix.android.adm1;

import java.util.Map;

import com.zenlabex.android.service.Request;

public class AdmRequestFactory {

    /**
     * Disconnect and discover requests carry no params, so they take their id here; the others get it
     * in putRequestParams.
     */
    public static Request createDisconnectRequest() {
        Request request = new AdmDisconnectRequest();
        request.initializeWithNextId();
        return request;
    }

    /**
     * A single source id is wrapped in a one-element array, so SID is written as a plain value
     * rather than an array.
     */
    public static Request createSourcePropertyRequest(String sourceId, Map<String, Object> properties) {
        PropertyRequest request = new SourcePropertyRequest();
        request.setProperties(sourceId, properties);
        return request;

    }

    public static Request createDiscoverRequest() {
        Request request = new AdmDiscoverRequest();
        request.initializeWithNextId();
        return request;
    }

    public static Request createVolumeRequest(final Map<String, Integer> zoneToVolumeGainMap) {
        VolumeRequest request = new VolumeRequest();
        request.setVolumes(zoneToVolumeGainMap);
        return request;

    }

    public static Request createCreateGroupRequest(final String[] zones, final String name, final int icon) {
        CreateGroupRequest request = new CreateGroupRequest();
        request.setNameAndIcon(zones, name, icon);
        return request;
    }

    /**
     * Several zone ids produce a ZID array; one id gives the same plain value as
     * createZonePropertyRequestForId.
     */
    public static Request createZonePropertyRequest(String[] zones, Map<String, Object> properties) {
        PropertyRequest request = new ZonePropertyRequest();
        request.setProperties(zones, properties);
        return request;
    }

    public static Request createZonePropertyRequestForId(String zone, Map<String, Object> properties) {
        PropertyRequest request = new ZonePropertyRequest();
        request.setProperties(zone, properties);
        return request;
    }

}

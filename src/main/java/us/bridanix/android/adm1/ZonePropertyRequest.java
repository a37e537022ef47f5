/*
 * Property request for zones: ids go under ZID, service SetZoneProperty.
 */
package us.bridanix.android.adm1;

public class ZonePropertyRequest extends PropertyRequest {

    @Override
    public String getServiceName() {
        return "SetZoneProperty";
    }

    @Override
    public String getIdKey() {
        return "ZID";
    }

}

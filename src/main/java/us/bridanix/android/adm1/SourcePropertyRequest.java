/*
 * Property request for sources: ids go under SID, service SetSourceProperty.
 */
package us.bridanix.android.adm1;

public class SourcePropertyRequest extends PropertyRequest {

    @Override
    public String getServiceName() {
        return "SetSourceProperty";
    }

    @Override
    public String getIdKey() {
        return "SID";
    }

}

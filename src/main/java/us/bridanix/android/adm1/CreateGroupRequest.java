/*
 * Builds a CreateGroup request: the zone ids go under ZID, as an array when there are several,
 * followed by the new group's Name and Icon number.
 */
package us.bridanix.android.adm1;

import org.json.JSONException;

public class CreateGroupRequest extends BaseAdmRequest {

    @Override
    public String getServiceName() {
        return "CreateGroup";
    }
    
    @Override
    public String getIdKey() {
        return "ZID";
    }

    public void setNameAndIcon(final String[] zones, final String name, final int icon) {
        super.putRequestParams(zones);
        
            try {
                params.put("Name", name);
                params.put("Icon", icon);
            } catch (JSONException ex) {
                String str = "JSON exception " + ex.getMessage();
            }

    }
}

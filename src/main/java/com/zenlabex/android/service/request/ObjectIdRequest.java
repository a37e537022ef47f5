package com.zenlabex.android.service.request;

public abstract class ObjectIdRequest extends ZoneRequest {
    /**
     * Sets the zone UDN and the object ID.
     * 
     * @param udn
     *            UDN of the zone service
     * @param objectId
     *            ID of the object
     */
    public void setObjectId(String udn, String objectId) {
        super.setUdn(udn);

        getBundle().putString("object.id", objectId);
    }

    /**
     * Returns null until setObjectId has stored an object ID.
     */
    public String getObjectId() {
        return getBundle().getString("object.id");
    }
}

/*
 * Container action that also stores a target index, child metadata and an update ID after the zone
 * UDN and container ID. getIndex and getUpdateId return 0 when nothing was stored.
 */
package com.zenlabex.android.service.request;

public abstract class IndexUpdateRequest extends ContainerActionRequest {

    public void setIndexParams(String udn, String containerId, int targetIndex, String mdString, int updateId) {
        super.setContainerId(udn, containerId);

        getBundle().putString("child.metadata", mdString);
        getBundle().putInt("update.id", updateId);
        getBundle().putInt("index", targetIndex);
    }

    public String getChildMetadata() {
        return getBundle().getString("child.metadata");
    }

    public int getIndex() {
        return getBundle().getInt("index");
    }

    public int getUpdateId() {
        return getBundle().getInt("update.id");
    }

}

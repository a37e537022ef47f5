/*
 * Container action that carries an index, metadata and an update ID for a change to one container
 * entry. setUpdateParams stores the zone and container through setContainerId before the other
 * values. getTargetIndex and getUpdateId return 0 when unset.
 */
package com.zenlabex.android.service.request;

public abstract class MetadataUpdateRequest extends ContainerActionRequest {

    public void setUpdateParams(String udn, String containerId, String childId, int childIndex, String curMetadata,
            int updateId) {
        super.setContainerId(udn, containerId);

        getBundle().putString("child.metadata", childId);
        getBundle().putInt("target.index", childIndex);
        getBundle().putString("target.metadata", curMetadata);
        getBundle().putInt("update.id", updateId);
    }

    public String getChildMetadata() {
        return getBundle().getString("child.metadata");
    }

    public int getTargetIndex() {
        return getBundle().getInt("target.index");
    }

    public String getTargetMetadata() {
        return getBundle().getString("target.metadata");
    }

    public int getUpdateId() {
        return getBundle().getInt("update.id");
    }

}

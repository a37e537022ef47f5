/*
 * Container action that carries two index and metadata pairs: the source index with its current
 * metadata, and the target index with the target metadata, plus an update ID. setIndexedParams
 * first stores the zone UDN and container through setContainerId, then the rest. The int getters
 * return 0 when setIndexedParams was never called.
 */
package com.zenlabex.android.service.request;

public abstract class IndexedUpdateRequest extends ContainerActionRequest {
    public void setIndexedParams(String zoneUdn, String containerId, int sourceIndex, String curMetadata,
            int targetIndex, String targetMetadata, int updateId) {
        super.setContainerId(zoneUdn, containerId);
        getBundle().putInt("index", sourceIndex);
        getBundle().putString("child.metadata", curMetadata);
        getBundle().putInt("target.index", targetIndex);
        getBundle().putString("target.metadata", targetMetadata);
        getBundle().putInt("update.id", updateId);
    }

    public String getChildMetadata() {
        return getBundle().getString("child.metadata");
    }

    public int getIndex() {
        return getBundle().getInt("index");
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

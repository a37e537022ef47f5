/*
 * Container action whose setContainerId only delegates, storing objectIds as the container ID.
 */
package com.zenlabex.android.service.request;

public abstract class ContainerSetRequest extends ContainerActionRequest {
    @Override
    public void setContainerId(String udn, String objectIds) {
        super.setContainerId(udn, objectIds);
    }

}

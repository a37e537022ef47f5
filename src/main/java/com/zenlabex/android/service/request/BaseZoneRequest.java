/*
 * Abstract zone request that adds only a no-argument constructor.
 */
package com.zenlabex.android.service.request;

public abstract class BaseZoneRequest extends ZoneRequest {

    public BaseZoneRequest() {
    }

}

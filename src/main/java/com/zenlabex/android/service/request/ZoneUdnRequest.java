/*
 * Zone request whose setUdn override only delegates to ZoneRequest.
 */
package com.zenlabex.android.service.request;

public abstract class ZoneUdnRequest extends ZoneRequest {
    @Override
    public void setUdn(String udn) {
        super.setUdn(udn);

    }

}

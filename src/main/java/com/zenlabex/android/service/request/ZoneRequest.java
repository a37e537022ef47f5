/*
 * Base request addressed to a zone service. setUdn takes a new request ID and stores the UDN,
 * which getUdn reads back through udnFromBundle and toString appends.
 */
package com.zenlabex.android.service.request;

import android.os.Bundle;

import com.zenlabex.android.service.Request;

public abstract class ZoneRequest extends Request {
    /**
     * Reads the UDN from a bare bundle under the same key that setUdn writes.
     */
    public static String udnFromBundle(Bundle bundle) {
        return bundle.getString("zoneservice.udn");
    }

    public void setUdn(String udn) {
        super.initializeWithNextId();
        getBundle().putString("zoneservice.udn", udn);
    }

    public String getUdn() {
        return udnFromBundle(getBundle());
    }

    @Override
    public String toString() {
        return new StringBuilder(super.toString()).append(", udn=").append(getUdn()).toString();
    }
}

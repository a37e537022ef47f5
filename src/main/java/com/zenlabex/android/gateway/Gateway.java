/*
 * Holds one discovered gateway's udn and friendly name, copied from a UPnP event; equality and
 * hashing use only the udn, so instances built from different events for the same device match in
 * sets.
 */
package com.zenlabex.android.gateway;

import com.zenlabex.android.service.events.upnp.UpnpEvent;

public class Gateway {
	public final String udn;
	public final String name;

	@Deprecated
	public Gateway() {
		udn = null;
		name = null;
	}

	Gateway(UpnpEvent event) {
		name = event.getFriendlyName();
		udn = event.getUdn();
	}

	public String getName() {
		return name;
	}

	public String getUdn() {
		return udn;
	}

	@Override
	public boolean equals(final Object object) {
		if (object instanceof Gateway) {
			return udn.equals(((Gateway) object).udn);
		}
		// A non-Gateway argument is compared directly with the udn, so passing a String equal to
		// the udn returns true.
		return udn.equals(object);
	}

	@Override
	public int hashCode() {
		return udn.hashCode();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Gateway: ");
		buf.append("udn=");
		buf.append(udn);
		buf.append(" Name=");
		buf.append(name);
		return buf.toString();
	}
}

/*
 * Keeps a set of gateways in step with UPnP device events that a ServiceClient delivers once
 * registerWith adds this object as a listener. Found, removed and updated events for gateway
 * devices add, drop or replace a Gateway keyed by udn, and a GatewaysClearedEvent empties the set.
 * gatewayAt and toString walk the set in HashSet iteration order, which is unspecified and can
 * change as gateways are added or removed.
 */
package com.zenlabex.android.gateway;

import android.util.Log;

import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.DeviceFoundEvent;
import com.zenlabex.android.service.events.upnp.DeviceRemovedEvent;
import com.zenlabex.android.service.events.upnp.DeviceUpdatedEvent;
import com.zenlabex.android.service.events.upnp.GatewaysClearedEvent;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.utils.LogUtils;

import java.util.HashSet;
import java.util.Set;

public class GatewayRegistry implements ServiceClient.CommandListener {

	private static final String TAG = LogUtils.tagFor(GatewayRegistry.class);

	private Set<Gateway> gateways = new HashSet<Gateway>();

	/**
	 * Steps through the iterator to the index-th element, so each call is linear; an index out of
	 * range, including a negative one, returns null.
	 */
	public Gateway gatewayAt(int index) {
		int i = 0;
		for (Gateway gateway : gateways) {
			if (i == index) {
				return gateway;
			}
			i++;
		}
		return null;

	}

	@Override
	public void onEvent(Event event) {
		if (GatewayParser.isGatewayEvent(event)) {
			if (event instanceof DeviceFoundEvent) {
				Gateway gateway = new Gateway((UpnpEvent) event);
				gateways.add(gateway);
				if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
					String message = "Adding Gateway: " + gateway;
				}

			} else if (event instanceof DeviceRemovedEvent) {
				Gateway gateway = new Gateway((UpnpEvent) event);
				// A Gateway built from the removal event finds the stored one because equality
				// uses only the udn, not the name.
				gateways.remove(gateway);
				if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
					String message = "Removing Gateway: " + gateway;
				}
			} else if (event instanceof DeviceUpdatedEvent) {
				Gateway gateway = new Gateway((UpnpEvent) event);
				// HashSet.add keeps an existing equal element, so a gateway already stored under
				// this udn is removed first and the new name is stored.
				gateways.remove(gateway);
				gateways.add(gateway);
				if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
					String message = "Updating Gateway: " + gateway;
				}
			}

		} else if (event instanceof GatewaysClearedEvent) {
			// Reached only for events that are not gateway device events.
			gateways.clear();
		} 
	}

	public void registerWith(ServiceClient serviceHub) {
		LogUtils.isLoggable(TAG, Log.VERBOSE);
		// Adding this registry as a listener is what makes onEvent receive events; before this
		// call the set stays empty.
		serviceHub.addListener(this);
	}

	public boolean isEmpty() {
		return gateways.isEmpty();
	}

	public int size() {
		return gateways.size();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Gateways [\n");
		// Calling gatewayAt for each index rewalks the set every time, so building the string is
		// quadratic in the number of gateways.
		for (int i = 0; i < size(); i++) {
			buf.append("  ");
			buf.append(gatewayAt(i));
			buf.append(",\n");
		}
		buf.append("]");
		return buf.toString();

	}
}

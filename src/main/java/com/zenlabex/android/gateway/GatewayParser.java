/*
 * Turns a JSON document holding a "gateways" array into a set of udn and systemId keys, and tests
 * whether a UPnP event describes the expected gateway device type and model. GatewayKey gives
 * value equality over both fields, so repeated entries in the array collapse to one element of the
 * HashSet.
 */
package com.zenlabex.android.gateway;

import android.text.TextUtils;

import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.utils.LogUtils;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayParser {

	public static final String TAG = LogUtils.tagFor(GatewayParser.class);

	public static class GatewayKey {
		public String udn;
		public String systemId;

		public GatewayKey(String udn, String systemId) {
			this.udn = udn;
			this.systemId = systemId;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof GatewayKey) {
				GatewayKey key2 = (GatewayKey) o;
				// Two keys are equal only when both udn and systemId match; both fields of this
				// key must be non-null.
				return udn.equals(key2.udn) && systemId.equals(key2.systemId);
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Combines both field hashes with the 17 and 31 multipliers, e.g. udn hash 1 and
			// systemId hash 2 give 31 * (31 * 17 + 1) + 2 = 16370.
			int hash = 17;
			hash = 31 * hash + udn.hashCode();
			hash = 31 * hash + systemId.hashCode();
			return hash;
		}

	}

	public static HashSet<GatewayKey> parseGateways(String jsonString) {
		HashSet<GatewayKey> gateways = new HashSet<GatewayKey>();
		// Null or empty input returns an empty set without calling the JSON parser.
		if (TextUtils.isEmpty(jsonString)) {
			return gateways;
		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonString);
			JSONArray jsonArray = jsonObject.getJSONArray("gateways");
			if (jsonArray.length() > 0) {
				for (int idx = 0; idx < jsonArray.length(); ++idx) {
					JSONObject gateway = (JSONObject) jsonArray.get(idx);
					String systemId = gateway.getString("systemId");
					String udn = gateway.getString("udn");
					gateways.add(new GatewayKey(udn, systemId));
				}
			}

		} catch (JSONException e) {
			// A JSONException, such as a missing "gateways", "systemId" or "udn" key, ends
			// parsing, and the keys added before the failing entry are still returned.
			String errorMessage = "Can't parse JSON: " + jsonString;
		}
		return gateways;
	}

	public static boolean isGatewayEvent(Event event) {
		if (event instanceof UpnpEvent) {
			UpnpEvent upnpEvent = (UpnpEvent) event;
			String name = upnpEvent.getFriendlyName();
			// Both the UPnP device type and the model string must match exactly for the event to
			// count as a gateway.
			return ("urn:schemas-nuvotechnologies-com:device:GatewayDevice:1".equals(upnpEvent.getType()))
				&& ("NuVo GW100".equals(upnpEvent.getModel()));
		}
		return false;
	}

}

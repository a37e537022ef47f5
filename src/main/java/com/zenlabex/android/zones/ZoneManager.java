/*
 * Tracks the zone devices reported by service events, keyed by UDN, and picks one active zone as
 * the system master. onEvent sends zone device found, removed and updated events to addZone,
 * removeZone and updateZone, and a gateways-cleared event to resetZones. Zone list changes go to
 * ZoneChangeListeners, while gaining or losing a master goes to ZoneListeners. zonesByUdn and
 * zoneSet hold the same zones and are changed together. register must be called before service
 * events and application resets reach this manager.
 */
package com.zenlabex.android.zones;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.DeviceFoundEvent;
import com.zenlabex.android.service.events.upnp.DeviceRemovedEvent;
import com.zenlabex.android.service.events.upnp.DeviceUpdatedEvent;
import com.zenlabex.android.service.events.upnp.GatewaysClearedEvent;
import com.zenlabex.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ZoneManager implements ServiceClient.CommandListener {

	public interface ZoneListener {
		public void onActivate();

		public void onDeactivate();
	}

	public interface ZoneChangeListener {
		void onZoneChanged(Zone zone, Bundle properties);
	};

	private static final String LOG_TAG = LogUtils.truncateTag("Zones");
	/**
	 * Primary lookup by UDN; filterZones walks this map, so query results follow HashMap iteration
	 * order.
	 */
	private HashMap<String, Zone> zonesByUdn = new HashMap<String, Zone>(); 
	/**
	 * Iterated by updateMaster; HashSet order is unspecified, so when several zones qualify, which
	 * one becomes master is not fixed.
	 */
	private Set<Zone> zoneSet = new HashSet<Zone>();
	private ArrayList<ZoneChangeListener> zoneListeners = new ArrayList<ZoneChangeListener>();
	private List<ZoneListener> activeListeners = new ArrayList<ZoneManager.ZoneListener>();
	/**
	 * Null means no master; only updateMaster sets it, and resets or the loss of every eligible
	 * zone clear it.
	 */
	private MasterSelection activeMaster;
	private NuvoApplication.ResetListener applicationListener = new NuvoApplication.ResetListener() {
		@Override
		public void onReset(Context context) {
			// An application reset drops all zones, and the master is cleared even when no zones
			// were known.
			resetZones();
			activeMaster = null;
		}
	};

	private class MasterSelection {
		final String zoneId;
		final String udn;

		MasterSelection(String zoneId, String udn) {
			this.zoneId = zoneId;
			this.udn = udn;
		}

		Zone getZone() {
			return getZoneByUdn(udn);
		}

		/**
		 * False when either side is null, so a selection built without a udn never matches any
		 * zone.
		 */
		boolean matches(Zone zone) {
			return udn != null && zone != null && udn.equals(zone.getId());
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}

			if (!(o instanceof MasterSelection)) {
				return false;
			}

			MasterSelection that = (MasterSelection) o;
			// Both fields must be non-null for equals and hashCode to work.
			return that.zoneId.equals(zoneId) && that.udn.equals(udn);
		}

		@Override
		public int hashCode() {
			return zoneId.hashCode() + udn.hashCode();
		}
	}

	public Zone getZoneByUdn(String udn) {
		return zonesByUdn.get(udn);
	}

	public void resetZones() {
		// Nothing happens when no zones are known, so repeated clears send no repeat
		// notifications. Deactivation is announced even if there was no master. A null zone in the
		// change notice means the whole list changed.
		if (!zonesByUdn.isEmpty()) {
			LogUtils.isLoggable(LOG_TAG, Log.VERBOSE);
			activeMaster = null;
			notifyDeactivated();
			zonesByUdn.clear();
			zoneSet.clear();
			notifyZoneChanged(null, null);
		}
	}

	@Override
	public void onEvent(Event event) {
		// Found, removed and updated events are handled only for zone devices; of the other
		// events, only a gateways-cleared event has an effect.
		if (ZoneUtils.isZoneDevice(event)) {
			if (event instanceof DeviceFoundEvent) {
				addZone((DeviceFoundEvent) event);
			} else if (event instanceof DeviceRemovedEvent) {
				removeZone((DeviceRemovedEvent) event);
			} else if (event instanceof DeviceUpdatedEvent) {
				updateZone((DeviceUpdatedEvent) event);
			}
		} else if (event instanceof GatewaysClearedEvent) {
			resetZones();
		}
		
	}

	private void addZone(DeviceFoundEvent event) {

		// A found event for a UDN already tracked keeps the existing zone unchanged, but listeners
		// are still notified.
		Zone zone = zonesByUdn.get(event.getUdn());
		if (zone == null) {
			if (LogUtils.isLoggable(LOG_TAG, Log.VERBOSE)) {
				String msg = "Adding zone: " + event.getFriendlyName();
			}
			zone = new Zone(event);
			// The config, status and update-status keys are attached before the event's variables
			// are applied.
			zone.setConfig(new ZoneDevice(event));
			zone.setStatus(new AvTransportService(event));
			zone.setUpdateStatus(new ZoneInfoService(event));
			zone.updateProperties(event.getServiceVariables());
			zonesByUdn.put(event.getUdn(), zone);
			zoneSet.add(zone);
		}

		if (zone != null) {
			notifyZoneChanged(null, null);
		}
	}

	private void removeZone(DeviceRemovedEvent event) {
		Zone zone = zonesByUdn.get(event.getUdn());
		if (zone != null) {
			if (LogUtils.isLoggable(LOG_TAG, Log.VERBOSE)) {
				String msg = "Removing zone: " + event.getFriendlyName();
			}
			zonesByUdn.remove(event.getUdn());
			zoneSet.remove(zone);

			// If the removed zone was master, updateMaster picks another active zone or clears the
			// master and announces deactivation.
			if (activeMaster != null && activeMaster.matches(zone)) {
				updateMaster();
			}
			notifyZoneChanged(null, null);
		} else {
			String msg = "Zone does not exists: " + event.getFriendlyName();
		}
	}

	private void updateZone(DeviceUpdatedEvent event) {
		Zone zone = zonesByUdn.get(event.getUdn());
		if (zone != null) {
			if (LogUtils.isLoggable(LOG_TAG, Log.VERBOSE)) {
				String msg = "Updating zone: " + event.getFriendlyName();
			}
			zone.updateProperties(event.getServiceVariables());

			// Re-selects when there is no master yet, or when the current master's update left it
			// inactive.
			if ((activeMaster == null)
					|| (activeMaster.matches(zone) && !zone.isActive())) {
				updateMaster();
			}

			// Unlike add and remove, which send nulls, this passes the zone and the changed
			// variables.
			notifyZoneChanged(zone, event.getServiceVariables());
		} else {
			String msg = "Zone does not exist: " + event.getFriendlyName();
		}
	}

	private void notifyZoneChanged(Zone zone, Bundle properties) {
		// Iterating over a copy lets a listener register or unregister itself during the callback
		// without disturbing the loop.
		ArrayList<ZoneChangeListener> copy = (ArrayList<ZoneChangeListener>) zoneListeners
				.clone();
		for (ZoneChangeListener listener : copy) {
			listener.onZoneChanged(zone, properties);
		}
	}

	public void register(ServiceClient sh) {
		sh.addListener(this);
		NuvoApplication.getInstance().addListener(applicationListener);
	}

	public void addActiveListener(ZoneListener listener) {
		// Null and already registered listeners are ignored, so each listener is called once per
		// event.
		if (listener != null && !activeListeners.contains(listener)) {
			activeListeners.add(listener);
		}
	}

	public void addZoneListener(ZoneChangeListener listener) {
		if (listener != null && !zoneListeners.contains(listener)) {
			zoneListeners.add(listener);
		}
	}

	public boolean isKnownZone(Zone zone) {
		// Compares by identity against master-eligible zones only, so a tracked zone that is
		// inactive and has no pending update counts as unknown.
		boolean result = false;
		List<Zone> zones = getMasterEligibleZones();
		for (Zone z : zones) {
			if (zone == z) {
				result = true;
				break;
			}
		}

		return result;
	}

	public Zone findZoneByName(final String name) {
		List<Zone> list = filterZones(new ZoneFilter() {
			@Override
			public boolean accepts(Zone zone) {
				// Matches on the member id, not the title; a null name matches nothing. With
				// several matches, the first in map order is returned; with none, the result is
				// null.
				return name != null ? name.equals(zone.getMemberId()) : false;
			}
		});
		return list.isEmpty() ? null : list.get(0);
	}

	private List<Zone> filterZones(ZoneFilter filter) {
		List<Zone> result = new ArrayList<Zone>();
		// Each zone is looked up again by key; the filter sees zones only, never UDNs.
		for (String udn : zonesByUdn.keySet()) {
			Zone zone = zonesByUdn.get(udn);
			if (filter.accepts(zone)) {
				result.add(zone);
			}
		}
		return result;
	}

	private interface ZoneFilter {
		boolean accepts(Zone zone);
	}

	public void updateMaster() {
		NuvoApplication nuvoApp = NuvoApplication.getInstance();
		Zone found = null;
		// Takes the first zone in zoneSet that is active and has a non-empty system id. Activation
		// is announced on every successful pass, even when the same zone stays master.
		if (!zonesByUdn.isEmpty()) {
			Iterator<Zone> iterator = zoneSet.iterator();
			while (iterator.hasNext()) {
				Zone next = iterator.next();
				if (next.isActive() && !TextUtils.isEmpty(next.getSystemId())) {
					found = next;
					break;
				}
			}
			if (found != null) {
				String msg = "New system master selected: "
						+ found.toString();
				activeMaster = new MasterSelection(found.getId(), found
						.getConfig().zoneId);

				// make sure that the proper command set is active in the app
				String activeCommand = nuvoApp.getActiveCommand();
				String systemId = found.getSystemId();
				// Example: active command "A", master system id "B", setup done: the command
				// becomes "B" and a null change is broadcast so lists filtered by active command
				// refresh. Before setup finishes, the command is left alone.
				if (!TextUtils.equals(activeCommand, systemId) && nuvoApp.isSetupDone()) {
					nuvoApp.setActiveCommand(systemId);
					// since master zone relates to active command,this change
					// zone
					// defaults
					notifyZoneChanged(null, null);
				}

				notifyActivated();

			}
		}

		// If no zone qualifies and there was a master, it is cleared and deactivation announced;
		// with no prior master, nothing is sent.
		if (activeMaster != null && found == null) {
			activeMaster = null;
			notifyDeactivated();
		}
	}

	/**
	 * Uses the same null-safe match as removal and updates, so a null zone is never master.
	 */
	public boolean isMaster(Zone zone) {
		return activeMaster != null && activeMaster.matches(zone);
	}

	public void removeActiveListener(ZoneListener listener) {
		// The contains check makes removing an unregistered or null listener a no-op.
		if (listener != null && activeListeners.contains(listener)) {
			activeListeners.remove(listener);
		}
	}

	public void removeZoneListener(ZoneChangeListener listener) {
		if (listener != null && zoneListeners.contains(listener)) {
			zoneListeners.remove(listener);
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Private
	private void notifyActivated() {
		// A copy again lets listeners unregister from inside onActivate.
		ArrayList<ZoneListener> copy = new ArrayList<ZoneManager.ZoneListener>(
				activeListeners);
		for (ZoneListener next : copy) {
			next.onActivate();
		}
	}

	private void notifyDeactivated() {
		ArrayList<ZoneListener> copy = new ArrayList<ZoneManager.ZoneListener>(
				activeListeners);
		for (ZoneListener next : copy) {
			next.onDeactivate();
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Public Query

	public List<Zone> getSlaveZones() {
		// Slave zones carry all three key objects, are selectable or have a pending update, and
		// belong to the active command's system. The active command must be non-null, since equals
		// is called on it.
		return filterZones(new ZoneFilter() {
			@Override
			public boolean accepts(Zone zone) {
				if (zone == null) {
					return false;
				}
				String systemId = NuvoApplication.getInstance()
						.getActiveCommand();

				return zone.hasStatus()
						&& zone.hasConfig()
						&& zone.hasUpdateStatus()
						&& ((zone.isSelectable()) || zone.hasPendingUpdate())
						&& systemId.equals(zone.getSystemId());
			}
		});

	}
	
	public List<Zone> getMasterEligibleZones() {
		return filterZones(new ZoneFilter() {
			@Override
			public boolean accepts(Zone zone) {
				if (zone == null) {
					return false;
				}
				String systemId = NuvoApplication.getInstance()
						.getActiveCommand();

				// Same test as getSlaveZones but requires the zone to be active rather than
				// selectable; isKnownZone relies on this list.
				return zone.hasStatus()
						&& zone.hasConfig()
						&& zone.hasUpdateStatus()
						&& (zone.isActive() || zone.hasPendingUpdate())
						&& systemId.equals(zone.getSystemId());
			}
		});

	}

	public Zone getMasterZone() {
		// Resolves through the stored selection each call, so a zone removed from the map yields
		// null.
		return activeMaster != null ? activeMaster.getZone() : null;
	}

	public List<Zone> getConnectedZones() {
		return filterZones(new ZoneFilter() {
			@Override
			public boolean accepts(Zone zone) {
				if (zone == null) {
					return false;
				}
				// Any zone with status, config and update status counts as connected, whatever its
				// system or activity.
				return zone.hasStatus() && zone.hasConfig()
						&& zone.hasUpdateStatus();
			}
		});
	}
}

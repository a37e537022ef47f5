/*
 * Shows a list of zones, one AdmZoneView per entry, reusing a recycled AdmZoneView when one is
 * passed in and binding it to that position's zone.
 */
package us.bridanix.android.adm1.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import us.bridanix.android.adm1.ZoneInfo;

public class ZoneAdapter extends BaseAdapter {

	/**
	 * The caller's list is kept as given, so changes to it show up in the count and the items.
	 */
	private final List<ZoneInfo> zones;
	private final Context context;
	
	public ZoneAdapter(Context context, List<ZoneInfo> zones) {
		this.context = context;
		this.zones = zones;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return zones.size();
	}

	@Override
	public ZoneInfo getItem(int position) {
		return zones.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ZoneInfo item = getItem(position);
		
		AdmZoneView zoneView;
		if (convertView instanceof AdmZoneView) {
			zoneView = (AdmZoneView) convertView;
		} else {
			zoneView = new AdmZoneView(context);
		}
		// Binding happens for reused views too, so a recycled view always shows the current
		// position's zone.
		zoneView.bindZone(item);
		
		return zoneView;
	}

	
}

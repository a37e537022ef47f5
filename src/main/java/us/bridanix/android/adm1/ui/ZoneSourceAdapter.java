/*
 * Lists a zone's sources, except that for a powered local zone the row at index zone number minus
 * one shows the zone itself instead of the source at that index. getItemViewType decides which row
 * is the zone, and getItem returns the zone or the source to match. getView builds or reuses an
 * AdmZoneView or an AdmLocalSourceView for each row, and no row is enabled.
 */
package us.bridanix.android.adm1.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenlabex.android.utils.LogUtils;

import java.util.List;

import us.bridanix.android.adm1.SourceInfo;
import us.bridanix.android.adm1.ZoneInfo;

public class ZoneSourceAdapter extends BaseAdapter {

	private final String tag = LogUtils.tagFor(ZoneSourceAdapter.class);
	
	private final Context context;
	private final ZoneInfo zone;
	private final List<SourceInfo> items;
	private final int zoneIndex;
	
	public ZoneSourceAdapter(Context context, ZoneInfo zone) {
		this.context = context;
		this.zone = zone;
		this.items = zone.getSourceInfos();
		// -1 matches no position, so an unpowered or non-local zone shows only sources. Zone
		// number 3 gives index 2.
		this.zoneIndex = (! this.zone.power || ! zone.isLocal()) ? -1 : zone.getZoneNumber() - 1;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so no row can be selected or clicked through the list.
		return false;
	}

	@Override
	public int getCount() {
		// The zone row takes the place of a source, so the count stays the size of the source
		// list.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return (getItemViewType(position) == ItemType.ZONE_VIEW.ordinal()) ? zone : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return ((zoneIndex == position) ? ItemType.ZONE_VIEW : ItemType.LOCAL_SOURCE_VIEW).ordinal();
	}
	
	@Override
	public int getViewTypeCount() {
		// Two types, one per ItemType constant.
		return ItemType.LOCAL_SOURCE_VIEW.ordinal() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Object item = getItem(position);
		View result;
		
		if (item instanceof ZoneInfo) {
			AdmZoneView zoneView;
			if (convertView instanceof AdmZoneView) {
				zoneView = (AdmZoneView) convertView;
			} else {
				zoneView = new AdmZoneView(context);
			}
			zoneView.bindZone((ZoneInfo) item);
			result = zoneView;
		} else if (item instanceof SourceInfo) {
			AdmLocalSourceView localSourceView;
			// A recycled view is reused only when it is the class this row needs.
			if (convertView instanceof AdmLocalSourceView) {
				localSourceView = (AdmLocalSourceView) convertView;
			} else {
				localSourceView = new AdmLocalSourceView(context);
			}
			localSourceView.bind((SourceInfo) item);
			result = localSourceView;
		} else {
			new Exception();
			result = new View(context);
		}
		return result;
	}
	
	private enum ItemType {
		ZONE_VIEW,
		LOCAL_SOURCE_VIEW
	}

	
}

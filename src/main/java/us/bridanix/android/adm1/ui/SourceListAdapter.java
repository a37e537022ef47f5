/*
 * Backs a list whose first rows are the keys of the source map and whose later rows are zone ids
 * loaded in the background. Each row is drawn by a view class chosen by its kind. Setting the
 * sources or the selected zone cancels any pending load and starts a new one, whose result
 * replaces the zone names on the UI thread and refreshes the list. getView binds the row, shows a
 * drag-over state when the selected zone can be dropped on it, highlights the source now playing
 * and attaches the click listener the subclass supplies.
 */
package us.bridanix.android.adm1.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import us.bridanix.android.adm1.SourceInfo;
import us.bridanix.android.adm1.ZoneInfo;

public abstract class SourceListAdapter extends BaseAdapter {

	private static final String TAG = LogUtils.tagFor(SourceListAdapter.class);
	
	private AdmSourceHolder owner;
	private List<String> sourceNames;
	private List<String> zoneNames = new ArrayList<String>();
	private Point viewSize;
	private ZoneInfo selectedZone;
	private AsyncTask loadTask;
	/**
	 * Shared by all instances, this maps a SourceType ordinal to the view class built for rows of
	 * that type.
	 */
	private static SparseArray<Class<? extends AdmDashboardListItem>> viewClasses;
	
	private static enum SourceType {
		GLOBAL_SOURCE,
		DIM_SOURCE,
		LOCAL_SOURCE,
		/**
		 * Not a real row type. Its ordinal, 3, is the count returned by getViewTypeCount.
		 */
		N_VIEW_TYPES
	}
	
	public SourceListAdapter(AdmSourceHolder owner, Map<String, SourceInfo> sources) {
		// Only the first instance fills the map, and later instances reuse it.
		if (viewClasses == null) {
			viewClasses = new SparseArray<Class<? extends AdmDashboardListItem>>();
			viewClasses.put(SourceType.GLOBAL_SOURCE.ordinal(), AdmGlobalSourceView.class);
			viewClasses.put(SourceType.DIM_SOURCE.ordinal(), AdmDIMSourceView.class);
			viewClasses.put(SourceType.LOCAL_SOURCE.ordinal(), AdmLocalSourceContainerView.class);
		}
		this.owner = owner;
		setSources(sources);
	}
	
	private AdmDashboardListItem obtainItemView(View convertView, int position) {
		Class<? extends AdmDashboardListItem> viewClass = viewClasses.get(getItemViewType(position));
		AdmDashboardListItem res = null;

		// A recycled view of the right class is reused. Otherwise a new one is built through its
		// one-argument Context constructor.
		if (viewClass.isInstance(convertView)) {
			res = viewClass.cast(convertView);
		}
		else {
			try {
				res = viewClass.getDeclaredConstructor(Context.class).newInstance(owner.getContext());
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
		return res;
	}
	
	private void reloadZoneNames() {
		// Cancelling the earlier load keeps a slower, older result from overwriting the names for
		// a newer selection.
		if (loadTask != null) {
    		loadTask.cancel(true);
    		loadTask = null;
    	}

    	loadTask = new AsyncTask() {
    		@Override
    		protected Object doInBackground(Object[] params) {
    			return SourceListAdapter.this.loadZoneNames();
    		}
    		
    		@Override
    		protected void onPostExecute(Object result) {
    			// This runs on the UI thread, so the list is swapped and redrawn there.
    			zoneNames = (List<String>) result;
    			SourceListAdapter.this.notifyDataSetChanged();
    			loadTask = null;
    		};

    		@Override
    		protected void onCancelled(Object result) {
    			loadTask = null;
    		};
    	};
    	
    	loadTask.execute();
	}
	
    public void setViewSize(int x, int y) {
    	viewSize = new Point(x, y);
    }
    
    public int indexOfSource(String name) {
    	int position = -1;
    	
    	if (!TextUtils.isEmpty(name)) {
    		
    		// Source names are searched first, so a name present in both lists maps to its source
    		// row.
    		int sourcePos = sourceNames.indexOf(name); 
    		if (sourcePos != -1) {
    			position = sourcePos;
    		} else {
	    		int zonePos = zoneNames.indexOf(name); 
	    		if (zonePos != -1) {
	    			// Zone rows follow the sources, so with 3 sources a zone at index 1 is row 4.
	    			position = sourceNames.size() + zonePos;
	    		}
    		}
    	}
		return position;
    }

    public void setSources(Map<String, SourceInfo> sources) {
    	
    	// copies the keys of the map
    	sourceNames = new ArrayList<String>(sources.keySet());
    	reloadZoneNames();
    }
    
    public synchronized ZoneInfo getSelectedZone() {
        return selectedZone;
    }
    
    public synchronized void setSelectedZone(ZoneInfo zoneInfo) {
    	selectedZone = zoneInfo;
    	if (selectedZone == null) {
    		// Clearing the selection also drops the size passed to onDragOver.
    		viewSize = null;
    	}
    	reloadZoneNames();
    }

    public List<String> loadZoneNames() {
    	List<String> names = new ArrayList<String>();
    	ZoneInfo zone = getSelectedZone();
    	// With no selection, every powered local zone is listed. With a selection, only that zone
    	// is listed, and only if it has local sources.
    	if (zone == null) {
    		for (ZoneInfo z : NuvoApplication.getInstance().getAdmClient().getRepo().getZones().values()) {
    			if (z.isLocal() && z.power) {
    				names.add(z.zid);
    			}
    		}
    	} else if (zone.locals > 0) {
    		names.add(zone.zid);
    	}
    	
    	return names;
    }

	public abstract View.OnClickListener createClickListener(AdmDashboardListItem listItem);

	@Override
	public int getCount() {
		return sourceNames.size() + zoneNames.size();
	}

	@Override
	public String getItem(int position) {
		String res = null;

		int numSources = sourceNames.size();
		if (position < numSources) {
			res = sourceNames.get(position);
		}
		else {
			int zoneIndex = position - numSources;
			// Example: with 3 sources and 2 zone names, position 4 gives zone index 1.
			res = zoneNames.get(zoneIndex);
		}
		
		return res;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		
		// Zone rows default to LOCAL_SOURCE. Source rows are global or DIM depending on the
		// repository's record for that name.
		SourceType res = SourceType.LOCAL_SOURCE;

		if(sourceNames.size() > position) {
			String sourceName = sourceNames.get(position);
			SourceInfo sourceInfo = NuvoApplication.getInstance().getAdmClient().getRepo().getSource(sourceName);
			res = sourceInfo.isGlobal() ? SourceType.GLOBAL_SOURCE : SourceType.DIM_SOURCE;
		}
		return res.ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return SourceType.N_VIEW_TYPES.ordinal();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name = getItem(position);
	
		AdmDashboardListItem listItem = obtainItemView(convertView, position);
        listItem.bind(owner, name);
        
        ZoneInfo selectedZone = getSelectedZone();
        // While a zone is selected, rows that accept it show a drag-over state. Otherwise a
        // recycled AdmSourceView refreshes its hover state.
        if (selectedZone != null && listItem.canAccept(selectedZone)) {
        	listItem.onDragOver(viewSize, selectedZone);
        } else if (convertView instanceof AdmSourceView) {
        	listItem.refreshHover();
        }
        
        String currentlyPlaying = NuvoApplication.getInstance().getCurrentSourceName();
        // The row is set highlighted or unhighlighted on every bind, so a recycled view never
        // keeps a stale highlight.
        listItem.setHighlighted(TextUtils.equals(name, currentlyPlaying));
        
        listItem.setOnClickListener(createClickListener(listItem));

        return listItem;
			}
	
}

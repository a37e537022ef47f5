/*
 * Shows one browse entry in its own modal activity built on ZoneActivity's navigation. Every
 * show() call records all of its arguments in static fields so that relaunch() can repeat the last
 * call. show() then refuses an offline zone with a toast, or starts this activity with the
 * arguments as intent extras. onCreate reads those extras back and opens the entry as the root
 * fragment, choosing the fragment type in createFragment. While resumed with a zone id, a group
 * listener goes to the dashboard once that zone no longer resolves.
 */
package com.zenlabex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ContainerGridFragment;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.fragments.LibraryFragment;
import com.zenlabex.android.fragments.PlayerFragment;
import com.zenlabex.android.fragments.WirelessSetupFragment;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.widgets.settings.SettingsEditFragment;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.ActivityUtils;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ToastUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import us.bridanix.android.R;

public class ModalDialogActivity extends ZoneActivity {
	public static final String DIALOG_TAG = LogUtils.tagFor(ModalDialogActivity.class);
	
    private final GroupListener zoneGroupListener = new GroupListener();    
    
    /**
     * These fields keep the arguments of the most recent show() call, including the calling
     * activity. They are overwritten on every call, even when the zone check then stops the
     * launch.
     */
    private static Activity savedActivity = null;
    private static Zone savedZone = null;
    private static BrowseContext savedContext = null;
    private static QueryResponseEntry savedEntry = null;
    private static int savedIndex = 0;
    private static boolean savedForceDoneOnRight = false;
    private static boolean savedForceCancelOnRight = false;
    
    /**
     * Finishes the hosting activity when its onStopped callback runs, as long as it is still
     * attached. The empty constructor is the public no-argument form the fragment framework uses
     * to re-create fragments.
     */
    public static class FinishingFragment extends LibraryFragment {
        public FinishingFragment() {
        }

        public FinishingFragment(BrowseContext context, QueryResponseEntry entry, int index) {
            super(context, entry, index);
        }

        @Override
        public void onStopped() {
            super.onStopped();

            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    	
    }
    
    private int getContentLayoutId()
    {
    	return R.layout.context_list_fragment;
    }
    
    /**
     * Does nothing until show() has been called at least once in this process.
     */
    public static void relaunch()
    {
    	if (savedActivity != null)
    	{
    		show(savedActivity, savedZone, savedContext, savedEntry, savedIndex, savedForceDoneOnRight, savedForceCancelOnRight);
    	}
    }
    
    public static void show(Activity activity, Zone zone, BrowseContext context, QueryResponseEntry entry, int index) {
        show(activity, zone, context, entry, index, false);
    }

    public static void show(Activity activity, Zone zone, BrowseContext context, QueryResponseEntry entry, int index, boolean forceDoneOnRight) {
        show(activity, zone, context, entry, index, forceDoneOnRight, false);
    }

    public static void show(Activity activity, Zone zone, BrowseContext context, QueryResponseEntry entry, int index, boolean forceDoneOnRight, boolean forceCancelOnRight) {
    	savedActivity = activity;
    	savedZone = zone;
    	savedContext = context;
    	savedEntry = entry;
    	savedIndex = index;
    	savedForceDoneOnRight = forceDoneOnRight;
    	savedForceCancelOnRight = forceCancelOnRight;
    	
		// check if zone is offline
		if (!Zone.isComplete(zone)) {
			ToastUtils.showToast(activity, R.string.zone_offline_error, Toast.LENGTH_LONG);
			return;
		}    	
    	
        Intent intent = new Intent(activity, ModalDialogActivity.class);
        // These keys must match the ones read back in onCreate.
        intent.putExtra("param.browse_context", context);
        intent.putExtra("param.entry", entry);
        intent.putExtra("param.index", index);
        intent.putExtra("param.forceDoneOnRight", forceDoneOnRight);
        intent.putExtra("param.forceCancelOnRight", forceCancelOnRight);
        ZoneUtils.putZoneInIntent(intent, zone);
        activity.startActivity(intent);
	}
	
    @Override
    protected void onNavigationChanged() {
    	ControlBar controlBar = getControlBar();
        // With entries on the back stack, the title is the top entry's breadcrumb. At the root, a
        // LibraryFragment is asked to set up its own back button instead.
        if (!isBackStackEmpty()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            controlBar.setTitle(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getBreadCrumbTitle());
        } else {
    		Fragment fragment = getCurrentFragment();
	    	if (fragment instanceof LibraryFragment)
	    	{
	    		((LibraryFragment)fragment).setupBackButton();
	    	}	    	
        }	        
    }
      
    
    @Override
    protected boolean canOpenEntry(QueryResponseEntry entry) {
    	return true;
    }

    @Override
    protected Fragment createFragment(BrowseContext context, QueryResponseEntry entry, int index) {
    	Fragment fragment = null;
        if (DidlTypes.isItemWithTitle(entry)) {
        	fragment = new SettingsEditFragment(entry);
        } else if (entry.getItemId().equals("controller:wirelessSetupForm")) {        	
        	fragment = new WirelessSetupFragment(context, entry, index);
        } else if ("/nuvo/wirelessSetup".equals(entry.getObjectId()) || "controller:wirelessSetup".equals(entry.getItemId())) {
        	// this is wireless setup in devices library
        	fragment = new PlayerFragment(context, entry, index);
	        } else if (entry.isGridContainer()) {
            ContainerGridFragment containerGridFragment = new ContainerGridFragment();        
            containerGridFragment.openContainer(context, entry, index);
            fragment = containerGridFragment;
	    } else { 
	            fragment = new FinishingFragment(context, entry, index);
        }
        return fragment;
    }	

    @Override
    protected boolean requiresMasterZone() {
        return true;
    }	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	ActivityUtils.applyTheme(this, newConfig);
    } 
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(getContentLayoutId());
        
        initContainers();
        BrowseContext context = getIntent().getParcelableExtra("param.browse_context");
        int index = getIntent().getIntExtra("param.index", 0);
    	// getExtras() is assumed non-null, which holds when the activity was started through
    	// show().
    	QueryResponseEntry entry = (QueryResponseEntry)getIntent().getExtras().getSerializable("param.entry");
        
        // Buttons are cleared and the title set up before the first fragment is opened.
        getControlBar().clearButtons();
        onNavigationChanged();
        // canBack is false, so the entry is the root. A back press at the root finds an empty back
        // stack and finishes the activity.
        openEntry(context, entry, index, false, FragmentTransition.CONTENT_CHANGE);
        ActivityUtils.applyOrientation(this, true, false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		NuvoApplication.getInstance().getServiceHub().getGroupManager().removeListener(zoneGroupListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (ZoneUtils.hasZoneId(getIntent()))
		{
			NuvoApplication.getInstance().getServiceHub().getGroupManager().addListener(zoneGroupListener);
			// Runs the check once right away, which catches a zone that was removed while the
			// activity was paused.
			zoneGroupListener.onChanged();
		}
	}    
	    

    private class GroupListener implements GroupManager.GroupChangeListener {
		@Override
		public void onChanged() {
			
	        // Leaves for the dashboard only when the zone no longer resolves, the activity is not
	        // finishing and the app is not offline.
	        Zone zone = ZoneUtils.getZoneFromIntent(getIntent());
			if (zone != null) return;
				
			if (isFinishing()) return;			
			
			String.format("Zone/Group '%s' doesn't exist anymore", ZoneUtils.getZoneId(getIntent()));
			
			if (NuvoApplication.getInstance().isOffline()) return;
				
	        DashboardActivity.gotoDashboard(ModalDialogActivity.this, false);
		}
    	
    }    
}

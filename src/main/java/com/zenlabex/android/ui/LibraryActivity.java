/*
 * Shows the library browsing screen on top of ZoneActivity's fragment navigation. start launches
 * it with the selected group id under "zone.id" and an optional redirect entry, while
 * startOrRedirect first broadcasts the redirect and then opens this activity on phones or the
 * dashboard on tablets. In onPostCreate it sets up the content containers, installs the root
 * content through setContentProvider(EntryAction.NONE) and titles the control bar. While resumed
 * with a "zone.id" extra, a group listener returns to the dashboard once that zone can no longer
 * be found. Connection and device-found events toggle awaitingZoneUpdate.
 */
package com.zenlabex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.fragments.VolumeFragment;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.navigation.EntryAction;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.ConnectionState;
import com.zenlabex.android.service.events.upnp.DeviceFoundEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.MenuHandler;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import us.bridanix.android.R;

public class LibraryActivity extends ZoneActivity implements VolumeFragment.VolumeHost, ServiceClient.CommandListener{
    private static final String LOG_TAG = LogUtils.tagFor(LibraryActivity.class);
    
    /**
     * Added in onResume only when the intent carries "zone.id", and removed in onPause.
     */
    private final GroupListener zoneGroupListener = new GroupListener();
    
    /**
     * Becomes true when a connected ConnectionState arrives, and false on disconnect or when a
     * DeviceFoundEvent matches the current zone.
     */
    private boolean awaitingZoneUpdate = false;
    
    private Handler mHandler = new Handler();
    
    public static void start(Activity activity, int requestCode, QueryResponseEntry redirectTo) {
    	Intent intent = new Intent(activity, LibraryActivity.class);
        if (null != redirectTo)
            intent.putExtra("redirect.to", redirectTo);
        // CLEAR_TOP means an existing instance of this activity in the task is brought forward and
        // any activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The presence of this extra is what enables the group listener in onResume.
		intent.putExtra("zone.id", NuvoApplication.getInstance().getSelectedGroupId());
        activity.startActivityForResult(intent, requestCode);
    }    
    
    public static void startOrRedirect(Activity activity, int requestCode, QueryResponseEntry redirectTo) {
        if (null != redirectTo) {
	        Intent intent = new Intent();
	        intent.setAction("NavigationActivity.redirect_to");
	        intent.putExtra("redirect.to", redirectTo);
	        // sendBroadcastSync delivers the redirect to the registered receivers before the
	        // navigation below runs. On tablets this broadcast is the only way the entry is passed
	        // on.
	        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);
        }
        if (!NuvoApplication.getInstance().isTablet())
        {
        	start(activity, requestCode, redirectTo);
        }
        else
        {
        	DashboardActivity.gotoDashboard(activity, false);
        }
    }    
    
    @Override
    protected void onNavigationChanged(){
    	updateControlBarTitle();
    }
    
	@Override
    VolumeFragment getVolumeFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.library_volume_container);
        // Returns null when the volume container is empty or holds a fragment of another type.
        if (fragment instanceof VolumeFragment) {
        	return (VolumeFragment) fragment;
        }
		return null;
	}
    
	protected void showDefaultContent() {
		setContentProvider(EntryAction.NONE);
	}
    
	protected int getLayoutId() {
		return R.layout.library;
	}

    /**
     * Title order: a TitleProvider fragment's title, then the breadcrumb of the top back stack
     * entry, and on an empty stack the root EntryAction's string resource or its name.
     * getContentProvider() must already be set, which is why onPostCreate calls showDefaultContent
     * first.
     */
    protected void updateControlBarTitle() {
        ControlBar controlBar = getControlBar();
        if (!isBackStackEmpty()) {
            Fragment fragment = getCurrentFragment();
            CharSequence title = null;
            if (fragment instanceof TitleProvider) {
                TitleProvider provider = (TitleProvider) fragment;
                title = provider.getFragmentTitle(); 
            }
            if (TextUtils.isEmpty(title)) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Index count - 1 is the top entry; the enclosing check guarantees the count is at
                // least 1.
                title = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getBreadCrumbTitle();
            }
            controlBar.setTitle(title);
        } else {
            EntryAction entryAction = getContentProvider(); 
            CharSequence title = null;
            int titleRes = entryAction.titleRes;
            // A titleRes of zero or less means there is no resource, so the action's name is used
            // instead.
            if (titleRes > 0) {
                title = getString(titleRes);
            } else {
                title = entryAction.name;
            }
            controlBar.setTitle(title);
	    }
    }
    
	@Override
	public Rect getVolumeRect() {
		return VolumeFragment.getGapRect(getSupportFragmentManager(), R.id.control_bar_container, R.id.library_volume_container);
	}
	
	@Override
	public void onEvent(Event event) {
		NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
		if (event instanceof ConnectionState) {
			// check connection state
			ConnectionState connectionState = (ConnectionState) event;
			awaitingZoneUpdate = connectionState.isConnected();
			
		} else if (event instanceof DeviceFoundEvent) {
			// check device found
			UpnpEvent deviceFound = (DeviceFoundEvent) event;
			// Device-found events are ignored unless a connection came up since the last match.
			if (!awaitingZoneUpdate) return;
			Zone zone = NuvoApplication.getInstance().getCurrentZone();
			// The flag is cleared only when the current zone is complete and its configured zoneId
			// equals the event's UDN.
			if (!Zone.isComplete(zone) || !zone.getConfig().zoneId.equals(deviceFound.getUdn())) return;
			
			awaitingZoneUpdate = false;
		}
	}
    
	@Override
    public Zone getVolumeZone() {
        return NuvoApplication.getInstance().getSelectedZone();
    }

	@Override
    protected boolean requiresMasterZone() {
        return true;
    }    	
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(getLayoutId());
    	// The fade drawable becomes the background of the whole content root.
    	findViewById(android.R.id.content).setBackgroundResource(R.drawable.background_fade);
    }
    
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In that build no options menu is shown; returning false also cancels the menu in
		// onPrepareOptionsMenu.
		if (NuvoApplication.getInstance().isLyriqBuild()) {
			return false;
		} else {
			getMenuInflater().inflate(R.menu.library_menu, menu);
			return true;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuHandler.handleMenuItem(this, item.getItemId());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the conditional addListener in onResume so no callbacks arrive while paused.
		NuvoApplication.getInstance().getServiceHub().getGroupManager().removeListener(zoneGroupListener);
	}

	
	
    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Must come before showDefaultContent, because replacing the root fragment needs the
        // container ids collected here.
        initContainers();
        
        NuvoApplication application = NuvoApplication.getInstance();
        Zone zone = application.getSelectedZone();
        if (null == zone) {
            zone = application.getDefaultZone();
        }
        // Sets the content provider, which updateControlBarTitle then reads on the empty back
        // stack.
        showDefaultContent();
        updateControlBarTitle();
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean isLyriqBuild = NuvoApplication.getInstance().isLyriqBuild();
    	if (isLyriqBuild) {
    		return false;
    	}
        MenuItem item = menu.findItem(R.id.menu_item_now_playing);
        if (null != item) {
        	Zone zone = NuvoApplication.getInstance().getSelectedZone(); 
        	// A selected ZoneGroup is used directly; otherwise the group manager finds the group
        	// node that holds the zone.
        	ZoneGroup group = (zone instanceof ZoneGroup) ? (ZoneGroup) zone :  
        		NuvoApplication.getInstance().getServiceHub().getGroupManager().findNodeForZone(zone);
        			boolean hasSomeMedia = (group != null) ? group.hasMedia() : false;
        			// The now-playing item is hidden when no group is found or the group has no
        			// media.
        			item.setVisible(hasSomeMedia);
        }
    	return true;
    }    

	

	@Override
	protected void onResume() {
		super.onResume();
		if (getIntent().hasExtra("zone.id")) {
			NuvoApplication.getInstance().getServiceHub().getGroupManager().addListener(zoneGroupListener);
		}
	}
	
    private class GroupListener implements GroupManager.GroupChangeListener {

		@Override
		public void onChanged() {
			// Does nothing when there is no id, when the zone still resolves, or when the app is
			// offline; otherwise it leaves for the dashboard.
			String zoneId = getIntent().getStringExtra("zone.id");
			if (TextUtils.isEmpty(zoneId)) return;
			
			Zone zone = NuvoApplication.getInstance().findZone(zoneId);
			if (null != zone) return;
			
			String.format("Zone/Group '%s' doesn't exist anymore", ZoneUtils.getZoneId(getIntent()));
			
			if (NuvoApplication.getInstance().isOffline()) return;
			
	        DashboardActivity.gotoDashboard(LibraryActivity.this, false);
		}
    	
    }    
}

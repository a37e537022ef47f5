/*
 * Chooses which screen to open for a browse entry: createFragmentForEntry tests the entry against
 * a fixed series of kinds and either returns a matching fragment or starts a setup activity and
 * returns null. Instances carry a title resource, path and name; anonymous subclasses such as
 * VERSION_UPDATE_REQUIRED override the factory methods to show version-check screens instead.
 */
package com.zenlabex.android.navigation;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ContainerGridFragment;
import com.zenlabex.android.fragments.LibraryFragment;
import com.zenlabex.android.fragments.PlayerFragment;
import com.zenlabex.android.fragments.SegmentedBrowseFragment;
import com.zenlabex.android.fragments.SettingsControllerFragment;
import com.zenlabex.android.fragments.SpotifyFragment;
import com.zenlabex.android.fragments.WirelessSetupFragment;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.ui.VersionCheckActivity;
import com.zenlabex.android.ui.widgets.settings.SettingsEditFragment;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.ZoneUtils;

import java.util.ArrayList;

import us.bridanix.android.R;
import us.bridanix.android.adm1.Constants;

public class EntryAction {
	public static final String TAG = LogUtils.tagFor(EntryAction.class);
	
    public static EntryAction NONE = new EntryAction(0, null, "") {
    };
	
    public static EntryAction VERSION_UPDATE_REQUIRED = new EntryAction(R.string.api_version_update_required_title, null, "") {
    	@Override
    	public Fragment createFragment() {
    	    return new VersionCheckActivity.VersionCheckFragment();
    	}
    	
    	@Override
    	public Fragment createFragmentForEntry(Activity activity, BrowseContext context, QueryResponseEntry entry, int zoneId) {
    	    // For this action every entry opens a version detail screen, whatever its kind.
    	    return new VersionCheckActivity.VersionDetailFragment(entry);
    	}
    };
    
    public final int titleRes;
    public final String path;
    public final String name;
    
    public EntryAction(int titleRes, String path, String name) {
        this.titleRes = titleRes;
        this.path = null;
        this.name = path;
    }
    
    public EntryAction(QueryResponseEntry entry) {
        // Passes the entry's title, object id and item id, in that order, to the three-string
        // constructor.
        this(entry.getTitle(), entry.getObjectId(), entry.getItemId());
    }
    
    public EntryAction(String path, String name, String itemId2) {
        this.titleRes = 0;
        this.path = path;
        this.name = name;
    }
    
    public Fragment createFragment() {
        // Default screen: a LibraryFragment built from the name, with no browse context and zone
        // 0.
        return new LibraryFragment(null, name, 0);
    }
    
    /**
     * Returns the fragment to show for the entry, or null when a setup screen was started instead.
     */
    public Fragment createFragmentForEntry(Activity activity, BrowseContext context, QueryResponseEntry entry, int zoneId) {
        NuvoApplication application = NuvoApplication.getInstance();
        // The checks run top to bottom and the first match wins, so e.g. an entry that is both a
        // segments container and a grid container gets a SegmentedBrowseFragment.
        if (ZoneUtils.isNameIconEntry(entry)) {
        	if (application.isLyriqBuild()) {
        		// When isLyriqBuild is true the entry's object id is parsed into zone ids, and
        		// setup starts, after a discover call on the ADM client, only if at least one id
        		// is found.
        		ArrayList<String> zoneIds = Constants.parseZoneIds(entry.getObjectId());
        		if (!zoneIds.isEmpty()) {
        			application.getAdmClient().discover();
        			SetupActivity.startSetup(activity, 0, zoneIds);
        		}
        		else {
        			String message = "Not a valid LYRIQ zone path" + entry.getObjectId();
        		}
        	}
        	else {
        		// Other builds start setup for the zone derived from the entry.
        		SetupActivity.startSetup(activity, 0, ZoneUtils.getZoneFromEntry(activity, entry));
        	}
            return null;
        } else if(ZoneUtils.isAddComponentEntry(entry)) {
            // Add-component entries start setup against the application's default zone.
            SetupActivity.start(activity, 0, application.getDefaultZone(), entry);
            return null;
        } else if(ZoneUtils.isControllerSettingsEntry(entry)) {
            return new SettingsControllerFragment();
        } else if (DidlTypes.isItemWithTitle(entry)) {
            return new SettingsEditFragment(entry);
        } else if (entry.isSegmentsContainer()) {
            return new SegmentedBrowseFragment(context, entry, zoneId);
        } else if (entry.getItemId().equals("controller:wirelessSetupForm")) {
            return new WirelessSetupFragment(context, entry, zoneId);
        } else if ("/nuvo/wirelessSetup".equals(entry.getObjectId()) ||
                    "controller:wirelessSetup".equals(entry.getItemId())) {
            return new PlayerFragment(context, entry, zoneId);
        } else if ("spotify".equals(entry.getItemId())) {
        	return new SpotifyFragment(context, entry.getObjectId(), zoneId);
        } else if (entry.isGridContainer()) {
            ContainerGridFragment fragment = new ContainerGridFragment();
            // The container is opened before the fragment is returned, so it already holds its
            // context, entry and zone.
            fragment.openContainer(context, entry, zoneId);
            return fragment;
        } else {
            // Any entry that matches none of the checks falls through to createBrowseFragment,
            // which a subclass can override.
            return createBrowseFragment(context, entry, zoneId);
        }
    }
    
    public Fragment createBrowseFragment(BrowseContext context, QueryResponseEntry root, int zoneId) {
        return new LibraryFragment(context, root, zoneId);
    }
}

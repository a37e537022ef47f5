/*
 * Settings screen built on the library browser: showDefaultContent picks the top container and
 * installs an EntryAction whose fragments are SettingsFragment instances. Only the top-level
 * fragment can receive the add-settings flag, and then only in a Lyriq build with no container
 * passed in; browse fragments opened below it never get it. In Lyriq builds, zone lookups fall
 * back to the Lyriq zone and master-zone and zone-subscription requirements are turned off. A
 * local "NavigationActivity.redirect_to" broadcast, registered in onPostCreate and removed in
 * dismissInputWindow, finishes the activity.
 */
package com.zenlabex.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.LibraryFragment;
import com.zenlabex.android.navigation.EntryAction;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.ActivityUtils;
import com.zenlabex.android.utils.SeparatedListAdapter;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;
import us.bridanix.android.adm1.Constants;

public class SettingsActivity extends LibraryActivity {
	
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			SettingsActivity.this.finish();
		}
	};

	public static class SettingsFragment extends LibraryFragment
	{

		public SettingsFragment()
		{
		}

		/**
		 * Both argument constructors create the argument Bundle that setAddSettings and
		 * createAdapter read.
		 */
		public SettingsFragment(BrowseContext context, QueryResponseEntry metadataEntry, int offset)
		{
			super(context, metadataEntry, offset);
			setArguments(new Bundle());
		}

		public SettingsFragment(BrowseContext context, String root, int offset)
		{
			super(context, root, offset);
			setArguments(new Bundle());
		}

		public void setAddSettings(boolean addSettings)
		{
			// The flag is ANDed with the build check, so it can only be stored as true in a Lyriq
			// build.
			addSettings &= NuvoApplication.getInstance().isLyriqBuild();
			getArguments().putBoolean("param.adm.add_settings", addSettings);
		}

		@Override
		protected SeparatedListAdapter createAdapter()
		{
			SeparatedListAdapter adapter = null;
			// With the flag set, the list is built from sections: the current zone's container
			// entry when a zone exists, then a "/lyriq/settings" entry; otherwise the library's
			// normal adapter is used.
			if (NuvoApplication.getInstance().isLyriqBuild() && getArguments().getBoolean("param.adm.add_settings", false))
			{
				adapter = createSectionAdapter(getActivity());
				Zone zone = super.getCurrentZone();
				if (zone != null)
				{
					QueryResponseEntry zoneEntry = getContainerEntry();
					addSection(adapter, 0, zoneEntry);
				}
				QueryResponseEntry entry = new QueryResponseEntry("/lyriq/settings", "");
				addSection(adapter, 0, entry);
			} else
			{
				adapter = super.createAdapter();
			}
			return adapter;
		}

		@Override
		public Zone getCurrentZone()
		{
			Zone zone = super.getCurrentZone();
			// Falls back to the Lyriq zone only in a Lyriq build; other builds keep a null zone.
			if (zone == null && NuvoApplication.getInstance().isLyriqBuild())
			{
				zone = Constants.getLyriqZone();
			}
			return zone;
		}

	}
	
	public static void start(Activity activity, int requestCode) {

		final Intent intent = new Intent(activity, SettingsActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
	
	public static void startWithTopContainer(Activity activity, int requestCode, String topContainer) {
		final Intent intent = new Intent(activity, SettingsActivity.class);
		// A null or empty container adds no extra, so showDefaultContent falls back to its default
		// container.
		if (!TextUtils.isEmpty(topContainer)) {
			intent.putExtra("param.top_container", topContainer);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void showDefaultContent()
	{
		String topContainer = getIntent().getStringExtra("param.top_container");
		final boolean addSettings;
		// addSettings is true only when no container was passed in and the build is a Lyriq build.
		if (TextUtils.isEmpty(topContainer))
		{
			if (NuvoApplication.getInstance().isLyriqBuild())
			{
				topContainer = "/nuvo/settings";
				addSettings = true;
			} else
			{
				topContainer = "/nuvo/settings";
				addSettings = false;
			}
		} else
		{
			addSettings = false;
		}
		setContentProvider(new EntryAction(R.string.settings_title, topContainer, "") {
			
			@Override
			public Fragment createFragment() {

				final SettingsFragment fragment = new SettingsFragment(null, name, 0);
				Intent intent = SettingsActivity.this.getIntent();
				// Each time a fragment is created, the activity's intent is marked with
				// "param.forceDoneOnRight" set to true.
				intent.putExtra("param.forceDoneOnRight", true);
				
				fragment.setAddSettings(addSettings);
				
				return fragment;
			}
			
			@Override
			public Fragment createBrowseFragment(final BrowseContext browseContext, final QueryResponseEntry startEntry, final int offset) {
				
				final SettingsFragment fragment = new SettingsFragment(browseContext, startEntry, offset);
				Intent intent = SettingsActivity.this.getIntent();
				intent.putExtra("param.forceDoneOnRight", true);
				
				// Fragments reached by browsing never get the extra settings sections.
				fragment.setAddSettings(false);
				
				return fragment;
			}
		});
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.settings;
	}
	
	@Override
	protected boolean requiresMasterZone() {
		if (NuvoApplication.getInstance().isLyriqBuild()) {
			return false;
		}
		return super.requiresMasterZone();
	}
	
	@Override
	protected boolean shouldSubscribeZones() {
		if (NuvoApplication.getInstance().isLyriqBuild()) {
			return false;
		}
		return super.shouldSubscribeZones();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.applyOrientation(this, true, false);
	}
	
	@Override
	public Zone getZone() {
		Zone zone = super.getZone();
		NuvoApplication app = NuvoApplication.getInstance();
		// Unlike SettingsFragment.getCurrentZone, this fallback depends on an active Lyriq
		// connection rather than only the build type.
		if (zone == null && app.isLyriqConnected()) {
			zone = Constants.getLyriqZone();
		}
		return zone;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The settings screen shows no options menu.
	    return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
		ActivityUtils.applyTheme(this, newConfig);
    }
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("NavigationActivity.redirect_to");
		// Any redirect broadcast closes this settings screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter);
	}
	
	@Override
	protected void dismissInputWindow() {
		super.dismissInputWindow();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
	}
}

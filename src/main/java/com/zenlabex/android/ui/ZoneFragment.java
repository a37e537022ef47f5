/*
 * Keeps a fragment tied to a zone and sets up the host's control bar. onActivityCreated caches the
 * default zone, joins the zone manager's active listeners and hands a receiver to a
 * NavigationActivity host. onRelease undoes both. onActivate and onDeactivate refresh or drop the
 * cached zone, getCurrentZone prefers a zone id in the host intent, and onResume rebuilds the back
 * button.
 */
package com.zenlabex.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.utils.ControlBarProvider;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneManager;
import com.zenlabex.android.zones.ZoneUtils;

import us.bridanix.android.R;

/**
 * Tracks a zone for its host: the cached default zone, unless the intent from getActivity() carries a zone
 * id.
 */
public class ZoneFragment extends BaseSupportFragment implements ControlBarProvider, ZoneManager.ZoneListener {

	/**
	 * One-shot receiver: the first broadcast sets zoneChanged and unregisters it, so later
	 * broadcasts go unseen until it is registered again.
	 */
	private final BroadcastReceiver zoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			zoneChanged = true;
			unregisterZoneReceiver();
		}
	};

	private Zone zone;
	private boolean zoneChanged;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		NuvoApplication application = NuvoApplication.getInstance();
		zone = application.getDefaultZone();
		
		ZoneManager zoneManager = application.getServiceHub().getZoneManager();
		
		// Undone in onRelease, which the base class runs from onDestroy and from onPause.
		zoneManager.addActiveListener(this); 
		
		if(getActivity() instanceof NavigationActivity)
		{
			((NavigationActivity)getActivity()).registerContentReceiver(zoneReceiver);
		}
	}

	 
	@Override
	protected void onRelease() {
		super.onRelease();
			
		// Detach from zone updates and from the content broadcasts
		NuvoApplication application = NuvoApplication.getInstance();
		ZoneManager zoneManager = application.getServiceHub().getZoneManager();
		
		zoneManager.removeActiveListener(this);	
		
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zoneReceiver);
		
	}

	@Override
	public void onDeactivate() {
		// Until onActivate runs again, getCurrentZone returns null unless the intent names a zone.
		zone = null;  
	}

	@Override
	public void onActivate() {
		zone = NuvoApplication.getInstance().getDefaultZone(); 
	}

	public Zone getCurrentZone() {
		Intent intent = getActivity().getIntent();
		// A zone id in the host intent wins over the tracked zone, so an activity opened for one
		// zone keeps that zone when the default changes.
		return ZoneUtils.hasZoneId(intent) ? ZoneUtils.getZoneFromIntent(intent) : zone;
	}

	protected void unregisterZoneReceiver() {
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zoneReceiver);
	}

	@Override
	public ControlBar getControlBar() {
		FragmentActivity activity = getActivity();
		// Null when the host provides no bar, and setupBackButton then does nothing.
		return activity instanceof ControlBarProvider ? ((ControlBarProvider) activity).getControlBar() : null;
	}

	protected void refreshControlBar() {
		// SetupActivity hosts are skipped even though they may be NavigationActivity instances.
		if ((getActivity() instanceof NavigationActivity)  && !(getActivity() instanceof SetupActivity)) {
			setupBackButton();
		}
	}

	protected void setupBackButton() {
		ControlBar bar = getControlBar();
		if (getActivity() instanceof NavigationActivity) {
			final NavigationActivity navigation = (NavigationActivity)getActivity();
			if (bar != null) {
				bar.clearButtons();
				// With a non-empty back stack, a back listener that is still present is kept
				// rather than replaced; otherwise a back button is installed that calls
				// navigateBack.
				if(!navigation.isBackStackEmpty()) {
					if(bar.getButtonListener(ControlBar.ButtonSlot.BACK) != null) {
						return;
					}
					bar.setButtonDrawable(ControlBar.ButtonSlot.BACK, View.VISIBLE,
						0, R.string.control_bar_back, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            navigation.navigateBack();
                        }
                    });
				} else {
					// At the root of the stack the back slot is hidden and gets no label or
					// listener.
					bar.setButtonDrawable(ControlBar.ButtonSlot.BACK, View.INVISIBLE,
						0, 0, null);
				}
			}	
		}
	}

	public boolean isZoneMissing() {
		// Reads only the intent, so this can report a missing zone while getCurrentZone still
		// returns the cached default.
		return ZoneUtils.getZoneFromIntent(getActivity().getIntent()) == null;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshControlBar();
	}

}

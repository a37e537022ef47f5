/*
 * Adds player controls to the volume fragment: a context button, a queue button with a count
 * badge, and a dashboard button. On phones it listens for service events and reads the selected
 * zone's AVTransport X_NUVO_Context property into currentContext, keeping the context button busy
 * while that property is empty. Tapping the button opens a context menu that can drill into nested
 * context containers. The queue icon and badge are set from outside through setQueueCount and
 * setContainerVisible. Dashboard visibility depends on the build, the host activity, the ADM
 * client state and the orientation, and is refreshed on configuration changes and on ADM
 * client-state broadcasts.
 */
package com.zenlabex.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.ui.ModalDialogActivity;
import com.zenlabex.android.ui.Player;
import com.zenlabex.android.ui.TabletFullScreenPlayer;
import com.zenlabex.android.ui.widgets.CleanImageView;
import com.zenlabex.android.ui.widgets.ContextMenuDialog;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.ImageUtils;
import com.zenlabex.android.zones.Zone;

import com.zenlabex.android.debug.check.Assertions;
import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmServiceClient;

public class PlayerVolumeFragment extends VolumeFragment implements ServiceClient.CommandListener {

	private View contextButton;
	private CleanImageView queueButton;
	private View dashboardButton;
	private QueryResponseEntry currentContext;
	private boolean queueEnabled;
	private int queueCount;
	private TextView queueBadge;
	
	@Override
	protected int getLayoutResId() {
		// Tablet and phone layouts differ; the optional buttons below are looked up with null
		// checks.
		if (NuvoApplication.getInstance().isTablet()) {
			return R.layout.player_volume_fragment_tablet;
		}
		else {
			return R.layout.player_volume_fragment;
		}
	}
	
	@Override
	protected boolean shouldHideVolume() {
		// The volume controls are always shown in the player.
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		contextButton = v.findViewById(R.id.player_context);
		if (contextButton != null) {
			contextButton.setVisibility(View.VISIBLE);
			contextButton.setOnClickListener(contextClickListener);
			// Stays busy until onEvent finds a non-empty context, read here from the zone at once.
			ImageUtils.updateBusyState(contextButton, true);
			if (!NuvoApplication.getInstance().isTablet()) {
				// A null event skips the key match in onEvent, so the context is read from the
				// zone at once; onEvent asserts a non-tablet device, hence the guard.
				onEvent(null);
			}
		}
		
		queueButton = (CleanImageView)v.findViewById(R.id.player_queue);
		if (queueButton != null) {
			queueButton.setVisibility(View.VISIBLE);
			queueButton.setOnClickListener(queueClickListener);
		}
		
		queueBadge 	= (TextView) v.findViewById(R.id.queueBadge);
		queueEnabled = false;
		queueCount = 0;
		
		// Sets the initial off icon and hides the badge; it reads queueBadge on every call, so the
		// layout must supply the badge whenever it supplies the queue button.
		if (queueButton != null) {
			getZoneName();
		}
		
		dashboardButton = v.findViewById(R.id.button_show_dashboard);
		if (dashboardButton != null) {
			updateDashboardVisibility(getResources().getConfiguration());
		}
		
		// Builds other than Lyriq drop the volume minus and plus views from their parents.
		if (!NuvoApplication.getInstance().isLyriqBuild()) {
			View mView = v.findViewById(R.id.volume_minus);
			if (mView != null) {
				ViewGroup parent = (ViewGroup) mView.getParent();
				parent.removeView(mView);
			}
			
			View pView = v.findViewById(R.id.volume_plus);
			if (pView != null) {
				ViewGroup parent = (ViewGroup) pView.getParent();
				parent.removeView(pView);
			}
		}
		
		// onRelease unregisters under the same condition, so the two checks must stay in step.
		if(NuvoApplication.getInstance().isLyriqBuild() && !(this.getActivity() instanceof TabletFullScreenPlayer)) {
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("us.bridanix.android.adm1.clientState.changed");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(configChangeReceiver, filter);
		}
		
		return v;
	}

	private View.OnClickListener contextClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			browseEntry(new BrowseContext(), currentContext, 0, v);
		}
	};

	private View.OnClickListener queueClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			FragmentActivity fragmentActivity = getActivity();
			// Does anything only when the host is a Player activity.
			if (fragmentActivity instanceof Player ) {
				((Player)fragmentActivity).removeDetachedFragment();
			}
		}
	};

	private BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	updateDashboardVisibility(PlayerVolumeFragment.this.getResources().getConfiguration());
        }
    };
	
	/**
	 * Shows the on icon when queueEnabled is set and the off icon otherwise; the badge shows the
	 * count when it is above 0 (7 shows "7"), and 0 or a negative count hides it.
	 */
	private void getZoneName() {
		Assertions.assertFalse(NuvoApplication.getInstance().isTablet());
		
		if (queueEnabled) {
			queueButton.setImageResource(R.drawable.icon_player_queue_on);
		}
		else {
			queueButton.setImageResource(R.drawable.icon_player_queue_off);
		}
		
		if (queueCount > 0) {
			queueBadge.setText("" + queueCount);
			queueBadge.setVisibility(View.VISIBLE);
		}
		else {
			queueBadge.setVisibility(View.GONE);
		}

	}

	/**
	 * Stores the count, then refreshes the icon and badge.
	 */
	public void setQueueCount(int cnt) {
		Assertions.assertFalse(NuvoApplication.getInstance().isTablet());
		
		queueCount = cnt;
		getZoneName();
	}

	public void setContainerVisible(boolean visible) {
		Assertions.assertFalse(NuvoApplication.getInstance().isTablet());
		
		queueEnabled = visible;
		getZoneName();
	}

	@Override
	public void onEvent(Event event) {
		Assertions.assertFalse(NuvoApplication.getInstance().isTablet());
		
		Zone z = NuvoApplication.getInstance().getSelectedZone();
		if (!Zone.isComplete(z)) {
			return;
		}

		// The key combines the service id and the variable name. Real events must match both the
		// zone and this key; a null event skips the check.
		String key = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "X_NUVO_Context");
		if (event != null) {
			if (!UpnpEvent.matchesAnyKey(event, z, key)) {
				return;
			}
		}
		String newContext = z.getProperties().getString(key);
		// A new entry is built even when the value is empty, and the button stays busy until the
		// value is non-empty.
		currentContext = new QueryResponseEntry(newContext);
		boolean isEmpty = TextUtils.isEmpty(newContext);
		ImageUtils.updateBusyState(contextButton, isEmpty);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NuvoApplication app = NuvoApplication.getInstance();

		// Tablets register no listener, which onRelease mirrors.
		if (!app.isTablet()) {
			NuvoServiceClient c = app.getServiceHub();
			c.addListener(this);
			onEvent(null); // pre-populate the context right away
		}

	}

	/**
	 * Recursive: choosing a context container opens a menu for that entry on the same anchor, a
	 * plain container opens the modal dialog, and other classes are ignored. The anchor stays busy
	 * until onReady or onError. An error with message "Failed" and code 3 shows "Failed : 3".
	 */
	private void browseEntry(BrowseContext context, QueryResponseEntry entry, int offerId, final View anchorView) {
		Assertions.assertFalse(NuvoApplication.getInstance().isTablet());
		
		ImageUtils.updateBusyState(anchorView, true);
		
		ContextMenuDialog.ItemSelectionListener itemListener = new ContextMenuDialog.ItemSelectionListener() {

			@Override
			public void onItemSelected(BrowseContext context, QueryResponseEntry entry, int offerId) {
				
				if (DidlTypes.isContextContainer(entry.getUpnpClass())) {
					browseEntry(context, entry, offerId, anchorView);
				}
				else if	(DidlTypes.isContainer(entry.getUpnpClass())) {
					ModalDialogActivity.show(getActivity(), NuvoApplication.getInstance().getSelectedZone(), context, entry, offerId, true);
				}
			}
		};
		
		ContextMenuDialog.MenuListener menuListener = new ContextMenuDialog.MenuListener() {			
			
			@Override
			public void onReady() {
				ImageUtils.updateBusyState(anchorView, false);
			}
			
			@Override
			public void onError(int appCode, String message) {
				ImageUtils.updateBusyState(anchorView, false);
				if (!TextUtils.isEmpty(message)) {
					AlertDialogUtils.showAlertDialog(getActivity(), NuvoAlertDialogBuilder.DialogKind.ERROR, message + " : " + appCode);
				}
			}

			@Override
			public boolean isAvailable() {
				// Lets the dialog skip its work once the activity is gone or finishing.
				return getActivity() != null && !getActivity().isFinishing();
			}
		};

		// markMenu returns the context the menu uses, so its result is assigned back.
		context = context.markMenu();
		ContextMenuDialog.showWithSelectionListener(context, entry, offerId, NuvoApplication.getInstance().getSelectedZone(), getActivity(), itemListener, menuListener, false);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		updateDashboardVisibility(newConfig);
	}
	
	/**
	 * Lyriq builds and the full-screen tablet player always hide the button. With relayout on
	 * rotation, portrait shows it; landscape hides it. Any other case leaves visibility unchanged.
	 * The ADM state is read only on Lyriq builds.
	 */
	private void updateDashboardVisibility(Configuration newConfig) {
		if (dashboardButton == null) return;

		boolean isRelayout = getResources().getBoolean(R.bool.relayout_on_rotation);
		boolean isTabletFullScreen = getActivity() instanceof TabletFullScreenPlayer;
		boolean isAdmDisconnect = (NuvoApplication.getInstance().isLyriqBuild() && 
				(NuvoApplication.getInstance().getAdmClient().getState() != AdmServiceClient.ClientState.STATE_CONNECTED));

		if (NuvoApplication.getInstance().isLyriqBuild() || isTabletFullScreen) {
			dashboardButton.setVisibility(View.GONE);
			return;
		}else if (isAdmDisconnect || isTabletFullScreen) {
			dashboardButton.setVisibility(View.GONE);
			return;
		} else if (isRelayout &&
				(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) { //to be disabled when in TabletFullscreenPlayer.
			dashboardButton.setVisibility(View.VISIBLE);
			return;
		}
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		dashboardButton.setVisibility(View.GONE);
    	}
	}
	@Override
    protected void onRelease() {
		super.onRelease();
		
		NuvoApplication app = NuvoApplication.getInstance();
		if (!app.isTablet()) {
			app.getServiceHub().removeListener(this);
		}
		// Same condition as the registration in onCreateView, so the receiver is unregistered only
		// when it was registered.
		if(NuvoApplication.getInstance().isLyriqBuild() && !(this.getActivity() instanceof TabletFullScreenPlayer)) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(configChangeReceiver);
		}

	}
}

/*
 * Final screen after a component is added, showing the zone's icon and title. A wireless-setup
 * button appears only for a SetupZone whose player type is Wireless and whose zone supports
 * wireless; tapping it opens wireless setup in a modal dialog. A local broadcast receiver,
 * registered in onActivityCreated and removed in onRelease, relabels the button once wireless
 * setup reports completion.
 */
package com.zenlabex.android.setup.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.ui.ModalDialogActivity;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

public class AddComponentCompletedFragment extends SetupStepFragment {

	private View.OnClickListener wirelessClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The modal dialog gets the "/nuvo/wirelessSetup" entry with a localized label, for
			// the zone resolved at click time rather than at view creation.
			String wirelessSetupLabel = getResources().getString(R.string.setup_zone_wireless_setup);
			ModalDialogActivity.show(getActivity(), resolveZone(), new BrowseContext(), new QueryResponseEntry("/nuvo/wirelessSetup", wirelessSetupLabel),
					0, false, true);
		}
	};
	
	private BroadcastReceiver wirelessSetupReceiver = new BroadcastReceiver() {
		
		// Fires on the ACTION_WIRELESS_SETUP_COMPLETED broadcast and switches the button to the
		// edit label, so a second tap is offered as editing the wireless setup.
		@Override
		public void onReceive(Context context, Intent intent) {
			((Button) getView().findViewById(R.id.setup_wireless_button)).setText(R.string.setup_zone_edit_wireless_setup);
		}
	};
	
	public AddComponentCompletedFragment(SetupActivity.SetupFragmentArgs stepId, Zone zone) {
		super(stepId, zone);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setup_add_component_completed_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View wirelessSetupButton = getView().findViewById(R.id.setup_wireless_button);
		wirelessSetupButton.setOnClickListener(wirelessClickListener);
		// Hidden by default, so a null zone, a non-SetupZone or any other player type leaves it
		// gone.
		wirelessSetupButton.setVisibility(View.GONE);

		Zone zone = resolveZone();
		if (zone != null) {
			((ImageView)getView().findViewById(R.id.setup_current_zone_item_image)).setImageResource(zone.getFallbackIconRes());
			((TextView) getView().findViewById(R.id.setup_current_zone_item_text)).setText(zone.getTitle());

			if (zone instanceof SetupActivity.SetupZone) {
				SetupActivity.SetupSource source = ((SetupActivity.SetupZone)zone).getPlayerType();
				if (source == SetupActivity.SetupSource.Wireless && zone.supportsWireless()) {
					wirelessSetupButton.setVisibility(View.VISIBLE);
				}
			}
		}

		IntentFilter intentFilter = new IntentFilter("ACTION_WIRELESS_SETUP_COMPLETED");
		// This registration must stay paired with the unregister in onRelease, or the receiver
		// outlives the view it updates.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(wirelessSetupReceiver, intentFilter);
	}

	@Override
	protected void onRelease() {
		super.onRelease();
		
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(wirelessSetupReceiver);
	}
}

/*
 * Setup step that only inflates its fixed connect layout; it reads no arguments or step state of
 * its own and leaves the rest to SetupStepFragment.
 */
package com.zenlabex.android.setup.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlabex.android.setup.SetupActivity;

import us.bridanix.android.R;

public class GatewayConnectFragment extends SetupStepFragment {

	public GatewayConnectFragment(SetupActivity.SetupFragmentArgs step) {
		super(step);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setup_gateway_connect_fragment, container, false);
	}

}

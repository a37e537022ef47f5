/*
 * Shows a setup step reporting how many gateways the hosting SetupActivity has detected, and wires
 * the add-gateways button to whatever click listener the step state supplies.
 */
package com.zenlabex.android.setup.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.utils.LogUtils;

import us.bridanix.android.R;

public class GatewayAddFragment extends SetupStepFragment {

	static {
		LogUtils.tagFor(SetupStepFragment.class);
	}

	public GatewayAddFragment(SetupActivity.SetupFragmentArgs step) {
		super(step);
	}

	private int getLayoutId() {
		return R.layout.setup_gateway_add_fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        ((TextView) getView().findViewById(R.id.gateway_detected)).setText(getString(R.string.setup_gateway_detected, ((SetupActivity) getActivity()).getGateways().size()));

		Button continueButton = ((Button) getView().findViewById(R.id.setup_button_add_gateways));

		 // The step state must be a View.OnClickListener or null; any other type throws
		 // ClassCastException here. With null the button gets no click listener from this
		 // fragment, so pressing it does nothing here.
		 View.OnClickListener responder = (View.OnClickListener) getStepState();
		 if( responder != null ) {
		 	continueButton.setOnClickListener(responder);
		 }
	}

}

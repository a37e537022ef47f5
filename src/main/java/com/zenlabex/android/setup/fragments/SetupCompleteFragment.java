/*
 * Last setup screen, with a finish button whose click handler is taken from the step state.
 */
package com.zenlabex.android.setup.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlabex.android.setup.SetupActivity;

import us.bridanix.android.R;

public class SetupCompleteFragment extends SetupStepFragment {

	public SetupCompleteFragment(SetupActivity.SetupFragmentArgs stepId) {
		super(stepId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setup_complete, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View.OnClickListener finishListener = (View.OnClickListener) getStepState();
		View buttonView = getView().findViewById(R.id.setup_button_finish);
		// The listener is attached only when both the button and a step state exist; otherwise the
		// button has no click handler.
		if (buttonView != null && finishListener != null) {
			buttonView.setOnClickListener(finishListener);
		}
			
	}
}

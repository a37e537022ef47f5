package com.zenlabex.android.ui;

import android.support.v4.app.ListFragment;

public class BaseSupportFragment extends ListFragment {

	/**
	 * Final, so subclasses hook in through onRelease instead.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		onRelease();
	}

	protected void onRelease() {
	}

	@Override
	public void onPause() {
		super.onPause();
		// onRelease can run twice; overrides must tolerate repeated calls.
		if (getActivity()==null || getActivity().isFinishing() ) { //if we are going to stop
			onRelease();
		}
	}
}

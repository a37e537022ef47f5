package com.zenlabex.android.ui;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

	/**
	 * Final, so subclasses hook in through onStartCore instead.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		onStartCore();
	}

	protected void onStartCore() {
	}

	@Override
	public void onPause() {
		super.onPause(); 
		// onStartCore can run twice; overrides must tolerate repeated calls.
		if (getActivity()==null || getActivity().isFinishing() ) { //if we are going to stop
			onStartCore();
		}
	}

}

package com.zenlabex.android.ui;

import android.support.v4.app.p;

public class BaseSupportFragment extends p {

	/**
	 * Final, so subclasses hook in through onStartCore instead.
	 */
	@Override
	public final void g0() {
		super.g0();
		onStartCore();
	}

	protected void onStartCore() {
	}

	@Override
	public void k0() {
		super.k0();
		// onStartCore can run twice; overrides must tolerate repeated calls.
		if (x()==null || x().isFinishing() ) { //if we are going to stop
			onStartCore();
		}
	}
}

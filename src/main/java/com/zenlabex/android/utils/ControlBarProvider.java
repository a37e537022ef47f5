/*
 * Lets a component hand out the ControlBar it hosts to callers that need it.
 */
package com.zenlabex.android.utils;

import com.zenlabex.android.fragments.ControlBar;

public interface ControlBarProvider {

	public ControlBar getControlBar();

}

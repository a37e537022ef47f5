/*
 * ControlBar variant that inflates the dark layout and, through getIconRes, uses the dark slot
 * drawables.
 */
package com.zenlabex.android.fragments;

import us.bridanix.android.R;

public class DarkControlBar extends ControlBar {

    @Override
    protected int getLayoutId() {
        return R.layout.control_bar_dark_fragment;
    }

}

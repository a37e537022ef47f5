/*
 * Maps an options-menu item id to its navigation or playback action for the given activity.
 * Returns whether the id was handled, so callers can pass unhandled items on.
 */
package com.zenlabex.android.utils;

import android.app.Activity;
import android.content.Intent;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.ui.DashboardActivity;
import com.zenlabex.android.ui.DebugInfo;
import com.zenlabex.android.ui.LibraryActivity;
import com.zenlabex.android.ui.Player;
import com.zenlabex.android.ui.SettingsActivity;

import us.bridanix.android.R;

public class MenuHandler {

	public static boolean handleMenuItem(Activity activity, int itemId) {
		if (itemId == R.id.menu_item_dashboard) {
			DashboardActivity.gotoDashboard(activity, false);
		} else if (itemId == R.id.menu_item_music) {
			LibraryActivity.start(activity, 0, null);
		} else if (itemId == R.id.menu_item_now_playing) {
			Player.startPlayer(activity, 0);
		} else if (itemId == R.id.menu_item_pause_all) {
			NuvoApplication.getInstance().getServiceHub().getGroupManager().stopPlayingNodes();
		} else if (itemId == R.id.menu_item_queue) {
			// The queue item is handled only inside Player; in any other activity it is reported
			// as not handled.
			if (activity instanceof Player) {
				((Player)activity).removeDetachedFragment();
			} else {
				return false;
			}
		} else if (itemId == R.id.menu_item_settings) {
			SettingsActivity.start(activity, 0);
		} else if (itemId == R.id.menu_item_debug) {
			// Request code 2000 is the code the debug screen's result comes back with in
			// onActivityResult.
			activity.startActivityForResult(new Intent(activity, DebugInfo.class), 2000);
		} else {
			return false;
		}
		
		return true;
	}
	
}

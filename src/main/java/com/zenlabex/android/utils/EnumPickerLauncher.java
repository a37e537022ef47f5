/*
 * Opens at most one EnumPicker dialog at a time across the app, using a static flag that is set on
 * launch and cleared only by the picker's dismiss listener.
 */
package com.zenlabex.android.utils;

import android.app.Activity;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.widgets.EnumPicker;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

public class EnumPickerLauncher {

    private static boolean pickerShowing = false;

    public static void show(final Activity activity, BrowseContext ancestors, QueryResponseEntry thisContentData, int index) {
        // Calls made while a picker is showing or still loading are ignored.
        if (pickerShowing)
            return;
        final EnumPicker picker = new EnumPicker(activity);
        pickerShowing = true;
        picker.setup(ancestors, thisContentData, index, new EnumPicker.OnEnumLoadListener() {
            @Override
            public void onLoaded() {
                // The dialog appears only after loading completes, and only if the activity is not
                // finishing by then.
                if (!activity.isFinishing()) {
                    picker.showDialog(activity);
                }
            }
        }, new EnumPicker.OnPickerDismissListener() {
            @Override
            public void onPickerDismissed() {
                pickerShowing = false;
            }
        });
    }
}

/*
 * A VolumeDialog created with the full-screen group volume dialog style; all other behaviour comes
 * from VolumeDialog.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;

import us.bridanix.android.R;

public class FullScreenVolumeDialog extends VolumeDialog {

    public FullScreenVolumeDialog(Context context) {
        super(context, R.style.Dialog_GroupVolumeFullScreen);
    }

}

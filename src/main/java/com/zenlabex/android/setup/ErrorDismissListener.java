/*
 * Dialog click listener that finishes the setup activity held by its GatewayAddCallback, whichever
 * button is pressed.
 */
package com.zenlabex.android.setup;

import android.content.DialogInterface;

class ErrorDismissListener implements DialogInterface.OnClickListener {
    final GatewayAddCallback callback;

    ErrorDismissListener(GatewayAddCallback callback){
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.activity.finish();
    }
}

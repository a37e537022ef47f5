/*
 * Reacts to the outcome of the gateway search. Success does nothing. An error stops the activity's
 * pending gateway runnable and shows an error dialog whose dismissal finishes the activity.
 */
package com.zenlabex.android.setup;

import com.zenlabex.android.setup.fragments.GatewaySearchingFragment;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.utils.AlertDialogUtils;

import us.bridanix.android.R;

class GatewayAddCallback implements GatewaySearchingFragment.SearchCallback {
    final SetupActivity activity;

    GatewayAddCallback(SetupActivity.SetupFragmentArgs step, SetupActivity activity){ this.activity = activity;}

    @Override
    public void onSuccess() {
        //no-op
    }

    @Override
    public void onError(int i, String s) {
        // Cancelled first so the pending gateway runnable cannot fire while the error dialog is on
        // screen.
        activity.handler.removeCallbacks(activity.gatewayRunnable);
        String title = activity.getString(R.string.setup_gateway_adding_problem_title);
        AlertDialogUtils.showAlertDialog(activity, NuvoAlertDialogBuilder.DialogKind.ERROR, title, s, new ErrorDismissListener(GatewayAddCallback.this));
    }
}

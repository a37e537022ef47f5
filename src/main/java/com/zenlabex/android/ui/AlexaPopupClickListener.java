/*
 * Runs when the dialog button wired to this listener is clicked. It builds a container entry for
 * the update path that ApiVersionChecker returns for API range 10 to 11. It then opens that entry
 * in the dashboard and shows it in ModalDialogActivity for the callback's zone.
 */
package com.zenlabex.android.ui;

import android.content.DialogInterface;

import com.zenlabex.android.ApiVersionChecker;
import com.zenlabex.android.ApiVersions;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

class AlexaPopupClickListener implements DialogInterface.OnClickListener {
    final AlexaPopupCallback callback;

    AlexaPopupClickListener(AlexaPopupCallback callback) {
       this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        String querypath = ApiVersionChecker.getUpdateUrl(new ApiVersions.VersionRange(10, 11));
        QueryResponseEntry response = new QueryResponseEntry(querypath, "", "object.container");
        callback.activity.openEntry(null, response, 0, true, NavigationActivity.FragmentTransition.OPEN);
        ModalDialogActivity.show(callback.activity, callback.zone, new BrowseContext(), response, 0);
    }
}

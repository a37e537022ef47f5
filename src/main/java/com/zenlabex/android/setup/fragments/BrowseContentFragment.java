/*
 * A setup browse screen that keeps SetupBrowseFragment's browsing and adds two things: it puts the
 * ControlBar into logo mode, and after each browse response it clears focus from whatever view in
 * the hosting activity holds it.
 */
package com.zenlabex.android.setup.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

public class BrowseContentFragment extends SetupBrowseFragment {
    @SuppressLint("ValidFragment")
    public BrowseContentFragment(SetupActivity.SetupFragmentArgs args, BrowseContext context, QueryResponseEntry entry,
            int index) {
        super(args, context, entry, index);
    }

    /**
     * getControlBar can return null, so logo mode is set only when a bar is present.
     */
    private void showLogo() {
        ControlBar controlBar = getControlBar();
        if (controlBar != null) {
            controlBar.setLogoMode(true);
        }
    }

    @Override
    public void setupBackButton() {
        super.setupBackButton();

        // Logo mode is applied both here and in onActivityCreated, so it holds whichever of the two runs last.
        showLogo();
    }

    @Override
    protected void handleBrowseResponse(Response response, BrowseContext queryContext, int depth) {
        super.handleBrowseResponse(response, queryContext, depth);

        // This runs after the base class has handled the response, so focus is dropped once the
        // new results are in place.
        Activity activity = getActivity();
        View focusedView = activity.getCurrentFocus();

        if (focusedView != null)
            focusedView.clearFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showLogo();
    }
}

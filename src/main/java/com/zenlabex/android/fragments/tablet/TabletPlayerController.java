/*
 * Tablet player controller that reuses the inherited view, makes its background transparent and
 * fixes its minimum height at its natural measured height.
 */
package com.zenlabex.android.fragments.tablet;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlabex.android.fragments.PlayerController;

public class TabletPlayerController extends PlayerController {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // make view background transparent
        view.setBackgroundColor(Color.TRANSPARENT);

        // keep the measured height as the minimum height
        view.measure(0, 0);
        // measure(0, 0) passes UNSPECIFIED specs, so the measured height is the content's natural
        // height. Using it as the minimum keeps a parent from shrinking the view below that.
        view.setMinimumHeight(view.getMeasuredHeight());

        return view;
    }
}

/*
 * Tablet variant of the player volume fragment that supplies a full-screen volume dialog and its
 * own layout. After the inherited view is built, it asks the volume seek bar to apply its layout
 * width.
 */
package com.zenlabex.android.fragments.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlabex.android.fragments.PlayerVolumeFragment;
import com.zenlabex.android.ui.VolumeToggleSeekBar;
import com.zenlabex.android.ui.widgets.FullScreenVolumeDialog;
import com.zenlabex.android.ui.widgets.VolumeDialog;

import us.bridanix.android.R;

public class TabletFullscreenVolumeFragment extends PlayerVolumeFragment {
    @Override
    protected VolumeDialog createVolumeDialog() {
        VolumeDialog dialog = new FullScreenVolumeDialog(getActivity());
        dialog.setContentView(R.layout.volume_dialog);
        return dialog;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.tablet_fullscreen_volume;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // findViewById returns null when the layout has no volume_control view, so the width step
        // is skipped in that case.
        final VolumeToggleSeekBar seekBar = (VolumeToggleSeekBar) view.findViewById(R.id.volume_control);
        if (seekBar != null)
            seekBar.applyLayoutWidth();

        return view;
    }
}

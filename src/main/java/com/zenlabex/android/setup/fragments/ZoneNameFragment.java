/*
 * Edits a setup zone's name in a text field and enables the control bar's right button only while
 * the name is acceptable. Pressing that button saves through ZoneIconChooserFragment.saveZone,
 * then hands the zone to the listener and forwards the original click. Lyriq builds accept an
 * empty name and show the current icon's name as a hint, and that hint becomes the pending name
 * when the field is left empty. Pressing Enter clicks the right button when it is shown and
 * enabled.
 */
package com.zenlabex.android.setup.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.ui.widgets.ClearableEditText;
import com.zenlabex.android.utils.KeyboardUtils;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;

import us.bridanix.android.R;
import us.bridanix.android.adm1.Constants;

public class ZoneNameFragment extends SetupStepFragment implements View.OnClickListener {

    public interface ZoneNameListener {
        void onZoneNamed(SetupActivity.SetupZone zone);
    }

    private ZoneNameListener zoneNameListener;
    private ClearableEditText nameField;
    private View.OnClickListener nextClickListener;
    private ArrayList<String> zoneIds;
    private SetupActivity.SetupZone setupZone;

    @SuppressLint("ValidFragment")
    public ZoneNameFragment(SetupActivity.SetupFragmentArgs setupArgs, Zone zone) {
        super(setupArgs, zone);
    }

    @SuppressLint("ValidFragment")
    public ZoneNameFragment(SetupActivity.SetupFragmentArgs setupArgs, Zone zone, ArrayList<String> zones) {
        super(setupArgs, zone);
        // Stores the id list in the arguments for onActivityCreated. The two-argument constructor
        // stores none, so zoneIds is null and the save goes out as a single zone.
        getArguments().putStringArrayList("param.adm.zoneIdList", zones);
    }

    private boolean isNameAcceptable(CharSequence charSequence) {
        // Lyriq builds accept any name, including an empty one. Other builds require at least one
        // character.
        return NuvoApplication.getInstance().isLyriqBuild() || !TextUtils.isEmpty(charSequence);
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Matches an Enter key event delivered with IME_NULL. Returning false lets the field's
            // default handling continue.
            if(actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                ControlBar bar = getControlBar();
                View nextButton = bar.getButton(ControlBar.ButtonSlot.RIGHT);
                if(nextButton != null && nextButton.isShown() && nextButton.isEnabled())
                    nextButton.performClick();
            }
            return false;
        }
    };

    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            ControlBar bar = getControlBar();
            if(bar != null) {
                // Re-evaluated after each edit, so the button follows the field's contents.
                bar.setButtonEnabled(ControlBar.ButtonSlot.RIGHT, isNameAcceptable(editable.toString()));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_zone_name_fragment, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setupZone = (SetupActivity.SetupZone) resolveZone();
        zoneNameListener = (ZoneNameListener) getStepState();
        zoneIds = getArguments().getStringArrayList("param.adm.zoneIdList");
        ControlBar ctrlBar = getControlBar();
        nextClickListener = ctrlBar.getButtonListener(ControlBar.ButtonSlot.RIGHT);
        ctrlBar.setButtonListener(ControlBar.ButtonSlot.RIGHT, this);

        ImageView zoneIcon = (ImageView)getView().findViewById(R.id.setup_zone_icon);
        zoneIcon.setImageResource(setupZone.getIconRes());

        String text = setupZone.getName();
        // On the ZONE_NAME_ICON step the pending name is shown, since an icon choice there may
        // already have set it. On other steps the current name is shown.
        if (getNavigator() == SetupActivity.SetupStep.ZONE_NAME_ICON)
            text = setupZone.getPendingName();

        nameField = (ClearableEditText) getView().findViewById(R.id.setup_zone_name);
        nameField.setText(text);
        if(NuvoApplication.getInstance().isLyriqBuild()) {
            // hint is current icon name
            nameField.setHint(Constants.getZoneIconName(setupZone.getIconName()));
        }

        nameField.setOnEditorActionListener(editorActionListener);
        nameField.addTextChangedListener(nameWatcher);

        // The text was set before the watcher was attached, so the initial state is checked here.
        // This check only ever disables the button.
        if(!isNameAcceptable(nameField.getText()))
            ctrlBar.setButtonEnabled(ControlBar.ButtonSlot.RIGHT, false);

        // The keyboard shown here is hidden again in onPause.
        nameField.requestFocus();

        KeyboardUtils.showKeyboard(nameField);
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyboardUtils.hideKeyboard((getActivity()));
    }

    @Override
    public void onClick(final View b) {
        String name = nameField.getText();
        // On Lyriq builds an empty field falls back to the hint, so the pending name becomes the
        // icon's name. On other builds an empty name cannot reach this point because the button
        // stays disabled.
        setupZone.setPendingName(TextUtils.isEmpty(name) ? nameField.getHint() : name);
        ZoneIconChooserFragment.saveZone(getActivity(), setupZone, zoneIds, new Runnable() {
            @Override
            public void run() {
                if (zoneNameListener != null) {
                    zoneNameListener.onZoneNamed(setupZone);
                }
                if(nextClickListener != null) {
                    nextClickListener.onClick(b);
                }
            }
        });
    }
}

/*
 * Full-screen text editor for one settings entry. onCreateView fills a ClearableEditText from the
 * entry's value and picks numeric, decimal, text or password input, plus a placeholder hint, from
 * the entry's type. Once the activity is created, it focuses the field and opens the keyboard.
 * onResume turns the control bar into Cancel and Save buttons. Save reads the text through
 * getEnteredValue and, when that is non-null, passes it to ZoneUtils.modifyResponse. The entry
 * survives recreation because it is saved under "param.entry" and read back in onCreateView.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.widgets.ClearableEditText;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.utils.KeyboardUtils;
import com.zenlabex.android.utils.ToastUtils;
import com.zenlabex.android.zones.ZoneUtils;

import us.bridanix.android.R;

/**
 * Fragment with text input
 */
public class SettingsEditFragment extends BaseZoneFragment implements EditableSettings {

    /**
     * The settings entry being edited. It comes from the one-argument constructor or is restored
     * from the saved-state bundle, and it is read both when building the view and when saving.
     */
    private QueryResponseEntry entry;
    /**
     * Null until onCreateView runs, so getEnteredValue returns null before then.
     */
    private ClearableEditText editText;

    public SettingsEditFragment(QueryResponseEntry entry) {
        this.entry = entry;
    }

    /**
     * The no-argument form lets the framework recreate the fragment. In that case entry stays null
     * until onCreateView restores it from the bundle.
     */
    public SettingsEditFragment() {
    }

    /**
     * @return Entry for which the edit fragment is created
     */
    public QueryResponseEntry getEntry() {
        return entry;
    }

    /**
     * @return Value entered by user
     */
    public String getEnteredValue() {
        String enteredString = null;
        if (editText != null) {
            enteredString = editText.getText().toString();
            // An empty field falls back to the hint. For example, an untouched field whose
            // placeholder reads "Living room" yields "Living room".
            if (TextUtils.isEmpty(enteredString)) {
                enteredString = editText.getHint();
            }
            // If the value is still empty and the entry is required, a toast is shown and null is
            // returned, which the Save button treats as nothing to send.
            if (TextUtils.isEmpty(enteredString) && QueryFactory.isRequired(entry)) {
                ToastUtils.showToast(getActivity(), R.string.settings_empty_value_error, Toast.LENGTH_LONG);
                enteredString = null;
            }
        }
        return enteredString;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_edit_fragment, container, false);

        // The bundle is read only when the constructor supplied no entry, and it uses the same key
        // that onSaveInstanceState writes.
        if (entry == null && savedInstanceState != null) {
            entry = (QueryResponseEntry) savedInstanceState.getSerializable("param.entry");
        }
        editText = (ClearableEditText) view.findViewById(R.id.settings_edit_text);
        Object valueObj = QueryFactory.getValue(entry);
        // A null value shows as an empty field rather than the text "null".
        String valueString = valueObj != null ? valueObj.toString() : "";
        editText.setText(valueString);
        // Whole-number types accept digits only, because DigitsKeyListener(false, false) allows
        // neither a sign nor a decimal point. Doubles get the decimal point but still no sign.
        // Other types keep the layout's own input settings.
        if (QueryFactory.isInt16(entry) || QueryFactory.isInt32(entry) || QueryFactory.isInt64(entry) ||
                QueryFactory.isByte(entry)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setKeyListener(new DigitsKeyListener(false, false));
        } else if (QueryFactory.isDouble(entry)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setKeyListener(new DigitsKeyListener(false, true));
        } else if (QueryFactory.isString(entry)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
        }
        // Password detection uses a property parsed from the current value. The placeholder below
        // comes instead from a property built from the entry alone.
        Property property = QueryFactory.createFromString(entry, valueString);
        if (property != null && property.isPassword()) {
            editText.setTransformationMethod(new PasswordTransformationMethod());
            // This replaces the input type set above with text and no suggestions.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        property = QueryFactory.create(entry);
        if (property != null) {
            String placeholder = property.getPlaceholder();
            if (!TextUtils.isEmpty(placeholder)) {
                editText.setHint(placeholder);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A Handler created here is tied to the calling thread's looper, so the posted runnable
        // runs on that same thread once the current work is done.
        Handler handler = new Handler();
        // Deferred to a later pass of the main looper instead of running inside onActivityCreated itself.
        handler.post(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                KeyboardUtils.showKeyboard(editText);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("param.entry", entry);
    }

    @Override
    public ControlBar getControlBar() {
        ControlBar controlBar;
        // On tablets the bar is looked up in the library control-bar container. If that fragment
        // is missing or is not a ControlBar, the base class's bar is used, as on phones.
        if (NuvoApplication.getInstance().isTablet()) {
            Fragment barFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.library_control_bar_container);
            if (barFragment instanceof ControlBar) {
                controlBar = (ControlBar) barFragment;
                return controlBar;
            }
        }
        controlBar = super.getControlBar();
        return controlBar;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // Buttons are set up only when the host is a NavigationActivity, because both button
        // actions call back into it.
        if (activity instanceof NavigationActivity) {
            final NavigationActivity navigation = (NavigationActivity) activity;
            final ControlBar controlBar = getControlBar();
            if (controlBar != null) {
                controlBar.getView().setVisibility(View.VISIBLE);
                // Removes whatever buttons the previous screen left before Cancel and Save are
                // added.
                controlBar.clearButtons();
                controlBar.setButtonDrawable(ControlBar.ButtonSlot.LEFT, 0, 0, R.string.control_bar_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigation.navigateBack();
                    }
                });
                String rightButtonText = getString(R.string.control_bar_save);
                View.OnClickListener rightButtonListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String enteredValue = getEnteredValue();
                        QueryResponseEntry entry = getEntry();
                        String savingText = DIDLUtils.getBusyText(entry);
                        // Null means the field was empty on a required entry, and the toast has
                        // already been shown, so no change is sent and the bar is left as is.
                        if (enteredValue != null) {
                            // Updates the control bar with the entry's busy text before the change
                            // is handed to ZoneUtils.
                            navigation.updateControlBar(true, savingText);
                            ZoneUtils.modifyResponse(
                                    navigation,
                                    entry,
                                    enteredValue,
                                    null,
                                    true
                            );
                        }
                    }
                };
                // Passes View.GONE for the right image slot so that the Save label stands alone on
                // the right.
                controlBar.setButtonDrawable(ControlBar.ButtonSlot.RIGHT_IMAGE, View.GONE, 0, 0, null);
                controlBar.setButtonLabel(ControlBar.ButtonSlot.RIGHT, 0, 0, rightButtonText, rightButtonListener);
            }
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Hides the soft keyboard that onActivityCreated opened.
        KeyboardUtils.hideKeyboard(getActivity());
    }
}

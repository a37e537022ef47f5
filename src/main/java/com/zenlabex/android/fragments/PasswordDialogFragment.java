/*
 * Shows a dialog that cannot be cancelled and asks for the system password for one MAC address. It
 * stores the password's MD5 hex digest in shared preferences, then starts a new discovery through
 * the application's ADM client. onCreate reads the MAC address and an incorrect-password flag from
 * the arguments before any view exists. onCreateView and onStart both use that flag to show or
 * hide the error label. The save button and the keyboard's editor action both go through
 * savePassword, which also closes the dialog.
 */
package com.zenlabex.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.StringUtils2;

import us.bridanix.android.R;

public class PasswordDialogFragment extends DialogFragment {

    private static final String LOG_TAG = LogUtils.tagFor(PasswordDialogFragment.class);
    /**
     * Filled from the MACAddress argument in onCreate. It is appended to the password key, so each
     * address keeps its own digest, and it is also saved as the last address used.
     */
    private String macAddress = "";
    private boolean incorrectPassword = false;

    private EditText passwordField;
    private TextView incorrectPasswordLabel;

    /**
     * Hides the error label, hashes the typed text, stores it, requests discovery and dismisses
     * the dialog. Discovery still runs when no context was available to save. Returns false, so
     * the editor listener's negation reports the action as handled.
     */
    private boolean savePassword() {
        incorrectPasswordLabel.setVisibility(View.GONE);
        String passwordMd5 = StringUtils2.md5Hex(passwordField.getText().toString());

        Context context = getContext();
        if (context != null) {
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences settings = context.getSharedPreferences("SystemPasswordPreferences", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("SystemPasswordKey" + macAddress, passwordMd5);
            editor.putString("LastMACAddressKey", macAddress);
            editor.apply();
        } else {
            Log.e(LOG_TAG, "setPassword: getContext() somehow returned null, so the password's key was not saved.");
        }

        NuvoApplication.getInstance().getAdmClient().discover();

        dismiss();

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.system_password_dialog_fragment, container, false);

        Button saveButton = (Button) rootView.findViewById(R.id.save_button);

        this.passwordField = (EditText) rootView.findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Key events other than ACTION_DOWN, such as the matching key-up, are consumed
                // without saving, so one Enter press saves once. A null event, as sent for IME
                // actions, goes on to save.
                if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                return !savePassword();
            }
        });

        incorrectPasswordLabel = (TextView) rootView.findViewById(R.id.incorrect_password_label);
        // The flag is already set here because onCreate runs before onCreateView.
        incorrectPasswordLabel.setVisibility(incorrectPassword ? View.VISIBLE : View.GONE);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View widget) {
                savePassword();
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.incorrectPassword = args.getBoolean("IncorrectPassword", false);
            this.macAddress = args.getString("MACAddress", "");
        }

        // Back presses and outside taps can't close the dialog, so saving is the only way out.
        setCancelable(false);
        setStyle(R.style.Dialog, R.style.Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applies the error state again once the view exists; onStart always follows onCreateView,
        // so incorrectPasswordLabel is set.
        if (incorrectPassword) {
            incorrectPasswordLabel.setVisibility(View.VISIBLE);
        }
    }
}

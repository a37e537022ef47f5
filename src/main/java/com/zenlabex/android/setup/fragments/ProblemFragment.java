/*
 * Shows a setup error screen whose title, message, button text and troubleshoot option are passed
 * in at construction. The constructor stores them in the arguments bundle. onActivityCreated reads
 * them back, fills the views, and routes button clicks to the ProblemListener taken from the step
 * state.
 */
package com.zenlabex.android.setup.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.setup.SetupActivity.SetupFragmentArgs;

import us.bridanix.android.R;

public class ProblemFragment extends SetupStepFragment {
    /**
     * Implemented by the step state; onTroubleShoot is wired only when the troubleshoot option is
     * on.
     */
    public interface ProblemListener {
        public void onTryAgain();
        public void onTroubleShoot();
    }
    
    @SuppressLint("ValidFragment")
    public ProblemFragment(SetupFragmentArgs args, String title, String message,
            String buttonText, boolean showTroubleShoot) {
        super(args);
        // The bundle comes from super(args) and carries the values to onActivityCreated.
        Bundle b = this.getArguments();
        // Stored in the arguments bundle; onActivityCreated() reads them back by these keys.
        b.putString("param.title", title);
        b.putString("param.message", message);
        b.putBoolean("param.showTroubleShoot", showTroubleShoot);
        b.putString("param.buttonText", buttonText);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(SetupActivity.LOG_TAG, "SetupProblem.onCreateView()");
        return inflater.inflate(R.layout.setup_problem_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String title = getArguments().getString("param.title");
        String message = getArguments().getString("param.message");
        // getBoolean returns false when the key is missing, which hides the troubleshoot button.
        boolean showTroubleShoot = getArguments().getBoolean("param.showTroubleShoot");
        String buttonText = getArguments().getString("param.buttonText");
        // Final so the click listeners below can capture it; the step state must implement
        // ProblemListener.
        final ProblemListener listener = (ProblemListener) getStepState();

        // A null or empty title leaves the layout's own text in place; the message and button text
        // follow the same rule.
        if (!TextUtils.isEmpty(title)) {
            TextView titleTV = (TextView)getView().findViewById(R.id.setup_problem_title);
            titleTV.setText(title);
        }

        if (!TextUtils.isEmpty(message)) {
            TextView messageTV = (TextView)getView().findViewById(R.id.setup_problem_message);
            messageTV.setText(message);
        }

        View tryAgainBtn = getView().findViewById(R.id.setup_button_try_again);
        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTryAgain();
            }
        });

        if(!TextUtils.isEmpty(buttonText)){
            TextView buttonTV = (TextView)getView().findViewById(R.id.setup_button_try_again_text);
            buttonTV.setText(buttonText);
        }

        View troubleShootBtn = getView().findViewById(R.id.setup_button_trouble_shoot);

        // When the option is off no click listener is set and the button is removed.
        if (showTroubleShoot) {
            troubleShootBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTroubleShoot();
                }
            });
        } else {
            // GONE, unlike INVISIBLE, also frees the button's space in the layout.
            troubleShootBtn.setVisibility(View.GONE);
        }
    }
}

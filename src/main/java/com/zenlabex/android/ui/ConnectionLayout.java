/*
 * A view built from the setup_connection layout that shows either connection progress or a
 * connection problem. The one-argument constructor shows a plain connecting state with the problem
 * area, message and bottom section hidden. The other constructor delegates to showConnectionState
 * and attaches a handler to the reset button. showConnectionState can be called again later to
 * switch the title, message and progress visibility. On Lyriq builds it also hides troubleshooting
 * text and shows or hides the reset button.
 */
package com.zenlabex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;

import java.util.ArrayList;

import us.bridanix.android.R;

public class ConnectionLayout extends LinearLayout {

    public ConnectionLayout(Context context) {
        super(context);

        LayoutInflater layoutInflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflator.inflate(getLayoutRes(), this, true);


        // These four views are used without null checks, unlike in showConnectionState, so the
        // layout must contain every one of these ids.
        View progressContainer = findViewById(R.id.setup_problem_icon_and_title);
        TextView problemTextView = (TextView)findViewById(R.id.setup_problem_message);
        TextView connectionTextView = (TextView)findViewById(R.id.connection_progress_text);
        View setupButtonContainer = findViewById(R.id.connection_bottom_section);
        // INVISIBLE rather than GONE keeps their space reserved, so the layout does not shift when
        // they are shown later.
        progressContainer.setVisibility(View.INVISIBLE);
        problemTextView.setVisibility(View.INVISIBLE);
        setupButtonContainer.setVisibility(View.INVISIBLE);
        connectionTextView.setText(R.string.setup_connecting);
        if(NuvoApplication.getInstance().isLyriqBuild()) {
            ImageView image = (ImageView) findViewById(R.id.background_image);
            image.setVisibility(View.INVISIBLE);
        }
    }

    public ConnectionLayout(Context context, int headerTitleResId, int statusMessageResId, boolean isProgressVisible, boolean isResetReasonVisible) {
        super(context);

        LayoutInflater layoutInflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflator.inflate(getLayoutRes(), this, true);

        showConnectionState(headerTitleResId, statusMessageResId, isProgressVisible, isResetReasonVisible);

        Button setupButton = (Button) findViewById(R.id.setup_button_reset);
        if (setupButton != null) {
            setupButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NuvoApplication app = NuvoApplication.getInstance();
                    Context context = getContext();
                    // The click acts only when the view was created with an Activity context.
                    // Lyriq builds restart setup on the hosting DashboardActivity. Other builds
                    // reset the application and go back to the dashboard.
                    if (context instanceof Activity) {
                        if(app.isLyriqBuild()) {
                            ((DashboardActivity)context).startSetup();
                        } else {
                            app.reset();
                            DashboardActivity.gotoDashboard((Activity) context, true);
                        }
                    }
                }
            });
        }
    }

    private int getLayoutRes() {
        return R.layout.setup_connection;
    }

    /**
     * Title and message are string resource ids passed to setText, so each must refer to a valid
     * string. isResetReasonVisible drives the problem icon-and-title container, and
     * isProgressVisible drives both the spinner and its text.
     */
    public void showConnectionState(int headerTitleResId, int statusMessageResId, boolean isProgressVisible, boolean isResetReasonVisible) {

        TextView view = (TextView) findViewById(R.id.setup_problem_title);
        if (view != null) {
            view.setText(headerTitleResId);
        }

        View progressContainer = findViewById(R.id.setup_problem_icon_and_title);
        if (progressContainer != null) {
            progressContainer.setVisibility(isResetReasonVisible ? View.VISIBLE : View.INVISIBLE);
        }

        TextView messageView = (TextView) findViewById(R.id.setup_problem_message);
        if (messageView != null) {
            messageView.setText(statusMessageResId);
        }

        View progress = (ProgressBar)findViewById(R.id.connection_progress);
        if (progress != null) {
            progress.setVisibility(isProgressVisible ? View.VISIBLE : View.INVISIBLE);
        }

        TextView progressTextView = (TextView) findViewById(R.id.connection_progress_text);
        if (progressTextView != null) {
            progressTextView.setVisibility(isProgressVisible ? View.VISIBLE : View.INVISIBLE);
        }

        //specific to lyriq
        if (NuvoApplication.getInstance().isLyriqBuild()) {
            ArrayList<Integer> visibilityFalseComp = new ArrayList<>();
            // On Lyriq the icon-and-title container is hidden when the title is empty. This
            // overrides the visibility set above even if isResetReasonVisible was true.
            if (view == null || TextUtils.isEmpty(view.getText())) {
                visibilityFalseComp.add(R.id.setup_problem_icon_and_title);
            }
            visibilityFalseComp.add(R.id.setup_problem_troubleshoot_info1);
            visibilityFalseComp.add(R.id.setup_problem_troubleshoot_info2);
            // GONE takes these views out of layout entirely, unlike the INVISIBLE used above.
            for (Integer id : visibilityFalseComp) {
                View hiddenView = findViewById(id);
                if (hiddenView != null) {
                    hiddenView.setVisibility(GONE);
                }
            }

            View resetButton = findViewById(R.id.setup_button_reset);
            if (resetButton != null) {
                // On Lyriq the reset button and the reset reason are never shown together. For
                // example, (title, msg, false, true) hides the button and (title, msg, true,
                // false) shows it.
                if (isResetReasonVisible) {
                    resetButton.setVisibility(View.GONE);
                } else {
                    resetButton.setVisibility(View.VISIBLE);
                }
            }

        }
    }
}

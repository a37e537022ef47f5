/*
 * Inflates the shared header layout into itself and wires a home button and a settings button. The
 * home button is shown only when the hosting activity's intent data has a non-empty returnTo query
 * parameter. That value is parsed as the URI a click opens with a VIEW intent. When no activity
 * resolves that intent, the click finishes the current activity. Settings clicks are passed to the
 * subclass.
 */
package us.bridanix.android.adm1.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.List;

import us.bridanix.android.R;

public abstract class AdmHeader extends LinearLayout{

    private ImageButton homeButton;
    /**
     * Null hides the home button and makes its clicks do nothing; it is rebuilt by each
     * updateHomeButton call.
     */
    private Uri returnUri;

    public AdmHeader(Context context) {
        this(context, null);
    }

    public AdmHeader(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the header's contents children of this LinearLayout.
        inflater.inflate(R.layout.lyriq_header, this, true); // We are the parent.

        homeButton = (ImageButton) findViewById(R.id.home_button);
        // Must run after homeButton is found, since it sets the button's visibility.
        updateHomeButton();
        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (returnUri != null && getContext() instanceof Activity) {
                    Intent launcherIntent = new Intent(Intent.ACTION_VIEW);
                    launcherIntent.setData(returnUri);
                    // Counts the activities that can handle the VIEW intent; if there are none,
                    // the activity finishes instead of starting it.
                    List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(launcherIntent, 0);
                    if (list.size() > 0) {
                        getContext().startActivity(launcherIntent);
                    }
                    else if (getContext() instanceof Activity) {
                        ((Activity)getContext()).finish();
                    }
                }
            }
        });

        ImageButton settingsButton = (ImageButton) findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsClicked();
            }
        });
    }

    protected abstract void onSettingsClicked();

    public void updateHomeButton() {
        // Reset first, so a URI from an earlier intent never survives a call on an intent that
        // lacks returnTo.
        returnUri = null;
        if (getContext() instanceof Activity) {
            // Only an Activity context has an intent to read; any other context leaves returnUri
            // null and the button hidden.
            Uri uri = ((Activity)getContext()).getIntent().getData();
            if (uri != null) {
                String ret = uri.getQueryParameter("returnTo");
                if (!TextUtils.isEmpty(ret)) {
                    returnUri = Uri.parse(ret);
                }
            }
        }

        if (returnUri == null) {
            homeButton.setVisibility(View.INVISIBLE);
        }
        else {
            homeButton.setVisibility(View.VISIBLE);
        }
    }
}

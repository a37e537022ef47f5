/*
 * Welcome screen shown before setup and started for a result. Its three buttons start the full
 * setup flow, leave at once as joining an existing system, or open the shop link. Both ways out
 * mark setup as completed in the application and return RESULT_OK to the caller. The setup path
 * does so only after SetupActivity itself returns RESULT_OK under request code 1000.
 */
package com.zenlabex.android.setup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.utils.ActivityUtils;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

public class SetupWelcomeActivity extends NavigationActivity {

    //~ public static methods -------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Starts the welcome screen for a result.
     *
     * @param activity The calling activity.
     */
    public static void start(Activity activity, int requestCode) {
        Intent launchSetupIntent = new Intent(activity, SetupWelcomeActivity.class);
        activity.startActivityForResult(launchSetupIntent, requestCode);
    }

    @Override
    public void onZoneChanged(Zone newZone, Bundle arguments) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code the new-system button passes to SetupActivity.start; any other
        // result, including a cancelled setup, leaves the welcome screen open.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            NuvoApplication.getInstance().setSetupCompleted(true);
            // The caller gets RESULT_OK with no data here, unlike the join-existing path, which
            // adds a flag.
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Called on welcome screen creation
     *
     * @param savedInstanceState State (e.g. orientation change.)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initial processing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_welcome_phone_fragment);
        ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);
        ActivityUtils.applyOrientation(SetupWelcomeActivity.this,false,false);
        Button btn = (Button) findViewById(R.id.setup_button_new_system);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetupActivity.start(SetupWelcomeActivity.this, 1000);
            }
        });

        btn = (Button) findViewById(R.id.setup_button_join_existing);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NuvoApplication.getInstance().setSetupCompleted(true);
                // The intent that launched this screen is reused as the result data, with the join
                // flag added so the caller can tell this path from a finished new setup.
                Intent data = getIntent();
                data.putExtra("param.join.existing.system", true);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        btn = (Button) findViewById(R.id.setup_button_welcome_get_nuvo);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shop address comes from a string resource and is opened by whatever app
                // handles ACTION_VIEW for it.
                String url =  getResources().getString(R.string.url_get_nuvo);
                Intent shopIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(shopIntent);
            }
        });
    }
}

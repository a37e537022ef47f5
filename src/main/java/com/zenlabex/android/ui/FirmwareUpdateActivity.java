/*
 * Firmware update screen, started for a result with the target version in an extra. onCreate
 * inflates the layout and then prepares the control bar: it clears the bar's buttons, keeps the
 * screen on, installs the right-hand button and sets the title. The back key is consumed, so the
 * right control-bar button is the exit shown here. That button stops setup and returns to the
 * dashboard.
 */
package com.zenlabex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.utils.ActivityUtils;

import us.bridanix.android.R;

public class FirmwareUpdateActivity extends NavigationActivity {
    private ControlBar controlBar;

    public static void start(Activity activity, String targetVersion, int requestCode) {
        Intent i = new Intent(activity, FirmwareUpdateActivity.class);
        // The version travels under firmware.version, and the caller gets the result back under
        // requestCode.
        i.putExtra("firmware.version", targetVersion);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Opts this screen out of zone change subscription.
     */
    @Override
    protected boolean shouldSubscribeZones() {
        return false;
    }

    public int getLayoutResId() {
        return R.layout.firmware_update;
    }

    /**
     * Besides toggling FLAG_KEEP_SCREEN_ON, each call replaces the right control-bar button.
     * controlBar must already be assigned before this runs.
     */
    public void setKeepScreenOn(boolean keepOnFlag) {
        Window wnd = getWindow();

        if (keepOnFlag) {
            wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            wnd.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        int backButton = 0;
        int backButtonTitle = 0;

        if (keepOnFlag)
            backButton = 8;

        controlBar.setButtonDrawable(ControlBar.ButtonSlot.RIGHT, backButton, backButtonTitle,
                R.string.control_bar_done,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NuvoApplication.getInstance().stopSetup();
                        finish();
                        DashboardActivity.gotoDashboard(FirmwareUpdateActivity.this, true);
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActivityUtils.applyTheme(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        // controlBar must be set before removeDetachedFragment, which uses it and calls
        // setKeepScreenOn.
        controlBar = getControlBar();
        removeDetachedFragment();
        ActivityUtils.applyOrientation(this, true, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes BACK so it does not close the activity, and every other key goes
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;    // consume the back key
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears any existing buttons first, so setKeepScreenOn's right button is the only one added,
     * then sets the title.
     */
    private void removeDetachedFragment() {
        controlBar.clearButtons();
        setKeepScreenOn(true);
        controlBar.setTitle(R.string.update_firmware_title);
    }
}

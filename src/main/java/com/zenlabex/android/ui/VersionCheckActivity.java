/*
 * Shows a version-incompatibility screen that the user cannot leave with the back key. It is
 * started for a result and shows the VERSION_UPDATE_REQUIRED entry by default.
 * VersionCheckFragment compares the default zone's API version with the app's build versions and
 * builds an ApiVersionView from the result, the reasons, both versions and the zone's firmware
 * update message and URL. Both fragments clear the control bar's buttons, and the options menu is
 * suppressed.
 */
package com.zenlabex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.zenlabex.android.ApiVersionChecker;
import com.zenlabex.android.ApiVersions;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.fragments.LibraryFragment;
import com.zenlabex.android.navigation.EntryAction;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.utils.ActivityUtils;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;

import org.json.JSONException;

import com.zenlabex.android.debug.check.Assertions;
import us.bridanix.android.R;

public class VersionCheckActivity extends LibraryActivity {
    
    public static void start(Activity parent, int resultCode) {
        Intent intent = new Intent(parent, VersionCheckActivity.class);
        // The caller's code is passed as the request code, so the caller's onActivityResult
        // receives it back.
        parent.startActivityForResult(intent, resultCode);
    }

    @Override
    protected void showDefaultContent() {
        setContentProvider(EntryAction.VERSION_UPDATE_REQUIRED);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.settings;
    }

    public static class VersionCheckFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            // Get the default zone
            NuvoApplication app = NuvoApplication.getInstance();
            Zone defaultZone = app.getDefaultZone();
            // A default zone is required. Every value shown on the screen is read from it.
            Assertions.checkNotNull(defaultZone);
            
            // Perform API version compatibility check
            ApiVersionChecker versionChecker = new ApiVersionChecker();
            // The list is passed to checkCompatibility and then to the view.
            ArrayList<String> incompatibleReasons = new ArrayList<String>();
            ApiVersionChecker.VersionCheckResult checkResult = 
                    versionChecker.checkCompatibility(getActivity(), defaultZone.getApiVersion(), incompatibleReasons);
            
            // Retrieve zone firmware update information
            Uri firmwareUpdateUrl = defaultZone.getUpdateUrl();
            String firmwareUpdateMessage = defaultZone.fetchUpdateState().version;
            
            // Obtain the zone API versions
            ApiVersions zoneVersion = null;
            // If the zone's version string fails JSON parsing, zoneVersion stays null and the view
            // receives null.
            try {
                zoneVersion = new ApiVersions(defaultZone.getApiVersion());
            } catch (JSONException e) {}
            
            // Obtain the app build API versions
            ApiVersions buildVersion = ApiVersionChecker.buildVersion();
            
            // Initialize the incompatibility view based in the compatibility check result
            ApiVersionView view = null;
            // Only the three mismatch results build a view. Any other result is flagged through
            // Assertions.checkState(false), and the view stays null.
            switch (checkResult) {
                case VERSION_MATCH_INCOMPATIBLE_FEATURES:
                case VERSION_OLDER:
                case VERSION_NEWER:
                    view = new ApiVersionView(getActivity(), checkResult, incompatibleReasons, zoneVersion, buildVersion, 
                                              firmwareUpdateMessage, firmwareUpdateUrl);
                    break;
                default:
                    Assertions.checkState(false);
                    break;
            }
            return view;
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The host activity is assumed to be a NavigationActivity. Clearing its control bar
            // leaves no buttons on this screen.
            NavigationActivity activity = (NavigationActivity) getActivity();
            ControlBar controlBar = activity.getControlBar();
            if (controlBar != null) {
                controlBar.clearButtons();
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.applyOrientation(this, true, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Swallow the back key so this screen cannot be left with it.
        if(keyCode == KeyEvent.KEYCODE_BACK)
            return true;
            
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The theme is reapplied for the new configuration.
        ActivityUtils.applyTheme(this, newConfig);
    }

    public static class VersionDetailFragment extends LibraryFragment {

        /**
         * Fragments need a public no-argument constructor for the framework to recreate them.
         */
        public VersionDetailFragment() {
        }

        public VersionDetailFragment(QueryResponseEntry parent) {
            // Passes null and 0 for the first and third arguments to LibraryFragment, keeping only
            // the parent entry.
            super(null, parent, 0);
        }
        
        @Override 
        public void setupBackButton() {
            // The superclass sets up the back button first, then the control bar's buttons are
            // cleared.
            super.setupBackButton();
            NavigationActivity activity = (NavigationActivity) getActivity();
            ControlBar controlBar = activity.getControlBar();
            if (controlBar != null) {
                controlBar.clearButtons();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }
}

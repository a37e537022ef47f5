/*
 * Shows a one-button dashboard toolbar whose settings button opens SettingsActivity on click and,
 * on long press, tries to start a launcher home activity. The button is enabled only while the
 * zone manager reports a master zone, or whenever the application reports isLyriqBuild. onResume
 * registers the fragment with the ZoneManager and refreshes the button, and onPause unregisters
 * it. onActivate re-checks the master zone for the same button, and onDeactivate disables it.
 */
package com.zenlabex.android.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.ui.SettingsActivity;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneManager;

import us.bridanix.android.R;

public class DashboardToolbar extends ToolbarFragment implements ZoneManager.ZoneListener
{

    // Long press on the settings button brings up the home launcher
    private static OnLongClickListener homeLauncherListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getContext() instanceof Activity) {
                Activity activity = (Activity) v.getContext();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // This names an explicit component, so if that launcher activity is not installed,
                // startActivity throws ActivityNotFoundException, which is swallowed below.
                intent.setClassName("com.android.launcher", "com.android.launcher2.Launcher");
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(329252864);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Ignore it.
                }
            }
            // Returns true even when nothing was started, so the long press is always consumed and
            // no click follows it.
            return true;
        }
    };

    private final static ToolbarItem settingsAction = new ToolbarItem(
            R.string.dashboard_option_menu_settings,
            R.drawable.dashboard_toolbar_settings,
            new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Unlike the long-press listener, this casts without checking, so a context
                    // that is not an Activity throws ClassCastException.
                    final Activity activity = (Activity)v.getContext();

                    SettingsActivity.start(activity, 0);
                }
            }, homeLauncherListener);

    /**
     * Holds the single item; setFirstButtonEnabled treats the container's first child as the
     * settings button.
     */
    private final static ToolbarItem[] toolbarActions = { settingsAction };

    @Override
    protected ToolbarItem[] getToolbarItems()
    {
        return toolbarActions;
    }

    @Override
    public void onActivate()
    {
        NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();

        final Zone masterZone = client.getZoneManager().getMasterZone();
        final ViewGroup group = getToolbarContainer();

        // The button is enabled only if a master zone exists at this moment, or on an isLyriqBuild
        // build.
        setFirstButtonEnabled(group, masterZone != null);
    }

    @Override
    public void onDeactivate()
    {
        final ViewGroup group = getToolbarContainer();

        setFirstButtonEnabled(group, false);
    }

    /**
     * Precondition: child 0 of group is a Button. A different view type throws ClassCastException,
     * and an empty group yields null and a NullPointerException.
     */
    private void setFirstButtonEnabled(ViewGroup group, boolean hasMasterZone)
    {
        boolean singleZoneSystem = NuvoApplication.getInstance().isLyriqBuild();
        Button buttonSettings = (Button)group.getChildAt(0);
        // Non-short-circuit OR of two booleans; for example, no master zone but isLyriqBuild true
        // still enables the button.
        buttonSettings.setEnabled(hasMasterZone | singleZoneSystem);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        NuvoServiceClient client2 = NuvoApplication.getInstance().getServiceHub();
        // Paired with addActiveListener in onResume(); keep the two in step.
        client2.getZoneManager().removeActiveListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        NuvoServiceClient client2 = NuvoApplication.getInstance().getServiceHub();
        final ZoneManager zoneManager = client2.getZoneManager();

        zoneManager.addActiveListener(this);
        final Zone masterZone = client2.getZoneManager().getMasterZone();

        final ViewGroup group = getToolbarContainer();
        // Refreshes the button from the current master zone, since the zone state may have changed
        // while the fragment was paused.
        setFirstButtonEnabled(group, masterZone != null);
    }
}

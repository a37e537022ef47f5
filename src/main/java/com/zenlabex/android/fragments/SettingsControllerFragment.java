/*
 * Shows a settings list for the controller device and runs network analysis scans from it.
 * buildItems fills items with ControllerEntry rows, chosen by the application's controller,
 * release, legacy and build flags and by the ethernet state. SettingsAdapter turns each row's key
 * into a matching widget, and onListItemClick maps the same keys to reset, scan or debug actions.
 * Scans share the static instance and scanDialog fields with the static analysis listener, so
 * onCreateView must run before a scan starts. The brightness and timeout rows read and write
 * system settings directly.
 */
package com.zenlabex.android.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.ui.DashboardActivity;
import com.zenlabex.android.ui.DebugInfo;
import com.zenlabex.android.ui.SettingsActivity;
import com.zenlabex.android.ui.ZoneFragment;
import com.zenlabex.android.ui.widgets.ConfirmationDialogBuilder;
import com.zenlabex.android.ui.widgets.library.LibraryItemAction;
import com.zenlabex.android.ui.widgets.library.LibraryItemFooter;
import com.zenlabex.android.ui.widgets.settings.SettingsItemString;
import com.zenlabex.android.ui.widgets.settings.items.BooleanSettingItem;
import com.zenlabex.android.ui.widgets.settings.items.ChoiceOption;
import com.zenlabex.android.ui.widgets.settings.items.ChoiceSettingItem;
import com.zenlabex.android.ui.widgets.settings.items.EditSettingItem;
import com.zenlabex.android.ui.widgets.settings.items.SettingItem;
import com.zenlabex.android.ui.widgets.settings.items.SliderSettingItem;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.NetworkUtils;
import com.zenlabex.android.zones.Zone;
import com.garnolix.androidsdk.GarnoLixAnalysisHandler;
import com.garnolix.androidsdk.GarnoLixApi;

import java.util.ArrayList;
import java.util.List;

import us.bridanix.android.R;

public class SettingsControllerFragment extends ZoneFragment {
    private static final String TAG = LogUtils.tagFor(SettingsControllerFragment.class);

    /**
     * Each descriptor pairs a title string resource with the key that getView and onListItemClick
     * compare against, so the key strings in those branches must match these exactly.
     */
    private static final ItemDescriptor brightnessItem = new ItemDescriptor(R.string.settings_controller_brightness, "controller.brightness");
    private static final ItemDescriptor timeoutItem = new ItemDescriptor(R.string.settings_controller_timeout, "controller.timeout");
    private static final ItemDescriptor autoLockItem = new ItemDescriptor(R.string.settings_controller_auto_lock, "controller.autoLock");
    private static final ItemDescriptor whatsNewItem = new ItemDescriptor(R.string.settings_controller_whats_new, "controller.whatsNew");
    private static final ItemDescriptor resetItem = new ItemDescriptor(R.string.settings_controller_reset, "controller.reset");
    private static final ItemDescriptor quickScanItem = new ItemDescriptor(R.string.settings_controller_quick_scan, "controller.quickScan");
    private static final ItemDescriptor fullScanItem = new ItemDescriptor(R.string.settings_controller_full_scan, "controller.fullScan");
    private static final ItemDescriptor versionItem = new ItemDescriptor(R.string.settings_controller_version, "controller.version");
    private static final ItemDescriptor buildNumberItem = new ItemDescriptor(R.string.settings_controller_buildnumber, "controller.buildno");
    private static final ItemDescriptor masterItem = new ItemDescriptor(R.string.settings_controller_master, "controller.master");
    private static final ItemDescriptor debugItem = new ItemDescriptor(R.string.settings_controller_debug, "controller.debug");
    private static final ItemDescriptor mediaServerEnabledItem = new ItemDescriptor(R.string.settings_controller_media_server_enabled, "controller.mediaServer.enabled");
    private static final ItemDescriptor mediaServerTimeoutItem = new ItemDescriptor(R.string.settings_controller_media_server_timeout, "controller.mediaServerTimeout");
    /**
     * Set in onCreateView and read by the static analysis listener to clear keep-screen-on; the
     * fragment whose view was created last is the one used.
     */
    private static SettingsControllerFragment instance;
    /**
     * Shared by startQuickScan and startFullScan; each scan replaces it, and the listener updates
     * whichever dialog was created last.
     */
    private static ProgressDialog scanDialog;

    /**
     * Built in onActivityCreated; TimeoutSpinnerItem reads it, so timeout rows can only be built
     * after that point.
     */
    private ChoiceOption[] timeoutOptions;
    /**
     * Row order here is the list order, since both getView and onListItemClick index it by
     * position.
     */
    private List<ControllerEntry> items = new ArrayList<ControllerEntry>();
    /**
     * Set only when a default zone exists in onCreateView; it is also appended to the scan dialog
     * message.
     */
    private String username;
    private GarnoLixApi garnoLixApi;

    /**
     * Static, so one handler serves every scan; each callback reaches the fragment only through
     * instance and the dialog only through scanDialog.
     */
    private static GarnoLixAnalysisHandler analysisListener = new GarnoLixAnalysisHandler() {
        @Override
        public void onAnalysisStarted() {
        }

        @Override
        public void onAnalysisProgress(float progress, int samples) {
            // Progress arrives as a fraction and is scaled to the dialog's 0 to 100 range, so 0.42
            // becomes 42.
            scanDialog.setProgress((int)(progress * 100));
        }

        @Override
        public void onAnalysisComplete() {
            instance.clearKeepScreenOn();
            scanDialog.setProgress(100);
            scanDialog.setTitle(R.string.dialog_controller_scan_complete);

            // The positive button is checked for null before its label is changed to the done
            // text.
            if (scanDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                scanDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.control_bar_done);
            }
        }

        @Override
        public void onErrorNoWifi() {
            instance.clearKeepScreenOn();
            scanDialog.setTitle(R.string.dialog_controller_scan_error);
        }

        @Override
        public void onErrorNoInternetConnection() {
            instance.clearKeepScreenOn();
            scanDialog.setTitle(R.string.dialog_controller_scan_error);
        }

        @Override
        public void onErrorInvalidApiKey() {
            instance.clearKeepScreenOn();
            scanDialog.setTitle(R.string.dialog_controller_scan_error);
        }

        @Override
        public void onErrorAnalysisAlreadyRunning() {
            instance.clearKeepScreenOn();
            scanDialog.setTitle(R.string.dialog_controller_scan_error);
        }

        @Override
        public boolean onMissingLocationPermission() {
            return false;
        }

        @Override
        public boolean onLocationServicesDisabled() {
            return false;
        }


        @Override
        public void onDataPersisted() {

        }

    };

    /**
     * Appends to items without clearing it, so callers go through reloadItems to avoid duplicate
     * rows. For example, take a non-controller release build with legacy mode off, isLyriqBuild
     * false and no ethernet: the rows are version, build number, reset, quick scan and full scan.
     */
    private void buildItems() {
        // The three device rows come first, and only when isRunningOnController is true.
        if (NuvoApplication.getInstance().isRunningOnController()) {
            ControllerEntry brightness = new ControllerEntry(getActivity(), brightnessItem);
            items.add(brightness);

            ControllerEntry timeout = new ControllerEntry(getActivity(), timeoutItem);
            items.add(timeout);

            ControllerEntry autoLock = new ControllerEntry(getActivity(), autoLockItem);
            items.add(autoLock);
        }

        ControllerEntry version = new ControllerEntry(getActivity(), versionItem);
        items.add(version);

        ControllerEntry buildNumber = new ControllerEntry(getActivity(), buildNumberItem);
        items.add(buildNumber);

        // Master, the two media server rows and debug are added only when isReleaseMode is false.
        if (!NuvoApplication.getInstance().isReleaseMode()) {
            ControllerEntry master = new ControllerEntry(getActivity(), masterItem);
            items.add(master);
        }

        if (!NuvoApplication.getInstance().isReleaseMode()) {
            ControllerEntry zero = new ControllerEntry(getActivity(),mediaServerEnabledItem);
            items.add(zero);

            ControllerEntry one = new ControllerEntry(getActivity(),mediaServerTimeoutItem);
            items.add(one);
        }

        // The what's new row appears only in legacy mode, and the reset row is left out when
        // isLyriqBuild is true.
        if (NuvoApplication.getInstance().isLegacyMode()) {
            ControllerEntry whatsNew = new ControllerEntry(getActivity(),whatsNewItem);
            items.add(whatsNew);
        }

        if (!NuvoApplication.getInstance().isLyriqBuild()) {
            ControllerEntry two = new ControllerEntry(getActivity(), resetItem);
            items.add(two);
        }

        // Network scans are only offered when not connected over ethernet
        if (!NetworkUtils.isConnectedOrConnecting(NetworkUtils.getNetworkInfo(getActivity(), ConnectivityManager.TYPE_ETHERNET))) {
            ControllerEntry scanQuick = new ControllerEntry(getActivity(), quickScanItem);
            items.add(scanQuick);

            ControllerEntry scanFull = new ControllerEntry(getActivity(), fullScanItem);
            items.add(scanFull);
        }

        if (!NuvoApplication.getInstance().isReleaseMode()) {
            ControllerEntry debug = new ControllerEntry(getActivity(), debugItem);
            items.add(debug);
        }

    }


    /**
     * Keeps the screen on for the scan and shows a cancelable horizontal progress dialog on a 0 to
     * 100 scale. The dialog's stop button destroys the API object. The full analysis then starts
     * with the shared listener; this method differs from startQuickScan only in that run call.
     */
    private void startFullScan() {
        // Set KEEP_SCREEN_ON
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        scanDialog = new ProgressDialog(getActivity());
        scanDialog.setCancelable(true);
        scanDialog.setTitle(R.string.dialog_controller_scanning_title);
        scanDialog.setMessage(getResources().getString(R.string.dialog_controller_scanning_code) + ": " + username);
        scanDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        scanDialog.setProgress(0);
        scanDialog.setMax(100);
        scanDialog.setButton(getResources().getString(R.string.dialog_stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                garnoLixApi.destroy();
            }
        });

        scanDialog.show();

        // The dialog is created and shown before the analysis starts, so progress callbacks find
        // scanDialog already set.
        garnoLixApi.runAnalysis(analysisListener);
    }


    /**
     * Same dialog setup as startFullScan, but starts the quick analysis instead.
     */
    private void startQuickScan() {
        // Set KEEP_SCREEN_ON
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        scanDialog = new ProgressDialog(getActivity());
        scanDialog.setCancelable(true);
        scanDialog.setTitle(R.string.dialog_controller_scanning_title);
        scanDialog.setMessage(getResources().getString(R.string.dialog_controller_scanning_code) + ": " + username);
        scanDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        scanDialog.setProgress(0);
        scanDialog.setMax(100);
        scanDialog.setButton(getResources().getString(R.string.dialog_stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                garnoLixApi.destroy();
            }
        });

        scanDialog.show();

        garnoLixApi.runQuickAnalysis(analysisListener);
    }


    /**
     * Does nothing when the fragment has no activity, so listener callbacks that come after
     * detaching touch no window.
     */
    private void clearKeepScreenOn() {
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    /**
     * Calls resetToDefault on each list child that is a SettingItem. For the timeout row, that
     * writes 60000 ms to the system screen-off timeout.
     */
    private void refreshItemViews() {
        // Reset all views
        ListView v = getListView();
        for (int i = 0; i < getListView().getCount(); i++) {
            View view = v.getChildAt(i);
            if (view instanceof SettingItem) {
                SettingItem item = (SettingItem) view;
                item.resetToDefault();
            }
        }
    }

    /**
     * Puts a done button in the right slot that finishes the activity. The clicked view's context
     * is cast to SettingsActivity, so this fragment must be hosted there.
     */
    @Override
    public void setupBackButton() {
        getControlBar().setButtonDrawable(ControlBar.ButtonSlot.RIGHT, 0, 0, R.string.control_bar_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity activity = (SettingsActivity) v.getContext();
                activity.finish();
            }
        });
    }


    /**
     * Clears before rebuilding so rows are not doubled, then installs a new adapter so the list
     * redraws from the fresh items.
     */
    protected void reloadItems() {
        items.clear();
        buildItems();
        setListAdapter(new SettingsAdapter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.controller_settings_list, container, false);
        // Must be set before any scan, because the static listener uses it.
        instance = this;

        // Set up the GarnoLix network analysis
        Zone defaultZone = NuvoApplication.getInstance().getDefaultZone();
        if (defaultZone != null) {
            // Keeps the member id from index 15 on, upper-cased. This is the username given to the
            // analysis API and shown in the scan dialog.
            username = defaultZone.getMemberId().substring(15).toUpperCase();
        }
        garnoLixApi = GarnoLixApi.getInstance(getActivity(), "YOUR_GARNOLIX_API_KEY");
        // setUsername is called only when a default zone supplied a username.
        if (username != null) {
            garnoLixApi.setUsername(username);
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // returning from the debug info screen
        if (requestCode == 1001) {
            // The request code matches the one passed when the debug row starts DebugInfo;
            // notifyChanged is then called on the group manager.
            NuvoApplication.getInstance().getServiceHub().getGroupManager().notifyChanged();
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Position maps straight to items because the adapter serves rows in the same order.
        ControllerEntry entry = items.get(position);

        AlertDialog.Builder dialog;

        // Only reset, the two scans and debug react to a click; any other row returns before a
        // dialog is built. The first three each build a confirmation dialog that is shown at the
        // end.
        if ("controller.reset".equals(entry.getObjectId())) {
            // Skip when getActivity() is null or finishing, since no dialog can be shown then.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }



            // The positive button's callback performs the reset.
            dialog = new ConfirmationDialogBuilder(getActivity(), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Views are reset to their defaults before the application is reset, and then
                    // the dashboard is opened.
                    refreshItemViews();

                    NuvoApplication.getInstance().reset();

                    DashboardActivity.gotoDashboard(getActivity(), true);
                }
            }, R.string.dialog_cancel, R.string.dialog_reset, R.string.dialog_controller_reset_title, R.string.dialog_controller_reset_text);
        }

        else if ("controller.quickScan".equals(entry.getObjectId())) {
            dialog = new ConfirmationDialogBuilder(getActivity(), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Posting with a zero delay queues the scan start on this thread's looper, so
                    // it runs after the dialog's click callback has returned rather than inside
                    // it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startQuickScan();
                        }
                    }, 0);

                }
            }, R.string.dialog_cancel, R.string.dialog_scan, R.string.dialog_controller_scan_title, R.string.dialog_controller_scan_quick_text);
        }

        else if ("controller.fullScan".equals(entry.getObjectId())) {
            dialog = new ConfirmationDialogBuilder(getActivity(), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startFullScan();
                        }
                    }, 0);

                }
            }, R.string.dialog_cancel, R.string.dialog_scan, R.string.dialog_controller_scan_title, R.string.dialog_controller_scan_full_text);
        }

        else if ("controller.debug".equals(entry.getObjectId())) {
            // Returns here because no dialog is built; the result comes back through
            // onActivityResult with the same code.
            startActivityForResult(new Intent(getActivity(), DebugInfo.class), 1001);
            return;
        }

        else {
            return;
        }

        dialog.show();
    }

    /**
     * Outside release mode the rows are rebuilt on every activation and deactivation. In release
     * mode they are built once, from onActivityCreated.
     */
    @Override
    public void onActivate()
    {
        super.onActivate();

        if (!NuvoApplication.getInstance().isReleaseMode()) {
            reloadItems();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Values are milliseconds, and the never option holds 0. getSelectedOption matches the
        // system value against these values, so they must stay distinct.
        this.timeoutOptions = new ChoiceOption[] {
                new ChoiceOption(getString(R.string.context_menu_minute, 1), 60000),
                new ChoiceOption(getString(R.string.context_menu_minutes, 2), 120000),
                new ChoiceOption(getString(R.string.context_menu_minutes, 5), 300000),
                new ChoiceOption(getString(R.string.context_menu_minutes, 10), 600000),
                new ChoiceOption(getString(R.string.context_menu_minutes, 15), 900000),
                new ChoiceOption(getString(R.string.context_menu_minutes, 30), 1800000),
                new ChoiceOption(getString(R.string.context_menu_never), 0)
        };

        // Builds the rows only when no adapter has been set yet, so an existing list adapter is
        // kept.
        if (this.getListAdapter() == null) {
            reloadItems();
        }
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        if (!NuvoApplication.getInstance().isReleaseMode()) {
            reloadItems();
        }
    }

    // Controller item descriptor: title resource and key
    private static class ItemDescriptor {
        final int titleRes;
        final String key;

        ItemDescriptor(int titleRes, String key) {
            this.titleRes = titleRes;
            this.key = key;
        }
    }

    // Controller list entry
    private static class ControllerEntry extends QueryResponseEntry {
        public ControllerEntry(Context context, ItemDescriptor descriptor) {
            super(descriptor.key, (descriptor.titleRes == 0) ? "" : context.getString(descriptor.titleRes));
        }
    }

    /**
     * Builds a fresh view on every call and ignores convertView, so each row is always a new
     * widget.
     */
    private class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ControllerEntry getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        /**
         * For the position in the list, return the view to display.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final QueryResponseEntry item = getItem(position);

            // Only the footer branch uses this context; the other action rows each bind a new
            // BrowseContext.
            BrowseContext context = new BrowseContext();

            // The key picks the widget: a slider, checkbox or spinner for device settings, action
            // rows for clickable items, and read-only string rows for version, build and master.
            if ("controller.brightness".equals(item.getObjectId())) {
                // 250 is the slider's maximum, the same value BrightnessSeekBarItem divides by.
                return new BrightnessSeekBarItem(getActivity(), item.getTitle(), 250);
            }
            else if ("controller.autoLock".equals(item.getObjectId())) {
                return new AutoLockCheckItem(getActivity(), item.getTitle());
            }
            else if ("controller.timeout".equals(item.getObjectId())) {
                return new TimeoutSpinnerItem(getActivity(), item.getTitle());
            }
            else if ("controller.reset".equals(item.getObjectId())) {
                LibraryItemAction action = new LibraryItemAction(getActivity());
                action.bind(new BrowseContext(), item, position);
                return action;
            }
            else if ("controller.quickScan".equals(item.getObjectId())) {
                LibraryItemAction action = new LibraryItemAction(getActivity());
                action.bind(new BrowseContext(), item, position);
                return action;
            }
            else if ("controller.fullScan".equals(item.getObjectId())) {
                LibraryItemAction action = new LibraryItemAction(getActivity());
                action.bind(new BrowseContext(), item, position);
                return action;
            }
            else if ("controller.footer".equals(item.getObjectId())) {
                LibraryItemFooter footer = new LibraryItemFooter(getActivity());
                footer.bind(context, item, position);
                return footer;
            }
            else if ("controller.version".equals(item.getObjectId())) {
                String displayVersion = NuvoApplication.getInstance().getVersionName();
                // Only the first dash splits the name, so 1.4.2-117 becomes 1.4.2 (117). A name
                // with no dash is shown unchanged.
                final int index = displayVersion.indexOf("-");
                if (index > -1) {
                    displayVersion = displayVersion.substring(0, index) + " (" + displayVersion.substring(index + 1) +")";
                }

                SettingsItemString versionItem = new SettingsItemString(getActivity()) {

                    @Override
                    protected int getLayoutResource() {
                        return R.layout.settings_controller_version;
                    }

                    @Override
                    protected Property createFromEntry(QueryResponseEntry entry) {
                        // These read-only rows never build a property from an entry, so this hook
                        // throws if it is reached.
                        throw new AbstractMethodError();
                    }
                };

                versionItem.setTitleAndValue(item.getTitle(), displayVersion);
                return versionItem;
            }

            else if ("controller.buildno".equals(item.getObjectId())) {
                String displayVersion = NuvoApplication.getInstance().getVersionCode();


                SettingsItemString version = new SettingsItemString(getActivity()) {

                    @Override
                    protected int getLayoutResource() {
                        return R.layout.settings_controller_buildnumber;
                    }

                    @Override
                    protected Property createFromEntry(QueryResponseEntry entry) {
                        throw new AbstractMethodError();
                    }
                };

                version.setTitleAndValue(item.getTitle(), displayVersion);
                return version;
            }

            else if ("controller.master".equals(item.getObjectId())) {
                // Falls back to the no-master text when there is no default zone.
                String name =  getString(R.string.settings_controller_no_master);

                Zone zone = NuvoApplication.getInstance().getDefaultZone();

                if (zone != null) {
                    name = zone.getTitle();
                }

                SettingsItemString version = new SettingsItemString(getActivity()) {

                    @Override
                    protected int getLayoutResource() {
                        return R.layout.settings_controller_version;
                    }

                    @Override
                    protected Property createFromEntry(QueryResponseEntry entry) {
                        throw new AbstractMethodError();
                    }
                };

                version.setTitleAndValue(item.getTitle(), name);
                return version;
            }


            else if (  "controller.debug".equals(item.getObjectId())) {
                LibraryItemAction action = new LibraryItemAction(getActivity());
                action.bind(new BrowseContext(), item, position);
                return action;
            }


            else if ("controller.mediaServer.enabled".equals(item.getObjectId())) {
                // setValue and setDefaultValue both read the current application flag, so
                // resetting the row leaves the stored value unchanged.
                return new BooleanSettingItem(getActivity(), item.getTitle()) {

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                        NuvoApplication.getInstance().setMediaServerEnabled(isChecked);

                    }

                    @Override
                    public void setValue(CheckBox checkbox) {
                        checkbox.setChecked(NuvoApplication.getInstance().isMediaServerEnabled());
                    }

                    @Override
                    public void setDefaultValue(CheckBox checkbox) {
                        checkbox.setChecked(NuvoApplication.getInstance().isMediaServerEnabled());
                    }


                };
            }

            else if ("controller.mediaServerTimeout".equals(item.getObjectId())) {
                return new EditSettingItem(getActivity(), item.getTitle()) {

                    @Override
                    public void onValueChange(String value) {
                        // Empty input is stored as 0. Text that does not parse as an int, for
                        // example 2147483648, is not stored.
                        int pVal;
                        try {
                            pVal = Integer.valueOf(TextUtils.isEmpty(value) ? "0" : value);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        NuvoApplication.getInstance().setWifiLockExpiration(pVal);
                    }

                    @Override
                    protected void bindTextWatcher() {
                        super.bindTextWatcher();
                        // Sets a numeric keyboard, then shows the current wifi lock expiration as
                        // text once the watcher is bound.
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        setValue(Integer.valueOf(NuvoApplication.getInstance().getWifiLockExpiration()).toString());
                    }
                };
            }

            else if ("controller.whatsNew".equals(item.getObjectId())) {
                LibraryItemAction action = new LibraryItemAction(getActivity());
                action.bind(new BrowseContext(), item, position);
                return action;
            }



            return null;
        }
    }

    // Screen brightness
    private class BrightnessSeekBarItem extends SliderSettingItem {

        public BrightnessSeekBarItem(Context context, String title, int max) {
            super(context, title, max);
        }

        /**
         * Writes the system brightness only for positive values, then sets the window brightness
         * as a fraction of 250, so 125 gives 0.5. A value of 0 changes neither, so dragging to 0
         * leaves the screen as it was.
         */
        private void setBrightness(int brightness) {
            if (brightness > 0) {
                Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
            }

            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            float nBrightness = (float)brightness / 250;

            if (nBrightness > 0) {
                lp.screenBrightness = nBrightness;
                getActivity().getWindow().setAttributes(lp);
            }
        }

        @Override
        public void onProgressChange(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags apply brightness; setProgress calls from setValue and
            // setDefaultValue do not pass through here as user changes.
            if (fromUser) {
                setBrightness(progress);
            }
        }

        @Override
        public void setDefaultValue(SeekBar seekBar) {
            // The default is the midpoint, 125 of 250, applied to both the slider and the screen.
            seekBar.setProgress(125);
            setBrightness(125);
        }

        @Override
        public void setValue(SeekBar seekBar) {
            try {
                // Shows the stored system brightness on the slider without applying it, since this
                // setProgress call is not from the user.
                seekBar.setProgress(Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
            }
            catch (Settings.SettingNotFoundException e) {
                // setting not available; keep the current progress
            }
        }
    }


    // Pick Timeout Dropdown
    private class TimeoutSpinnerItem extends ChoiceSettingItem {
        public TimeoutSpinnerItem(Context context, String title) {
            super(context, title, timeoutOptions);
        }

        @Override
        public void resetToDefault() {
            // Resets the system screen-off timeout to 60000 ms, the one-minute option.
            Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        }

        @Override
        public void onOptionSelected(DialogInterface dialog, ChoiceOption option) {
            // The chosen option's value is written as milliseconds, so picking never writes 0.
            Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, (int)option.value);
            dialog.dismiss();
        }

        @Override
        public ChoiceOption getSelectedOption() {
            // A system value of 300000 returns the five-minute option. A value missing from the
            // list, such as 45000, or a missing setting falls back to the first option, one
            // minute.
            try {
                // get the current timeout value from system settings
                int value = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);

                // try to find a matching item in the timeoutOptions list
                for (int i = 0; i < timeoutOptions.length; i++) {
                    if (((int) timeoutOptions[i].value) == value) return timeoutOptions[i];
                }
            }
            catch (Settings.SettingNotFoundException e) {
                // setting not available; fall back to the first option
            }

            return timeoutOptions[0];
        }

    }


    // Auto-Lock Checkbox
    private class AutoLockCheckItem extends BooleanSettingItem {

        public AutoLockCheckItem(Context context, String title) {
            super(context, title);
        }

        /**
         * Flips the checkbox from whatever it shows, so repeated resets alternate between checked
         * and unchecked.
         */
        @Override
        public void setDefaultValue(CheckBox checkbox) {
            checkbox.setChecked(!checkbox.isChecked());
        }

        @Override
        public void onCheckedChange(CompoundButton button, boolean isChecked) {
            // no-op
        }

        @Override
        public void setValue(CheckBox checkbox) {
            // Always shows the box checked, whatever the device state.
            checkbox.setChecked(true);
        }
    }
}

package com.zenlabex.android;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.utils.NetworkUtils;
import com.zenlabex.android.utils.NuvoTimeoutMonitor;
import com.zenlabex.android.utils.SystemAlertManager;
import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmRepo;
import us.bridanix.android.adm1.AdmServiceClient;

/**
 * The application: owns the service clients (UPnP zones and the LYRIQ ADM matrix), the alert
 * managers and the position poller, keeps the user's selection and the app settings, and sends the
 * local broadcasts that report changes of that state.
 */
public class NuvoApplication extends Application {
//
// Type Definitions
//

    /**
     * Told when the app is reset, so that holders of system state drop it.
     */
    public interface ResetListener {
        void onReset(Context context);
    }

    /**
     * Told when the app clears its caches (on reset).
     */
    public interface CacheClearListener {
        void onCacheCleared(Context context);
    }

    /**
     * Authentication settings of the LYRIQ system. The key is the one PasswordDialogFragment
     * saves for the MAC address it saved last.
     */
    public class AuthSettings {
        /**
         * Returns the stored key (an MD5 hex string), or "" when none is stored.
         */
        public String getAuthKey() {
            SharedPreferences prefs = getSharedPreferences("SystemPasswordPreferences", MODE_PRIVATE);
            String mac = prefs.getString("LastMACAddressKey", "");
            return prefs.getString("SystemPasswordKey" + mac, "");
        }
    }

//
// Members
//

    private static NuvoApplication instance;
    private static SkinIconMap skinIconMap;
    private static NuvoTimeoutMonitor timeoutMonitor;

    private NuvoServiceClient serviceClient;
    private AdmServiceClient admClient;
    private SystemAlertManager alertManager;
    private SystemAlertManager lyriqAlertManager;
    private MediaPositionPoller positionPoller;
    private FirmwareUpdateMonitor firmwareUpdateMonitor;
    private final AuthSettings settings = new AuthSettings();

    private final ArrayList<ResetListener> resetListeners = new ArrayList<ResetListener>();
    private final ArrayList<CacheClearListener> cacheClearListeners = new ArrayList<CacheClearListener>();
    private final Set<Activity> resumedActivities = new HashSet<Activity>();
    private boolean backgroundTimerStarted = false;

    private String selectedGroupId = "";
    /**
     * Whether "nuvo.selected_group.available" has been sent for the selected group since it was
     * selected or last went missing from the group manager.
     */
    private boolean selectedGroupAvailable = false;
    private String selectedSource = "";
    private String selectedTab = "";
    private String preferredMac = "";
    private ArrayList<String> playingUris = new ArrayList<String>();

    private boolean inSetup = false;
    private boolean offline = false;
    private boolean sharedActive = false;
    private int refreshCount = 0;
    private NetworkInfo.DetailedState connectionState = NetworkInfo.DetailedState.DISCONNECTED;

    /**
     * Every service event may change the zone properties the playing URIs are read from.
     */
    private final ServiceClient.CommandListener eventListener = new ServiceClient.CommandListener() {
        @Override
        public void onEvent(Event event) {
            updatePlayingUris();
        }
    };

    private final GroupManager.GroupChangeListener groupListener = new GroupManager.GroupChangeListener() {
        @Override
        public void onChanged() {
            updateSelectionAvailability();
            updatePlayingUris();
        }
    };

    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info == null) {
                info = NetworkUtils.getNetworkInfo(context, ConnectivityManager.TYPE_WIFI);
            }
            NetworkInfo.DetailedState state = (info != null) ? info.getDetailedState() : NetworkInfo.DetailedState.DISCONNECTED;
            if (state != connectionState) {
                connectionState = state;
                sendLocalBroadcast(new Intent("NuvoApplication.connection_state.changed"));
            }
        }
    };

//
// Application
//

    public static NuvoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set first: classes loaded from here on read the instance in their static initialisers.
        instance = this;
        super.onCreate();

        serviceClient = new NuvoServiceClient();
        serviceClient.initialize(this);
        serviceClient.connect();

        admClient = new AdmServiceClient(this);
        if (requiresAdmClient()) {
            admClient.connect();
        }

        alertManager = new SystemAlertManager();
        lyriqAlertManager = new SystemAlertManager();

        positionPoller = new MediaPositionPoller();
        positionPoller.register(this, serviceClient);

        serviceClient.addListener(eventListener);
        serviceClient.getGroupManager().addListener(groupListener);

        NetworkInfo wifi = NetworkUtils.getNetworkInfo(this, ConnectivityManager.TYPE_WIFI);
        if (wifi != null) {
            connectionState = wifi.getDetailedState();
        }
        registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("NuVoApplication.settings", MODE_PRIVATE);
    }

//
// Service clients and shared objects
//

    public NuvoServiceClient getServiceHub() {
        return serviceClient;
    }

    public NuvoServiceClient getServiceClient() {
        return serviceClient;
    }

    public boolean hasServiceHub() {
        return serviceClient != null;
    }

    public AdmServiceClient getAdmClient() {
        return admClient;
    }

    public AdmServiceClient getAdmServiceClient() {
        return admClient;
    }

    public AdmRepo getAdmRepo() {
        return admClient.getRepo();
    }

    /**
     * The Lyriq app's dashboard is ready only once its ADM client is connected.
     */
    public boolean requiresAdmClient() {
        return isLyriq();
    }

    /**
     * Alerts of "/nuvo/alerts".
     */
    public SystemAlertManager getAlertManager() {
        return alertManager;
    }

    /**
     * Alerts of "/lyriq/alerts".
     */
    public SystemAlertManager getLyriqAlertManager() {
        return lyriqAlertManager;
    }

    public MediaPositionPoller getPositionPoller() {
        return positionPoller;
    }

    /**
     * Built on first use, because its constructor reads this application.
     */
    public static SkinIconMap getSkinIconMap() {
        if (skinIconMap == null) {
            skinIconMap = new SkinIconMap();
        }
        return skinIconMap;
    }

    public static NuvoTimeoutMonitor getTimeoutMonitor() {
        return timeoutMonitor;
    }

    public static void setTimeoutMonitor(NuvoTimeoutMonitor monitor) {
        timeoutMonitor = monitor;
    }

    public AuthSettings getSettings() {
        return settings;
    }

    /**
     * Starts the app installed under packageName; false when it is not installed.
     */
    public static boolean launchPackage(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

//
// Zones and selection
//

    /**
     * The system master.
     */
    public Zone getDefaultZone() {
        return serviceClient.getZoneManager().getMasterZone();
    }

    public Zone getMasterZone() {
        return getDefaultZone();
    }

    /**
     * Returns the system master, electing one first when update is set.
     */
    public Zone findMaster(boolean update) {
        ZoneManager zoneManager = serviceClient.getZoneManager();
        if (update) {
            zoneManager.updateMaster();
        }
        return zoneManager.getMasterZone();
    }

    /**
     * Looks the id up as a group id, then as a zone UDN or id, then as a LYRIQ repo zone or
     * source id. Returns null when nothing has that id.
     */
    public Zone findZone(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        Zone zone = serviceClient.getGroupManager().findNodeByName(id);
        if (zone == null) {
            ZoneManager zoneManager = serviceClient.getZoneManager();
            zone = zoneManager.getZoneByUdn(id);
            if (zone == null) {
                for (Zone z : zoneManager.getConnectedZones()) {
                    if (id.equals(z.getId())) {
                        zone = z;
                        break;
                    }
                }
            }
        }
        if (zone == null) {
            zone = admClient.getRepo().getZone(id);
        }
        return zone;
    }

    /**
     * The selected group; without one, the zone of the selected LYRIQ source. Null when neither
     * is known.
     */
    public Zone getSelectedZone() {
        Zone zone = null;
        if (!TextUtils.isEmpty(selectedGroupId)) {
            zone = serviceClient.getGroupManager().findNodeByName(selectedGroupId);
        }
        if (zone == null && !TextUtils.isEmpty(selectedSource)) {
            zone = admClient.getRepo().getZone(selectedSource);
        }
        return zone;
    }

    public Zone getCurrentZone() {
        return getSelectedZone();
    }

    /**
     * The selected zone, or the system master when nothing is selected and useDefault is set.
     */
    public Zone getCurrentZone(boolean useDefault) {
        Zone zone = getSelectedZone();
        if (zone == null && useDefault) {
            zone = getDefaultZone();
        }
        return zone;
    }

    public Zone getLocalZone() {
        return getSelectedZone();
    }

    public String getSelectedGroupId() {
        return selectedGroupId;
    }

    /**
     * A changed id sends "nuvo.selected_group.changed", and "nuvo.selected_group.available" as
     * soon as the group manager knows the group. Null selects nothing.
     */
    public void selectGroup(String groupId) {
        if (groupId == null) {
            groupId = "";
        }
        if (groupId.equals(selectedGroupId)) {
            return;
        }
        selectedGroupId = groupId;
        selectedGroupAvailable = false;
        notifySelectionChanged();
        updateSelectionAvailability();
        updatePlayingUris();
    }

    public void notifySelectionChanged() {
        Intent intent = new Intent("nuvo.selected_group.changed");
        intent.putExtra("NuvoApplication.selectedGroupId", selectedGroupId);
        sendLocalBroadcast(intent);
    }

    /**
     * Sends the selection again, so receivers registered since pick it up.
     */
    public void refreshSelection() {
        selectedGroupAvailable = false;
        notifySelectionChanged();
        updateSelectionAvailability();
    }

    private void updateSelectionAvailability() {
        boolean available = !TextUtils.isEmpty(selectedGroupId)
                && serviceClient.getGroupManager().findNodeByName(selectedGroupId) != null;
        if (available && !selectedGroupAvailable) {
            Intent intent = new Intent("nuvo.selected_group.available");
            intent.putExtra("NuvoApplication.selectedGroupId", selectedGroupId);
            sendLocalBroadcast(intent);
        }
        selectedGroupAvailable = available;
    }

    /**
     * Id (SID) of the selected LYRIQ source.
     */
    public String getSelectedSource() {
        return selectedSource;
    }

    public String getSelectedSourceId() {
        return selectedSource;
    }

    public String getActiveSourceId() {
        return selectedSource;
    }

    public String getCurrentSourceName() {
        return selectedSource;
    }

    public void setSelectedSource(String sourceId) {
        if (sourceId == null) {
            sourceId = "";
        }
        if (sourceId.equals(selectedSource)) {
            return;
        }
        selectedSource = sourceId;
        sendLocalBroadcast(new Intent("lyriq.selected_source.changed"));
        updatePlayingUris();
    }

    public boolean hasLyriqSources() {
        return isLyriq() && !admClient.getRepo().getSourcesById().isEmpty();
    }

    /**
     * Resource URIs the selected zone plays: its transport URI, its track URI and the URIs the
     * device reports as matching (a comma-separated list).
     */
    public Collection<String> getPlayingUris() {
        return playingUris;
    }

    private void updatePlayingUris() {
        ArrayList<String> uris = new ArrayList<String>();
        Zone zone = getSelectedZone();
        if (zone != null) {
            String matching = zone.getProperties().getString(AvTransportService.MATCHING_AV_TRANSPORT_URIS);
            if (!TextUtils.isEmpty(matching)) {
                for (String uri : matching.split(",")) {
                    if (!TextUtils.isEmpty(uri) && !uris.contains(uri)) {
                        uris.add(uri);
                    }
                }
            }
            for (String key : new String[] { AvTransportService.AV_TRANSPORT_URI, AvTransportService.CURRENT_TRACK_URI }) {
                String uri = zone.getProperties().getString(key);
                if (!TextUtils.isEmpty(uri) && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        if (!uris.equals(playingUris)) {
            playingUris = uris;
            Intent intent = new Intent("nuvo.playingUris.changed");
            intent.putStringArrayListExtra("nuvo.playingUris", new ArrayList<String>(uris));
            sendLocalBroadcast(intent);
        }
    }

    /**
     * Zone names of the system as last connected; empty before the first connection.
     */
    public List<String> getConfiguredZoneNames() {
        SharedPreferences prefs = getSharedPreferences("NuVoApplication.configuredZones", MODE_PRIVATE);
        int count = prefs.getInt("zone.count", 0);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            names.add(prefs.getString(Integer.toString(i), ""));
        }
        return names;
    }

    /**
     * The system is reachable: its zones become the configured zones the next start waits for.
     */
    public void onConnected() {
        List<Zone> zones = serviceClient.getZoneManager().getMasterEligibleZones();
        SharedPreferences.Editor editor = getSharedPreferences("NuVoApplication.configuredZones", MODE_PRIVATE).edit();
        editor.clear();
        editor.putInt("zone.count", zones.size());
        for (int i = 0; i < zones.size(); i++) {
            editor.putString(Integer.toString(i), zones.get(i).getTitle());
        }
        editor.commit();
    }

    /**
     * System id of the system this app is bound to; "" when none.
     */
    public String getActiveCommand() {
        return getSettingsPreferences().getString("activeCommand", "");
    }

    public void setActiveCommand(String systemId) {
        getSettingsPreferences().edit().putString("activeCommand", systemId).commit();
    }

    public String getPreferredMac() {
        return preferredMac;
    }

    public void setPreferredMac(String mac) {
        preferredMac = mac;
    }

    public String getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(String tab) {
        selectedTab = tab;
    }

//
// Setup, connection and lifecycle
//

    public boolean needsSetup() {
        return !isSetupDone();
    }

    public boolean isSetupDone() {
        return getSettingsPreferences().getBoolean("setupCompleted", false);
    }

    public void setSetupCompleted(boolean completed) {
        getSettingsPreferences().edit().putBoolean("setupCompleted", completed).commit();
    }

    public void onSetupComplete() {
        setSetupCompleted(true);
    }

    public boolean isInSetup() {
        return inSetup;
    }

    /**
     * Starts the firmware update setup: every zone and gateway present now is monitored until it
     * reports back updated.
     */
    public void startSetup() {
        inSetup = true;
        firmwareUpdateMonitor = new FirmwareUpdateMonitor();
        firmwareUpdateMonitor.startUpdate();
    }

    public void stopSetup() {
        inSetup = false;
        if (firmwareUpdateMonitor != null) {
            firmwareUpdateMonitor.finishUpdate();
        }
    }

    /**
     * The monitor of the last firmware update started by startSetup.
     */
    public FirmwareUpdateMonitor getFirmwareUpdateMonitor() {
        return firmwareUpdateMonitor;
    }

    /**
     * Wi-Fi state; changes are sent as "NuvoApplication.connection_state.changed".
     */
    public NetworkInfo.DetailedState getConnectionState() {
        return connectionState;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isSharedActive() {
        return sharedActive;
    }

    public void setSharedActive(boolean active) {
        sharedActive = active;
    }

    /**
     * The last resumed activity pausing starts the background timer; an activity resuming after
     * that ends it.
     */
    public void addResumedActivity(Activity activity) {
        resumedActivities.add(activity);
        if (backgroundTimerStarted) {
            backgroundTimerStarted = false;
            sendLocalBroadcast(new Intent("NuvoApplication.backgroundTimer.end"));
        }
    }

    public void removeResumedActivity(Activity activity) {
        resumedActivities.remove(activity);
        if (resumedActivities.isEmpty() && !backgroundTimerStarted) {
            backgroundTimerStarted = true;
            sendLocalBroadcast(new Intent("NuvoApplication.backgroundTimer.start"));
        }
    }

    public boolean isInForeground() {
        return !resumedActivities.isEmpty();
    }

    public boolean isInBackground() {
        return resumedActivities.isEmpty();
    }

    /**
     * Unbinds the app from its system: clears the system id, setup state, configured zones and
     * selection, then tells the reset and cache listeners.
     */
    public void reset() {
        getSettingsPreferences().edit().remove("activeCommand").remove("setupCompleted").commit();
        getSharedPreferences("NuVoApplication.configuredZones", MODE_PRIVATE).edit().clear().commit();
        preferredMac = "";
        selectedTab = "";
        setSelectedSource("");
        selectGroup("");
        serviceClient.clearActiveLists();

        for (ResetListener listener : new ArrayList<ResetListener>(resetListeners)) {
            listener.onReset(this);
        }
        for (CacheClearListener listener : new ArrayList<CacheClearListener>(cacheClearListeners)) {
            listener.onCacheCleared(this);
        }
    }

    public void addListener(ResetListener listener) {
        if (listener != null && !resetListeners.contains(listener)) {
            resetListeners.add(listener);
        }
    }

    public void addCacheClearListener(CacheClearListener listener) {
        if (listener != null && !cacheClearListeners.contains(listener)) {
            cacheClearListeners.add(listener);
        }
    }

    public void removeCacheClearListener(CacheClearListener listener) {
        cacheClearListeners.remove(listener);
    }

    /**
     * Applies the language tag (e.g. "de" or "en-US") to the app's resources; a change is sent as
     * "nuvo.language.changed" when notify is set.
     */
    public void setLanguage(String languageTag, boolean notify) {
        if (TextUtils.isEmpty(languageTag)) {
            return;
        }
        Locale locale = Locale.forLanguageTag(languageTag.replace('_', '-'));
        Configuration config = new Configuration(getResources().getConfiguration());
        Locale current = config.locale;
        if (current != null && current.getLanguage().equals(locale.getLanguage())
                && (TextUtils.isEmpty(locale.getCountry()) || current.getCountry().equals(locale.getCountry()))) {
            return;
        }
        Locale.setDefault(locale);
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        if (notify) {
            sendLocalBroadcast(new Intent("nuvo.language.changed"));
        }
    }

    public String getDefaultLanguageTag() {
        Locale locale = getResources().getConfiguration().locale;
        return (locale != null) ? locale.toLanguageTag() : null;
    }

//
// Settings
//

    public boolean isMediaServerEnabled() {
        return getSettingsPreferences().getBoolean("mediaServerEnabled", true);
    }

    public void setMediaServerEnabled(boolean enabled) {
        getSettingsPreferences().edit().putBoolean("mediaServerEnabled", enabled).commit();
        serviceClient.setMediaServerEnabled(enabled);
    }

    /**
     * Shared by the local media server: the external storage, where the media store's audio is.
     */
    public String getMediaServerFolder() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Seconds the service keeps monitoring after the app went to the background.
     */
    public int getWifiLockExpiration() {
        return getSettingsPreferences().getInt("wifiLockExpiration", 300);
    }

    public void setWifiLockExpiration(int seconds) {
        getSettingsPreferences().edit().putInt("wifiLockExpiration", seconds).commit();
    }

    public boolean isDebugEnabled() {
        return getSettingsPreferences().getBoolean("debugEnabled", false);
    }

    public void setDebugEnabled(boolean enabled) {
        getSettingsPreferences().edit().putBoolean("debugEnabled", enabled).commit();
    }

    public boolean isSdcardLoggingEnabled() {
        return getSettingsPreferences().getBoolean("sdcardLogging", false);
    }

    public void setSdcardLogging(boolean enabled) {
        getSettingsPreferences().edit().putBoolean("sdcardLogging", enabled).commit();
    }

    /**
     * Width in px of the tablet header's volume bar; 0 until it is laid out.
     */
    public int getRefreshCount() {
        return refreshCount;
    }

    public void setRefreshCount(int width) {
        refreshCount = width;
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return (info != null && info.versionName != null) ? info.versionName : "";
    }

    public String getVersionCode() {
        PackageInfo info = getPackageInfo();
        return (info != null) ? Integer.toString(info.versionCode) : "";
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

//
// Build and device
//

    /**
     * Large screens, the ones the tablet layouts (layout-large, values-large) are for.
     */
    public boolean isTablet() {
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isTabletPortrait() {
        return isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The build flavour: true for the LYRIQ app (R.bool.lyriq_build, res/values/flavour.xml).
     */
    public boolean isLyriqBuild() {
        return getResources().getBoolean(R.bool.lyriq_build);
    }

    /**
     * The dashboard takes the LYRIQ (ADM) connection path and UI; it is chosen before any system
     * is found, so it follows the build.
     */
    public boolean isLyriq() {
        return isLyriqBuild();
    }

    /**
     * Volume follows the selected LYRIQ source, as the dashboard does while it has sources.
     */
    public boolean isLyriqMode() {
        return hasLyriqSources();
    }

    public boolean isLyriqConnected() {
        return admClient.getState() == AdmServiceClient.ClientState.STATE_CONNECTED;
    }

    public boolean isReleaseBuild() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public boolean isReleaseMode() {
        return isReleaseBuild();
    }

    public boolean isRunningOnController() {
        return getResources().getBoolean(R.bool.running_on_controller);
    }

    public boolean isDashboardButtonAtTop() {
        return getResources().getBoolean(R.bool.dashboard_button_at_top);
    }

    public boolean isMoveZoneControlToTop() {
        return getResources().getBoolean(R.bool.move_zone_control_to_top);
    }

    public boolean isVolumeBarPinned() {
        return getResources().getBoolean(R.bool.volume_bar_pinned);
    }

    public boolean areVolumeButtonsEnabled() {
        return getResources().getBoolean(R.bool.volume_buttons_enabled);
    }

    public boolean isUseTableModals() {
        return isTablet();
    }

    public boolean isLegacyMode() {
        return getResources().getBoolean(R.bool.legacy_mode);
    }

    public boolean useServiceLogoIcons() {
        return getResources().getBoolean(R.bool.service_logo_icons);
    }
}

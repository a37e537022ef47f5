/*
 * Hosts the main screen and drives the connection flow that leads to it. onCreate fills a
 * ViewFlipper with pages at their DashboardPage ordinals and asks for storage permission; the
 * permission result runs checkSetupAndStart, which either launches setup or starts
 * ConnectionPoller. The poller ticks every 250 ms through updateAdmConnectionState or
 * updateConnectionState, depending on isLyriq(), and switches pages and connectionState until the
 * system is ready. It then stops and calls checkApiVersion, which leads to onSystemReady and the
 * dashboard page. Page switches unregister and re-register the local broadcast receivers behind
 * the overlay mask, the password dialog and reconnects. On tablets, gestures slide a left panel in
 * and out.
 */
package com.zenlabex.android.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenlabex.android.ApiVersionChecker;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.debug.check.Assertions;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.fragments.MusicSelectionList;
import com.zenlabex.android.fragments.PasswordDialogFragment;
import com.zenlabex.android.fragments.VolumeFragment;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.DeviceFoundEvent;
import com.zenlabex.android.service.events.upnp.DeviceUpdatedEvent;
import com.zenlabex.android.service.notify.ContentEventRequest;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.setup.SetupWelcomeActivity;
import com.zenlabex.android.ui.transition.LayoutAnimator;
import com.zenlabex.android.ui.widgets.ConfirmationDialogBuilder;
import com.zenlabex.android.ui.widgets.dragndrop.DashboardDragAndDropIntent;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropReceiver;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropSource;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.upnp.subscriptions.Subscription;
import com.zenlabex.android.utils.ActivityUtils;
import com.zenlabex.android.utils.KeyboardUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.MenuHandler;
import com.zenlabex.android.utils.NetworkUtils;
import com.zenlabex.android.utils.SystemAlertManager;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneDevice;
import com.zenlabex.android.zones.ZoneManager;
import com.zenlabex.android.zones.ZoneUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmServiceClient;
import us.bridanix.android.adm1.AdmSourceNameHandler;
import us.bridanix.android.adm1.SourceInfo;
import us.bridanix.android.adm1.ui.AdmHeader;
import us.bridanix.android.adm1.ui.AdmSourceHolder;

public class DashboardActivity extends ZoneActivity implements VolumeFragment.VolumeHost, ServiceClient.CommandListener, ZoneManager.ZoneListener
{
    /**
     * Package-private so AlexaPopupCallback can log under the same tag.
     */
    static final String LOG_TAG = LogUtils.tagFor(DashboardActivity.class);

    /**
     * Order matters. Each ordinal is the child index onCreate uses when adding to the ViewFlipper,
     * and showPage switches by ordinal, so reordering the constants changes which view is shown.
     */
    private enum DashboardPage
    {
        DASHBOARD,
        CONNECTING,
        CONNECTION_PROBLEM,
        API_VERSION,
        LYRIQ_PHONE_ANALOG,
    }

    /**
     * STOPPED means no poll is running, and startPolling acts only from STOPPED. startPolling sets
     * STARTED, which lets the first tick open the dashboard without the usual wait. The two
     * NOT_CONNECTED states send the ADM path into its reconnect branch.
     */
    private enum ConnectionState
    {
        STOPPED,
        STARTED,
        CONNECTING,
        NOT_CONNECTED_SAME_SYSTEM,
        NOT_CONNECTED_ANY_SYSTEM,
        CONNECTED,
    }

    /**
     * Static, so it outlives the activity instance, for example across the language restart.
     * showNotConnectedAlert and clearFlashReceiver set it back to false so the unconfigured-source
     * dialog can appear again.
     */
    private static boolean unconfiguredDialogShown = false;

    private static class DashboardMainView extends FrameLayout
    {
        public DashboardMainView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }

        public DashboardMainView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public DashboardMainView(Context context)
        {
            super(context);
        }
    }

    private ViewFlipper viewFlipper;
    private ViewGroup dashboardLayout;
    private ViewGroup innerContent;
    private ImageView backgroundImage;
    private ViewGroup dashboardContent;
    private View showDashboardButton;
    private View maskView;
    private TextView maskText;
    private GestureDetector gestureDetector;
    private ViewGroup popupContainer;
    private ViewGroup groupAndZones;
    private ViewGroup musicSelection;
    private ViewGroup playerQueue;
    /**
     * Package-private because AlexaPopupCallback raises it on each retry. onSystemReady raises it
     * before the first query, and retries stop once it reaches 5.
     */
    int alexaRetryCount = 0;
    private View controlBumper;
    private View controlView;

    /**
     * Bound to the thread that constructs the activity. It is shared by the poller, pollRunnable,
     * the delayed checkApiVersion, retry of addZonesToNode and the delayed panel moves, so
     * removeCallbacks on it cancels pending work.
     */
    private final Handler handler = new Handler();

    /**
     * Start of polling. The 5, 7 and 10 second thresholds are measured from it, and resumeTimer
     * moves it forward by the time spent in setup.
     */
    private long connectStartTime;
    private ConnectionState connectionState = ConnectionState.STOPPED;

    /**
     * True while the left panel is slid in. Touch handling swallows touches to the right of the
     * panel width while it is set.
     */
    private boolean rightPanelOpen = false;

    private final AdmSourceNameHandler sourceNameHandler = new AdmSourceNameHandler();

    /**
     * False only for the first password dialog; every later dialog is told the previous password
     * was wrong.
     */
    private boolean incorrectPassword = false;
    /**
     * MAC of the device whose auth failure was handled last. A second failure for the same MAC
     * means the saved password did not work.
     */
    private String lastMacAddress = "";

    private AdmHeader admHeader = null;

    /**
     * Time of the last heavy reconnect. startPolling resets it to zero, so the first reconnect
     * check passes at once.
     */
    private long reconnectAttemptTime = 0;

    /**
     * Guards against launching SetupWelcomeActivity twice; it is cleared when that activity's
     * result arrives.
     */
    private boolean setupWelcomeShown = false;

    private final ConnectionPoller connectionPoller = new ConnectionPoller();

    /**
     * Ready means every configured zone is connected and, when the app needs the AdmServiceClient,
     * that client is STATE_CONNECTED. Both parts are always evaluated because of the
     * non-short-circuit &.
     */
    private boolean isSystemReady()
    {
        NuvoApplication app = NuvoApplication.getInstance();

        AdmServiceClient adm = app.getAdmServiceClient();

        boolean isLogicalClientReady = allZonesConnected();

        boolean isPhoneClientReady;
        if (app.requiresAdmClient())
        {
            isPhoneClientReady = adm.getState() == AdmServiceClient.ClientState.STATE_CONNECTED;
        }
        else
        {
            isPhoneClientReady = true;
        }

        return isLogicalClientReady & isPhoneClientReady;
    }

    /**
     * Works on a copy of the configured names and strikes out one entry per connected zone title.
     * A name listed twice therefore needs two connected zones with that title, and extra connected
     * zones are ignored. Example: config [A, B] with connected [A] leaves [B] and returns false.
     */
    private boolean allZonesConnected()
    {
        NuvoApplication app = NuvoApplication.getInstance();

        List<String> namesFromConfig = new ArrayList<>(app.getConfiguredZoneNames());
        if (namesFromConfig.isEmpty())
        {
            // System is not configured
            return false;
        }

        NuvoServiceClient service = app.getServiceClient();

        for (Zone zone : service.getZoneManager().getConnectedZones())
        {
            namesFromConfig.remove(zone.getTitle());
        }

        return namesFromConfig.isEmpty();
    }

    /**
     * Once onSystemReady posts it, this runs every 15 seconds and sends a device search only while
     * no zone is connected. It reschedules itself until checkApiVersion, onSystemReady,
     * onDeactivate or dismissInputWindow removes it.
     */
    private final Runnable pollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            NuvoServiceClient service = NuvoApplication.getInstance().getServiceClient();

            // Search again when no zones are connected
            if (service.getZoneManager().getConnectedZones().isEmpty())
            {
                service.sendRequest(service.getRequestFactory().deviceSearchRequest());
            }
            handler.postDelayed(this, 15000L);
        }
    };

    /**
     * Reacts only when the master becomes null, and then asks the application to recompute its
     * selection.
     */
    private final ZoneManager.ZoneChangeListener zoneSelectionListener = new ZoneManager.ZoneChangeListener()
    {
        @Override
        public void onZoneChanged(Zone master, Bundle extras)
        {
            if (master == null)
            {
                NuvoApplication.getInstance().refreshSelection();
            }
        }
    };

    /**
     * Shows the blocking mask while no group id is selected and hides it once one is. maskView is
     * null whenever the dashboard page is not bound, so nothing happens then.
     */
    private final BroadcastReceiver groupSelectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (maskView != null)
            {
                // hide mask if a group is selected
                if (!TextUtils.isEmpty(NuvoApplication.getInstance().getSelectedGroupId()))
                {
                    maskView.setVisibility(View.GONE);
                } else
                {
                    maskView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Overlay rules. Without Lyriq sources the mask is hidden. With them, the no-zone text shows
     * unless the active source is found and active. In that case the mask is hidden, or it shows
     * the source's name when that source has no zone status.
     */
    private final BroadcastReceiver sourceChangedReceiver = new BroadcastReceiver()
    {
        private String overlayFormat;
        private String overlayDefaultText;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both strings are loaded on first use from the activity's resources and then reused.
            if (overlayFormat == null)
            {
                overlayDefaultText = getResources().getString(R.string.lyriq_right_panel_overlay_text_no_zone);
                overlayFormat = getResources().getString(R.string.lyriq_right_panel_overlay_text_non_dim_format);
            }
            if (maskView != null)
            {
                NuvoApplication app = NuvoApplication.getInstance();

                boolean showOverlay = false;
                String text = overlayDefaultText;
                if (app.hasLyriqSources())
                {
                    showOverlay = true;
                    String activeSourceId = app.getActiveSourceId();

                    SourceInfo sourceInfo = app.getAdmServiceClient().getRepo().getSource(activeSourceId);
                    if (sourceInfo != null && sourceInfo.isActive())
                    {
                        showOverlay = false;
                        if (sourceInfo.getZoneStatus() == null)
                        {
                            showOverlay = true;
                            text = String.format(overlayFormat, sourceInfo.name);
                        }
                    }
                }
                maskText.setText(text);
                maskView.setVisibility(showOverlay ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Reacts only to the STATE_CONNECTED to STATE_DISCONNECTED change. The states are compared by
     * enum ordinal because they arrive as int extras, with -1 as the default when an extra is
     * missing.
     */
    private final BroadcastReceiver clientStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int prevState = intent.getIntExtra("us.bridanix.android.adm1.clientPreviousState", -1);
            int newState = intent.getIntExtra("us.bridanix.android.adm1.clientState", -1);

            if (prevState == AdmServiceClient.ClientState.STATE_CONNECTED.ordinal() &&
                newState == AdmServiceClient.ClientState.STATE_DISCONNECTED.ordinal())
            {
                // Reconnects and restarts the service. It then stamps reconnectAttemptTime, so the
                // poller's 10 second reconnect throttle counts from now, and asks for a restart of
                // the dashboard flow.
                NuvoApplication.getInstance().getAdmServiceClient().connect();
                NuvoServiceClient service = NuvoApplication.getInstance().getServiceClient();
                service.sendRequest(service.getRequestFactory().restartServiceRequest());
                reconnectAttemptTime = System.currentTimeMillis();
                gotoDashboard(DashboardActivity.this, true);
            }
        }
    };

    /**
     * Passwords are stored per device under SystemPasswordKey plus the MAC. A failure from a new
     * MAC that has a saved password retries discovery quietly and records that MAC as the last
     * one. A new MAC without a password, or a repeat failure from the same MAC, asks the user. An
     * empty MAC does nothing.
     */
    private final BroadcastReceiver authFailedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean showDialog;
            String clientMacAddress = intent.getStringExtra("us.bridanix.android.adm1.clientState.macAddress");

            showDialog = false;
            SharedPreferences prefs = getSharedPreferences("SystemPasswordPreferences", MODE_PRIVATE);
            if (!clientMacAddress.equals(""))
            {
                if (!lastMacAddress.equals(clientMacAddress))
                {
                    String systemPassword = prefs.getString("SystemPasswordKey" + clientMacAddress, "");
                    lastMacAddress = clientMacAddress;
                    if (!systemPassword.equals(""))
                    {
                        NuvoApplication.getInstance().getAdmServiceClient().discover();
                        prefs.edit().putString("LastMACAddressKey", clientMacAddress).apply();
                    } else
                    {
                        showDialog = true;
                    }
                } else
                {
                    showDialog = true;
                }
            }
            // The fragment tag check keeps only one password dialog on screen at a time.
            if (showDialog && getSupportFragmentManager().findFragmentByTag("passwordDialog") == null)
            {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                PasswordDialogFragment passwordDialog = new PasswordDialogFragment();
                Bundle dialogArgs = new Bundle();
                dialogArgs.putString("MACAddress", clientMacAddress);
                // The flag is copied into this dialog before it is set, so the first dialog reads
                // false and later ones read true.
                dialogArgs.putBoolean("IncorrectPassword", incorrectPassword);
                incorrectPassword = true;
                passwordDialog.setArguments(dialogArgs);
                passwordDialog.show(ft, "passwordDialog");
            }
        }
    };

    /**
     * A successful flash clear re-arms the unconfigured-source dialog.
     */
    private final BroadcastReceiver clearFlashReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            unconfiguredDialogShown = false;
        }
    };

    /**
     * Sends the goto-dashboard broadcast without restart. Then, only if the app is in the
     * foreground, it recreates this activity so the new language takes effect.
     */
    private final BroadcastReceiver languageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NuvoApplication app = NuvoApplication.getInstance();

            boolean visible = app.isInForeground();

            gotoDashboard(DashboardActivity.this, false);

            if (visible)
            {
                // Restart this activity using the new language
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The zero overridePendingTransition calls suppress the exit and enter
                        // animations, so the old instance is swapped for the new one without
                        // visible motion.
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(getIntent());
                        overridePendingTransition(0, 0);

                        NuvoServiceClient service = app.getServiceClient();
                        service.sendRequest(service.getRequestFactory().restartServiceRequest());
                        service.getZoneManager().resetZones();
                    }
                });
            }
        }
    };

    private final DragAndDropReceiver<DashboardDragAndDropIntent> dashboardDragDrop = new DragAndDropReceiver<>("dashboard.Drag_and_drop");

    /**
     * showPage registers this whenever resetReceivers is set. Each connection-state broadcast
     * re-runs the permission request, which leads back to checkSetupAndStart, except while the
     * welcome setup is showing.
     */
    private final BroadcastReceiver dashboardConnectionStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!setupWelcomeShown)
            {
                ensureStoragePermission();
            }
        }
    };

    /**
     * Routes service events. Row changes on the master's two alert paths become local show or
     * dismiss broadcasts carrying the path. Changes on the music-service and upnpLocations paths
     * refetch services or zones. Other events matter only when isLyriq() and the ADM poller has
     * reached CONNECTED.
     */
    @Override
    public void onEvent(Event event)
    {
        NuvoApplication app = NuvoApplication.getInstance();
        if (event instanceof ContentEventRequest)
        {
            ContentEventRequest contentEvent = (ContentEventRequest) event;
            Zone zone = app.getMasterZone();
            if (contentEvent.matchesZoneAndPath(zone, "/nuvo/alerts") || contentEvent.matchesZoneAndPath(zone, "/lyriq/alerts"))
            {
                ContentEventRequest.RowEvent[] events = contentEvent.getRows();
                if (events != null)
                {
                    for (ContentEventRequest.RowEvent rowEvent : events)
                    {
                        Intent sendIntent = null;
                        // Only ADD and REMOVE rows produce a broadcast; other change types are
                        // skipped.
                        if (rowEvent.getChangeType() == ContentEventRequest.ChangeType.ADD)
                        {
                            sendIntent = new Intent();
                            sendIntent.setAction("nuvo.alert.show");
                            sendIntent.putExtra("nuvo.alert.path", contentEvent.getPath());
                        }
                        else if (rowEvent.getChangeType() == ContentEventRequest.ChangeType.REMOVE)
                        {
                            sendIntent = new Intent();
                            sendIntent.putExtra("nuvo.alert.path", contentEvent.getPath());
                            sendIntent.setAction("nuvo.alert.dismiss");
                        }

                        if (sendIntent != null)
                        {
                            LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
                        }
                    }
                }
            }
            else if (contentEvent.matchesZoneAndPath(zone, "/nuvo/musicAddService"))
            {
                NuvoServiceClient queryService = app.getServiceClient();
                queryService.fetchActiveServices();
            }
            else if (contentEvent.matchesZoneAndPath(zone, "systemMembers:/upnpLocations"))
            {
                NuvoServiceClient queryService = app.getServiceClient();
                queryService.fetchActiveZones();
            }
        }
        else if (app.isLyriq())
        {
            // A newly found or updated device is a chance to elect a master when none exists.
            // findMaster is called again after updateMaster.
            if (connectionState == ConnectionState.CONNECTED &&
               (event instanceof DeviceFoundEvent || event instanceof DeviceUpdatedEvent))
            {
                NuvoServiceClient queryService = app.getServiceClient();

                Zone currentMaster = app.findMaster(false);
                if (currentMaster == null)
                {
                    ZoneManager zoneManager = queryService.getZoneManager();
                    zoneManager.updateMaster();
                    app.findMaster(false);
                }
            }
        }
    }

    @Override
    public Zone getZone()
    {
        return NuvoApplication.getInstance().getSelectedZone();
    }

    /**
     * The volume popup always follows the selected zone.
     */
    @Override
    public Zone getVolumeZone()
    {
        return getZone();
    }

    /**
     * On tablets the volume fragment is nested in the tablet_header fragment's child manager; on
     * phones it sits directly in dashboard_volume_container. Either lookup yields null when the
     * fragment is missing or of another type.
     */
    @Override
    VolumeFragment getVolumeFragment()
    {
        VolumeFragment actions;
        if (NuvoApplication.getInstance().isTablet())
        {
            // The volume section is a child of the tablet header fragment (tablet_header_fragment.xml).
            Fragment header = getSupportFragmentManager().findFragmentByTag("tablet_header");
            Fragment volumeFragment = header == null ? null : header.getChildFragmentManager().findFragmentById(R.id.section_volume);
            if (volumeFragment instanceof VolumeFragment)
            {
                actions = ((VolumeFragment) volumeFragment);
            }
            else
            {
                actions = null;
            }
        }
        else
        {
            Fragment volumeFragment = getSupportFragmentManager().findFragmentById(R.id.dashboard_volume_container);
            if (volumeFragment instanceof VolumeFragment)
            {
                actions = ((VolumeFragment) volumeFragment);
            }
            else
            {
                actions = null;
            }
        }
        return actions;
    }

    /**
     * On tablets the rect starts at the volume section plus a side margin and is 1.4 times that
     * section's width. It grows one row per zone and is capped to the dashboard content. Example:
     * section left 100, margin 16 and width 200 give left 116 and right 396. A content top of 50
     * gives top 55, and three rows of 60 give bottom 235, cut to 200 if the content is only 150
     * tall.
     */
    @Override
    public Rect getVolumeRect()
    {
        if (NuvoApplication.getInstance().isTablet())
        {
            View anchorView = findViewById(R.id.section_volume);
            View fullDashboard = findViewById(R.id.dashboard_content);
            int rowSpacing = (int) getResources().getDimension(R.dimen.volume_dialog_container_height);
            int sideMargin = getResources().getDimensionPixelSize(R.dimen.nuvo_spacing_medium);

            NuvoApplication app = NuvoApplication.getInstance();
            int itemCount = 0;
            // With Lyriq sources the row count is the active source's zone count. Otherwise a
            // group counts its zones and a single zone counts one. No zone leaves zero, which
            // gives a rect with no height.
            if (app.hasLyriqSources())
            {
                String activeSourceId = app.getActiveSourceId();
                SourceInfo sourceInfo = app.getAdmServiceClient().getRepo().getSource(activeSourceId);
                if (sourceInfo != null)
                {
                    itemCount =  sourceInfo.getZones().size();
                }
            }
            else
            {
                Zone zone = NuvoApplication.getInstance().getSelectedZone();
                if (zone instanceof ZoneGroup)
                {
                    itemCount = ((ZoneGroup) zone).getZones().size();
                }
                else if (zone instanceof Zone)
                {
                    itemCount = 1;
                }
            }

            int left = anchorView.getLeft() + sideMargin;
            int right = left + (int) (anchorView.getWidth() * 1.4);

            int top = fullDashboard.getTop() + 5;

            // When isLyriq() the rect starts 20 pixels above the content instead of 5 below it.
            if (app.isLyriq())
            {
                top = fullDashboard.getTop() - 20;
            }

            int bottom = top + (itemCount * rowSpacing);

            bottom = Math.min(bottom, top + fullDashboard.getHeight() - 5);

            return new Rect(left, top, right, bottom);
        }
        else
        {
            // Phones use the gap between the control bar container and the volume container.
            return VolumeFragment.getGapRect(getSupportFragmentManager(), R.id.control_bar_container, R.id.dashboard_volume_container);
        }
    }

    /**
     * Poll step used when isLyriq(). Without Wi-Fi or Ethernet it shows the no-network page and
     * returns. In the NOT_CONNECTED states it only tries to reconnect. Otherwise it escalates with
     * uptime: under 7 s it calls ensureConnection(false, false) and shows the connecting page.
     * From 7 s it accepts a connection without a master. From 10 s it also connects to the master,
     * or else shows the not-connected alert. A ready system ends polling and schedules
     * checkApiVersion.
     */
    private void updateAdmConnectionState()
    {
        // A tick can still fire while the activity is finishing; it then does nothing.
        if (isFinishing())
        {
            return;
        }
        KeyboardUtils.hideKeyboard(this);

        NetworkInfo ethernet = NetworkUtils.getNetworkInfo(this, ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo wifi = NetworkUtils.getNetworkInfo(this, ConnectivityManager.TYPE_WIFI);
        if (!(NetworkUtils.isConnected(wifi) || NetworkUtils.isConnected(ethernet)))
        {
            ConnectionLayout cl = showConnectionLayout();
            cl.showConnectionState(R.string.setup_no_wifi_title,
                    R.string.setup_no_wifi_info, true, true);
            return;
        }

        boolean dashboardReady = true;
        long connectUptime = System.currentTimeMillis() - connectStartTime;
        long reconnectUptime = System.currentTimeMillis() - reconnectAttemptTime;

        NuvoApplication app = NuvoApplication.getInstance();
        NuvoServiceClient service = app.getServiceClient();
        ZoneManager zoneManager = service.getZoneManager();
        Zone controllerMaster = zoneManager.getMasterZone();
        AdmServiceClient admService = app.getAdmServiceClient();

        if (connectionState == ConnectionState.NOT_CONNECTED_ANY_SYSTEM ||
                connectionState == ConnectionState.NOT_CONNECTED_SAME_SYSTEM)
        {
            // Accepts an AdmServiceClient connection with or without a master, and connects to the
            // master when one exists.
            if (!ensureConnection(true, true))
            {
                // try to reconnect
                zoneManager.updateMaster();
                // Heavy reconnects happen only when there is no master and at least 10 s have
                // passed since the last attempt. startPolling leaves reconnectAttemptTime at zero,
                // so the first one fires at once.
                if (controllerMaster == null && reconnectUptime >= 10000L)
                {
                    admService.connect();
                    service.sendRequest(service.getRequestFactory().restartServiceRequest());
                    reconnectAttemptTime = System.currentTimeMillis();
                }
                dashboardReady = false;
            }
        }
        else
        {
            // A ready system with no elected master gets one more election before the dashboard
            // opens.
            if (isSystemReady())
            {
                if (controllerMaster == null)
                {
                    zoneManager.updateMaster();
                    controllerMaster = zoneManager.getMasterZone();
                }
            }
            else if (admService.getState() == AdmServiceClient.ClientState.STATE_CONNECTED_NO_DATA)
            {
                // The client is connected but has no data yet, so the tick waits on the connecting
                // page. The page is shown only on the change into CONNECTING, not on every 250 ms
                // tick.
                dashboardReady = false;
                if (connectionState != ConnectionState.CONNECTING)
                {
                    connectionState = ConnectionState.CONNECTING;
                    showConnectingPage();
                }
            }
            else
            {
                // Example: a tick at 8 s calls ensureConnection(true, false), so a connected
                // client without a master is enough and no master connect is forced. At 10 s or
                // later, a failure switches to NOT_CONNECTED_ANY_SYSTEM and later ticks take the
                // reconnect branch above.
                if (connectUptime >= 10000L)
                {
                    if (!ensureConnection(true, true))
                    {
                        connectionState = ConnectionState.NOT_CONNECTED_ANY_SYSTEM;
                        showNotConnectedAlert();
                        dashboardReady = false;
                    }
                }
                else if (connectUptime >= 7000L)
                {
                    if (!ensureConnection(true, false))
                    {
                        dashboardReady = false;
                    }
                }
                else
                {
                    if (!ensureConnection(false, false))
                    {
                        dashboardReady = false;
                        connectionState = ConnectionState.CONNECTING;
                        showConnectingPage();
                    }
                }
            }
        }

        if (dashboardReady)
        {
            // The dashboard opens no earlier than 5 s after polling began; at 1200 ms of uptime,
            // checkApiVersion waits 3800 ms. The first tick after startPolling and a fully
            // connected configuration both skip the wait.
            long timeUntilDashboard = Math.max(0, 5000L - connectUptime);
            if (connectionState == ConnectionState.STARTED)
            {
                timeUntilDashboard = 0;
            }

            if (allZonesConnected())
            {
                // Don't need to force a delay if all configured zones are found.
                timeUntilDashboard = 0;
            }

            app.onConnected();

            // No need to poll anymore
            connectionPoller.stopPolling();

            // Must follow stopPolling, which sets STOPPED. The state then stays CONNECTED, which
            // onEvent checks. startPolling stays a no-op until something stops the poller
            // again.
            connectionState = ConnectionState.CONNECTED;
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    checkApiVersion();
                }
            }, timeUntilDashboard);
        }
    }

    /**
     * Returns whether the AdmServiceClient connection is good enough, electing a missing master
     * first. It counts as connected when the client is STATE_CONNECTED and either a master exists
     * or acceptWithoutMaster is set. Otherwise, with a master and connectToMaster, it calls
     * connect() and still returns true. In any other case it returns false, and a disconnected
     * client is told to discover.
     */
    private boolean ensureConnection(boolean acceptWithoutMaster, boolean connectToMaster)
    {
        AdmServiceClient admService = NuvoApplication.getInstance().getAdmServiceClient();
        ZoneManager zoneManager = NuvoApplication.getInstance().getServiceClient().getZoneManager();
        Zone master = zoneManager.getMasterZone();
        boolean connected = true;
        if (master == null)
        {
            zoneManager.updateMaster();
            master = zoneManager.getMasterZone();
        }
        else
        {
            String model = master.getModel();
            // The master's model overrides the flags. The first model string connects at once and
            // requires both a master and a master connection; the second never connects to the
            // master. Example: with the first model and a client that is not connected, connect
            // runs here and again below, and the method returns true.
            if ("Bridanix DIM".equals(model))
            {
                admService.connect();
                acceptWithoutMaster = false;
                connectToMaster = true;
            }
            else if ("Bridanix Digital".equals(model))
            {
                connectToMaster = false;
            }
        }

        // This reduces to: the client is not connected, or it is connected with no master while a
        // master is required.
        if ((admService.getState() != AdmServiceClient.ClientState.STATE_CONNECTED || master == null)
                && (admService.getState() != AdmServiceClient.ClientState.STATE_CONNECTED || !acceptWithoutMaster))
        {
            if (master != null && connectToMaster)
            {
                admService.connect();
            }
            else
            {
                connected = false;
            }
        }

        if (!connected && admService.getState() == AdmServiceClient.ClientState.STATE_DISCONNECTED)
        {
            admService.discover();
        }
        return connected;
    }

    /**
     * Poll step used when isLyriq() is false. With no network it shows the no-network page. Once a
     * master exists, the dashboard is ready when every configured zone is connected, on the first
     * tick after startPolling, or after 5 s. Without a master, passing 7 s sets
     * NOT_CONNECTED_SAME_SYSTEM. Passing 10 s sets NOT_CONNECTED_ANY_SYSTEM with an alert,
     * followed by service restarts every 10 s. Before that the connecting page is shown.
     */
    private void updateConnectionState()
    {
        if (isFinishing())
        {
            return;
        }
        KeyboardUtils.hideKeyboard(this);

        NetworkInfo ethernet = NetworkUtils.getNetworkInfo(this, ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo wifi = NetworkUtils.getNetworkInfo(this, ConnectivityManager.TYPE_WIFI);
        if (!(NetworkUtils.isConnected(wifi) || NetworkUtils.isConnected(ethernet)))
        {
            ConnectionLayout cl = showConnectionLayout();
            cl.showConnectionState(R.string.setup_no_wifi_title,
                    R.string.setup_no_wifi_info, true, true);
            return;
        }

        boolean dashboardReady = false;
        long connectUptime = System.currentTimeMillis() - connectStartTime;

        NuvoApplication app = NuvoApplication.getInstance();
        NuvoServiceClient service = app.getServiceClient();
        Zone master = service.getZoneManager().getMasterZone();

        if (master == null)
        {
            // no master yet try to elect one
            service.getZoneManager().updateMaster();
            master = service.getZoneManager().getMasterZone();
        }
        if (master != null)
        {
            // Preferred MAC
            String preferredMac = app.getPreferredMac();
            // The first master this controller connects to becomes its preferred zone. If a
            // preferred MAC is set and differs from the elected master, it elects once more on
            // this tick. The dashboard may still open with a different master.
            if (TextUtils.isEmpty(preferredMac))
            {
                app.setPreferredMac(master.getMac());
            }
            else
            {
                if (!TextUtils.equals(preferredMac, master.getMac()))
                {
                    // Connected to a master other than the preferred MAC, elect again
                    service.getZoneManager().updateMaster();
                    master = service.getZoneManager().getMasterZone();
                }
            }

            // With a master, 5000 ms of uptime is enough. For example, a tick at 4900 ms with one
            // of two configured zones missing keeps waiting.
            if (allZonesConnected() || connectionState == ConnectionState.STARTED || connectUptime >= 5000L)
            {
                dashboardReady = true;
            }
        }

        if (dashboardReady)
        {
            // stopPolling below sets the state back to STOPPED. CONNECTED therefore lasts only
            // until then, and a later startPolling can begin again.
            if (connectionState != ConnectionState.CONNECTED)
            {
                connectionState = ConnectionState.CONNECTED;
            }

            app.onConnected();

            // No need to poll anymore
            connectionPoller.stopPolling();

            // Posted rather than called, so checkApiVersion runs after this tick has returned.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    checkApiVersion();
                }
            });
        }
        else if (connectUptime > 10000L)
        {
            // Reached only without a master, because a master plus 5 s of uptime already counts as
            // ready.
            if (connectionState != ConnectionState.NOT_CONNECTED_ANY_SYSTEM)
            {
                connectionState = ConnectionState.NOT_CONNECTED_ANY_SYSTEM;
                // stateChangedAt starts the 10 s restart clock on entry, so the first restart
                // comes about 10 s after the alert. For example, entry at 10.25 s of uptime
                // restarts near 20.25 s, and again every 10 s after that.
                stateChangedAt = System.currentTimeMillis();
                if (master == null)
                {
                    showNotConnectedAlert();
                }
            }

            // try to reconnect
            if (master == null && System.currentTimeMillis() - stateChangedAt >= 10000L)
            {
                service.sendRequest(service.getRequestFactory().restartServiceRequest());
                stateChangedAt = System.currentTimeMillis();
            }
        }
        else if (connectUptime > 7000L)
        {
            if (connectionState != ConnectionState.NOT_CONNECTED_SAME_SYSTEM)
            {
                connectionState = ConnectionState.NOT_CONNECTED_SAME_SYSTEM;
            }
        }
        else
        {
            // Covers a master that is still under 5 s and a missing master under 7 s. The page is
            // shown only on entering CONNECTING.
            if (connectionState != ConnectionState.CONNECTING)
            {
                connectionState = ConnectionState.CONNECTING;
                showConnectingPage();
            }
        }
    }

    /**
     * Time of the last entry into NOT_CONNECTED_ANY_SYSTEM, or of the last service restart, in
     * updateConnectionState.
     */
    private long stateChangedAt;

    /**
     * Sends the goto.dashboard local broadcast carrying the restart flag; the override below acts
     * on that same extra.
     */
    public static void gotoDashboard(Activity activity, boolean restart)
    {
        Intent intent = new Intent();
        intent.setAction("goto.dashboard");
        intent.putExtra("param.restart.dashboard", restart);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    @Override
    protected void gotoDashboard(Intent intent)
    {
        // A restart re-requests storage permission, whose result runs checkSetupAndStart and
        // starts polling again.
        boolean restart = intent.getBooleanExtra("param.restart.dashboard", false);
        if (restart)
        {
            ensureStoragePermission();
        }
    }

    @Override
    protected boolean shouldMonitorConnection()
    {
        // We have our own connection monitor
        return false;
    }

    @Override
    protected boolean shouldSubscribeZones()
    {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        updateLayoutForOrientation(newConfig);
    }

    /**
     * On tablets in portrait, the groups-and-zones pane moves into the slide-in popup container
     * and the control bar shows. In landscape the panel is closed, the control bar is hidden, and
     * the pane goes back into the dashboard content as its first child. The parent checks skip
     * moves that are already done.
     */
    private void updateLayoutForOrientation(Configuration configuration)
    {
        if (NuvoApplication.getInstance().isTablet())
        {
            if (groupAndZones != null)
            {
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    if (groupAndZones.getParent() != popupContainer)
                    {
                        dashboardContent.removeView(groupAndZones);
                        popupContainer.addView(groupAndZones);
                    }
                    setControlBarVisible(true);
                }
                else
                {
                    setControlBarVisible(false);
                    showDashboardPanel(false);
                    if (groupAndZones != null && groupAndZones.getParent() != dashboardContent)
                    {
                        popupContainer.removeView(groupAndZones);
                        dashboardContent.addView(groupAndZones, 0);
                    }
                }
            }
        }
    }

    /**
     * Acts only on Lyriq tablets with sources and the show-dashboard button at the bottom.
     * controlBumper and controlView are looked up only on Lyriq tablets in onCreate.
     */
    private void setControlBarVisible(boolean visible)
    {
        NuvoApplication app = NuvoApplication.getInstance();
        if (app.isLyriq() && app.isTablet() && app.hasLyriqSources())
        {
            if (app.isDashboardButtonAtTop())
            {
                return;
            }
            int visibility = visible ? View.VISIBLE : View.GONE;
            controlBumper.setVisibility(visibility);
            controlView.setVisibility(visibility);
        }
    }

    /**
     * Request code 1 comes from requestStoragePermission. A denial offers retry, which requests
     * again, or cancel, which ends the task. Any other outcome, including an empty result array
     * from an interrupted request, continues to checkSetupAndStart.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1)
        {
            if (grantResults.length != 0 &&
                    grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                DialogInterface.OnClickListener action = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        requestStoragePermission();
                    }
                };
                DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        DashboardActivity.this.finishAndRemoveTask();
                    }
                };
                ConfirmationDialogBuilder builder =
                        new ConfirmationDialogBuilder(this, action, cancel,
                                R.string.setup_try_again, R.string.dialog_cancel,
                                R.string.permission_required_title, R.string.storage_permission_required_message);
                builder.show();
            }
            else
            {
                checkSetupAndStart();
            }
        }
    }

    /**
     * Always stops the poller first, so startPolling below begins from STOPPED and resets the
     * connect timers. Setup is launched once, and only when it is needed and isLyriq() is false;
     * its result arrives as request code 2001.
     */
    private void checkSetupAndStart()
    {
        NuvoApplication app = NuvoApplication.getInstance();

        // stop any connection polling
        connectionPoller.stopPolling();

        if (app.needsSetup() && !app.isLyriq())
        {
            if (!setupWelcomeShown)
            {
               setupWelcomeShown = true;
               SetupWelcomeActivity.start(this, 2001);
            }
        }
        else
        {
            // start polling again
            connectionPoller.startPolling();
        }
    }

    /**
     * Called on every start and restart path. If the permission is already granted, the result
     * still arrives through onRequestPermissionsResult and continues the flow.
     */
    private void ensureStoragePermission()
    {
        requestStoragePermission();
    }

    private void requestStoragePermission()
    {
        String[] permissions = new String[]
        {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    /**
     * Keeps controlView exactly as wide as controlBumper after every layout, and shows both in
     * portrait. Nothing is done when the dashboard button is at the top.
     */
    @TargetApi(11)
    private void setupControlBumper()
    {
        if (!NuvoApplication.getInstance().isDashboardButtonAtTop())
        {
            controlBumper.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    ViewGroup.LayoutParams lp = controlView.getLayoutParams();
                    lp.width = controlBumper.getMeasuredWidth();
                    controlView.setLayoutParams(lp);
                }
            });

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                controlBumper.setVisibility(View.VISIBLE);
                controlView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The not-connected page is skipped while setup runs. The flag reset lets the
     * unconfigured-source dialog appear after the next connection.
     */
    private void showNotConnectedAlert()
    {
        if (!NuvoApplication.getInstance().isInSetup())
        {
            showConnectionLayout().showConnectionState(R.string.startup_not_connected_title,
                    R.string.startup_not_connected_message, true, false);
        }
        unconfiguredDialogShown = false;
    }

    /**
     * Drops references to dashboard-page views, and the panel flag, whenever another page is
     * shown. Receivers and gestures then see null views until showDashboardPage binds them again.
     */
    private void clearViewReferences()
    {
        sourceNameHandler.unregister(this);

        innerContent = null;
        backgroundImage = null;
        dashboardContent = null;
        showDashboardButton = null;
        maskView = null;
        maskText = null;
        popupContainer = null;
        groupAndZones = null;
        musicSelection = null;
        playerQueue = null;

        rightPanelOpen = false;
    }

    /**
     * Acts only when isLyriq(); resource 0 clears the image.
     */
    private void clearBackgroundImage()
    {
        if (NuvoApplication.getInstance().isLyriq())
        {
            if (backgroundImage != null)
            {
                backgroundImage.setImageResource(0);
            }
        }
    }

    /**
     * Shows at most one dialog each time the flag is re-armed. The dialog is for the first global
     * source with an empty name and offers a jump to the sources settings. The flag is set even
     * when no such source exists.
     */
    private void showUnconfiguredSourceDialog()
    {
        Assertions.assertTrue(NuvoApplication.getInstance().isLyriq());
        if (!unconfiguredDialogShown)
        {
            unconfiguredDialogShown = true;
            Collection<SourceInfo> currentSources = NuvoApplication.getInstance().getAdmServiceClient().getRepo().getSourcesById().values();
            for (SourceInfo sourceInfo : currentSources)
            {
                if (sourceInfo.isGlobal() && TextUtils.isEmpty(sourceInfo.name))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.lyriq_unconfigured_source_title);
                    builder.setMessage(R.string.lyriq_unconfigured_source_message);
                    builder.setPositiveButton(R.string.lyriq_unconfigured_source_later, null);
                    builder.setNegativeButton(R.string.lyriq_unconfigured_source_settings, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SettingsActivity.startWithTopContainer(DashboardActivity.this, 0, "/lyriq/settings/sources");
                        }
                    });
                    builder.show();
                    break;
                }
            }
        }
    }

    @Override
    public void onActivate()
    {
    }

    /**
     * Stops the zone search loop. Outside setup, it also forgets the preferred MAC and restarts
     * polling so the flow can find a master again; startPolling does nothing unless the poller is
     * STOPPED.
     */
    @Override
    public void onDeactivate()
    {
        handler.removeCallbacks(pollRunnable);
        NuvoApplication app = NuvoApplication.getInstance();

        if (!app.isInSetup())
        {
            app.setPreferredMac("");

            connectionPoller.startPolling();
        }
    }

    /**
     * Tears down everything the dashboard registered: receivers, drag-and-drop, the poller, the
     * search loop, alert subscriptions and service listeners.
     */
    @Override
    protected void dismissInputWindow()
    {
        super.dismissInputWindow();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(dashboardConnectionStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(clientStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sourceChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(clearFlashReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupSelectionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageReceiver);
        sourceNameHandler.unregister(this);
        dashboardDragDrop.unregister(this);
        musicSelectionDragDrop.unregister(this);
        tabWheelDragDrop.unregister(this);
        connectionPoller.stopPolling();

        handler.removeCallbacks(pollRunnable);

        Zone zone = NuvoApplication.getInstance().getMasterZone();
        ZoneUtils.unsubscribe(this, zone, "/nuvo/alerts", Subscription.SubscriptionType.Rows, LOG_TAG);
        ZoneUtils.unsubscribe(this, zone, "/lyriq/alerts", Subscription.SubscriptionType.Rows, LOG_TAG);
        NuvoServiceClient service = NuvoApplication.getInstance().getServiceClient();
        service.removeListener(this);
        service.getZoneManager().removeActiveListener((ZoneManager.ZoneListener) this);
        service.getZoneManager().removeZoneListener(zoneSelectionListener);
    }

    /**
     * Request codes: 2001 is the setup welcome result and 2002 the version check (1 finishes, 2
     * continues as ready). 2004 is the phone library page, whose return finishes this activity,
     * and 2005 is setup started by startSetup. 2000 refreshes groups and 2003 re-requests
     * permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        final NuvoApplication app = NuvoApplication.getInstance();
        NuvoServiceClient service = app.getServiceClient();

        if (requestCode == 2000)
        {
            service.getGroupManager().onRefresh();
        }
        else if (requestCode == 2001)
        {
            setupWelcomeShown = false;

            switch (resultCode)
            {
                case RESULT_OK:
                    // Joining an existing system needs a master election before setup completes;
                    // the permission request that follows restarts the connection flow.
                    if (data != null && data.getBooleanExtra("param.join.existing.system", false))
                    {
                        service.getZoneManager().updateMaster();
                    }

                    app.onSetupComplete();

                    ensureStoragePermission();
                    break;
                case RESULT_CANCELED:
                    finish();
                    break;
            }
        }
        else if (requestCode == 2002)
        {
            switch (resultCode)
            {
                case 1:
                    finish();
                    break;
                case 2:
                    onSystemReady();
                    break;
            }
        }
        else if (requestCode == 2003)
        {
            ensureStoragePermission();
        }
        else if (requestCode == 2004)
        {
            finish();
        }
        else if (requestCode == 2005)
        {
            // Returning from setup moves connectStartTime forward by the time spent there and
            // restarts the tick loop.
            connectionPoller.resumeTimer();
        }
    }

    /**
     * Registers for service events, then compares the master's API version, but only when the
     * master is complete. An incomplete master or a null result counts as a match. A mismatch
     * opens VersionCheckActivity, whose result is handled under 2002; a match goes straight to
     * onSystemReady. Active services are fetched either way.
     */
    protected void checkApiVersion()
    {
        handler.removeCallbacks(pollRunnable);
        NuvoApplication app = NuvoApplication.getInstance();
        NuvoServiceClient serviceClient = app.getServiceClient();
        serviceClient.addListener((ServiceClient.CommandListener) this);

        ApiVersionChecker apiVersionChecker = new ApiVersionChecker();
        Zone zonePlayer = app.getMasterZone();
        ArrayList<String> missingCapabilities = new ArrayList<>();

        ApiVersionChecker.VersionCheckResult checkResult = ApiVersionChecker.VersionCheckResult.VERSION_MATCH;
        if (Zone.isComplete(zonePlayer))
        {
            checkResult = apiVersionChecker.checkCompatibility(this, zonePlayer.getApiVersion(), missingCapabilities);
        }
        if (checkResult == null)
        {
            checkResult = ApiVersionChecker.VersionCheckResult.VERSION_MATCH;
        }
        switch (checkResult)
        {
            case VERSION_NEWER:
            case VERSION_OLDER:
            case VERSION_MATCH_INCOMPATIBLE_FEATURES:
                VersionCheckActivity.start(this, 2002);
                break;
            case VERSION_MATCH:
                onSystemReady();
                break;
        }

        serviceClient.fetchActiveServices();
    }

    /**
     * Browses the master's auth-token setting. The callback is registered before the request is
     * posted, so the reply finds it. A fresh Handler goes to the callback for its delayed retries.
     */
    private void queryAlexaAuth()
    {
        Zone zone = NuvoApplication.getInstance().getMasterZone();
        Handler handler = new Handler();
        ZoneDevice device = zone.getConfig();
        NuvoServiceClient service = NuvoApplication.getInstance().getServiceClient();
        Request request = service.getRequestFactory().browseRequest(device.zoneId, "settings:/alexa/authToken", false, new BrowseContext());
        AlexaPopupCallback callback = new AlexaPopupCallback(this, this, zone, service, device, handler);
        service.addCallback(request, callback);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                service.sendRequest(request);
            }
        });
    }

    /**
     * Drives the 250 ms connection tick on the activity handler. Its running state is
     * connectionState itself, so STOPPED means idle.
     */
    private class ConnectionPoller implements Runnable
    {
        private long pollStartTime = 0L;

        public boolean isStopped()
        {
            return connectionState == ConnectionState.STOPPED;
        }

        /**
         * Stops ticking and records when the pause began, so resumeTimer can discount it.
         */
        public void pauseTimer()
        {
            handler.removeCallbacks(this);
            pollStartTime = System.currentTimeMillis();
        }

        /**
         * Example: polling began at 0, paused at 3000 and resumed at 63000. connectStartTime
         * becomes 60000, so uptime is back to 3000 and the 5, 7 and 10 s thresholds ignore time
         * spent in setup. run restarts the loop even when there was no pause.
         */
        public void resumeTimer()
        {
            if (pollStartTime > 0L)
            {
                // Increase connection time and restart poll timer
                connectStartTime += (System.currentTimeMillis() - pollStartTime);
                pollStartTime = 0L;
            }

            run();
        }

        /**
         * Does nothing unless STOPPED, so repeated starts cannot run two loops. It resets both
         * timers and ticks at once.
         */
        public void startPolling()
        {
            if (isStopped())
            {
                connectionState = ConnectionState.STARTED;
                connectStartTime = System.currentTimeMillis();
                reconnectAttemptTime = 0;
                handler.removeCallbacks(this);
                run();
            }
        }

        public void stopPolling()
        {
            handler.removeCallbacks(connectionPoller);

            if (!isStopped())
            {
                connectionState = ConnectionState.STOPPED;
            }
        }

        /**
         * The next tick is posted before the update, so an update that calls stopPolling removes
         * that pending tick and ends the loop.
         */
        @Override
        public void run()
        {
            handler.postDelayed(this, 250);

            if (NuvoApplication.getInstance().isLyriq())
            {
                updateAdmConnectionState();
            }
            else
            {
                updateConnectionState();
            }
        }
    };

    /**
     * Builds the ready dashboard. When isLyriq(), the layout depends on the AdmServiceClient. If
     * connected, it shows the full dashboard and checks for unconfigured sources after 2 s. A
     * disconnected tablet drops the control bars and the groups pane. A disconnected phone shows
     * the placeholder page and opens LibraryActivity. Outside setup it then fetches alerts,
     * listens for zone changes and restarts the 15 s search loop. It also refreshes the selection,
     * applies the master's language and may start the auth-token check.
     */
    private void onSystemReady()
    {
        NuvoApplication app = NuvoApplication.getInstance();

        if (app.isLyriq())
        {
            boolean isConnected = app.getAdmServiceClient().getState() == AdmServiceClient.ClientState.STATE_CONNECTED;
            if (isConnected)
            {
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showUnconfiguredSourceDialog();
                    }
                }, 2000);
            }

            if (app.isTablet())
            {
                showDashboardPage();

                if (!isConnected)
                {
                    FragmentManager fragMan = getSupportFragmentManager();
                    FragmentTransaction fragTran = fragMan.beginTransaction();
                    Fragment controlBar = fragMan.findFragmentById(R.id.dashboard_container);
                    if (controlBar != null)
                    {
                        fragTran.remove(controlBar);
                    }
                    controlBar = fragMan.findFragmentById(R.id.dashboard_control_bar_container);
                    if (controlBar != null)
                    {
                        fragTran.remove(controlBar);
                    }
                    fragTran.commitAllowingStateLoss();
                    if (groupAndZones != null)
                    {
                        ViewParent parent = groupAndZones.getParent();
                        if (parent instanceof ViewGroup)
                        {
                            ((ViewGroup) parent).removeView(groupAndZones);
                        }
                        groupAndZones = null;
                    }
                    // With the groups pane gone, music selection and the queue get weight 1 each
                    // and split the freed width.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) musicSelection.getLayoutParams();
                    lp.weight = 1.0f;
                    musicSelection.setLayoutParams(lp);

                    lp = (LinearLayout.LayoutParams) playerQueue.getLayoutParams();
                    lp.weight = 1.0f;
                    playerQueue.setLayoutParams(lp);
                }
            }
            else if (!isConnected)
            {
                showPage(DashboardPage.LYRIQ_PHONE_ANALOG, true);

                // Its result, code 2004, finishes this activity.
                LibraryActivity.start(DashboardActivity.this, 2004, null);
                overridePendingTransition(0, 0);
            }
            else
            {
                showDashboardPage();
            }
        }
        else
        {
            showDashboardPage();
        }

        dashboardDragDrop.register(this);
        musicSelectionDragDrop.register(this);
        tabWheelDragDrop.register(this);

        // During setup nothing else is wired up; drag and drop is already registered above.
        if (app.isInSetup())
        {
            return;
        }

        final Zone zone = app.getMasterZone();
        if (!NuvoApplication.getInstance().isLyriq())
        {
            setupControlBar();
        }

        NuvoServiceClient service = app.getServiceClient();
        if (zone != null)
        {
            app.getAlertManager().fetchAlerts(this, zone, "/nuvo/alerts");
        }

        if (app.hasLyriqSources())
        {
            app.getLyriqAlertManager().fetchAlerts(this, zone, "/lyriq/alerts");
        }

        service.getZoneManager().addActiveListener((ZoneManager.ZoneListener) this);
        service.getZoneManager().addZoneListener(zoneSelectionListener);
        // Removing the runnable first keeps a single copy of the loop running.
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);

        app.refreshSelection();

        // Check controller master language
        if (Zone.isComplete(zone))
        {
            String utteranceLanguage = zone.getStringProperty("urn:upnp-org:serviceId:ZoneService", "Language");
            app.setLanguage(utteranceLanguage, true);
        }

        // Parses {"api":{"max":N}} from the selected zone's API version. Only a max of 10 or 11,
        // with the clock past a fixed epoch-millisecond instant, starts the check; for example,
        // max 12 does nothing. Any parse error is logged and skipped.
        if (!NuvoApplication.getInstance().isLyriq() && getZone() != null)
        {
            try
            {
                JSONObject api = new JSONObject(getZone().getApiVersion());
                JSONObject version = api.getJSONObject("api");
                int max_api_level = version.getInt("max");
                long currentTimeMillis = System.currentTimeMillis();

                if (   (10 <= max_api_level)
                    && (max_api_level <= 11)
                    && (currentTimeMillis > 1565496000000L))
                {
                    Log.d(LOG_TAG, "Showing cloud update popup if logged into alexa");
                    // Counts the first attempt toward the limit of 5 that AlexaPopupCallback
                    // checks before each retry.
                    alexaRetryCount += 1;
                    queryAlexaAuth();
                }
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "Error while parsing API version to check if update is required: " + e.getMessage());
            }
        }
    }

    /**
     * Cancels the given manager and removes the master zone's row subscription for that manager's
     * alert path. A manager that is neither of the two known ones is only cancelled.
     */
    private void subscribeAlerts(SystemAlertManager alertManager)
    {
        alertManager.cancel();
        Zone zone = NuvoApplication.getInstance().getMasterZone();

        Subscription.SubscriptionType subscribeType;
        String path;
        String logTag;
        if (alertManager == NuvoApplication.getInstance().getAlertManager())
        {
            subscribeType = Subscription.SubscriptionType.Rows;
            path = "/nuvo/alerts";
            logTag = LOG_TAG;
        }
        else if (alertManager == NuvoApplication.getInstance().getLyriqAlertManager())
        {
            subscribeType = Subscription.SubscriptionType.Rows;
            path = "/lyriq/alerts";
            logTag = LOG_TAG;
        }
        else
        {
            return;
        }
        ZoneUtils.unsubscribe(this, zone, path, subscribeType, logTag);
    }

    /**
     * Waits for the new group to appear by name, trying again every 250 ms until it does. It then
     * adds, in one transaction, each connected zone whose MAC equals the preferred MAC and that is
     * in no group, meaning no group or one with an empty id. A zone whose checks throw is skipped.
     */
    private void addZonesToNode(final String zoneGroupNodeId)
    {
        GroupManager groupManager = NuvoApplication.getInstance().getServiceClient().getGroupManager();
        final ZoneGroup zoneGroup = groupManager.findNodeByName(zoneGroupNodeId);
        if (zoneGroup == null)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    addZonesToNode(zoneGroupNodeId);
                }
            }, 250);
            return;
        }
        NuvoApplication app = NuvoApplication.getInstance();
        ZoneManager zoneManager = NuvoApplication.getInstance().getServiceClient().getZoneManager();
        groupManager.beginTransaction();

        for (Zone z : zoneManager.getConnectedZones())
        {
            try
            {
                if (z.getMac() != null && z.getMac().compareTo(app.getPreferredMac()) == 0)
                {
                    boolean validChildZone = z.getMemberGroup() == null || z.getMemberGroup().getId().length() <= 0;
                    if (validChildZone)
                    {
                        groupManager.enqueueOperation(GroupManager.GroupOperationType.ADD_ZONE_TO_NODE, zoneGroup, z);
                    }
                }
            }
            catch (Exception e)
            {
                continue;
            }
        }
        groupManager.endTransaction(this);
    }

    /**
     * Used only when isLyriq() is false. The right button shows pause while any group plays and
     * the group icon otherwise. Pressing it either confirms pausing all or creates a group from
     * the preferred-MAC zone and then adds matching zones to it. Tablets get a settings button;
     * phones get an invisible, disabled left button and drop support.
     */
    private void setupControlBar()
    {
        Assertions.assertFalse(NuvoApplication.getInstance().isLyriq());

        ControlBar controlBar = getControlBar();
        if (controlBar != null)
        {
            // First, clear out any components that we may have left in the control bar
            controlBar.clearButtons();

            int resId;
            if (NuvoApplication.getInstance().getServiceClient().getGroupManager().getPlayingCount() > 0)
            {
                resId = R.drawable.control_bar_pause_icon;
            }
            else
            {
                resId = R.drawable.control_bar_group_icon;
            }
            controlBar.setButtonDrawable(ControlBar.ButtonSlot.RIGHT_IMAGE, 0, resId, 0,
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The playing count is read again at click time, because the icon may
                            // be out of date.
                            if (NuvoApplication.getInstance().getServiceClient().getGroupManager().getPlayingCount() > 0)
                            {
                                DialogInterface.OnClickListener action = new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        NuvoApplication.getInstance().getServiceClient().getGroupManager().stopPlayingNodes();
                                    }
                                };
                                ConfirmationDialogBuilder builder = new ConfirmationDialogBuilder(DashboardActivity.this,
                                        null, action,
                                        R.string.dialog_cancel, R.string.dialog_pause_all,
                                        0, R.string.confirmation_pause_all);
                                builder.show();
                            }
                            else
                            {
                                GroupManager groupManager = NuvoApplication.getInstance().getServiceClient().getGroupManager();
                                ZoneManager zoneManager = NuvoApplication.getInstance().getServiceClient().getZoneManager();
                                if (zoneManager.getConnectedZones().size() > 0)
                                {
                                    NuvoApplication app = NuvoApplication.getInstance();
                                    Zone zone = null;
                                    for (Zone z: zoneManager.getConnectedZones())
                                    {
                                        if (z.getMac() != null && z.getMac().compareTo(app.getPreferredMac()) == 0)
                                        {
                                            zone = z;
                                            break;
                                        }
                                    }
                                    // zone stays null when no connected zone has the preferred
                                    // MAC.
                                    ZoneGroup zoneGroup = groupManager.findNodeForZone(zone);
                                    groupManager.beginTransaction();
                                    groupManager.enqueueOperationWithCallback(GroupManager.GroupOperationType.NEW_NODE_FROM_ZONE, zoneGroup, zone,
                                            new GroupManager.GroupCallback()
                                            {
                                                @Override
                                                public void onError(int errorCode, String errorMessage)
                                                {
                                                }

                                                @Override
                                                public void onSuccess(String udn)
                                                {
                                                    // Waits 250 ms before adding zones; addZonesToNode
                                                    // then keeps waiting until the group shows up.
                                                    handler.postDelayed(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            addZonesToNode(udn);
                                                        }
                                                    }, 250);
                                                }
                                            });
                                    groupManager.endTransaction(DashboardActivity.this);
                                }
                            }
                        }
                    });

            if (NuvoApplication.getInstance().isTablet())
            {
                controlBar.setTitle(R.string.tablet_control_bar_title);
                controlBar.setButtonDrawable(ControlBar.ButtonSlot.LEFT_IMAGE, 0, R.drawable.dashboard_toolbar_settings, 0, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        SettingsActivity.start((Activity) view.getContext(), 0);
                    }
                });
            }
            else
            {
                controlBar.setButtonDrawable(ControlBar.ButtonSlot.LEFT_IMAGE, View.INVISIBLE, R.drawable.control_bar_page_icon, 0, null);
                controlBar.setButtonEnabled(ControlBar.ButtonSlot.LEFT_IMAGE, false);
                controlBar.setTitle(R.string.tablet_control_bar_title);
                controlBar.enableDropAction();
            }
        }
    }

    /**
     * Applies the same icon rule as setupControlBar to the existing right button.
     */
    public void refreshControlBarIcon()
    {
        View view = getControlBar().getButton(ControlBar.ButtonSlot.RIGHT_IMAGE);
        if (view != null)
        {
            if (view instanceof ImageButton)
            {
                int groupCount = NuvoApplication.getInstance().getServiceClient().getGroupManager().getPlayingCount();
                ((ImageButton) view).setImageResource(groupCount > 0 ? R.drawable.control_bar_pause_icon : R.drawable.control_bar_group_icon);
            }
        }
    }

    /**
     * Leaving the dashboard stops reacting to zone selection, cancels alerts and drops their
     * subscriptions, then flips to the problem page and clears dashboard view references. The page
     * is a ConnectionLayout because onCreate adds one at that ordinal.
     */
    private ConnectionLayout showConnectionLayout()
    {
        NuvoApplication.getInstance().getServiceClient().getZoneManager().removeZoneListener(zoneSelectionListener);

        subscribeAlerts(NuvoApplication.getInstance().getAlertManager());

        subscribeAlerts(NuvoApplication.getInstance().getLyriqAlertManager());

        View currentView = showPage(DashboardPage.CONNECTION_PROBLEM, true);
        ConnectionLayout cl = (ConnectionLayout) currentView;

        clearViewReferences();
        clearBackgroundImage();
        return cl;
    }

    /**
     * Same teardown as showConnectionLayout, but for the connecting page.
     */
    private View showConnectingPage()
    {
        NuvoApplication.getInstance().getServiceClient().getZoneManager().removeZoneListener(zoneSelectionListener);

        subscribeAlerts(NuvoApplication.getInstance().getAlertManager());

        subscribeAlerts(NuvoApplication.getInstance().getLyriqAlertManager());

        View currentView = showPage(DashboardPage.CONNECTING, true);
        clearViewReferences();
        clearBackgroundImage();
        return currentView;
    }

    /**
     * Only tests whether newPage is the displayed child; isConnectingPage relies on it.
     */
    private boolean showPage(DashboardPage newPage)
    {
        return viewFlipper.getDisplayedChild() == newPage.ordinal();
    }

    /**
     * Switches the flipper to the page's ordinal after unregistering the receivers and
     * drag-and-drop that belong to the dashboard page; showDashboardPage registers them again.
     * With resetReceivers, the connection-state receiver is unregistered first and then
     * registered, so it holds one registration. Listeners are told whether the dashboard is now
     * visible.
     */
    private View showPage(DashboardPage newPage, boolean resetReceivers)
    {
        if (resetReceivers)
        {
            IntentFilter commandFilter = new IntentFilter();
            commandFilter.addAction("NuvoApplication.connection_state.changed");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dashboardConnectionStateReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(dashboardConnectionStateReceiver, commandFilter);
        }
        else
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dashboardConnectionStateReceiver);
        }

        if (NuvoApplication.getInstance().hasLyriqSources())
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(clientStateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(authFailedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(sourceChangedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(clearFlashReceiver);
        }
        else
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(groupSelectionReceiver);
        }

        dashboardDragDrop.unregister(this);
        musicSelectionDragDrop.unregister(this);
        tabWheelDragDrop.unregister(this);
        viewFlipper.setDisplayedChild(newPage.ordinal());

        Intent showIntent = new Intent("dashboard.visible.action");
        showIntent.putExtra("dashboard.visible", newPage == DashboardPage.DASHBOARD);
        LocalBroadcastManager.getInstance(this).sendBroadcast(showIntent);

        return viewFlipper.getCurrentView();
    }

    /**
     * Flips to the dashboard, then binds its views only when applyOrientation returns true. The
     * popup container starts pushed one panel width to the left. The mask is wired to source or
     * group broadcasts, and each receiver is run once with an empty Intent so the mask state is
     * right at once.
     */
    private View showDashboardPage()
    {
        View currentView = showPage(DashboardPage.DASHBOARD, true);
        clearViewReferences();
        if (ActivityUtils.applyOrientation(DashboardActivity.this, false, false))
        {
            initContainers();
            innerContent = (ViewGroup) currentView.findViewById(R.id.inner_content);
            backgroundImage = (ImageView) currentView.findViewById(R.id.background_image);
            dashboardContent = (ViewGroup) currentView.findViewById(R.id.dashboard_content);

            int showPaneId = R.id.button_show_dashboard;
            if (NuvoApplication.getInstance().isLyriq())
            {
                if (NuvoApplication.getInstance().isDashboardButtonAtTop())
                {
                    showPaneId = R.id.lyriq_button_show_dashboard_at_top;
                }
                else
                {
                    showPaneId = R.id.lyriq_button_show_dashboard;
                }
            }
            showDashboardButton = findViewById(showPaneId);
            maskView = findViewById(R.id.mask_selection_none);
            maskText = (TextView) findViewById(R.id.mask_text);
            popupContainer = (ViewGroup) currentView.findViewById(R.id.dashboard_popup_container);
            groupAndZones = (ViewGroup) currentView.findViewById(R.id.dashboard_group_and_zones);
            musicSelection = (ViewGroup) currentView.findViewById(R.id.dashboard_music_selection);
            playerQueue = (ViewGroup) currentView.findViewById(R.id.dashboard_player_queue);

            // The mask consumes every touch, so the covered panel cannot be used.
            maskView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });

            showDashboardButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DashboardActivity activity = (DashboardActivity) v.getContext();
                    if (activity.isPanelShifted())
                    {
                        activity.showDashboardPanel(true);
                    }
                    else
                    {
                        activity.showRightPanel(true);
                    }

                    // Cancel any gesture in progress
                    MotionEvent mockCancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    gestureDetector.onTouchEvent(mockCancelEvent);
                }
            });

            // Example: a panel width of 300 gives margins of -300 left and 300 right, which moves
            // the panel off screen without changing its width.
            if (!isPanelShifted())
            {
                int width;
                width = (int) getResources().getDimension(R.dimen.tablet_portrait_dashboard_width);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) popupContainer.getLayoutParams();
                layoutParams.setMargins(-width, 0, width, 0);

                popupContainer.setLayoutParams(layoutParams);
            }

            // Set correct layout arrangement
            updateLayoutForOrientation(getResources().getConfiguration());

            if (NuvoApplication.getInstance().hasLyriqSources())
            {
                maskText.setText(R.string.lyriq_right_panel_overlay_text_no_zone);
                IntentFilter sourceChangedFilter = new IntentFilter();
                sourceChangedFilter.addAction("lyriq.selected_source.changed");
                sourceChangedFilter.addAction("us.bridanix.android.adm1.changed");
                LocalBroadcastManager.getInstance(this).registerReceiver(sourceChangedReceiver, sourceChangedFilter);
                sourceChangedReceiver.onReceive(this, new Intent());

                showDashboardPanel(false);
            }
            else
            {
                IntentFilter groupReceiverFilter = new IntentFilter();
                groupReceiverFilter.addAction("nuvo.selected_group.changed");
                groupReceiverFilter.addAction("nuvo.selected_group.available");
                LocalBroadcastManager.getInstance(this).registerReceiver(groupSelectionReceiver, groupReceiverFilter);
                groupSelectionReceiver.onReceive(this, new Intent());
            }

            ImageView bg = getBackgroundImage();
            if (bg != null)
            {
                bg.setImageResource(R.drawable.background_main);
            }
        }

        // These two receivers are registered whenever isLyriq(), even when the views were not
        // bound.
        if (NuvoApplication.getInstance().isLyriq())
        {
            IntentFilter commandFilter = new IntentFilter();
            commandFilter.addAction("us.bridanix.android.adm1.clientState.changed");
            LocalBroadcastManager.getInstance(this).registerReceiver(clientStateReceiver, commandFilter);

            commandFilter = new IntentFilter();
            commandFilter.addAction("us.bridanix.android.adm1.clearFlashSuccessful");
            LocalBroadcastManager.getInstance(this).registerReceiver(clearFlashReceiver, commandFilter);
        }

        if (NuvoApplication.getInstance().hasLyriqSources())
        {
            sourceNameHandler.register(this);
        }
        return currentView;
    }

    /**
     * Slides the panel in by pushing innerContent right by one panel width and zeroing the popup
     * container's margins, then hides the volume dialog. Animation is on only for touch, and is
     * turned off again after twice its duration so later layout changes are not animated. When the
     * panel is already shifted, this only turns animation off. Lyriq without sources never opens
     * the panel.
     */
    public void showRightPanel(boolean fromTouch)
    {
        if (NuvoApplication.getInstance().isLyriq() && !NuvoApplication.getInstance().hasLyriqSources())
        {
            return;
        }

        LayoutAnimator animator = LayoutAnimator.create();
        if (isPanelShifted())
        {
            animator.disable(dashboardLayout);
        }
        else
        {
            if (fromTouch)
            {
                animator.enable(dashboardLayout);
            }
            else
            {
                animator.disable(dashboardLayout);
            }
            ViewGroup.MarginLayoutParams layoutParams;

            int width = (int) getResources().getDimension(R.dimen.tablet_portrait_dashboard_width);
            layoutParams = (ViewGroup.MarginLayoutParams) innerContent.getLayoutParams();
            layoutParams.setMargins(width, 0, -width, 0);
            innerContent.setLayoutParams(layoutParams);

            layoutParams = (ViewGroup.MarginLayoutParams) popupContainer.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            popupContainer.setLayoutParams(layoutParams);

            rightPanelOpen = true;

            Intent intent = new Intent();
            intent.setAction("nuvo.hideVolumeDialog");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            if (fromTouch)
            {
                innerContent.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        animator.disable(dashboardLayout);
                    }
                }, animator.getDuration(dashboardLayout) * 2L);
            }
        }
    }

    public void showDashboardPanel(boolean fromTouch)
    {
        animateDashboardPanel(fromTouch, false);
    }

    /**
     * Reverses showRightPanel: innerContent goes back to zero margins and the popup container back
     * to -width and +width. When delayed is set, the call runs again 250 ms later without the
     * delay.
     */
    public void animateDashboardPanel(final boolean fromTouch, boolean delayed)
    {
        if (delayed)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    animateDashboardPanel(fromTouch, false);
                }
            }, 250);
            return;
        }

        final LayoutAnimator animator = LayoutAnimator.create();
        if (isPanelShifted())
        {
            if (fromTouch)
            {
                animator.enable(dashboardLayout);
            }
            else
            {
                animator.disable(dashboardLayout);
            }

            // Zero out offsets
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) innerContent.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            innerContent.setLayoutParams(layoutParams);

            int width = (int) getResources().getDimension(R.dimen.tablet_portrait_dashboard_width);
            layoutParams = (ViewGroup.MarginLayoutParams) popupContainer.getLayoutParams();
            layoutParams.setMargins(-width, 0, width, 0);
            popupContainer.setLayoutParams(layoutParams);

            rightPanelOpen = false;

            Intent intent = new Intent();
            intent.setAction("nuvo.hideVolumeDialog");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            if (fromTouch)
            {
                innerContent.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        animator.disable(dashboardLayout);
                    }
                }, animator.getDuration(dashboardLayout) * 2L);
            }
        }
        else
        {
            animator.disable(dashboardLayout);
        }
    }

    /**
     * The open state is read from the layout rather than rightPanelOpen: any positive left margin
     * on innerContent means shifted. innerContent must be bound.
     */
    public boolean isPanelShifted()
    {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) innerContent.getLayoutParams();
        return layoutParams.leftMargin > 0;
    }

    /**
     * Pauses the poll timer so setup time is not counted; onActivityResult under code 2005 resumes
     * it.
     */
    public void startSetup()
    {
        // pause connection polling while setup runs
        connectionPoller.pauseTimer();

        NuvoApplication.getInstance().getMasterZone();
        SetupActivity.start(this, 2005, null, null);
    }

    /**
     * When isLyriq(), a password saved for the last MAC starts discovery again. The auth-failed
     * receiver is unregistered, then registered, so repeated resumes keep one registration.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (NuvoApplication.getInstance().isLyriq())
        {
            SharedPreferences prefs = getSharedPreferences("SystemPasswordPreferences", MODE_PRIVATE);
            String mac = prefs.getString("LastMACAddressKey", "");
            String key = prefs.getString("SystemPasswordKey" + mac, "");
            lastMacAddress = mac;
            if (!key.equals(""))
            {
                NuvoApplication.getInstance().getAdmServiceClient().discover();
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("us.bridanix.android.adm1.clientState.authFailed");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(authFailedReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(authFailedReceiver, filter);
        }
    }

    /**
     * While any of the three drag receivers is receiving, dispatchTouchEvent skips gesture
     * handling.
     */
    private final DragAndDropReceiver<MusicSelectionList.MusicSelectionDragAndDropIntent> musicSelectionDragDrop = new DragAndDropReceiver<>("MusicSelection_DragAndDrop");
    private final DragAndDropReceiver<DragAndDropSource.DragAndDropIntent> tabWheelDragDrop = new DragAndDropReceiver<>("TabWheel.dragSource");

    public ImageView getBackgroundImage()
    {
        return backgroundImage;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (NuvoApplication.getInstance().isLyriq())
        {
            // if we are lyriq don't add the menu
            return false;
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);

        // The debug item is hidden in release builds.
        MenuItem debugMenuItem = menu.findItem(R.id.menu_item_debug);
        if (NuvoApplication.getInstance().isReleaseBuild())
        {
            debugMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return MenuHandler.handleMenuItem(this, item.getItemId());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (NuvoApplication.getInstance().isLyriq())
        {
            // if it is lyriq we ignore the menu completely
            return false;
        }
        // Now playing is offered only while some group has media.
        MenuItem nowPlaying = menu.findItem(R.id.menu_item_now_playing);
        if (nowPlaying != null)
        {
            GroupManager manager = NuvoApplication.getInstance().getServiceClient().getGroupManager();
            boolean included = false;
            for (ZoneGroup group : manager.getNodes())
            {
                if (group.hasMedia())
                {
                    included = true;
                    break;
                }
            }
            nowPlaying.setVisible(included);
        }
        return true;
    }

    /**
     * Copies the new intent's data onto the current intent and re-runs the permission-driven
     * start.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        getIntent().setData(intent.getData());

        ensureStoragePermission();

        if (NuvoApplication.getInstance().isLyriq())
        {
            if (admHeader != null)
            {
                admHeader.updateHomeButton();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An instance that is not the task root finishes at once, so only the root dashboard runs.
        if (!isTaskRoot())
        {
            finish();
            return;
        }

        setContentView(R.layout.dashboard_main);

        // These handlers take effect only through dispatchTouchEvent, which feeds the detector on
        // tablets.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                if (rightPanelOpen)
                {
                    // A confirmed tap to the right of the open panel closes it.
                    int width = (int) getResources().getDimension(R.dimen.tablet_portrait_dashboard_width);
                    if (e.getX() > width)
                    {
                        showDashboardPanel(true);

                        // We consume the tap event
                        return true;
                    }
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY)
            {
                if (NuvoApplication.getInstance().isLyriq() && !NuvoApplication.getInstance().hasLyriqSources())
                {
                    return super.onFling(downEvent, moveEvent, velocityX, velocityY);
                }

                int currentOrientation = getResources().getConfiguration().orientation;
                // distanceToX holds the vertical distance; more than 200 pixels makes the fling
                // count as vertical and it is ignored.
                int distanceToX = (int) Math.abs(moveEvent.getY() - downEvent.getY());

                if (Configuration.ORIENTATION_PORTRAIT == currentOrientation)
                {
                    int requiredMinimumSwipeDistance = 120;
                    if (distanceToX < 200)
                    {
                        // Example: down at x 100 and up at x 300, with 50 pixels of vertical
                        // travel and velocity 1000. The 200-pixel left-to-right move exceeds 120,
                        // so the panel opens; the mirror swipe closes it. Landscape flings are
                        // ignored.
                        if ((downEvent.getX() - moveEvent.getX()) > requiredMinimumSwipeDistance &&
                                Math.abs(velocityX) > 600)
                        {
                            showDashboardPanel(true);
                            return true;
                        }
                        else if ((moveEvent.getX() - downEvent.getX()) > requiredMinimumSwipeDistance &&
                                Math.abs(velocityX) > 600)
                        {
                            showRightPanel(true);
                            return true;
                        }
                    }
                }
                return super.onFling(downEvent, moveEvent, velocityX, velocityY);
            }
        });

        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

        LayoutInflater inflater = LayoutInflater.from(this);
        dashboardLayout = (ViewGroup) inflater.inflate(R.layout.dashboard, viewFlipper, false);

        dashboardLayout.setBackgroundResource(R.drawable.background_fade);

        if ((NuvoApplication.getInstance().isLyriq() && NuvoApplication.getInstance().isTablet()))
        {
            controlBumper = dashboardLayout.findViewById(R.id.lyriq_tablet_portrait_control_bumper);
            controlView = dashboardLayout.findViewById(R.id.lyriq_tablet_portrait_control_view);

            setupControlBumper();
        }

        if (NuvoApplication.getInstance().isLyriq())
        {
            LinearLayout headerWrapper = (LinearLayout) dashboardLayout.findViewById(R.id.header_wrapper);
            admHeader = new AdmHeader(viewFlipper.getContext())
            {
                @Override
                public void onSettingsClicked()
                {
                    SettingsActivity.start(DashboardActivity.this, 0);
                }
            };
            headerWrapper.addView(admHeader, 0);

            View divider = new View(this);
            divider.setBackgroundColor(NuvoApplication.getInstance().isLyriq() ? getResources().getColor(R.color.lyriq_separator_line_color) : 0);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.lyriq_separator_line_thickness));
            headerWrapper.addView(divider, lp);
        }
        else
        {
            View dashboardSeparatorLine = dashboardLayout.findViewById(R.id.dashboard_separator_line);
            View nowPlayingSeparatorLine = dashboardLayout.findViewById(R.id.now_playing_separator_line);

            if (dashboardSeparatorLine != null)
            {
                ((ViewGroup) dashboardSeparatorLine.getParent()).removeView(dashboardSeparatorLine);
            }

            if (nowPlayingSeparatorLine != null)
            {
                ((ViewGroup) nowPlayingSeparatorLine.getParent()).removeView(nowPlayingSeparatorLine);
            }
        }

        // Children are added at their DashboardPage ordinals. The placeholder page exists only on
        // Lyriq phones, the only case that shows it.
        viewFlipper.addView(dashboardLayout, DashboardPage.DASHBOARD.ordinal());
        viewFlipper.addView(new ConnectionLayout(this), DashboardPage.CONNECTING.ordinal());
        viewFlipper.addView(new ConnectionLayout(this, R.string.setup_no_wifi_title,
                R.string.setup_no_wifi_info, true, true), DashboardPage.CONNECTION_PROBLEM.ordinal());
        viewFlipper.addView(new View(this), DashboardPage.API_VERSION.ordinal());
        if (!NuvoApplication.getInstance().isTablet() && NuvoApplication.getInstance().isLyriq())
        {
            View analogView = new View(this);
            viewFlipper.addView(analogView, DashboardPage.LYRIQ_PHONE_ANALOG.ordinal());
        }

        // When isLyriq(), the standard dashboard fragment is replaced by AdmSourceHolder and the
        // toolbar fragment is hidden.
        if (NuvoApplication.getInstance().isLyriq())
        {
            FragmentManager fragMan = getSupportFragmentManager();
            FragmentTransaction fragTran = fragMan.beginTransaction();
            fragTran.remove(fragMan.findFragmentById(R.id.dashboard));
            Fragment f = fragMan.findFragmentById(R.id.toolbar_fragment);
            if (f != null)
            {
                fragTran.hide(f);
            }
            fragTran.add(R.id.dashboard_container, new AdmSourceHolder());

            fragTran.commit();
        }

        // Starts the flow: the permission result leads to checkSetupAndStart and polling, and the
        // connecting page shows in the meantime.
        ensureStoragePermission();

        showConnectingPage();

        IntentFilter filter = new IntentFilter("nuvo.language.changed");
        // Registered only here and dropped in dismissInputWindow, unlike the receivers tied to
        // pages.
        LocalBroadcastManager.getInstance(this).registerReceiver(languageReceiver, filter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first closes the open panel. innerContent is null when the dashboard page is not
        // bound, and back then falls through.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (innerContent != null)
            {
                if (isPanelShifted())
                {
                    showDashboardPanel(true);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Gesture handling runs only on tablets, off the connecting page and outside drags. A
     * recognized gesture is passed down as ACTION_CANCEL so children drop the touch they started.
     * While the panel is open, touches to the right of it are swallowed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
       if (!NuvoApplication.getInstance().isTablet())
       {
           return super.dispatchTouchEvent(event);
       }

       if (isConnectingPage())
       {
           return super.dispatchTouchEvent(event);
       }

        if (dashboardDragDrop.isReceiving())
        {
            return super.dispatchTouchEvent(event);
        }

        if (musicSelectionDragDrop.isReceiving())
        {
            return super.dispatchTouchEvent(event);
        }

        if (tabWheelDragDrop.isReceiving())
        {
            return super.dispatchTouchEvent(event);
        }

        if (gestureDetector.onTouchEvent(event))
        {
            event.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(event);
            return true;
        }

        if (rightPanelOpen)
        {
            int width = (int) getResources().getDimension(R.dimen.tablet_portrait_dashboard_width);
            if (event.getX() > width)
            {
                // Consume this event
                return true;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    private boolean isConnectingPage()
    {
        return showPage(DashboardPage.CONNECTING);
    }
}

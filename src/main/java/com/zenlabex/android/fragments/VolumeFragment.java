/*
 * Shows a volume bar for whatever the host activity names (a zone, a zone group, or the selected
 * Lyriq source), and hides it 3000 ms after the last interaction unless the bar is pinned.
 * Broadcasts, group changes and lifecycle callbacks all lead to refreshVolume. It drops every
 * listener, updates the caption, and binds either one zone straight to the seek bar or several
 * zones through a VolumeDialog, then listens again. Seek bar, plus/minus buttons and dialog
 * callbacks each restart the hide timer. Most methods cast the activity to VolumeHost without
 * checking, so hosts must implement it.
 */
package com.zenlabex.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.DashboardActivity;
import com.zenlabex.android.ui.VolumeToggleSeekBar;
import com.zenlabex.android.ui.widgets.VolumeDialog;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import us.bridanix.android.adm1.AdmRepoPacketReceiver;
import us.bridanix.android.adm1.SourceInfo;
import us.bridanix.android.adm1.ZoneInfo;

public class VolumeFragment extends BaseZoneFragment implements VolumeDialog.VolumeListener {
    private static final String TAG = LogUtils.tagFor(VolumeFragment.class);

    /**
     * Carries only the delayed hide runnable and runs it on the looper of the thread that
     * constructed the fragment.
     */
    private Handler handler = new Handler();

    private ViewGroup volumeContainer;
    private TextView volumeCaption;
    /**
     * Null when the bound target has one zone or none, and non-null only when several zones share
     * the bar. Code throughout branches on this to decide whether input goes to the dialog or to
     * the seek bar alone.
     */
    private VolumeDialog volumeDialog;
    private VolumeToggleSeekBar volumeControl;

    /**
     * Registered only on tablets, in onActivityCreated, and unregistered in onRelease.
     */
    private final BroadcastReceiver hideVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (volumeDialog != null) {
                volumeDialog.dismiss();
            }
        }
    };

    /**
     * Registered only for DashboardActivity hosts, whose onResume skips refreshVolume. A missing
     * extra reads as false and stops all listening.
     */
    private final BroadcastReceiver dashboardVisibleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("dashboard.visible", false)) {
                refreshVolume();
            } else {
                unregisterReceivers();
            }
        }
    };

    /**
     * The same instance is passed to adjustProgress in adjustVolume. Its two fields are per
     * listener and reset at every touch start.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new VolumeToggleSeekBar.OnVolumeSeekListener() {
        // Progress when the current touch began; a locked drag snaps back to it.
        private int startProgress;
        // Set when a large user jump only opened the dialog. While it is set, further progress is
        // reverted and the stop handler's commit is skipped.
        private boolean progressLocked = false;

        @Override
        public void onProgressStep(SeekBar seekBar, int seekTo, int approxValue) {
            if (volumeDialog != null) {
                // In Lyriq mode the dialog gets no mute button, and a mute that was on is cleared
                // in the dialog and passed on as off.
                boolean showMuteButton = !NuvoApplication.getInstance().isLyriqMode();
                boolean muteButtonToggle = volumeControl.isToggled();

                // The bar's own toggle is cleared before the dialog appears; its earlier state is
                // kept in muteButtonToggle for the dialog.
                volumeControl.setToggled(false);
                volumeDialog.showAt(((VolumeHost) getActivity()).getVolumeRect());
                if (muteButtonToggle && NuvoApplication.getInstance().isLyriqMode()) {
                    volumeDialog.setMuted(false);
                    muteButtonToggle = false;
                }

                volumeDialog.adjustVolumes(showMuteButton, approxValue, muteButtonToggle);
            }

            // The step reaches the seek bar whether or not a dialog exists, after any dialog has
            // been adjusted.
            volumeControl.applyVolume(true, seekTo, true);
            scheduleHide();
        }

        @Override
        public void onToggled(SeekBar seekBar, boolean toggle) {
            // With a dialog the mute state goes to the dialog only; without one the bar applies it
            // itself.
            if (volumeDialog != null) {
                volumeDialog.showAt(((VolumeHost) getActivity()).getVolumeRect());
                volumeDialog.setMuted(toggle);
            } else {
                volumeControl.applyToggle(toggle);
            }

            scheduleHide();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Example: a touch starts at 30 with the dialog hidden. A jump to 55 gives delta 25 >
            // 10, so the dialog opens and the bar snaps back to 30. A move to 35 gives delta 5 and
            // is handled as a normal change.
            int progressDelta = Math.abs(progress - startProgress);

            // a large jump while the dialog is hidden only opens the dialog
            if (fromUser && volumeDialog != null && !volumeDialog.isShowing() && progressDelta > 10) {
                volumeDialog.showAt(((VolumeHost) getActivity()).getVolumeRect());
                this.progressLocked = true;
            }

            if (this.progressLocked) {
                // Calling setProgress here re-enters this method with fromUser false, so the lock
                // branch only repeats with the same value.
                seekBar.setProgress(startProgress);
            } else {
                super.onProgressChanged(seekBar, progress, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            super.onStartTrackingTouch(seekBar);

            // Opens the bracket that onStopTrackingTouch closes with endTracking and
            // endSeekTracking; adjustVolume uses the same pair.
            volumeControl.saveProgress();
            if (volumeDialog != null) {
                volumeDialog.beginSeekTracking();
            }

            // Read after super, so the anchor is the progress at the moment the finger went down.
            startProgress = seekBar.getProgress();
            progressLocked = false;

            scheduleHide();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A locked drag only opened the dialog, so its value is never committed.
            if (!progressLocked) {
                super.onStopTrackingTouch(seekBar);
            }

            volumeControl.endTracking();
            if (volumeDialog != null) {
                volumeDialog.endSeekTracking();
            }

            progressLocked = false;

            scheduleHide();
        }
    };

    /**
     * Added only in non-Lyriq mode by registerReceivers.
     */
    private final GroupManager.GroupChangeListener groupListener = new GroupManager.GroupChangeListener() {
        @Override
        public void onChanged() {
            refreshVolume();
        }
    };

    private final Runnable hideVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            // The hide runs 3000 ms after it is posted, so it does nothing once getActivity() is null or
            // finishing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (volumeDialog != null) {
                volumeDialog.dismiss();
            }

            // The dialog is always dismissed, but the container is hidden only when the bar is not
            // pinned.
            if (shouldHideVolume()) {
                setContainerVisible(false);
            }
        }
    };

    // we had a selected group available, or the group list changed
    private final BroadcastReceiver groupChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshVolume();
        }
    };

    private final BroadcastReceiver selectedSourceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshVolume();
        }
    };

    /**
     * Lyriq mode only. A null packet or any other service name is ignored. ZonePropertyChanged
     * refreshes only when Source, Power or Name is among the changed properties.
     */
    private final BroadcastReceiver zonesChangedReceiver = new AdmRepoPacketReceiver() {
        @Override
        public void handlePacket(Context context, Intent intent, JSONObject packet) {
            if (packet == null) {
                return;
            }

            String serviceName = getServiceName(packet);

            if (TextUtils.equals(serviceName, "ZonePropertyChanged")) {
                if (hasAnyProperty(packet, new String[]{"Source", "Power", "Name"})) {
                    refreshVolume();
                }
            } else if (TextUtils.equals(serviceName, "ReportZonePropertiesUpdated")) {
                refreshVolume();
            }
        }
    };

    /**
     * Hosts must implement this. getVolumeRect positions the dialog and getVolumeZone supplies the zone
     * or group to bind.
     */
    public interface VolumeHost {
        Rect getVolumeRect();
        Zone getVolumeZone();
    }

    /**
     * Returns the zone title, or an empty string when there is no zone. In Lyriq mode the selected
     * source's names replace it when a source id is selected and the repo finds that source.
     */
    private String getZoneName() {
        Zone z = ((VolumeHost)getActivity()).getVolumeZone();

        String zoneName = z != null ? z.getTitle() : "";

        NuvoApplication app = NuvoApplication.getInstance();

        if (app.isLyriqMode()) {
            String guid = app.getSelectedSourceId();
            if (guid != null) {
                SourceInfo si = app.getAdmClient().getRepo().getSource(guid);
                if (si != null) {
                    zoneName = si.getSourceNames();
                }
            }
        }

        return zoneName;
    }

    /**
     * The dialog receives this fragment as listener so its volume and toggle changes reach
     * onVolumeChanged and onToggleChanged. The bar listens directly only when there is no dialog,
     * so the two never listen at once.
     */
    private void registerReceivers() {
        if (volumeDialog != null) {
            volumeDialog.setListener(this);
            volumeDialog.startListening();
        } else {
            if (volumeControl != null) {
                volumeControl.startListening();
            }
        }

        IntentFilter intentFilter;

        // Which receivers are registered depends on the mode at call time; unregisterReceivers
        // removes both sets regardless.
        if (NuvoApplication.getInstance().isLyriqMode()) {
            intentFilter = new IntentFilter("lyriq.selected_source.changed");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(selectedSourceReceiver, intentFilter);

            intentFilter = new IntentFilter("us.bridanix.android.adm1.zones_changed");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(zonesChangedReceiver, intentFilter);
        } else {
            NuvoApplication.getInstance().getServiceClient().getGroupManager().addListener(groupListener);

            intentFilter = new IntentFilter();
            intentFilter.addAction("nuvo.selected_group.changed");
            intentFilter.addAction("nuvo.selected_group.available");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupChangedReceiver, intentFilter);
        }
    }

    /**
     * Removing first keeps at most one pending hide, so each interaction pushes it back. Example:
     * interactions at 0 ms and 2000 ms hide the bar at 5000 ms.
     */
    private void scheduleHide() {
        handler.removeCallbacks(hideVolumeRunnable);
        handler.postDelayed(hideVolumeRunnable, 3000);
    }

    /**
     * Does nothing when the activity is not a VolumeHost.
     */
    private void refreshVolume() {
        if (!(getActivity() instanceof VolumeHost)) {
            return;
        }

        VolumeHost host = (VolumeHost)getActivity();

        // Listeners are dropped before rebinding and added again afterwards, so registerReceivers
        // sees the new volumeDialog and nothing is registered twice.
        unregisterReceivers();

        // bind to zone and change zone label
        String zoneName = getZoneName();
        if (volumeCaption != null) {
            volumeCaption.setText(zoneName);
        }

        if (NuvoApplication.getInstance().isLyriqMode()) {
            updateLyriqVolume();
        } else {
            updateZoneVolume();
        }

        if (volumeDialog != null) {
            // The dialog may have just been created by the update above, so it is given the
            // fragment on every refresh.
            volumeDialog.setFragment(this);
        }

        registerReceivers();
    }

    /**
     * One zone on the source: no dialog, and the bar sends to that zone id. Several zones: a
     * dialog is reused or created and bound to all of them. No source or no zones: the bar is
     * hidden and the dialog dropped.
     */
    private void updateLyriqVolume() {
        NuvoApplication app = NuvoApplication.getInstance();
        String guid = app.getSelectedSourceId();
        SourceInfo si = app.getAdmClient().getRepo().getSource(guid);
        if ((si != null) && (!si.getZones().isEmpty())) {
            if (si.getZones().size() == 1) {
                // dismiss the dialog and control will pass volume events to main zone
                if (volumeDialog != null) {
                    volumeDialog.dismiss();
                }

                volumeDialog = null;

                // pass volume events to specific zone (dialog not showing)
                String zoneId = si.getZones().get(0).zid;
                volumeControl.setLyriqZoneId(zoneId);
            } else {
                if (volumeDialog == null) {
                    volumeDialog = createVolumeDialog();
                } else {
                    // Only an existing dialog is moved to the host's current rect; a new one is
                    // placed when showAt runs.
                    volumeDialog.positionWindow(((VolumeHost) getActivity()).getVolumeRect());
                }

                volumeDialog.bindLyriqZones(si.getZones());
                // An empty zone id tells the bar the dialog holds a Lyriq selection rather than
                // one zone.
                volumeControl.bindZoneToDialog("", volumeDialog); // binding it without a zone to indicate a Lyriq selection
            }

            setContainerVisible(true);
        } else {
            if (volumeDialog != null) {
                volumeDialog.dismiss();
            }

            volumeDialog = null;

            setContainerVisible(false);
        }
    }

    private void updateZoneVolume() {
        Zone z = ((VolumeHost)getActivity()).getVolumeZone();

        // Flattens the target into the zones to control. A group of several yields all members, a
        // group of one yields that member, an empty group yields nothing, and a plain zone yields
        // itself.
        List<Zone> zones = new ArrayList<>();

        if (z instanceof ZoneGroup) {
            ZoneGroup zg = (ZoneGroup)z;

            if (zg.getZones().size() > 1) {
                zones.addAll(zg.getZones());
            } else if (zg.getZones().size() == 1) {
                zones.add(zg.getZones().get(0));
            }
        } else if (z != null) {
            zones.add(z);
        }

        // Zone.isComplete is checked on the original target, not on the members. Example: a
        // complete group of three creates a dialog, while a complete group of one binds the bar
        // straight to that member's id and state.
        if (!zones.isEmpty() && Zone.isComplete(z)) {
            if (zones.size() == 1) {
                if (volumeDialog != null) {
                    volumeDialog.dismiss();
                }

                this.volumeDialog = null;

                volumeControl.bindZone(zones.get(0).getStatus().zoneId, zones.get(0).getStatus().state);
            } else {
                if (volumeDialog == null) {
                    volumeDialog = createVolumeDialog();
                }

                volumeDialog.bindZones(zones);
                // The bar binds to the group's own zoneId and state; the members go to the dialog.
                volumeControl.bindZoneWithDialog(z.getStatus().zoneId, z.getStatus().state, volumeDialog);
            }

            setContainerVisible(true);
        } else {
            if (volumeDialog != null) {
                volumeDialog.dismiss();
            }

            this.volumeDialog = null;

            setContainerVisible(false);
        }
    }

    /**
     * Removes every listener of both modes. LocalBroadcastManager ignores a receiver that is not
     * registered, so this can run in any state.
     */
    private void unregisterReceivers() {
        if (volumeControl != null) {
            volumeControl.stopListening();
        }

        if (volumeDialog != null) {
            volumeDialog.setListener(null);
            volumeDialog.stopListening();
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(selectedSourceReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zonesChangedReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupChangedReceiver);
        NuvoApplication.getInstance().getServiceClient().getGroupManager().removeListener(groupListener);
    }

    /**
     * Both fragment ids must resolve to fragments with views. The vertical bounds are in screen
     * coordinates. Example: the top view at y=100 with height 200 and the bottom view at y=500
     * give top 300 and bottom 500. The horizontal bounds come from topView's left and right.
     */
    public static Rect getGapRect(android.support.v4.app.FragmentManager activity, int topFragmentId, int bottomFragmentId) {
        View topView = activity.findFragmentById(topFragmentId).getView();

        int[] topViewLocation = new int[2];
        topView.getLocationOnScreen(topViewLocation);

        View bottomView = activity.findFragmentById(bottomFragmentId).getView();
        int[] bottomViewLocation = new int[2];
        bottomView.getLocationOnScreen(bottomViewLocation);

        int top = topViewLocation[1] + topView.getHeight();
        int bottom = bottomViewLocation[1];

        return new Rect(topView.getLeft(), top, topView.getRight(), bottom);
    }

    private void setContainerVisible(boolean visible) {
        // Example: a request to show while the bar is unpinned still yields GONE, so refreshes
        // never reveal an unpinned bar.
        visible = visible & !shouldHideVolume();
        volumeContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Protected hook; subclasses can supply a differently built dialog.
     */
    protected VolumeDialog createVolumeDialog() {
        return new VolumeDialog.Builder(getActivity()).build();
    }

    protected int getLayoutResId() {
        return us.bridanix.android.R.layout.volume_fragment;
    }

    /**
     * Unpinned means the bar is hidden by the timer and by setContainerVisible; subclasses may
     * override this.
     */
    protected boolean shouldHideVolume() {
        return !NuvoApplication.getInstance().isVolumeBarPinned();
    }

    /**
     * Shows the bar even when unpinned; the hide timer started here then hides it again.
     */
    public void showVolume() {
        volumeContainer.setVisibility(View.VISIBLE);
        scheduleHide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);

        volumeContainer = (ViewGroup)rootView.findViewById(us.bridanix.android.R.id.volume_container);

        volumeCaption = (TextView)rootView.findViewById(us.bridanix.android.R.id.volume_caption);

        // wire up the volume seekbar
        volumeControl = (VolumeToggleSeekBar) rootView.findViewById(us.bridanix.android.R.id.volume_control);
        // Every drag, step and toggle from the bar goes through seekBarListener.
        volumeControl.setOnSeekBarChangeListener(seekBarListener);

        // if volume buttons are disabled, remove the volume buttons
        if (!NuvoApplication.getInstance().areVolumeButtonsEnabled()) {
            View volumeMinus = rootView.findViewById(us.bridanix.android.R.id.volume_minus);
            if (volumeMinus != null) {
                ViewGroup parent = (ViewGroup)volumeMinus.getParent();
                parent.removeView(volumeMinus);
            }

            View volumePlus = rootView.findViewById(us.bridanix.android.R.id.volume_plus);
            if (volumePlus != null) {
                ViewGroup parent = (ViewGroup)volumePlus.getParent();
                parent.removeView(volumePlus);
            }
        } else {
            View volumeMinus = rootView.findViewById(us.bridanix.android.R.id.volume_minus);
            if (volumeMinus != null) {
                volumeMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adjustVolume(-2);
                    }
                });
            }

            View volumePlus = rootView.findViewById(us.bridanix.android.R.id.volume_plus);
            if (volumePlus != null) {
                volumePlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adjustVolume(2);
                    }
                });
            }
        }

        // Binds as soon as the views exist. For DashboardActivity hosts, later refreshes come from
        // the dashboard visibility broadcast.
        refreshVolume();

        return rootView;
    }

    /**
     * Dialog callbacks mirror the combined volume onto the bar and keep it visible.
     */
    @Override
    public void onVolumeChanged(int progress) {
        volumeControl.setProgress(progress);

        scheduleHide();
    }

    @Override
    public void onToggleChanged(boolean toggled) {
        volumeControl.setToggled(toggled);

        scheduleHide();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (NuvoApplication.getInstance().isTablet()) {
            IntentFilter intentFilter = new IntentFilter("nuvo.hideVolumeDialog");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(hideVolumeReceiver, intentFilter);
        }

        if (getActivity() instanceof DashboardActivity) {
            IntentFilter dashboardVisibleFilter = new IntentFilter("dashboard.visible.action");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dashboardVisibleReceiver, dashboardVisibleFilter);
        }
    }

    /**
     * This opens the dialog when one exists and wraps the step in begin/end user change calls on
     * both views. adjustProgress reports through seekBarListener, so the seek path above runs.
     */
    public void adjustVolume(int change) {
        // Opens a hidden dialog before stepping, so a button press shows the per-zone view.
        if (volumeDialog != null && !(volumeDialog.isShowing())) {
            volumeDialog.showAt(((VolumeHost) getActivity()).getVolumeRect());
        }

        // Uses the same begin/end bracket as a touch on the seek bar.
        volumeControl.saveProgress();
        if (volumeDialog != null) {
            volumeDialog.beginSeekTracking();
        }

        volumeControl.adjustProgress(change, (VolumeToggleSeekBar.OnVolumeSeekListener) seekBarListener);

        volumeControl.endTracking();
        if (volumeDialog != null) {
            volumeDialog.endSeekTracking();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A dashboard host keeps listening across pauses, because dashboardVisibleReceiver turns
        // listening off. It stops only when the activity is finishing.
        if (!(getActivity() instanceof DashboardActivity)
                || getActivity().isFinishing()) {
            unregisterReceivers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // wait for user to enable dashboard
        if (!(getActivity() instanceof DashboardActivity)) {
            refreshVolume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On tablets the dialog is dismissed on rotation or other config changes.
        if (NuvoApplication.getInstance().isTablet()) {
            if (volumeDialog != null) {
                volumeDialog.dismiss();
            }
        }
    }

    /**
     * Any interaction with the fragment restarts the hide timer.
     */
    @Override
    public void onInteraction() {
        scheduleHide();
    }

    @Override
    protected void onRelease() {
        super.onRelease();

        // The pending hide is cancelled so the runnable cannot fire after release. The two
        // receivers that onActivityCreated registered are removed here.
        unregisterReceivers();

        handler.removeCallbacks(hideVolumeRunnable);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(hideVolumeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dashboardVisibleReceiver);
    }
}

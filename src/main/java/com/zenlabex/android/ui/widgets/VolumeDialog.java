/*
 * Shows a dialog of per-zone volume sliders, one VolumeToggleSeekBar per zone. The bars are built
 * either from Zone objects through bindZones or from ZoneInfo records through bindLyriqZones, and
 * the bound flag records which path ran last. In the ZoneInfo path, zone changes arrive as local
 * broadcasts that zonesReceiver turns into refreshFromZone calls. In the Zone path,
 * RenderingControlEvents from the service hub are matched to bars by player UDN. User input goes
 * through seekBarListener, and every change is reported to the VolumeListener as two aggregates:
 * the highest progress of any bar and whether every bar is toggled. Create the dialog through
 * Builder, bind zones, then call startListening, and call stopListening to detach.
 */
package com.zenlabex.android.ui.widgets;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.VolumeFragment;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.events.upnp.EventSubscription;
import com.zenlabex.android.service.events.upnp.RenderingControlEvent;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.ui.VolumeToggleSeekBar;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ViewUtils;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmRepoPacketReceiver;
import us.bridanix.android.adm1.AdmRequestFactory;
import us.bridanix.android.adm1.ZoneInfo;

public class VolumeDialog extends Dialog {
    private static final String TAG = LogUtils.tagFor(VolumeDialog.class);
    private VolumeFragment fragment;
    private VolumeListener listener;
    /**
     * One bar per zone row currently in the container, in display order. Both rebuild methods
     * clear this list together with the container, so the two stay in step. Every aggregate and id
     * lookup scans this list.
     */
    private ArrayList<VolumeToggleSeekBar> seekBars = new ArrayList<>();
    /**
     * True after bindLyriqZones and false after bindZones; startListening reads it to choose
     * broadcasts or hub events as the update source.
     */
    private boolean bound = false;
    /**
     * ZoneInfo records from the last bindLyriqZones call; setMuted takes their zid values to
     * address its mute request.
     */
    private Collection<ZoneInfo> zones;
    private final ServiceClient.CommandListener commandListener = new ServiceClient.CommandListener() {
        @Override
        public void onEvent(Event event) {

            if (!(event instanceof RenderingControlEvent)) {
                return;
            }
            RenderingControlEvent renderingControlEvent = (RenderingControlEvent) event;
            // Events carry a player UDN, which is compared with each bar's zone id; events for a
            // zone with no bar are dropped here.
            VolumeToggleSeekBar seekBar = findSeekBar(renderingControlEvent.getPlayerUdn());

            if (seekBar == null) {

                return;
            }

            // A suppressed bar keeps its current position instead of taking the remote value. The
            // listener is still notified below, so the aggregate readings are recomputed either
            // way.
            if (!seekBar.isSuppressed()) {
                if (renderingControlEvent.hasMute()) {
                    seekBar.setToggled(renderingControlEvent.isMuted());
                }

                if (renderingControlEvent.hasVolume()) {
                    seekBar.setProgress(renderingControlEvent.getVolume());
                }
            }

            if (renderingControlEvent.hasMute()) {
                notifyToggled();
            }

            if (renderingControlEvent.hasVolume()) {
                notifyVolume();
            }
        }
    };

    private final BroadcastReceiver zonesReceiver = new AdmRepoPacketReceiver() {
        private void onVolumeAdjusted(final JSONObject json) {
            // A packet without a ZID key yields a null id set, which makes updateSeekBars refresh
            // every bar; only volume is refreshed, never mute.
            final Collection<String> zIds = json.has("ZID") ? getZoneIds(json) : null;
            updateSeekBars(zIds, true, false);

        }

        private void onZonePropertyChanged(final JSONObject json) {
            // Only packets that touch Volume or Mute refresh bars. Each flag limits which of the
            // two values refreshFromZone reloads and which listener callback fires.
            final boolean hasFV = hasProperty(json, "Volume");
            final boolean hasFM = hasProperty(json, "Mute");

            if (hasFV || hasFM) {
                updateSeekBars(getZoneIds(json), hasFV, hasFM);
            }
        }

        @Override
        public void handlePacket(final Context context, final Intent intent, final JSONObject json) {
            if (json == null) {
                return;
            }

            final String service = getServiceName(json);
            // VolumeAdjusted and SetVolumeMult share one handler; packets with any other service
            // name are ignored.
            if (TextUtils.equals("ZonePropertyChanged", service)) {
                onZonePropertyChanged(json);
            } else if (TextUtils.equals("VolumeAdjusted", service) ||
                    TextUtils.equals("SetVolumeMult", service)) {
                onVolumeAdjusted(json);
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new VolumeToggleSeekBar.OnVolumeSeekListener() {

        // Each step is applied at once by calling applyVolume with true for both flags, and the
        // listener then gets the new maximum across all bars.
        @Override
        public void onProgressStep(final SeekBar seekBar, final int progress, final int delta) {
            ((VolumeToggleSeekBar) seekBar).applyVolume(true, progress, true);
            notifyVolume();
        }

        @Override
        public void onToggled(final SeekBar seekBar, final boolean isChecked) {
            ((VolumeToggleSeekBar) seekBar).applyToggle(isChecked);
            notifyToggled();
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            super.onStartTrackingTouch(seekBar);

            // Snapshots every bar, not only the touched one, at the start of a gesture;
            // onStopTrackingTouch mirrors this through endSeekTracking.
            beginSeekTracking();
            ((VolumeToggleSeekBar) seekBar).saveProgress();
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            super.onStopTrackingTouch(seekBar);
            final VolumeToggleSeekBar toggleBar = (VolumeToggleSeekBar) seekBar;

            toggleBar.endTracking();
            endSeekTracking();
        }
    };

    public VolumeDialog(Context context) {
        this(context, R.style.Dialog_GroupVolume);
    }

    public VolumeDialog(Context context, int theme) {
        super(context, theme);
        // Outside touches are delivered to this window so that dispatchTouchEvent can dismiss on
        // them. When isLyriqBuild is false, dimming is cleared. Otherwise dimming is added only on
        // tablets, and the dim amount is set to 0.2 in both cases.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        if (!NuvoApplication.getInstance().isLyriqBuild()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        else {
            if (NuvoApplication.getInstance().isTablet()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.dimAmount = 0.2f;
            getWindow().setAttributes(params);
        }
    }

    /**
     * Linear scan that returns the first bar whose zone id equals the argument, or null. It serves
     * both incoming events and the check, during binding, that the existing bars still match the
     * zones.
     */
    private VolumeToggleSeekBar findSeekBar(final String zId) {
        for (final VolumeToggleSeekBar seekBar : seekBars) {
            if (seekBar.getZoneId().equals(zId)) {
                return seekBar;
            }
        }

        return null;
    }

    /**
     * Makes a single button press behave like a whole drag: all bars are snapshotted, the target
     * bar steps by delta through the seek listener so the usual apply and notify run, and then
     * tracking ends.
     */
    private void adjustVolume(final int delta, final VolumeToggleSeekBar seekBar) {
        // BEGIN TRACK TOUCH
        beginSeekTracking();
        seekBar.saveProgress();

        // PERFORM CHANGED
        seekBar.adjustProgress(delta, (VolumeToggleSeekBar.OnVolumeSeekListener) seekBarListener);

        // END TRACK TOUCH
        seekBar.endTracking();
        endSeekTracking();
    }

    private void addZoneView(final ViewGroup layout, final Zone zone) {
        final ViewGroup zoneView = (ViewGroup) getLayoutInflater().inflate(R.layout.volume_fragment, null);
        // Builds where isLyriqBuild is false get no plus and minus buttons; they are removed from
        // the inflated row, so only the slider and caption remain.
        if (!NuvoApplication.getInstance().isLyriqBuild()) {
            View minus = zoneView.findViewById(R.id.volume_minus);
            View plus = zoneView.findViewById(R.id.volume_plus);
            if (minus != null) {
                ((ViewGroup) minus.getParent()).removeView(minus);
            }
            if (plus != null) {
                ((ViewGroup) plus.getParent()).removeView(plus);
            }
        }
        final VolumeToggleSeekBar seekBar = (VolumeToggleSeekBar) zoneView.findViewById(R.id.volume_control);
        // Bars use a 0 to 100 range, and adjustVolumes clamps into this range through getMax.
        seekBar.setMax(100);
        seekBar.bindZone(zone.getStatus().zoneId, zone.getStatus().state);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        seekBars.add(seekBar);

        final TextView label = (TextView) zoneView.findViewById(R.id.volume_caption);
        label.setText(zone.getTitle());

        layout.addView(zoneView);
    }

    private void addLyriqZoneView(final ViewGroup layout, final ZoneInfo zInfo) {
        final ViewGroup zoneView = (ViewGroup) getLayoutInflater().inflate(R.layout.volume_fragment, null);
        final VolumeToggleSeekBar seekBar = (VolumeToggleSeekBar) zoneView.findViewById(R.id.volume_control);
        seekBar.setMax(100);
        seekBar.setLyriqZoneId(zInfo.zid);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        seekBars.add(seekBar);

        final TextView label = (TextView) zoneView.findViewById(R.id.volume_caption);
        label.setText(zInfo.name);
        
        View minus = zoneView.findViewById(R.id.volume_minus);
        if (minus != null) {
            minus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each press moves the bar by 2 steps of the 0 to 100 range, down here and up
                    // on the plus button.
                    adjustVolume(-2, seekBar);
                }
            });
        }
        
        View plus = zoneView.findViewById(R.id.volume_plus);
        if (plus != null) {
            plus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adjustVolume(2, seekBar);
                }
            });
        }

        layout.addView(zoneView);
    }

    /**
     * A null id collection means every bar: each one is refreshed with both flags as given, and
     * both listener callbacks fire once per bar. Otherwise only bars whose zone id is in the
     * collection are refreshed, and only the callbacks for the refreshed properties fire. Example:
     * ids {A} with updateVolume true and updateMute false refresh only bar A and call notifyVolume
     * once.
     */
    private void updateSeekBars(final Collection<String> forZoneIds, final boolean updateVolume, final boolean updateMute) {

        if (forZoneIds == null) {
            for (final VolumeToggleSeekBar seekBar : seekBars) {
                seekBar.refreshFromZone(updateVolume, updateMute);
                notifyToggled();
                notifyVolume();
            }

            return;
        }

        for (final VolumeToggleSeekBar seekBar : seekBars) {
            if (forZoneIds.contains(seekBar.getZoneId())) {
                seekBar.refreshFromZone(updateVolume, updateMute);
                if (updateMute) {
                    notifyToggled();
                }
                if (updateVolume) {
                    notifyVolume();
                }
            }
        }
    }

    private void rebuildZoneViews(final Collection<Zone> zones) {
        final ViewGroup layout = (ViewGroup) findViewById(R.id.controller_volume_container);
        layout.removeAllViews();
        seekBars.clear();

        for (Zone zone : zones) {
            // Zones that fail Zone.isComplete get no bar. The bar count can then be lower than
            // zones.size(), and bindZones compares those two counts when it decides whether to
            // rebuild.
            if (!Zone.isComplete(zone)) {
                continue;
            }

            addZoneView(layout, zone);
        }

        // Widths are applied now only while the dialog is showing; otherwise showAt applies them
        // just before it is shown.
        if (isShowing()) {
            refreshSeekBars();
        }
    }

    /**
     * Stops at the first bar that is not toggled. With no bars the result is true. Example:
     * toggled, not toggled, toggled gives false after checking two bars.
     */
    private boolean allToggled() {
        boolean all = true;
        int index = 0;

        while (all && index < seekBars.size()) {
            all = seekBars.get(index).isToggled();
            index++;
        }

        return all;
    }

    /**
     * Highest progress among all bars, or 0 when there are none. Example: bars at 30, 55 and 10
     * report 55.
     */
    private int maxProgress() {
        int max = 0;

        for (final VolumeToggleSeekBar seekBar : seekBars) {
            max = Math.max(max, seekBar.getProgress());
        }

        return max;
    }

    private void notifyToggled() {
        if (listener != null) {
            listener.onToggleChanged(allToggled());
        }
    }

    private void notifyVolume() {
        if (listener != null) {
            listener.onVolumeChanged(maxProgress());
        }
    }

    private void refreshSeekBars() {
        for (final VolumeToggleSeekBar seekBar : seekBars) {
            seekBar.applyLayoutWidth();
        }
    }

    public Collection<VolumeToggleSeekBar> getSeekBars() {
        // A new list is returned, so adding to or removing from it leaves the dialog's own bar
        // list unchanged.
        return new ArrayList<>(seekBars);
    }

    public void positionWindow(final Rect bounds) {
        final WindowManager.LayoutParams params = getWindow().getAttributes();

        params.x = bounds.left;
        params.y = bounds.top;
        params.width = bounds.width();
        params.height = bounds.height();
        params.gravity = NuvoApplication.getInstance().isTablet() ? Gravity.TOP | Gravity.LEFT : Gravity.TOP;
        params.alpha = 1.0f;

        getWindow().setAttributes(params);
    }

    public void setFragment(final VolumeFragment fragment) {
        this.fragment = fragment;
    }

    public void setListener(final VolumeListener listener) {
        this.listener = listener;
    }

    public void rebuildLyriqZoneViews(final Collection<ZoneInfo> zones) {
        final ViewGroup layout = (ViewGroup) findViewById(R.id.controller_volume_container);
        layout.removeAllViews();
        seekBars.clear();

        for (ZoneInfo zoneInfo : zones) {
            // Unlike rebuildZoneViews, every ZoneInfo gets a bar, with no completeness filter.
            addLyriqZoneView(layout, zoneInfo);
        }

        if (isShowing()) {
            refreshSeekBars();
        }
    }

    public void setMuted(boolean mute) {
        // When isLyriqConnected is true, one request sets Mute on all bound zone ids at once, and
        // the bars are only updated locally through setToggled. Otherwise each bar's applyToggle
        // handles the change on its own.
        if (NuvoApplication.getInstance().isLyriqConnected()) {
            final Collection<String> zIds = new ArrayList<>();
            for (final ZoneInfo zone : zones) {
                zIds.add(zone.zid);
            }
            Map<String, Object> propMap = new HashMap<>();
            propMap.put("Mute", mute);
            Request request = AdmRequestFactory.createZonePropertyRequest(zIds.toArray(new String[zIds.size()]), propMap);
            NuvoApplication.getInstance().getAdmClient().sendRequest(request);
            for (final VolumeToggleSeekBar seekBar : seekBars) {
                seekBar.setToggled(mute);
            }
        }
        else {
            for (final VolumeToggleSeekBar seekBar : seekBars) {
                seekBar.applyToggle(mute);
            }
        }
    }

    public void adjustVolumes(final boolean closeSuppressed, final int delta, final boolean notifyListeners) {
        for (final VolumeToggleSeekBar seekBar : seekBars) {
            // Shifts every bar by delta and clamps the result to 0..getMax(). Example: progress 97
            // with delta 5 gives min(100, 102) = 100; progress 3 with delta -5 gives max(0, -2) =
            // 0.
            final int next = Math.max(0, seekBar.getProgress() + delta);

            seekBar.applyVolume(closeSuppressed, Math.min(seekBar.getMax(), next), notifyListeners);
        }

    }

    public void startListening() {
        // The broadcast path registers for the zones_changed action and then does an immediate
        // refresh of volume and mute on every bar. The other path sends one player-event trigger
        // request per bar, each subscribed through commandListener. Only bars that exist now are
        // started, so bind zones before calling this.
        if (bound) {
            IntentFilter filter = new IntentFilter("us.bridanix.android.adm1.zones_changed");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(zonesReceiver, filter);
            for (VolumeToggleSeekBar seekBar : seekBars) {
                seekBar.startListening();
            }
            updateSeekBars(null, true, true);
        }
        else {
            NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();

            hub.addListener(commandListener);
            for (VolumeToggleSeekBar seekBar : seekBars) {
                seekBar.startListening();
                Request request = hub.getRequestFactory().triggerPlayerEventsRequest(seekBar.getZoneId(), seekBar.getInstance());

                hub.addCallback(request, new EventSubscription.SubscriptionListener(commandListener));
                hub.sendRequest(request);
            }
        }
    }

    public void showAt(final Rect anchor) {
        // The window is repositioned only when an anchor is given; widths are always reapplied
        // before the dialog is shown.
        if (anchor != null) {
            positionWindow(anchor);
        }

        refreshSeekBars();
        super.show();
    }

    public void bindLyriqZones(Collection<ZoneInfo> zones) {
        bound = true;
        // Null is treated as an empty collection, so existing bars are cleared by a rebuild to an
        // empty container.
        if (zones == null) {
            zones = new ArrayList<>();
        }
        this.zones = zones;
        // A count change rebuilds. With equal counts, it rebuilds as soon as any zone has no bar
        // with its id.
        if (seekBars.size() == zones.size()) {
            for (final ZoneInfo zone : zones) {
                if (findSeekBar(zone.zid) == null) {
                    rebuildLyriqZoneViews(zones);
                    return;
                }
            }
        }
        else {
            rebuildLyriqZoneViews(zones);
        }
    }

    public void beginSeekTracking() {
        for (final VolumeToggleSeekBar seekBar : seekBars) {
            seekBar.saveProgress();
        }
    }


    public void bindZones(final Collection<Zone> zones) {
        bound = false;
        // Unlike bindLyriqZones, a null collection returns early and leaves the current bars as
        // they are.
        if (zones == null) {
            return;
        }

        if (seekBars.size() == zones.size()) {
            for (final Zone zone : zones) {
                if (findSeekBar(zone.getConfig().zoneId) == null) {
                    rebuildZoneViews(zones);
                    return;
                }
            }
        } else {
            rebuildZoneViews(zones);
        }
    }

    public void endSeekTracking() {
        for (final VolumeToggleSeekBar seekBar : seekBars) {
            seekBar.endTracking();
        }
    }

    // touches inside the fragment's view are forwarded to it; touches outside the dialog dismiss it
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        final Fragment hostFragment = fragment;
        final View fragmentView = hostFragment != null ? hostFragment.getView() : null;
        final Rect fragmentBounds = fragmentView != null ? ViewUtils.getScreenBounds(fragmentView) : new Rect();
        final Rect dialogBounds = ViewUtils.getScreenBounds(getWindow().getDecorView());
        final int rawX = (int) event.getRawX();
        final int rawY = (int) event.getRawY();

        if (fragmentBounds.contains(rawX, rawY)) {
            final MotionEvent toFragment = MotionEvent.obtain(event);
            // The copy is shifted by the offset between the dialog's decor view and the fragment
            // view, so its coordinates fall in the frame the fragment view expects. The copy is
            // recycled after dispatch, and the original event is left untouched.
            final Point offset = ViewUtils.offsetBetween(getWindow().getDecorView(), fragmentView);

            toFragment.offsetLocation(offset.x, offset.y);
            fragmentView.dispatchTouchEvent(toFragment);
            toFragment.recycle();

            return true;
        }
        else if (!dialogBounds.contains(rawX, rawY) && event.getAction() == MotionEvent.ACTION_DOWN) {
            dismiss();

            return true;
        } else if (fragmentView == null) {
            dismiss();

            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    public void stopListening() {
        // Detaches both update sources whichever path startListening took.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(zonesReceiver);
        NuvoApplication.getInstance().getServiceHub().removeListener(commandListener);
        for (VolumeToggleSeekBar seekBar : seekBars) {
            seekBar.stopListening();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Hardware volume keys go to the fragment's activity, so the activity handles them while
        // the dialog has focus; setFragment must have been called first.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return fragment.getActivity().onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return fragment.getActivity().onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void setContentView(final int layoutId) {
        // The layout must contain a controller_scroll_view of type GoodScrollView, because every
        // scroll is reported to the listener as user interaction.
        super.setContentView(layoutId);

        ((GoodScrollView) findViewById(R.id.controller_scroll_view)).setOnScrollListener(new GoodScrollView.OnScrollListener() {
            @Override
            public void onScrolled(final int oldX, final int oldY, final int newX, final int newY) {
                if (listener != null) {
                    listener.onInteraction();
                }
            }
        });
    }

    /**
     * onVolumeChanged receives maxProgress() and onToggleChanged receives allToggled(), both after
     * any bar change; onInteraction fires on scrolling.
     */
    public interface VolumeListener {
        public void onVolumeChanged(int newVolume);

        public void onToggleChanged(boolean allToggled);

        public void onInteraction();
    }

    public static class Builder {
        private Context context;

        public Builder(final Context context) {
            this.context = context;
        }

        public VolumeDialog build() {
            // Uses the default group-volume theme and the volume_dialog layout. The scroll hookup
            // in setContentView and the container lookups in both rebuild methods need that layout
            // to be present.
            final VolumeDialog dialog = new VolumeDialog(context);

            dialog.setContentView(R.layout.volume_dialog);

            return dialog;
        }
    }
    
}

/*
 * Supplies playback position for the selected group's zone to registered PositionListeners.
 * PollTask asks the service for the position every 10000 ms, and the response lets
 * InterpolationTask extrapolate the position once per second in between. onEvent, which refresh
 * and the group-change broadcast also reach, reads track duration and transport state to choose
 * between polling, a single request, or stopping. All timers run on a main-looper Handler, and
 * pendingRequest keeps at most one position request outstanding. register and unregister attach
 * and detach the broadcast receiver and the service listener.
 */
package com.zenlabex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.PlaybackPositionEvent;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.utils.DurationUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;

import java.util.HashSet;

public class MediaPositionPoller implements ServiceClient.CommandListener, ServiceClient.ResponseCallback {

    /**
     * On a selected-group change it drops all timers and the pending request for the old zone,
     * then re-evaluates against the new one.
     */
    class GroupChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopTimers();
            refresh();
        }
    }

    /**
     * Base for self-rescheduling runnables: subclasses call start at the end of run to repeat, and
     * running stays true until cancel is called.
     */
    abstract class RepeatingTimer implements Runnable {

        private boolean running = false;

        public void cancel() {
            handler.removeCallbacks(this);
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Posts to the main looper after delay ms; each call queues another run without removing
         * earlier ones.
         */
        public void start(long delay) {
            handler.postDelayed(this, delay);
            running = true;
        }
    }

    abstract class InterpolatingTimer extends RepeatingTimer {
        protected long basePosition;
        protected long duration;
        protected long startTime;

        /**
         * Records the wall-clock start and the values that run extrapolates from.
         */
        public void startInterpolation(long delay, long msCurPosition, long msRemaining) {

            startTime = System.currentTimeMillis();
            basePosition = msCurPosition;
            duration = msRemaining;

            start(delay);
        }
    }

    /**
     * Each run sends a position request that asks for interpolation, then schedules the next run
     * 10000 ms later; startPollTimer makes the first run synchronously.
     */
    class PollTask extends RepeatingTimer {

        @Override
        public void run() {
            requestPosition(true);
            start(10000);
        }
    }


    class InterpolationTask extends InterpolatingTimer {

        // Advances the last known position by the whole seconds elapsed, capped at the remaining time
        @Override
        public void run() {

            long msCurPosition = basePosition;
            long msRemaining = duration;
            long tmp = System.currentTimeMillis();
            long elapsed = (tmp - this.startTime) / 1000;

            // Caps the advance at the remaining time: with remaining 1 and elapsed 3, the position
            // gains 1 and remaining becomes 0.
            if (msRemaining < elapsed) {
                msCurPosition += msRemaining;
                msRemaining = 0;
            } else {
                msCurPosition += elapsed;
                msRemaining -= elapsed;
            }

            // Passing null sends the update to every listener with directRequest false.
            notifyListeners(msCurPosition, msRemaining, null);

            start(1000);
        }

    }

    /**
     * directRequest is true only when notifyListener targets one listener.
     */
    public interface PositionListener {

        public void onPosition(long msCurrentPosition, long msRemaining, long msTotal, String elapsedTime, String remainingTime,
                String totalTime, boolean directRequest);
    }

    private static final String TAG = LogUtils.tagFor(MediaPositionPoller.class);

    /**
     * The single outstanding request. requestPosition sets it, and onResponse, onError and
     * stopTimers clear it.
     */
    private Request pendingRequest;

    /**
     * Makes repeated register or unregister calls no-ops.
     */
    private boolean running;


    /**
     * Every timer and resetTask runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * notifyListeners iterates over a copy, so a listener may remove itself during its callback.
     */
    private final HashSet<PositionListener> listeners = new HashSet<PositionListener>();

    private final BroadcastReceiver receiver = new GroupChangeReceiver();

    private final RepeatingTimer pollTask = new PollTask();

    private final InterpolatingTimer interpolationTask = new InterpolationTask();

    /**
     * When run, restarts polling only if the zone is complete and playing.
     */
    private final Runnable resetTask = new Runnable() {

        @Override
        public void run() {
            Zone zone = currentZone();
            if (!Zone.isComplete(zone)) {
                return;
            }

            if (zone.getTransportState() == PlaybackState.PLAYING) {
                startPollTimer();
            }
        }
    };

    MediaPositionPoller() {
    }

    public void addListener(PositionListener l) {
        listeners.add(l);

        refresh();
    }

    /**
     * May return null when no group matches the selected id; callers check it with isComplete or a
     * null test.
     */
    private Zone currentZone() {
        NuvoApplication app = NuvoApplication.getInstance();
        NuvoServiceClient serviceHub = app.getServiceHub();
        String zoneId = app.getSelectedGroupId();
        return serviceHub.getGroupManager().findNodeByName(zoneId);
    }

    private void notifyListeners(long msCurPosition, long msRemaining, PositionListener pl) {
        // The total is derived rather than fetched. With position 0 and remaining 0 all three
        // strings stay "--:--"; with 60000 and 30000 the total is 90000 and all three are
        // formatted.
        long msTotal = msCurPosition + msRemaining;
        String currentPos = "--:--";
        String remainingTime = "--:--";
        String totalTime = "--:--";

        if (msTotal > 0) {
            currentPos = DurationUtils.formatDuration(msCurPosition).toString();
            remainingTime = DurationUtils.formatNegativeDuration(msRemaining).toString();
            totalTime = DurationUtils.formatDuration(msTotal).toString();
        }

        if (pl == null) {
            for (PositionListener l : new HashSet<PositionListener>(listeners)) {
                l.onPosition(msCurPosition, msRemaining, msTotal, currentPos, remainingTime, totalTime, false);
            }
        } else {
            pl.onPosition(msCurPosition, msRemaining, msTotal, currentPos, remainingTime, totalTime, true);
        }
    }

    /**
     * Does nothing while a request is outstanding or the zone is incomplete. The flag travels in
     * the request bundle so onResponse knows whether to start interpolation.
     */
    private void requestPosition(boolean bStartInterpolation) {
        if (pendingRequest != null) {
            return;
        }

        Zone zone = currentZone();
        if (!Zone.isComplete(zone)) {
            return;
        }

        NuvoApplication app = NuvoApplication.getInstance();
        NuvoServiceClient serviceHub = app.getServiceHub();
        Request request = serviceHub.getRequestFactory().positionRequest(zone.getStatus().zoneId,
                zone.getStatus().state);

        request.getBundle().putBoolean("mediaPositionPoller.startInterpolation",
                bStartInterpolation);

        serviceHub.addCallback(request, this);
        serviceHub.sendRequest(request);

        pendingRequest = request;
    }

    /**
     * Does nothing when polling is already running. Otherwise it cancels interpolation and runs
     * one poll straight away, which sends a request and schedules the next poll.
     */
    private void startPollTimer() {
        if (!pollTask.isRunning()) {

            if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                String message = "Stopping poll timer... listeners=" + listeners;
            }

            interpolationTask.cancel();
            pollTask.run();
        }
    }

    /**
     * Cancels both timers, detaches this callback from any outstanding request and forgets it so a
     * new one can be sent, and drops any scheduled resetTask.
     */
    final void stopTimers() {
        if(interpolationTask.isRunning()) {
            if(LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                String message = "Stopping interpolation timer... listeners=" + listeners;
            }
            interpolationTask.cancel();
        }

        if (pollTask.isRunning()) {
            if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                String message = "Stopping poll timer... listeners=" + listeners;
            }

            pollTask.cancel();
        }

        if (pendingRequest != null) {
            if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                String message = "Cancelling pending request: " + pendingRequest;
            }

            NuvoServiceClient serviceHub = NuvoApplication.getInstance()
                    .getServiceHub();
            serviceHub.removeCallback(pendingRequest);
            pendingRequest = null;
        }

        handler.removeCallbacks(resetTask);
    }

    /**
     * Sends directRequest true to one listener only; the int arguments widen to long.
     */
    public void notifyListener(int msCurPosition, int msRemaining, PositionListener pl) {
        notifyListeners(msCurPosition, msRemaining, pl);
    }

    /**
     * Clearing the request lets the next poll send again; no retry happens here.
     */
    @Override
    public void onError() {
        pendingRequest = null;
    }

    @Override
    public void onResponse(Response response) {
        pendingRequest = null;

        if (response instanceof PlaybackPositionEvent) {
            PlaybackPositionEvent event = (PlaybackPositionEvent) response;
            long msCurPosition = event.getPosition();
            // For example, duration 200000 and position 50000 give 150000 remaining.
            long msRemaining = event.getDuration() - msCurPosition;

            notifyListeners(event.getPosition(), msRemaining, null);

            if (response.getOriginalRequestBundle().getBoolean(
                    "mediaPositionPoller.startInterpolation", false)) {

                // At the end of a track (position above 0, remaining 0) polling restarts at once
                // instead of interpolating; run can send because pendingRequest was cleared above.
                if (event.getPosition() > 0 && msRemaining == 0) {
                    pollTask.cancel();
                    pollTask.run();
                } else {
                    interpolationTask.cancel();
                    interpolationTask.startInterpolation(1000, msCurPosition, msRemaining);
                }
            }
        } else {
            // Any other response blanks the display, and if polling is active a new request is
            // sent immediately.
            notifyListeners(0, 0, null);

            if(pollTask.isRunning()) {
                requestPosition(true);
            }
        }

    }

    /**
     * A null event skips the key filter in onEvent, forcing a full re-evaluation.
     */
    public void refresh() {
        onEvent(null);
    }

    /**
     * The serviceClient may be null, in which case only the group-change broadcast and direct
     * calls trigger refreshes.
     */
    void register(Context context, NuvoServiceClient serviceClient) {
        if (running) {
            return;
        }

        IntentFilter filterUp = new IntentFilter();
        filterUp.addAction("nuvo.selected_group.changed");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filterUp);

        if (serviceClient != null) {
            serviceClient.addListener(this);
        }

        running = true;
    }

    @Override
    public void onEvent(Event response) {
        Zone zone = currentZone();
        if (null == zone) {
            return;
        }

        String namespaceAv = Zone.composeKey(
                "urn:upnp-org:serviceId:AVTransport", "CurrentTrackDuration");
        String namespaceAvTransportState = Zone.composeKey(
                "urn:upnp-org:serviceId:AVTransport", "TransportState");

        // A real event is acted on only when it changes this zone's track duration or transport
        // state.
        if (response != null) {
            if (!UpnpEvent.matchesAnyKey(response, zone, namespaceAv,
                    namespaceAvTransportState)) {
                return;
            }
        }

        String duration = zone.getTrackDuration();
        PlaybackState transport = zone.getTransportState();
        // An empty duration is treated as nothing playable: timers stop and listeners are zeroed.
        if (!TextUtils.isEmpty(duration)) {
            switch (transport) {
            case PLAYING:
                // Polls only while at least one listener is registered.
                if (listeners.size() > 0) {
                    startPollTimer();
                } else {
                    stopTimers();
                }
                break;
            // When paused or stopped, a single request without interpolation shows the frozen
            // position.
            case PAUSED_PLAYBACK:
            case STOPPED:
                stopTimers();
                requestPosition(false);
                break;
            case TRANSITIONING:
                // Stops without notifying, so listeners keep their last values while the zone is
                // transitioning.
                stopTimers();
                break;
            default:
                stopTimers();
                notifyListeners(0, 0, null);
                break;
            }
        } else {
            stopTimers();
            notifyListeners(0, 0, null);
        }
    }

    /**
     * With zeroize set, listeners are also sent 0/0 so they show the placeholders.
     */
    public void reset(boolean zeroize) {
        stopTimers();

        if (zeroize) {
            notifyListeners(0, 0, null);
        }
    }

    /**
     * Removing the last listener stops the timers but leaves the receiver and service listener
     * registered.
     */
    public void removeListener(PositionListener l) {
        listeners.remove(l);

        if (listeners.isEmpty()) {
            stopTimers();
        }
    }

    /**
     * Has no guard: each call queues another resetTask, and stopTimers removes all queued ones.
     */
    public void scheduleStart() {
        handler.postDelayed(resetTask, 5000);
    }

    void unregister(Context context, NuvoServiceClient serviceClient) {
        if (!running) {
            return;
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

        if (serviceClient != null) {
            serviceClient.removeListener(this);
        }

        // Listeners are cleared before reset(true), so the zero update that follows reaches no
        // one.
        listeners.clear();

        reset(true);

        running = false;
    }
}

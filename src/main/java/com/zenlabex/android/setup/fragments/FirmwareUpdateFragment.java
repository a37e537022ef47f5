/*
 * Runs a player's firmware update from a setup step in two phases: download, then install. For a
 * forced update, onActivityCreated reads the zone's effective channel URL setting and then posts a
 * JSON-RPC download command to the zone over HTTP. Otherwise the phase comes from the update state
 * passed in the arguments. During download, an UpdatePoller runnable on the shared Handler keeps
 * requesting the zone's update state. Once the phase is INSTALL, an InstallCountdown runnable
 * takes over and ticks a 300-step bar once per second. Hub device events mark the install complete
 * or restart its timeout, and the UpdateListener taken from the step state hears of success or
 * failure.
 */
package com.zenlabex.android.setup.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.service.property.StringProperty;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.DeviceFoundEvent;
import com.zenlabex.android.service.events.upnp.DeviceRemovedEvent;
import com.zenlabex.android.service.events.upnp.DeviceUpdatedEvent;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.events.upnp.UpdateStateEvent;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.UpdateState;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneKey;
import com.zenlabex.android.zones.ZoneUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.android.R;

public class FirmwareUpdateFragment extends SetupStepFragment implements ServiceClient.CommandListener {
    private static final String TAG = LogUtils.tagFor(FirmwareUpdateFragment.class);
    /**
     * Bound to the looper of the thread that constructs the fragment. Every runnable and every
     * view update that leaves a callback goes through it, including errors from the AsyncTask
     * worker threads.
     */
    private Handler handler = new Handler();
    /**
     * Set only by onEvent, when the active target zone reports update state NONE. InstallCountdown
     * reads it on each tick, and showInstallProgress resets it to false whenever it creates a new
     * countdown.
     */
    private boolean installComplete = false;
    /**
     * When true, the fragment triggers both download and install over HTTP itself and tracks the
     * phase in updateState, instead of reading the phase from the zone.
     */
    private boolean forcedUpdate;

    //Views
    private TextView titleView;
    private TextView messageView;
    private TextView statusView;
    private View progressSection;
    private ProgressBar progressBar;
    private Zone targetZone;

    /**
     * Non-null while the download phase is running. showInstallProgress and showError set it to
     * null. onPause leaves it set, so onResume can tell which phase to resume.
     */
    private UpdatePoller poller;
    /**
     * Non-null while the install phase is running. It is cleared on success, on timeout and in
     * showError.
     */
    private InstallCountdown countdown;
    /**
     * Starts from the ordinal stored in the arguments and is forced to DOWNLOAD for forced
     * updates. handleDownloadState switches it to INSTALL once every byte has been received.
     */
    private Zone.UpdateState updateState;

    /**
     * The step state, cast in onActivityCreated. It is null-checked before each use.
     */
    private UpdateListener listener;

    private int getLayoutId() {
        return R.layout.setup_player_firmware_update;
    }

    public FirmwareUpdateFragment() {
    }

    /**
     * Browses one settings path on the zone. If the first cursor row parses to a StringProperty,
     * its value becomes the channel URL for the download. Any other outcome shows the error
     * screen: a transport error, an empty or null cursor, or a property that is not a string.
     */
    private void queryChannelUrl() {
        ZoneKey zoneKey = targetZone.getConfig();
        final NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();
        // Query the current channel url property
        final com.zenlabex.android.service.Request request = hub.getRequestFactory().browseRequest(zoneKey.zoneId,
                "settings:/system/firmwareUpdateLocal/effectiveChannelUrl", false, new BrowseContext());
        hub.addCallback(request, new com.zenlabex.android.service.client.ServiceClient.ResponseCallback() {
            @Override
            public void onError() {
                showError();
            }

            @Override
            public void onResponse(com.zenlabex.android.service.Response response) {
                if (response instanceof BrowseResponse) {
                    BrowseResponse browseResponse = (BrowseResponse) response;
                    QueryResponseEntry entry = null;
                    // Only the first row is read, and the cursor is closed whether or not it had a
                    // row.
                    Cursor cursor = browseResponse.queryCursor(NuvoApplication.getInstance());
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            entry = new QueryResponseEntry(cursor);
                        }
                        cursor.close();
                    }
                    if (entry != null) {
                        Property entryProperty = QueryFactory.create(entry);
                        if (entryProperty instanceof StringProperty) {
                            String channelUrl = ((StringProperty) entryProperty).getValue();
                            triggerDownload(channelUrl);
                            // The early return keeps the showError below from running once a
                            // string value was found.
                            return;
                        }
                    }
                }
                showError();
            }
        });
        hub.sendRequest(request);
    }

    /**
     * Called from every onResume. It sends a single update state request with a callback suited to
     * the current phase, then shows that phase's screen. Any phase other than DOWNLOAD or INSTALL
     * matches no case and does nothing.
     */
    private void startUpdate() {
        switch (updateState) {
            case DOWNLOAD:
                // Download phase: the progress is a byte percentage, so the bar's maximum is set
                // to 100 before each update.
                subscribeStatus(new ServiceClient.ResponseCallback() {

                    @Override
                    public void onError() {}

                    @Override
                    public void onResponse(Response response) {
                        if (response instanceof ErrorEvent) {
                            showError();
                        }
                        else if (response instanceof UpdateStateEvent) {
                            String state = ((UpdateStateEvent)response).getUpdateState();
                            try {
                                UpdateState updateState = new UpdateState(state);
                                progressSection.setVisibility(View.VISIBLE);
                                progressBar.setMax(100);
                                updateProgress(updateState);
                            } catch (JSONException e) {
                                // an unparsable update state is ignored
                            }
                        }
                    }
                });
                showDownloadProgress();
                break;
            case INSTALL:
                // Install phase: the bar's maximum is not changed here. It stays at the value set
                // by showInstallProgress, which runs right after this subscription is sent.
                subscribeStatus(new ServiceClient.ResponseCallback() {

                    @Override
                    public void onError() {}

                    @Override
                    public void onResponse(Response response) {
                        if (response instanceof ErrorEvent) {
                            showError();
                        }
                        else if (response instanceof UpdateStateEvent) {
                            String state = ((UpdateStateEvent)response).getUpdateState();
                            try {
                                UpdateState updateState = new UpdateState(state);
                                updateProgress(updateState);
                            } catch (JSONException e) {
                                // an unparsable update state is ignored
                            }
                        }
                    }
                });
                // Passing false keeps an existing countdown's start time, so leaving and returning
                // to the fragment does not extend the install timeout.
                showInstallProgress(false);
                break;
        }
    }

    /**
     * Cancels both pending runnables and clears them, so that onResume cannot resume either phase after
     * an error.
     */
    private void showError() {
        titleView.setText(R.string.setup_firmware_update_error_title);
        messageView.setText(R.string.setup_firmware_update_error_message);
        messageView.setGravity(Gravity.CENTER);

        progressSection.setVisibility(View.GONE);
        if (poller != null)
            handler.removeCallbacks(poller);
        poller = null;
        if (countdown != null)
            handler.removeCallbacks(countdown);
        countdown = null;

        // Every failure path ends here with onUpdateFinished, including the install timeout and
        // failed HTTP commands.
        if (listener != null)
            listener.onUpdateFinished();
    }

    /**
     * postRequest runs on AsyncTask worker threads, so it reports failures through here and the
     * views are touched only from the handler's looper.
     */
    private void showErrorOnUiThread() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showError();
            }
        });
    }

    /**
     * An existing poller has its queued post removed before it is posted again, so only one
     * instance of it is scheduled. A new poller repeats every 4000 ms.
     */
    private void showDownloadProgress() {
        titleView.setText(R.string.setup_firmware_update_progress_title);
        messageView.setText(R.string.setup_firmware_update_progress_message);
        messageView.setGravity(Gravity.LEFT);
        statusView.setText(R.string.setup_firmware_update_status_downloading);
        progressSection.setVisibility(View.VISIBLE);

        if (poller == null)
            poller = new UpdatePoller(4000);
        else
            handler.removeCallbacks(poller);
        // post rather than postDelayed, so the first status request goes out at once.
        handler.post(poller);
    }

    /**
     * Sends the firmwareUpgrade JSON-RPC command on a background thread, because postRequest
     * blocks on the network. handleDownloadState calls this after switching the phase to INSTALL.
     */
    private void triggerInstall(){
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                String command = "{\"jsonrpc\":\"2.0\", \"method\":\"firmwareUpgrade\", \"id\":48,\"params\":{}}";
                postRequest("http://%s/api/master", command, "Trigger install");
                return null;
            }
        }.execute();
    }

    // Polls the zone's update state until the install phase is reached
    private class UpdatePoller implements Runnable {
        final long intervalMs;
        /**
         * True while a status request is outstanding. Each callback path clears it before
         * scheduling the next run.
         */
        boolean started = false;
        UpdatePoller(long intervalMs) {
            this.intervalMs = intervalMs;
        }

        @Override
        public void run() {
            // A run that arrives while a request is pending does nothing; the pending request's
            // callback reschedules the poller.
            if (!started) {
                subscribeStatus(new ServiceClient.ResponseCallback() {
                    @Override

                    public void onError() {
                        // Clears the flag and polls again after the interval.
                        started = false;
                        handler.postDelayed(UpdatePoller.this, intervalMs);
                    }

                    @Override
                    public void onResponse(Response response) {
                        // An ErrorEvent that reports no error is ignored, and the phase check
                        // below still runs.
                        if (response instanceof ErrorEvent) {
                            if (((ErrorEvent)response).hasError())
                                showError();
                        }
                        else if (response instanceof UpdateStateEvent) {
                            String state = ((UpdateStateEvent)response).getUpdateState();
                            handleDownloadState(state);
                        }

                        // For a forced update the fragment's own phase decides, because
                        // handleDownloadState sets it. Otherwise the zone's reported state is
                        // read. Example: forced, size 1000 and received 1000 give INSTALL, so
                        // polling stops and the countdown starts.
                        Zone.UpdateState updateState = forcedUpdate ? FirmwareUpdateFragment.this.updateState : targetZone.fetchUpdateState().state;
                        if (updateState == Zone.UpdateState.INSTALL) {
                            showInstallProgress(false);
                        } else {
                            started = false;
                            handler.postDelayed(UpdatePoller.this, intervalMs);
                        }
                    }
                });

                // Marks the request outstanding until one of its callbacks clears the flag.
                started = true;
            }
        }
    }

    // Ticks the install progress until the zone reports completion or the timeout passes
    private class InstallCountdown implements Runnable {
        final long timeoutMs;
        final long tickMs;
        /**
         * Public so that showInstallProgress can restart the timeout when the device is found
         * again.
         */
        public long startTime;

        InstallCountdown(long timeoutMs, long tickMs) {
            this.timeoutMs = timeoutMs;
            this.tickMs = tickMs;
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            // Progress is the number of whole seconds elapsed. Example: 90500 ms gives 90 on the
            // 300-step bar, which matches the 5-minute timeout set by showInstallProgress.
            long passedTime = System.currentTimeMillis() - startTime;
            long sec = passedTime / 1000;
            setProgress((int)sec);
            // installComplete is set from DeviceUpdatedEvent in onEvent when the active zone
            // reports state NONE.
            if (installComplete) {
                titleView.setText(R.string.setup_firmware_update_installed_title);
                messageView.setText(R.string.setup_firmware_update_installed_message);
                messageView.setGravity(Gravity.CENTER);
                progressSection.setVisibility(View.GONE);

                // Cleared before the listener is notified, so onResume will not repost the
                // countdown. Removing the hub listener stops any further device events from
                // reaching this fragment.
                countdown = null;
                if (listener != null)
                    listener.onInstalled(targetZone);
                NuvoApplication.getInstance().getServiceHub().removeListener(FirmwareUpdateFragment.this);
                return;
            }
            // Checked after the completion test, so an install that completes on the last tick
            // still counts as success.
            if (passedTime > timeoutMs) {
                countdown = null;
                showError();
                return;
            }

            // Reschedules itself every tickMs until one of the two exits above is taken.
            handler.postDelayed(this, tickMs);
        }
    }

    /**
     * Stops download polling and shows the install screen with a bar from 0 to 300. A new
     * countdown (5-minute timeout, 1-second tick) is made only when none exists, and only then is
     * installComplete reset. An existing countdown is unscheduled and reposted, and its start time
     * is reset only when restart is true.
     */
    private void showInstallProgress(boolean restart) {
        if (poller != null)
            handler.removeCallbacks(poller);
        poller = null;

        titleView.setText(R.string.setup_firmware_update_progress_title);
        messageView.setText(R.string.setup_firmware_update_progress_message);
        messageView.setGravity(Gravity.LEFT);
        statusView.setText(R.string.setup_firmware_update_status_updating);
        progressSection.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setMax(300);

        if (countdown == null) {
            installComplete = false;
            countdown = new InstallCountdown(5 * 60 * 1000, 1000);
        }
        else{
            handler.removeCallbacks(countdown);
            if(restart){
                countdown.startTime = System.currentTimeMillis();
            }
        }
        handler.post(countdown);
    }

    /**
     * Sends one update state request for the target zone with the given callback. It does not
     * repeat on its own, which is why UpdatePoller reschedules itself.
     */
    private void subscribeStatus(ServiceClient.ResponseCallback callback) {
        ZoneKey zoneKey = targetZone.getConfig();
        final NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();
        final com.zenlabex.android.service.Request request = hub.getRequestFactory().updateStateRequest(zoneKey.zoneId);
        hub.addCallback(request, callback);
        hub.sendRequest(request);
    }

    private void updateProgress(UpdateState updateState) {
        // A size of 0 is skipped, which avoids dividing by zero.
        if (updateState != null && updateState.updateSize != 0) {
            // Multiplying before dividing keeps integer precision: 250 received of 1000 gives
            // 25000 / 1000 = 25.
            int progress = (int)((updateState.updateReceived * 100) / updateState.updateSize);
            setProgress(progress);
        }
    }

    /**
     * method is a format string whose %s receives host:port, and data becomes the POST body. The
     * call blocks, so it runs only inside AsyncTasks. A non-ok result.status, an IO failure or
     * malformed JSON each show the error screen through the handler.
     */
    private void postRequest(String method, String data, String msg) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // The zone's HTTP port is a setting (Java system property) that defaults to HTTP's 80.
            URL url = new URL(String.format(method, targetZone.getHost() + ":" + Integer.getInteger("zone.httpPort", 80)));
            connection = (HttpURLConnection)url.openConnection();
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Content-Length is taken from the encoded byte count rather than the string length.
            byte[] dataBytes = data.getBytes();
            connection.setRequestProperty("Content-Length", Integer.toString(dataBytes.length));
            out = connection.getOutputStream();
            out.write(dataBytes);
            out.close();
            // Nulled after closing, so the finally block does not close the stream a second time.
            out = null;
            in = connection.getInputStream();
            in = new BufferedInputStream(in);
            Reader reader = new InputStreamReader(in);
            StringBuffer result = new StringBuffer();
            char buf[] = new char[256];
            int read = 0;
            // read returns -1 at the end of the stream; the loop also stops on a count of 0.
            while ((read = reader.read(buf, 0, buf.length)) > 0) {
                result.append(buf, 0, read);
            }
            String response = result.toString();
            JSONObject root = new JSONObject(response);
            // getJSONObject and getString throw JSONException when result or status is absent, and
            // the catch below treats that as a failure.
            JSONObject errorObj = root.getJSONObject("result");
            String status = errorObj.getString("status");
            if (!status.equals("ok")) {
                showErrorOnUiThread();
            }
        } catch (IOException ex) {
            showErrorOnUiThread();
        } catch (JSONException ex) {
            showErrorOnUiThread();
        } finally {
            if (in != null)
                try { in.close(); } catch (IOException e) {}
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Puts the channel URL into the firmwareDownload params with a fixed path appended, so a
     * channel C becomes C/latest/tlvupdate. The request is posted on a background thread.
     */
    private void triggerDownload(final String channelUrl) {
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                String command = "{\"jsonrpc\":\"2.0\", \"method\":\"firmwareDownload\", \"id\":47, \"params\":{\"url\":\"%s/latest/tlvupdate\"}}";
                command = String.format(command, channelUrl);
                postRequest("http://%s/api/master", command, "Trigger download");
                return null;
            }
        }.execute();
    }

    /**
     * Parses the JSON update state and updates the bar. For a forced update, once received reaches
     * size, it moves the phase to INSTALL and triggers the install. A size of 0 never triggers the
     * install. Unparsable input changes nothing.
     */
    private void handleDownloadState(String data) {
        try {
            UpdateState state = new UpdateState(data);
            updateProgress(state);
            if (forcedUpdate && state.updateSize != 0 && state.updateReceived >= state.updateSize){
                updateState = Zone.UpdateState.INSTALL;
                triggerInstall();
            }
        } catch (final JSONException e) {
            // an unparsable update state is ignored
        }
    }

    private void setProgress(int progress) {
        // progressBar stays null until onActivityCreated binds the views.
        if (progressBar != null)
            progressBar.setProgress(progress);
    }

    /**
     * Stores the phase ordinal and the forced flag in the arguments bundle created by the
     * superclass constructor. onActivityCreated reads both back, so they outlive this constructor.
     */
    public FirmwareUpdateFragment(SetupActivity.SetupFragmentArgs step, Zone zone, Zone.UpdateState updateState, boolean forcedUpdate) {
        super(step, zone);
        if (zone == null) {
            AlertDialogUtils.showAlertDialog(getActivity(), NuvoAlertDialogBuilder.DialogKind.ERROR, "Zone is null");
        }
        // save to args
        getArguments().putInt("param.updateState", updateState.ordinal());
        getArguments().putBoolean("param.forcedUpdate", forcedUpdate);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only pending posts are dropped. The fields stay set, so onResume can resume whichever phase
        // was active.
        if (poller != null)
            handler.removeCallbacks(poller);

        if (countdown != null)
            handler.removeCallbacks(countdown);
    }

    @Override
    public void onResume() {
        // Registers for hub device events, then restarts the current phase's status request and
        // screen. A countdown or poller left set by onPause resumes its phase, and the countdown
        // takes precedence.
        super.onResume();
        NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();
        hub.addListener(this);
        startUpdate();
        if (countdown != null)
            showInstallProgress(false);
        else if (poller != null)
            showDownloadProgress();

    }

    @Override
    protected void onRelease() {
        // Undoes the addListener made in onResume.
        super.onRelease();
        NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();
        hub.removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onEvent(Event event) {
        // Only zone device events are handled, and each branch also requires the event's UDN to
        // match the target zone's id.
        if (ZoneUtils.isZoneDevice(event)) {
            if (event instanceof DeviceRemovedEvent) {
                UpnpEvent upnpEvent = (UpnpEvent)event;
                // When the target device disappears, the install screen is shown without
                // restarting the timeout.
                if (upnpEvent.getUdn().equals(this.targetZone.getConfig().zoneId))
                    showInstallProgress(false);
            }
            else if (event instanceof DeviceFoundEvent) {
                // Runs only when the target zone device is found. The zone is re-resolved and
                // the install timeout starts again.
                String zoneId = ((UpnpEvent)event).getUdn();
                if (zoneId.equals(this.targetZone.getConfig().zoneId)) {
                    // The base class zone is refreshed first, because resolveZone returns that
                    // field.
                    this.zone = NuvoApplication.getInstance().findZone(zoneId);
                    this.targetZone = resolveZone();
                    showInstallProgress(true);
                }

            } else if (event instanceof DeviceUpdatedEvent) {
                UpnpEvent upnpEvent = (UpnpEvent)event;
                if (upnpEvent.getUdn().equals(this.targetZone.getConfig().zoneId)) {
                    // Only an active zone's state is read; an inactive zone leaves installComplete
                    // unchanged.
                    if (this.targetZone.isActive()) {
                        installComplete = (this.targetZone.fetchUpdateState().state == Zone.UpdateState.NONE);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // resolveZone returns the zone found by super.onActivityCreated, so the super call must
        // come first.
        targetZone = resolveZone();
        listener = (UpdateListener)getStepState();
        updateState = Zone.UpdateState.values()[getArguments().getInt("param.updateState")];
        forcedUpdate = getArguments().getBoolean("param.forcedUpdate");
        // Forced updates always start at DOWNLOAD whatever the argument says, and the channel URL
        // lookup starts the download.
        if (forcedUpdate){
            updateState = Zone.UpdateState.DOWNLOAD;
            queryChannelUrl();
        }
        // Views are bound here, before onResume's startUpdate writes to them.
        View view = getView();
        titleView = (TextView)view.findViewById(R.id.title);
        messageView = (TextView)view.findViewById(R.id.message);
        statusView = (TextView)view.findViewById(R.id.status);
        progressSection = view.findViewById(R.id.progress_section);
        progressBar = (ProgressBar)view.findViewById(R.id.progress);
        progressBar.setProgress(0);
    }

    /**
     * Implemented by the step state object. onInstalled is called on success and onUpdateFinished
     * after any error.
     */
    public interface UpdateListener {
        void onInstalled(Zone zone);
        void onUpdateFinished();
    }


}

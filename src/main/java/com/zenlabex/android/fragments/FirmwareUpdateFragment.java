/*
 * Shows firmware-update progress for up to 420 seconds, then reports success or failure.
 * onCreateView picks the version to display and sets up the views, and onActivityCreated keeps the
 * screen on and posts an UpdateCountdown that reruns itself each second. Each tick derives the
 * progress value and remaining minutes from wall-clock time and asks FirmwareUpdateMonitor whether
 * updating has finished; otherwise it sends a device search request and reposts. The countdown
 * stops on success, on timeout, or when onRelease removes the pending post, and countdownTimer is
 * the shared handle that both sides clear.
 */
package com.zenlabex.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlabex.android.debug.check.Assertions;
import com.zenlabex.android.FirmwareUpdateMonitor;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.gateway.Gateway;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.FirmwareUpdateActivity;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.StringUtils;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

public class FirmwareUpdateFragment extends BaseZoneFragment {
    private static final String TAG = LogUtils.tagFor(FirmwareUpdateFragment.class);
    private ProgressBar progressBar;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed the
     * fragment; every tick runs there and touches views.
     */
    private Handler handler = new Handler();
    /**
     * Non-null only while a tick is pending or running; it is cleared by onRelease or when the
     * countdown ends.
     */
    private UpdateCountdown countdownTimer;
    private ImageView statusImage;
    private TextView statusView;
    private TextView titleView;
    private TextView versionView;
    private LinearLayout progressContainer;

    private String firmwareVersion;

    private void setViewVisible(View view, boolean visible)
    {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The instanceof test also rejects null, so views missing from the layout are skipped
     * silently.
     */
    private void setTextIfView(TextView view, CharSequence text)
    {
        if (view instanceof TextView) {
            view.setText(text);
        }
    }

    /**
     * Picks one of three strings by rounded minutes: above 1 uses the plural form, exactly 1 the
     * singular, and below 1 (including 0 and negative values after the deadline) the "less" form.
     * Null leaves the text unchanged.
     */
    private void updateRemainingMinutes(Long minutes)
    {
        if (minutes != null) {
            TextView targetView;
            CharSequence text;
            if (minutes > 1) {
                targetView = statusView;
                text = (CharSequence)StringUtils.getFormattedString(getActivity(),
                        R.string.update_firmware_status_progress_minutes, minutes);
            }
            else if (minutes == 1) {
                targetView = statusView;
                text = (CharSequence)StringUtils.getFormattedString(getActivity(),
                        R.string.update_firmware_status_progress_minute, minutes);
            }
            else if (minutes < 1) {
                targetView = statusView;
                text = (CharSequence)StringUtils.getFormattedString(getActivity(),
                        R.string.update_firmware_status_progress_less, minutes);
            }
            else {
                return;
            }
            setTextIfView(targetView, text);
        }
    }

    /**
     * Assumes the hosting activity is a FirmwareUpdateActivity; any other host throws
     * ClassCastException.
     */
    FirmwareUpdateActivity getFirmwareActivity()
    {
        return (FirmwareUpdateActivity)getActivity();
    }

    public int getLayoutResId()
    {
        return R.layout.firmware_update_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutResId(), container, false);

        // The version comes first from the launching intent's extra; if that is absent or empty,
        // it falls back to the master zone's version, then to a fixed unknown-version string.
        firmwareVersion = getActivity().getIntent().getStringExtra("firmware.version");
        if (TextUtils.isEmpty(firmwareVersion)) {
            NuvoApplication nuvoApp = NuvoApplication.getInstance();
            Zone masterZone = nuvoApp.getServiceHub().getZoneManager().getMasterZone();
            if (masterZone != null) {
                firmwareVersion = masterZone.getFirmwareVersion();
            }
            else {
                firmwareVersion = getString(R.string.setup_firmware_update_unknown_version);
            }
        }

        progressContainer = (LinearLayout)view.findViewById(R.id.firmware_update_containter);
        statusImage = (ImageView)view.findViewById(R.id.firmware_update_image);
        setViewVisible(statusImage, false);
        // Centered while progress is shown; the finished and timeout branches switch it to left
        // alignment next to the status image.
        progressContainer.setGravity(Gravity.CENTER);

        titleView = (TextView)view.findViewById(R.id.firmware_update_title);
        statusView = (TextView)view.findViewById(R.id.firmware_update_status);
        versionView = (TextView)view.findViewById(R.id.firmware_update_version);
        setTextIfView(versionView, StringUtils.getFormattedString(getActivity(),
                R.string.update_firmware_text_version, firmwareVersion));
        setViewVisible(statusView, false);

        progressBar = (ProgressBar)view.findViewById(R.id.firmware_update_progressbar);
        setViewVisible(progressBar, true);
        if (progressBar != null) {
            // 420 matches the countdown length in seconds, because each tick sets the progress to
            // elapsed whole seconds.
            progressBar.setMax(420);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Held on until a tick finds the update finished or timed out.
        getFirmwareActivity().setKeepScreenOn(true);

        LogUtils.isLoggable(TAG, Log.DEBUG);
        // 420,000 ms in total with a 1,000 ms tick; the countdown's start time is taken now, so
        // elapsed time counts from here.
        countdownTimer = new FirmwareUpdateFragment.UpdateCountdown(420 * 1000, 1000);
        // Uses post rather than postDelayed, so the first tick runs as soon as the handler reaches
        // it and sets the initial progress and minutes.
        handler.post(countdownTimer);
    }

    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LogUtils.isLoggable(TAG, Log.DEBUG);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.isLoggable(TAG, Log.DEBUG);
    }

    @Override
    protected void onRelease()
    {
        super.onRelease();
        LogUtils.isLoggable(TAG, Log.DEBUG);
        if (countdownTimer != null) {
            // Stops the pending tick. Only onActivityCreated() creates and posts a new countdown.
            handler.removeCallbacks(countdownTimer);
            countdownTimer = null;
        }
    }

    private class UpdateCountdown implements Runnable {
        final long millisInFuture;
        final long countDownInterval;
        /**
         * Wall-clock start; elapsed time is recomputed from it on each tick, so a late tick does
         * not slow the progress.
         */
        final long startTime;

        UpdateCountdown(long millisInFuture, long countDownInterval)
        {
            this.millisInFuture = millisInFuture;
            this.countDownInterval = countDownInterval;
            startTime = System.currentTimeMillis();
            setTextIfView(titleView, getString(R.string.update_firmware_status_updating));
        }

        @Override
        public void run()
        {
            long startDelta = System.currentTimeMillis() - startTime;

            // Example: 90,500 ms elapsed gives progress 90 of 420.
            setProgress((int)(startDelta / 1000)); // in seconds
            // Example: at 90,000 ms, (420,000 − 90,000) / 60,000 = 5.5, which rounds to 6 and
            // selects the plural string. At 390,000 ms, 0.5 rounds to 1, the singular. At 400,000
            // ms, 0.33 rounds to 0, the "less" string.
            updateRemainingMinutes(Math.round((millisInFuture - startDelta) / 60000.0)); // in minutes

            NuvoApplication app = NuvoApplication.getInstance();
            FirmwareUpdateMonitor monitor = app.getFirmwareUpdateMonitor();
            Assertions.checkNotNull(monitor);
            // The condition stays true on every later tick, so beginUpdate is called again about
            // once a second after the first minute.
            if (startDelta > 60 * 1000) {
                // After one minute of waiting, start checking the components.
                monitor.beginUpdate();
            }

            // Checked before the deadline, so an update found finished on a late tick still shows
            // success.
            if (monitor.hasFinishedUpdating()) {
                LogUtils.isLoggable(TAG, Log.DEBUG);
                getFirmwareActivity().setKeepScreenOn(false);
                setTextIfView(statusView, getString(R.string.update_firmware_status_installed));
                setViewVisible(progressBar, false);
                setViewVisible(statusView, false);
                setViewVisible(statusImage, true);
                statusImage.setImageResource(R.drawable.icon_check);
                progressContainer.setGravity(Gravity.LEFT);
                setTextIfView(titleView, getString(R.string.update_firmware_status_installed));
            } else if (startDelta > this.millisInFuture) {
                LogUtils.isLoggable(TAG, Log.DEBUG);
                setTextIfView(titleView, getString(R.string.update_firmware_status_not_installed));
                setViewVisible(progressBar, false);
                setViewVisible(statusView, false);
                setViewVisible(getView().findViewById(R.id.firmware_update_warning), false);
                getFirmwareActivity().setKeepScreenOn(false);
                setViewVisible(statusImage, true);
                statusImage.setImageResource(R.drawable.icon_warning);
                progressContainer.setGravity(Gravity.LEFT);

                StringBuilder sb = new StringBuilder();
                for (Zone zone: monitor.getZones()) {
                    sb.append(getString(R.string.update_firmware_not_installed_details_component, TextUtils.htmlEncode(zone.getTitle())));
                }
                for (Gateway gateway: monitor.getGateways()) {
                    gateway.getName();
                    final String text = getString(R.string.update_firmware_not_installed_details_gateway);
                    sb.append(getString(R.string.update_firmware_not_installed_details_component, text));
                }
            } else {
                LogUtils.isLoggable(TAG, Log.DEBUG);

                // Pending branch: the repost waits countDownInterval after this tick ends, so
                // ticks drift slightly, while progress and minutes still follow wall-clock time.
                NuvoApplication applicationInstance = NuvoApplication.getInstance();
                NuvoServiceClient nuvoServiceClient = applicationInstance.getServiceHub();

                Request tempReqID = nuvoServiceClient.getRequestFactory().deviceSearchRequest();

                // While the update is pending, every tick relinks the gateway and players with a
                // fresh device search request, roughly once per second.
                nuvoServiceClient.sendRequest(tempReqID);
                // Schedule next run
                handler.postDelayed(this, countDownInterval);
                // Keeps countdownTimer set so onRelease can still remove this pending post.
                return;
            }
            // Reached only on success or timeout. No repost happened, so clearing the handle tells
            // onRelease that nothing is pending.
            countdownTimer = null;
        }
    }
}

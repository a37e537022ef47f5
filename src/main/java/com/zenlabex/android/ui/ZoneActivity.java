/*
 * Maps hardware media and volume keys to commands for the application's selected zone. Play/pause,
 * next and previous become service hub requests built from the zone's transport status. Volume
 * keys change volume by 2 through the volume fragment, repeating every 100 ms while a key is held.
 * Keys fall through to the superclass when there is no service hub or the selected zone is
 * incomplete.
 */
package com.zenlabex.android.ui;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.VolumeFragment;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;

public class ZoneActivity extends NavigationActivity {
	private static final String TAG = LogUtils.tagFor(ZoneActivity.class);

	/**
	 * Step used by the repeat loop, set to 2 or -2 by startVolumeRepeat.
	 */
	private int volumeStep = 0;

	private final Handler repeatHandler = new Handler();

	private final Runnable repeatRunnable = new Runnable(){
		@Override
		public void run() {
			// Reposts itself, so it keeps running until removeCallbacks is called on key-up or
			// when the input window is dismissed.
			applyVolumeChange(volumeStep);
			repeatHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Returns null here, in which case applyVolumeChange does nothing.
	 */
	VolumeFragment getVolumeFragment(){
		return null;
	}

	@Override
	protected void dismissInputWindow() {
		super.dismissInputWindow();
		repeatHandler.removeCallbacks(repeatRunnable);
	}

	private void handleVolumeKey(int step, int keyCode, KeyEvent event){
		// Example: holding volume up gives one step on the first press, and the first repeat
		// starts the 100 ms loop. Later repeats are ignored because the loop is already adjusting
		// volume.
		if (event.getRepeatCount() > 0){
			//First repeat starts the repeat handler
			if(event.getRepeatCount() == 1){
				startVolumeRepeat(keyCode);
			}
			return;
		}
		applyVolumeChange(step);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		if (!NuvoApplication.getInstance().hasServiceHub()) {
			return super.onKeyDown(keyCode, event);
		}
		Zone zone = NuvoApplication.getInstance().getSelectedZone();
		if (!Zone.isComplete(zone)) {
			return super.onKeyDown(keyCode, event);
		}
		NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();

		// Returning true for the keys handled here keeps them from the superclass handling.
		boolean handled = true;
		switch (keyCode){
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				LogUtils.isLoggable(TAG, Log.VERBOSE);
				sendSecondaryZoneCommand(zone, serviceClient);
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				LogUtils.isLoggable(TAG, Log.VERBOSE);
				sendPrimaryZoneCommand(zone, serviceClient);
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				LogUtils.isLoggable(TAG, Log.VERBOSE);
				sendTertiaryZoneCommand(zone, serviceClient);
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				LogUtils.isLoggable(TAG, Log.VERBOSE);
				handleVolumeKey(2, keyCode, event);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				LogUtils.isLoggable(TAG, Log.VERBOSE);
				handleVolumeKey(-2, keyCode, event);
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private void sendTertiaryZoneCommand(Zone zone, NuvoServiceClient serviceClient) {
		AvTransportService avs = zone.getStatus();
		Request prevTrack = serviceClient.getRequestFactory().previousRequest(avs.zoneId, avs.state);
		serviceClient.sendRequest(prevTrack);
	}

	private void sendSecondaryZoneCommand(Zone zone, NuvoServiceClient serviceClient) {
		AvTransportService avs = zone.getStatus();
		Request play = serviceClient.getRequestFactory().togglePauseRequest(avs.zoneId, avs.state);
		serviceClient.sendRequest(play);
	}

	private void sendPrimaryZoneCommand(Zone zone, NuvoServiceClient serviceClient) {
		AvTransportService avs = zone.getStatus();
		Request nextTrack = serviceClient.getRequestFactory().nextRequest(avs.zoneId, avs.state);
		serviceClient.sendRequest(nextTrack);
	}

	private void startVolumeRepeat(int keyCode) {
		switch (keyCode){
			case KeyEvent.KEYCODE_VOLUME_UP:
				volumeStep = 2;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				volumeStep = -2;
				break;
			default:
				return;
		}
		repeatRunnable.run();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		boolean handled = true;
		switch (keyCode){
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Releasing either volume key stops the repeat loop, and the key is still reported
				// as handled.
				repeatHandler.removeCallbacks(repeatRunnable);
				break;
			default:
				handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	private void applyVolumeChange(final int step) {
		final VolumeFragment fragment = getVolumeFragment();
		if (fragment != null){
			fragment.showVolume();
			// On tablets and in Player the fragment adjusts at once. Otherwise the change is
			// posted as a later message on this thread's looper, so it runs after the current key
			// handling returns.
			if (NuvoApplication.getInstance().isTablet() || this instanceof Player){
				fragment.adjustVolume(step);
			}else{
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						fragment.adjustVolume(step);
					}
				});
			}
		}
	}
}

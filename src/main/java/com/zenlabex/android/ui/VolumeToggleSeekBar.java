/*
 * A seek bar that shows and sets one zone's volume, with its toggle state standing for mute. One
 * of two modes is picked by the bind method. Receiver mode follows ADM repository broadcasts and
 * sends changes through the ADM client. Hub mode listens for rendering control events from the
 * service hub and sends changes through it. Outgoing changes go through a debounced VolumeHandler,
 * and while the user is tracking or a change is pending, the suppressed flag makes both incoming
 * paths drop updates so the bar does not jump back. A bind method must run before applyToggle,
 * applyVolume, saveProgress or endTracking, because handler is null until then.
 */
package com.zenlabex.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.client.ServiceClient.CommandListener;
import com.zenlabex.android.service.client.ServiceClient.ResponseCallback;
import com.zenlabex.android.service.events.upnp.EventSubscription;
import com.zenlabex.android.service.events.upnp.RenderingControlEvent;
import com.zenlabex.android.ui.widgets.VolumeDialog;
import com.zenlabex.android.utils.DebouncedDispatcher;
import com.zenlabex.android.utils.LogUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.android.adm1.AdmRepoPacketReceiver;
import us.bridanix.android.adm1.AdmRequestFactory;
import us.bridanix.android.adm1.ZoneInfo;

public class VolumeToggleSeekBar extends ToggleSeekBar {
	
	static {
		LogUtils.tagFor(VolumeToggleSeekBar.class);
	}
	
	private int instanceId;
	
	private String zoneId;
			
	private int originalProgress;
	
	private boolean receiverMode = false;
	
	/**
	 * Set by the handler while tracking or sending and cleared when it goes idle; while true,
	 * incoming zone updates are dropped.
	 */
	private boolean suppressed = false;

	private final CommandListener packetListener = new CommandListener() {

		@Override
		public void onEvent(Event cmd) {
			
			// Only rendering events for this bar's zone UDN apply, and mute and volume are each
			// updated only when the event carries them.
			if (cmd instanceof RenderingControlEvent){
				RenderingControlEvent renderingEvent = (RenderingControlEvent) cmd;
				if (renderingEvent.matchesUdn(zoneId) && !suppressed){
					if (renderingEvent.hasMute()){
						setToggled(renderingEvent.isMuted());
					}
					if (renderingEvent.hasVolume()){
						setProgress(renderingEvent.getVolume());
					}					
				}
			}
		
		}
	};
	
	/**
	 * A debounced value carrying either a volume level or a mute state; the boolean constructor
	 * stores 100 as the level and marks the request as a mute toggle.
	 */
	public static class VolumeRequest extends DebouncedDispatcher.Value{
		public VolumeRequest(int value){
			super(value);
		}
		
		public VolumeRequest(boolean value){
			super(100);
			setToggleValue(value);
		}
		
		@Override
		public void setValue(int value) {
			super.setValue(value);
			toggleSet = false;
		}

		private boolean muted = false;
		
		private boolean toggleSet = false;
		
		public void setToggleValue(boolean value){
			toggleSet = true;
			this.muted = value;
		}
		
		public boolean isMuted(){
			return muted;
		}
		
		public boolean isToggleSet() {
			return toggleSet;
		}
	}
	
	private final BroadcastReceiver zoneReceiver = new AdmRepoPacketReceiver() {

    private void onVolumeAdjusted() {
      refreshFromZone(true, false);
    }

    private void onZonePropertyChanged(JSONObject json) {
      boolean hasVolume = hasProperty(json, "Volume");
      boolean hasMute = hasProperty(json, "Mute");
      if (hasVolume || hasMute) {
        refreshFromZone(hasVolume, hasMute);
      }
    }

    @Override
    public void handlePacket(Context context, Intent intent, JSONObject json) {
      if (suppressed) {
				return;
			}
			if (json != null) {
				String svc = getServiceName(json);
				// A property change refreshes volume and/or mute as hasProperty reports them, and
				// VolumeAdjusted refreshes volume only. A SetVolumeMult packet refreshes volume
				// when its Volume object has a key for this zone. A packet without that object is
				// skipped through the caught JSONException.
				if (TextUtils.equals("ZonePropertyChanged", svc) && isForZone(json, getZoneId())){
          onZonePropertyChanged(json);
				}else if (TextUtils.equals("VolumeAdjusted", svc) && isForZone(json, getZoneId())){
					onVolumeAdjusted();
				}else {
					try {
						if (TextUtils.equals("SetVolumeMult", svc)) {
							JSONObject vols = json.getJSONObject("Volume");
							if (vols.has(getZoneId())) {
								onVolumeAdjusted();
							}
						}
					} catch (JSONException x ) {}
				}
			}
		}
	};
	
  /**
   * Sorts a touch gesture into a tap, a jump or a drag and turns it into volume steps. A tap
   * toggles mute, a jump sends one step of 2 toward the touch, and a drag sends deltas as the
   * thumb moves. Until the gesture is known, the thumb is held at the anchor.
   */
  public static abstract class OnVolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

    private boolean jumped = false;

    private boolean dragged = false;

    private boolean stepSent = false;

    private int smallSteps = 0;

    private int previousProgress;

    private int anchorProgress;

    private int startProgress;

    public abstract void onProgressStep(SeekBar seekBar, int progress, int delta);

    public abstract void onToggled(SeekBar seekBar, boolean isMuted);

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // The setProgress(anchorProgress) call below calls back with fromUser false, so this check
      // also keeps that reset from counting as movement.
      if (!fromUser) {
        // programmatic change, ignore
        return;
      }
      int currentDelta = progress - previousProgress;
      previousProgress = progress;
      // Example: starting at 40, moves to 41, 42 and 43 each add 1 to smallSteps, and the third
      // makes it 3 > 2, so dragging begins. A first move from 40 to 70 is a change of 30 > 10 and
      // counts as a jump. Changes of 4 to 10 decide nothing.
      if (!jumped && !dragged) {
        int d = Math.abs(currentDelta);
        if (d > 10) {
          jumped = true;
        } else if (d <= 3) {
          smallSteps += d;
          if (smallSteps > 2) {
            dragged = true;
          }
        }
      }
      if (dragged) {
        // issue progress with the delta from the anchor
        onProgressStep(seekBar, progress, seekBar.getProgress() - anchorProgress);
        // move the anchor to the new position
        anchorProgress = progress;
      } else {
        // reestablish the anchor
        seekBar.setProgress(anchorProgress);
        // For a jump from 40 toward 70 the step is +2, so 42 is reported once and the thumb stays
        // pinned at 42 for the rest of the gesture.
        if (jumped && !stepSent) {
          // issue single step in the direction
          int d = currentDelta > 0 ? 2 : -2;
          anchorProgress = startProgress + d;
          onProgressStep(seekBar, anchorProgress, d);
          stepSent = true;
        }
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      startProgress = seekBar.getProgress();
      previousProgress = startProgress;
      anchorProgress = startProgress;
      smallSteps = 0;
      dragged = false;
      jumped = false;
      stepSent = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      // A gesture that was neither a jump nor a drag is a tap and flips mute.
      if (!jumped && !dragged && seekBar instanceof VolumeToggleSeekBar) {
        VolumeToggleSeekBar toggle = (VolumeToggleSeekBar) seekBar;
        toggle.toggle();
        onToggled(seekBar, toggle.isToggled());
      }
      if (NuvoApplication.getInstance().isLyriqConnected()) {
        if (seekBar instanceof VolumeToggleSeekBar) {
          // refresh both volume and toggle from the zone
          ((VolumeToggleSeekBar) seekBar).refreshFromZone(true, true);
        }
      }
    }
  }

  public VolumeToggleSeekBar(Context context) {
		super(context);
	}

	public VolumeToggleSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void adjustProgress(int delta, VolumeToggleSeekBar.OnVolumeSeekListener listener) {
    if (listener == null) {
      return;
    }
    // The target is clamped to 0..getMax(), but the delta is passed on unclamped: at 98 of 100
    // with delta 5, the listener gets 100 and 5. This method does not move the bar itself.
    int target = getProgress() + delta;
    if (target < 0) {
      target = 0;
    } else if (target > getMax()) {
      target = getMax();
    }
    listener.onProgressStep(VolumeToggleSeekBar.this, target, delta);

    if (NuvoApplication.getInstance().isLyriqConnected()) {
      // use volume refresh to set final volume
      refreshFromZone(true, true);
    }
  }

  public void bindZone(String zoneId, int instance){
		bindZoneWithDialog(zoneId, instance, null);
	}
	/**
	 * Base for the outgoing senders. It keeps suppressed true from beginTracking until the
	 * dispatcher reports idle, and creating one clears suppressed. Each subclass decides in apply
	 * what request a value becomes.
	 */
	private abstract class VolumeHandler extends DebouncedDispatcher{

		public VolumeHandler(){
			suppressed = false;
		}
		
		@Override
		public void onIdle(){
			suppressed = false;
		}

		public void beginTracking() {
			cancelIdle();
			suppressed = true;
		}

		public void endTracking() {
			// This uses the bar's handler field, which holds this instance once bound, so a
			// subclass override of scheduleIdle also runs.
			handler.scheduleIdle();
		}
		
	}
	
	private class GroupVolumeHandler extends VolumeHandler{

		private final VolumeDialog dialog;

		public GroupVolumeHandler(VolumeDialog dialog) {
			this.dialog = dialog;
		}
		
		@Override
		public void apply(Value value) {

			if (!(value instanceof VolumeRequest)){
				return;
			}
			final VolumeRequest volValue = (VolumeRequest) value;
			
			Request vSet = null;
			
			if(volValue.isToggleSet()){
				HashMap<String, Object> muteList = new HashMap<String, Object>();
				muteList.put("Mute", volValue.isMuted());
				vSet = AdmRequestFactory.createZonePropertyRequestForId(getZoneId(), muteList);
			}else{
				HashMap<String, Integer> zoneVolumes = new HashMap<String, Integer>();
				for (VolumeToggleSeekBar bar : dialog.getSeekBars()) {
					zoneVolumes.put(bar.getZoneId(), bar.getProgress());
				}
				vSet = AdmRequestFactory.createVolumeRequest(zoneVolumes);
			}
			
			final ServiceClient client = NuvoApplication.getInstance().getAdmClient();
			client.addCallback(vSet, new ResponseCallback() {
				
				@Override
				public void onError() {
					reset();
				}
				
				@Override
				public void onResponse(Response response) {
					reset();
				}
			});
			
			client.sendRequest(vSet);
		}

		@Override
		public void schedule(boolean immediate) {
			super.schedule(immediate);
			for (VolumeToggleSeekBar bar : dialog.getSeekBars()) {
				if (bar.handler != null) {
					bar.handler.schedule(true);
				}
			}
		}

		@Override
		public void scheduleIdle() {
			super.scheduleIdle();
			for (VolumeToggleSeekBar bar : dialog.getSeekBars()) {
				if (bar.handler != null) {
					bar.handler.scheduleIdle();
				}
			}
		}

		@Override
		public void onIdle(){
			super.onIdle();
			for (VolumeToggleSeekBar bar : dialog.getSeekBars()) {
				bar.suppressed = false;
			}
		}

		@Override
		public void reset() {
			super.reset();
			for (VolumeToggleSeekBar bar : dialog.getSeekBars()) {
				if (bar.handler != null) {
					bar.handler.reset();
				}
			}
		}

		@Override
		public void beginTracking() {
			super.beginTracking();
			for (VolumeToggleSeekBar bar : dialog.getSeekBars()) {
				bar.handler.cancelIdle();
				bar.suppressed = true;
			}
		}

		@Override
		public void endTracking() {
			super.endTracking();
		}
	}
	
	/**
	 * Used in hub mode when a dialog is bound; values are dropped, but tracking still suppresses
	 * incoming updates.
	 */
	private class NoOpVolumeHandler extends VolumeHandler{
		@Override
		public void apply(Value value) {
		}
	}
	
	private class ZoneVolumeHandler extends VolumeHandler{
		@Override
		public void apply(Value value) {

			if (!(value instanceof VolumeRequest)){
				return;
			}
			VolumeRequest volValue = (VolumeRequest) value;
			
			HashMap<String, Object> mute = new HashMap<String, Object>();
			
			if (volValue.isToggleSet()){
				mute.put("Mute", volValue.isMuted());
			}else{
				mute.put("Volume", volValue.getValue());
			}

			Request vSet = AdmRequestFactory.createZonePropertyRequestForId(getZoneId(), mute);

			final ServiceClient client = NuvoApplication.getInstance().getAdmClient();
			client.addCallback(vSet, new ResponseCallback() {
				
				@Override
				public void onError() {
					reset();
				}
				
				@Override
				public void onResponse(Response response) {
					reset();
				}
			});
			
			client.sendRequest(vSet);
		}
	}
	
	private class LocalVolumeHandler extends VolumeHandler{
		
		private final String TAG = LogUtils.tagFor(LocalVolumeHandler.class);
		
		@Override
		public void apply(Value value) {

			if (!(value instanceof VolumeRequest)){
				return;
			}
			VolumeRequest volValue = (VolumeRequest) value;
			
			Request vSet = null;
			if (volValue.isToggleSet()){
				vSet = NuvoApplication.getInstance().getServiceHub().getRequestFactory().setMuteRequest(zoneId, instanceId, volValue.isMuted());
			}else{
				vSet = NuvoApplication.getInstance().getServiceHub().getRequestFactory().setVolumeRequest(zoneId, instanceId, volValue.getValue());
			}
			
			final NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
			client.addCallback(vSet, new ResponseCallback() {
				
				@Override
				public void onError() {
					reset();
				}
				
				@Override
				public void onResponse(Response response) {
					reset();
				}
			});
			
			client.sendRequest(vSet);
		}
		
		private VolumeRequest pendingMute;

		@Override
		public void submit(Value value) {
			if (value instanceof VolumeRequest){
				 if (((VolumeRequest) value).isToggleSet()){
					 pendingMute = (VolumeRequest) value;
					 finish();
				 }else{
					 super.submit(value);
				 }
			}
		}

		@Override
		protected void dispatch() {
			super.dispatch();
			// a mute request is held back and sent after the dispatch
			if (pendingMute != null){
				apply(pendingMute);
				pendingMute = null;
				schedule(false);
			}
		}
	}

	/**
	 * Null until a bind method runs; the bind methods pick the sender for the mode and for whether
	 * a dialog is used.
	 */
	private VolumeHandler handler = null;
	
	/**
	 * Receiver mode: changes go through the ADM client, for the whole dialog when one is given and
	 * otherwise for this zone alone; instanceId is left unchanged.
	 */
	public void bindZoneToDialog(String zoneId, VolumeDialog dialog){
		receiverMode = true;
		this.zoneId = zoneId;
		if (dialog != null){
			handler = new GroupVolumeHandler(dialog);
		}else{
			handler = new ZoneVolumeHandler();
		}
	}
	
	/**
	 * Hub mode: changes go through the service hub for the zone and player instance.
	 */
	public void bindZoneWithDialog(String zoneId, int instance, VolumeDialog dialog){
		receiverMode = false;
		this.zoneId = zoneId;
		this.instanceId = instance;
		if (dialog != null){
			// volume changes are not sent from here while a dialog is bound
			handler = new NoOpVolumeHandler();			
		}else{
			handler = new LocalVolumeHandler();			
		}
	}
	
	public void applyToggle(boolean value){
		// The toggle is shown at once, without waiting for the request's answer.
		handler.submit(new VolumeRequest(value));
		setToggled(value);
	}
	
	public void applyVolume(boolean submit, int newValue, boolean cancelToggle){
		// When cancelToggle is set, a muted bar is unmuted first, so a mute request is submitted
		// before the volume; with submit false the bar only moves.
		if (isToggled() && cancelToggle){
			applyToggle(false);
		}
		if (submit){
			handler.submit(new VolumeRequest(newValue));
		}
		setProgress(newValue);
	}
	
	public void refreshFromZone(boolean setVolume, boolean setToggle){
		// The repository's zone state is applied only when the zone is known and the bar is not
		// suppressed; the flags choose whether volume, mute or both are copied.
		ZoneInfo zone = NuvoApplication.getInstance().getAdmClient().getRepo().getZoneById(getZoneId());
    if (zone != null && !isSuppressed()){
      if (setToggle) {
        setToggled(zone.mute);
      }
      if (setVolume) {
        setProgress(zone.volume);
      }
    }
	}
	
	public boolean isSuppressed() {
		return suppressed;
	}
	
	public void startListening(){
		// Receiver mode registers for the zones_changed broadcast and copies the current state at
		// once. Hub mode adds packetListener and, when a zone id is set, subscribes to that zone's
		// player events so they reach it.
		if (receiverMode){
			IntentFilter filter = new IntentFilter("us.bridanix.android.adm1.zones_changed");
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(zoneReceiver, filter);
			refreshFromZone(true, true);
		}else{
			NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();
			hub.addListener(packetListener);
			if (!TextUtils.isEmpty(zoneId)){
				Request subscriptionRequest = hub.getRequestFactory().triggerPlayerEventsRequest(zoneId, instanceId);
				hub.addCallback(subscriptionRequest, new EventSubscription.SubscriptionListener(packetListener));
				hub.sendRequest(subscriptionRequest);
			}
		}
	}

	public void applyLayoutWidth() {
		
		// The application's getRefreshCount value is used as the width in pixels, and zero leaves
		// the width unchanged; layout params must already be set.
		int width = NuvoApplication.getInstance().getRefreshCount();
		if (width != 0){
			getLayoutParams().width = width;
		}
	}

	public void saveProgress() {
		originalProgress = getProgress();
		handler.beginTracking();
	}

	public void endTracking() {
		handler.endTracking();
	}
	
	public int getInstance() {
		return instanceId;
	}
	
	public int getOriginalProgress() {
		return originalProgress;
	}
	
	public String getZoneId() {
		return zoneId;
	}
	
	public void stopListening(){
		// Both listener kinds are removed whatever the mode; unregistering a receiver that
		// LocalBroadcastManager does not hold has no effect.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(zoneReceiver);
		NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();
		hub.removeListener(packetListener);
	}
	
	public void setLyriqZoneId(String zoneId) {
    // Same as bindZoneToDialog without a dialog: receiver mode with the single-zone sender.
    bindZoneToDialog(zoneId, null);
	}
  
}

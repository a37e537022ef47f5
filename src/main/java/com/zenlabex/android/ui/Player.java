/*
 * Shows the now-playing screen for the selected zone and flips between an info view and a queue
 * view. onCreate builds the control bar and title and starts with the info view visible;
 * setViewMode and flipViews swap the two views and tell the volume fragment which one is showing.
 * While attached to the window, a local broadcast receiver refreshes the title on zone or group
 * packets. Between onResume and onPause the activity listens to the group manager, and onChanged
 * returns to the dashboard once the zone from the "ZoneID" extra is gone or no longer grouped.
 */
package com.zenlabex.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.fragments.PlayerVolumeFragment;
import com.zenlabex.android.fragments.VolumeFragment;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.MenuHandler;
import com.zenlabex.android.utils.Refreshable;
import com.zenlabex.android.zones.Zone;

import org.json.JSONObject;

import flip.animation.Rotate3dAnimation;
import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmRepo;
import us.bridanix.android.adm1.AdmRepoPacketReceiver;
import us.bridanix.android.adm1.SourceInfo;

public class Player extends ZoneActivity implements VolumeFragment.VolumeHost, GroupManager.GroupChangeListener {

	private static final String TAG = LogUtils.tagFor(Player.class);
	
	/**
	 * Packet properties whose presence means the source or zone title may have changed.
	 */
	private static final String [] zoneKeys = new String [] {
		"Source",
		"Name",
		"Power",
	};
	
	private BroadcastReceiver packetReceiver = new AdmRepoPacketReceiver() {
		@Override
		public void handlePacket(Context context, Intent intent, JSONObject json) {
			// Reacts only to packets carrying one of zoneKeys or a group create/delete service;
			// the title is rebuilt from the currently selected source, not from the packet
			// contents.
			if(json != null && (hasAnyProperty(json, zoneKeys) || isService(json, "GroupCreated") || isService(json, "GroupDeleted"))) {
				NuvoApplication nuvoApp = NuvoApplication.getInstance();
				String sourceCode = nuvoApp.getSelectedSource();
				SourceInfo source = nuvoApp.getAdmClient().getRepo().getSource(sourceCode);
				updateZoneTitle(source);
			}
		}
		
	};

	
	private enum ViewMode {
		TOGGLE,
		GOTO_NOW_PLAYING,
		GOTO_QUEUE
	}
	
	private View infoView;
	private View queueView;

	
	/**
	 * Set by startPlayer; decides whether back simply finishes or first reopens the library.
	 */
	private boolean isCallerLibrary() {
		return getIntent().getBooleanExtra("callerIsLibrary", false);
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// When the player was not opened from the library, the library is started before
        	// finishing so back lands there instead of on the previous screen.
        	if(!isCallerLibrary()) {
                LibraryActivity.start(Player.this, 0, null);
        	}
        	finish();
        	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    };

	private View.OnClickListener homeClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
			DashboardActivity.gotoDashboard(Player.this, false);
        }
    };

	/**
	 * The "callerIsLibrary" and "ZoneID" extras written here are read later by isCallerLibrary and
	 * onChanged.
	 */
	public static void startPlayer(Activity activity, int requestId) {
		String.format("Player.startPlayer: activity=%s, requestCode=%d", activity, requestId);

		Intent intent = new Intent(activity, Player.class);

		boolean callerIsLibrary = activity instanceof LibraryActivity;
		intent.putExtra("callerIsLibrary", callerIsLibrary);

		// bring an existing player to the top, finishing the activities above it
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		NuvoApplication application = NuvoApplication.getInstance();
		Zone zone = application.getSelectedZone();
		// Without a selected zone no "ZoneID" extra is stored, so onChanged later looks up a null
		// id.
		if(zone != null) {
			intent.putExtra("ZoneID", zone.getId());
		} else {
			String.format("Player.startPlaying: invalid zone or group selection: '%s' is empty or doesn't exist ('%s')", application.getSelectedGroupId(), zone);
		}
		activity.startActivityForResult(intent, requestId);
		// Only a library caller gets the slide transition, matching the slide-back used when
		// leaving via back.
		if (callerIsLibrary) {
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	
	/**
	 * Picks the title: source names when non-empty, a no-zone string for a source with empty
	 * names, and an invalid-source string when no source is found.
	 */
	private void updateZoneTitle(SourceInfo source) {
		if(source != null) {
			String title = source.getSourceNames();
			if(!TextUtils.isEmpty(title)) {
				getControlBar().setTitle(title);
				
			} else {
				getControlBar().setTitle(R.string.lyriq_no_zone_title);
			}
			
		} else {
			getControlBar().setTitle(R.string.lyriq_invalid_source_title);
		}
	}

	@Override
	public Rect getVolumeRect() {
		return VolumeFragment.getGapRect(getSupportFragmentManager(), R.id.control_bar_container, R.id.player_volume_container);
	}
	
	// Switches between the now playing and the queue view.
	public void removeDetachedFragment() {
		setViewMode(ViewMode.TOGGLE);
	}

	public void setViewMode(ViewMode mode) {
		// After the negation below, showQueue means the queue is currently visible (info view not
		// shown); e.g. with the info view on screen it is false.
		boolean showQueue = infoView.isShown();
	
		showQueue = !showQueue;
		// TOGGLE becomes the opposite of what is visible: info shown gives GOTO_QUEUE, queue shown
		// gives GOTO_NOW_PLAYING.
		if(ViewMode.TOGGLE == mode) {
			if(showQueue) {
				mode = ViewMode.GOTO_NOW_PLAYING;
				
			} else {
				mode = ViewMode.GOTO_QUEUE;
			}
		}
		
		boolean animation=false;
		
		// A target that is already on screen, such as GOTO_QUEUE while the queue shows, matches
		// neither branch and leaves the views and volume fragment untouched.
		if(ViewMode.GOTO_QUEUE == mode && !showQueue) {
			showQueue = true;
			flipViews(true, infoView, queueView);
			animation = true;
			
		} else if(ViewMode.GOTO_NOW_PLAYING == mode && showQueue) {
			showQueue = false;
			flipViews(false, queueView, infoView);
			animation = true;
		}
		
		// The volume fragment is updated only after a real flip, with showQueue now holding the
		// view being brought in.
		if(animation) {

			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.player_volume_container);
			if(fragment instanceof PlayerVolumeFragment) {
				PlayerVolumeFragment volumeFragment = (PlayerVolumeFragment)fragment;
				volumeFragment.setContainerVisible(showQueue);
			}
		}
	}
	
	// Rotates viewA out and viewB in around their common center.
	private void flipViews(boolean forward, final View viewA, final View viewB) {
		// Both halves rotate around viewA's center; a 400x600 view gives a pivot of (200, 300).
		PointF center = new PointF(viewA.getWidth()/2f, viewA.getHeight()/2f);
		// Forward takes viewA from 0 to 90 degrees and brings viewB from -90 back to 0, so the
		// rotation continues in one direction; backward mirrors the signs.
		float degree0 = forward ? 90.0f : -90.0f;
		float degree1 = forward ? -90.0f : 90.0f;
		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The swap happens at the edge-on midpoint, when neither view is visible, so the
				// change of visibility is hidden by the rotation.
				viewA.setVisibility(View.GONE);
				viewB.setVisibility(View.VISIBLE);
				viewB.requestFocus();

				Animation rotation = new Rotate3dAnimation(degree1, 0, center.x, center.y, 310.0f, false);
				rotation.setDuration(375);
				rotation.setInterpolator(new DecelerateInterpolator());
				viewB.startAnimation(rotation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		};
			
		// First half: 375 ms accelerating out of viewA, followed by 375 ms decelerating into viewB
		// from the listener above.
		Animation rotation = new Rotate3dAnimation(0, degree0, center.x, center.y, 310.0f, true);
		rotation.setDuration(375);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(listener);
		viewA.startAnimation(rotation);
	}
	
	
	@Override
	VolumeFragment getVolumeFragment() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.player_volume_container);
		// Anything other than a PlayerVolumeFragment in the volume container yields null.
		return(VolumeFragment)(f instanceof PlayerVolumeFragment ? f : null);
	}

	@Override
	public void openEntry(BrowseContext context, QueryResponseEntry item, int position, boolean fromKeyboard, NavigationActivity.FragmentTransition transitionType) {
		Zone zone = NuvoApplication.getInstance().getSelectedZone();
		// Entries opened from the player go to a modal dialog for the selected zone instead of
		// navigating inside this activity.
		ModalDialogActivity.show(this, zone, context, item, position, true);
	}

	@Override
	public void onChanged() {
		
		String currentZoneId = getIntent().getStringExtra("ZoneID");
		
		// The player stays open only if the zone still exists and is either a group itself or
		// still has a node in the group manager.
		boolean shouldFinish = true;
		Zone zone = NuvoApplication.getInstance().findZone(currentZoneId);
		if(zone != null) {
			if(zone instanceof ZoneGroup || NuvoApplication.getInstance().getServiceHub().getGroupManager().findNodeForZone(zone) != null) {
				shouldFinish = false;
			}
		}
		
		if(shouldFinish) {
			DashboardActivity.gotoDashboard(this, false);
		}
	}

	@Override
	public Zone getVolumeZone() {
		return NuvoApplication.getInstance().getSelectedZone();
	}

	@Override
	protected void dismissInputWindow() {
		super.dismissInputWindow();
		
		// Closing the input window refreshes the queue fragment when it supports refreshing.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.player_queue);
		if(f instanceof Refreshable) {
			((Refreshable)f).onRefresh();
		}
	}

	@Override
	protected boolean requiresMasterZone() {
		return true;
	}
	

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		//register to zones_changed packet
		IntentFilter filter = new IntentFilter("us.bridanix.android.adm1.zones_changed");
        // Registered with the application context and removed again in onDetachedFromWindow, so
        // the receiver lives only while the window is attached.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(packetReceiver, filter);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.player);
		View content = findViewById(android.R.id.content);
		content.setBackgroundResource(R.drawable.background_fade);
		
		LogUtils.isLoggable(TAG, Log.VERBOSE);

		Zone zone = NuvoApplication.getInstance().getSelectedZone();

		// An incomplete zone finishes the activity immediately, before any views or control bar
		// buttons are set up.
		if (!Zone.isComplete(zone)) {
			final String cause = "Cannot find zone from player information zone: " + zone;
            finish();
            return;
		}

		ControlBar actionBar = getControlBar();

		actionBar.clearButtons();
		
		// The left music button, which runs backClickListener, is added only for zones that are
		// not AdmRepo zones.
		if(!(zone instanceof AdmRepo.AdmRepoZone)) {
			actionBar.setButtonDrawable(ControlBar.ButtonSlot.LEFT_IMAGE, 0, R.drawable.control_bar_music_icon, 0, backClickListener);
		}

		ControlBar.ButtonSlot rightSlot;
		int rightVisibility;
		View.OnClickListener rightListener;
		
		NuvoApplication nuvoApp = NuvoApplication.getInstance();
		// A Lyriq build without a connection keeps the home slot but makes it invisible with no
		// listener.
		if (nuvoApp.isLyriqBuild() && !nuvoApp.isLyriqConnected()) {
			rightSlot = ControlBar.ButtonSlot.RIGHT_IMAGE;
			rightVisibility = View.INVISIBLE;
			rightListener = null;
		} else {
			rightSlot = ControlBar.ButtonSlot.RIGHT_IMAGE;
			rightVisibility = View.VISIBLE;
			rightListener = homeClickListener;
		}
		
		actionBar.setButtonDrawable(rightSlot, rightVisibility, R.drawable.control_bar_home_icon, 0, rightListener);
		
		// A connected Lyriq build titles the screen from the selected source; otherwise the zone's
		// own title is used.
		if(nuvoApp.isLyriqBuild() && nuvoApp.isLyriqConnected()) {
			String sourceCode = nuvoApp.getSelectedSource();
			SourceInfo source = nuvoApp.getAdmClient().getRepo().getSource(sourceCode);
			updateZoneTitle(source);
			
		} else {
			actionBar.setTitle(zone.getTitle());
		}

		infoView = findViewById(R.id.player_info);
		queueView = findViewById(R.id.player_queue);
		// Starts on the info view, which setViewMode relies on to decide which way to flip.
		infoView.setVisibility(View.VISIBLE);
		queueView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls in onChanged and isCallerLibrary see
		// the newest extras.
		setIntent(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		LogUtils.isLoggable(TAG, Log.VERBOSE);
		
		NuvoApplication nuvoApp = NuvoApplication.getInstance();
		// Pairs with the addListener in onResume so group changes are only handled while the
		// activity is in the foreground.
		nuvoApp.getServiceHub().getGroupManager().removeListener(this);
	}	

	@Override
	protected void onResume() {
		super.onResume();
		
		LogUtils.isLoggable(TAG, Log.VERBOSE);
		
		NuvoApplication nuvoApp = NuvoApplication.getInstance();
		nuvoApp.getServiceHub().getGroupManager().addListener((GroupManager.GroupChangeListener) this);	
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// From the library, back just finishes with the slide-back transition; other back presses
		// fall through to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && isCallerLibrary()) {
			finish();
        	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        	return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(packetReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu in Lyriq builds.
		if (NuvoApplication.getInstance().isLyriqBuild()) {
			return false;
		}
		
    	MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.player_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		return MenuHandler.handleMenuItem(Player.this, itemId);
	}
}

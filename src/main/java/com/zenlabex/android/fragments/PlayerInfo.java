/*
 * Shows what the selected zone is playing: three text lines, album art, a service logo, a status
 * message, and a swappable top panel held in a scrubber area. onCreate registers the fragment as a
 * service listener and, for a complete zone, sends a request that triggers player events. onEvent
 * passes each AvTransportEvent for the selected zone to updatePlayerInfo. That method takes the
 * zone's cached values and replaces each with the event's where the event carries it, then picks a
 * TopPanel subclass and feeds it the results. Image loads run through two ImageLoadTarget fields,
 * which are detached when replaced and again in onRelease.
 */
package com.zenlabex.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.MusicServiceCatalog;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.AvTransportEvent;
import com.zenlabex.android.service.events.upnp.DidlMetadata;
import com.zenlabex.android.service.events.upnp.EventSubscription;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.widgets.player.EmptyTopPanel;
import com.zenlabex.android.ui.widgets.player.RadioTopPanel;
import com.zenlabex.android.ui.widgets.player.ScrubberTopPanel;
import com.zenlabex.android.ui.widgets.player.ServiceInfoTopPanel;
import com.zenlabex.android.ui.widgets.player.TopPanel;
import com.zenlabex.android.utils.ImageLoadTarget;
import com.zenlabex.android.utils.ImageUtils;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

public class PlayerInfo extends BaseZoneFragment implements ServiceClient.CommandListener {

	/**
	 * Gates every resetBackground call in this class; while it is false, none of those calls run.
	 */
	private static final Boolean fallbackBackgroundEnabled = false;
	
	private TopPanel topPanel;
	private TextView statusText;

	private View coverSection;
	private View infoSection;
	private LinearLayout scrubberArea;

	private Handler handler = new Handler();

	private ImageView albumArt;
	private ImageView logo;
	private boolean isAlexa = false;
	/**
	 * Starts empty, so the first non-empty Alexa icon URL always counts as new; it is assigned
	 * only on the Alexa logo path and is never cleared.
	 */
	private String lastLogoUrl = "";

	/**
	 * Filled in onCreateView and matched by index to the title, description and long description
	 * in updatePlayerInfo.
	 */
	private TextView []lineViews = {null, null, null};
	private TextView noMediaView;

	private ImageLoadTarget albumArtLoader = null;
	private ImageLoadTarget logoLoader = null;
	
	private void setViewShown(View view, boolean shown) {
		if (view == null)
			return;
		view.setVisibility(shown ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * A null or empty text hides the view with GONE and leaves its old text in place; otherwise
	 * the text is set and the view shown.
	 */
	private void setTextOrHide(TextView view, String text) {
		if (view == null)
			return;
		
		boolean shown = false;
		if (!TextUtils.isEmpty(text)) {
			view.setText(text);
			shown = true;
		}
		setViewShown(view, shown);
	}
	
	/**
	 * For track 3 of 12 the formatted string is passed on; a single-track list or a current track
	 * of 0 passes "", which clears the panel's track number.
	 */
	private void updateTrackNumber(int currentTrack, int totalTracks) {
		String title = "";
		if ((totalTracks > 1) && (currentTrack > 0)) {
			title = getResources().getString(R.string.player_info_track_number, currentTrack, totalTracks);
		}
		topPanel.setTrackNumber(title);
	}
	
	/**
	 * Tapping anywhere on the root view goes through updateScrubber, which toggles the scrubber
	 * only for panel types that don't fix its visibility.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			updateScrubber(true);
		}
	};

	/**
	 * The info section's background is cleared for Spotify, or when the reflection can't be
	 * applied (the call returns false).
	 */
	private static void resetBackground(View coverSection, View infoSection, boolean isSpotify) {
		if (isSpotify || !ImageUtils.applyReflectionFromView(coverSection, infoSection)) {
			infoSection.setBackgroundResource(0);
		}
	}
	
	/**
	 * Panel type decides first: EmptyTopPanel forces the area hidden, ScrubberTopPanel and
	 * RadioTopPanel force it shown, and any other type keeps the current state unless a click
	 * toggles it. With a null topPanel, as in onCreate before any view exists, every instanceof
	 * check fails, so nothing is touched.
	 */
	private void updateScrubber(boolean visibilityClicked) {
		boolean show;
		boolean force;
		
		if (topPanel instanceof EmptyTopPanel) {
			// nothing to scrub, permanent off
			show = false;
			force = true;
		}
		else if ((topPanel instanceof ScrubberTopPanel) ||
				(topPanel instanceof RadioTopPanel)) {
			// always on
			show = true;
			force = true;
		}
		else {
			show = false;
			force = false;
		}
		
		if (!force && visibilityClicked) {
			// updating because of user's action to hide/show scrubber
			show = (scrubberArea.getVisibility() != View.VISIBLE);
			force = true;
		}
		// When neither show nor force is set, visibility and listening stay as they are.
		if (show || force) {
			scrubberArea.setVisibility(show ? View.VISIBLE : View.GONE);
			topPanel.setListening(show);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View statusView = inflater.inflate(R.layout.player_info_cover, container, false);
		statusView.setOnClickListener(clickListener);
		if (!NuvoApplication.getInstance().isLyriqBuild())
			statusView.setBackgroundResource(R.drawable.player_info_background);

		coverSection = statusView.findViewById(R.id.player_cover_section);
		infoSection  = statusView.findViewById(R.id.player_info_section);
		scrubberArea = (LinearLayout) statusView.findViewById(R.id.player_info_scrubber_area);
		
		// Placeholder so later calls always have a panel; it is added to scrubberArea only when
		// updatePlayerInfo finds the area empty.
		topPanel = new EmptyTopPanel(getActivity());
		
		statusText = (TextView)statusView.findViewById(R.id.player_info_status);
		statusText.setVisibility(View.GONE);
		
		albumArt = ((ImageView)statusView.findViewById(R.id.player_info_image));
		albumArt.setImageResource(R.drawable.default_album_art);

		logo = ((ImageView)statusView.findViewById(R.id.player_info_logo));
		logo.setImageResource(0);
		logo.setVisibility(View.GONE);

		lineViews[0] = (TextView)statusView.findViewById(R.id.player_info_line1);
		lineViews[1] = (TextView)statusView.findViewById(R.id.player_info_line2);
		lineViews[2] = (TextView)statusView.findViewById(R.id.player_info_line3);
		noMediaView = (TextView)statusView.findViewById(R.id.player_info_no_media_present);
		
		scrubberArea.setVisibility(View.GONE);
		updateTrackNumber(0, 0);
		
		// Starts in the no-media state until an event carries a transport state.
		setNoMediaPresent(true);

		return statusView;
	}

	

	/**
	 * Needs the views from onCreateView. The zone's cached values are the defaults, and each event
	 * field replaces one only when the event has it.
	 */
	public void updatePlayerInfo(AvTransportEvent event) {
		Zone zone = NuvoApplication.getInstance().getSelectedZone();

		DidlMetadata info = zone.getInfo();
		DidlMetadata extraInfo = zone.getExtraInfo();

		if (event.hasInfo()) {
			info = event.getInfo();
		}
		// Runs before the text lines are filled: setNoMediaPresent(false) makes all three lines
		// visible, and setTextOrHide then hides the empty ones.
		if (event.hasTransportState()) {
			PlaybackState state = event.getTransportState();
			if (PlaybackState.NO_MEDIA_PRESENT == state)
				setNoMediaPresent(true);
			else
				setNoMediaPresent(false);
		}

		if (event.hasExtraInfo()) {
			extraInfo = event.getExtraInfo();
		}
		if (info != null) {
			String[] infoStrings = {info.getTitle(), info.getDescription(), info.getLongDescription()};
			String creator = info.getCreator();
			boolean isSpotify = "spotify".equals(creator);
			// Kept in a field, so the Alexa decision at the top panel choice uses the last event
			// that carried info.
			isAlexa = "alexa".equals(creator);

			for (int index = 0; index < lineViews.length; index++) {
				try {
					setTextOrHide(lineViews[index], infoStrings[index]);
				} catch (IndexOutOfBoundsException e) {
					// if for some reason the length of lineViews is longer than infoStrings
					setTextOrHide(lineViews[index], "");
				}
			}

			if (logo != null) {
				if (isAlexa) {
					// The logo reloads only when the URL changes; the same URL keeps the earlier
					// bitmap and visibility.
					if (extraInfo != null && !TextUtils.isEmpty(extraInfo.getIcon()) && !lastLogoUrl.equals(extraInfo.getIcon())) {
						logo.setVisibility(View.GONE);
						if (logoLoader != null) {
							// Detaching the previous load keeps a late bitmap from overwriting the
							// new logo.
							logoLoader.detachFromDownload(true);
							logoLoader = null;
						}
						lastLogoUrl = extraInfo.getIcon();
						logoLoader = new ImageLoadTarget(logo, extraInfo.getIcon(),
								this.getResources().getDimensionPixelSize(R.dimen.library_item_icon_width),
								this.getResources().getDimensionPixelSize(R.dimen.library_item_icon_height)) {
							@Override
							protected void onBitmapLoaded(Bitmap bitmap) {
								if (logo != null) {
									if (bitmap != null) {
										logo.setImageBitmap(bitmap);
										logo.setVisibility(View.VISIBLE);
									} else {
										logo.setVisibility(View.GONE);
									}
								}
							}
							@Override
							protected void onLoadFinished() {
								// The field is cleared only if this loader is still current, so a
								// superseded loader can't null out its replacement.
								if (logoLoader == this)
									logoLoader = null;
							}
						};
						logoLoader.load();
						extraInfo = null; // keeps the extra info panel hidden
					}

				} else {
					// For services other than Alexa, the logo comes from a catalog resource keyed
					// by creator; 0 means there is none, and the logo is hidden.
					int resId = MusicServiceCatalog.getPlayerResId(info.getCreator());
					if (resId != 0) {
						logo.setImageResource(resId);
						setViewShown(logo, true);
					} else
						setViewShown(logo, false);
				}
			}

			String iconUrl = info.getIcon();
			if (!TextUtils.isEmpty(iconUrl)) {

				// As with the logo, any earlier art download is detached before a new one starts.
				if (albumArtLoader != null) {
					albumArtLoader.detachFromDownload(true);
					albumArtLoader = null;
				}

				albumArtLoader = new ImageLoadTarget(albumArt, iconUrl, albumArt.getWidth(), albumArt.getHeight()) {
					@Override
					protected void onBitmapLoaded(Bitmap bitmap) {
						if (bitmap != null) {

							albumArt.setImageBitmap(bitmap);
						} else
							albumArt.setImageResource(R.drawable.default_album_art);

						if (fallbackBackgroundEnabled && !NuvoApplication.getInstance().isLyriqBuild()) {
							// override background UI
							resetBackground(coverSection, infoSection, isSpotify);
						}
					}

					@Override
					protected void onLoadFinished() {
						if (albumArtLoader == this) {
							albumArtLoader = null;
						}
					}
				};
				albumArtLoader.load();

			} else {
				albumArt.setImageResource(R.drawable.default_album_art);
				if (fallbackBackgroundEnabled && !NuvoApplication.getInstance().isLyriqBuild()) {
					resetBackground(coverSection, infoSection, isSpotify);
				}

			}

		}

		// Event counts of 0 or less are ignored in favour of the zone's values.
		int totalTracks = zone.getTrackCount();
		if (event.hasNumberOfTracks() && (event.getNumberOfTracks() > 0)) {
			totalTracks = event.getNumberOfTracks();
		}
		int currentTrack = zone.getCurrentTrack();
		if (event.hasCurrentTrack() && (event.getCurrentTrack() > 0)) {
			currentTrack = event.getCurrentTrack();
		}
		String duration = zone.getTrackDuration();
		if (event.hasCurrentTrackDuration()) {
			duration = event.getCurrentTrackDuration();
		}
		// Reads the zone's transport state, not the event's. While the zone is transitioning and
		// the duration is empty, the panel choice is skipped and the existing panel stays.
		if ((zone.getTransportState() != PlaybackState.TRANSITIONING) || !TextUtils.isEmpty(duration)) {
			TopPanel t = null;
			boolean alarm = false;
			// Order of choice: service extra info gives ServiceInfoTopPanel; a missing track,
			// total or duration gives RadioTopPanel if there is a duration, else EmptyTopPanel;
			// otherwise ScrubberTopPanel. Track 2 of 10 with duration "0:03:45" gives a scrubber;
			// track 0 with "0:03:45" gives a radio panel.
			if (!isAlexa && extraInfo != null && extraInfo.getItem() != null) {
				// extra info from the service takes the top panel
				t = new ServiceInfoTopPanel(getActivity());
				((ServiceInfoTopPanel) t).setMetadata(extraInfo);
				alarm = true;
			} else if ((currentTrack <= 0) || (totalTracks <= 0) || TextUtils.isEmpty(duration)) {
				if (!TextUtils.isEmpty(duration)) {
					t = new RadioTopPanel(getActivity());
				}
				else {
					t = new EmptyTopPanel(getActivity());
				}
			} else {
				t = new ScrubberTopPanel(getActivity());
			}
			// The panel is replaced when its class changes, and a ServiceInfoTopPanel is replaced
			// on every event so it carries the new metadata. The old panel stops listening, and
			// its view is removed so the block below adds the new one.
			if ((topPanel == null) || (topPanel.getClass() != t.getClass()) || alarm) {
				if (topPanel != null) {
					topPanel.setListening(false);
				}
				scrubberArea.removeAllViews();
				topPanel = t;
				// The new panel listens according to the current visibility; updateScrubber then
				// applies its type's rule.
				boolean show = (scrubberArea.getVisibility() == View.VISIBLE);
				topPanel.setListening(show);
			}
			updateScrubber(false);
		}
		// True on the first update and after every panel replacement.
		if (scrubberArea.getChildCount() == 0) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			topPanel.setLayoutParams(lp);
			scrubberArea.addView(topPanel);
		}
		topPanel.setStationDuration(duration);
		String playMode = zone.getPlayMode();
		if (event.hasCurrentPlayMode()) {
			playMode = event.getCurrentPlayMode();
		}
		topPanel.setPlayingMode(playMode);
		
		String transportActions = zone.getTransportActions();
		if (event.hasCurrentTransportActions()) {
			transportActions = event.getCurrentTransportActions();
		}
		// Empty actions leave the panel's previous actions unchanged.
		if (!TextUtils.isEmpty(transportActions)) {
			topPanel.setCurrentTransportActions(transportActions);
		}
		updateTrackNumber(currentTrack, totalTracks);
		String status = zone.getTransportStatus();
		// Read from the raw state-variable map rather than through a typed accessor.
		if (event.getStateVariables().containsKey("TransportStatus")) {
			status = event.getStateVariables().get("TransportStatus");
		}
		// "OK" or an empty status hides the text; any other status is shown as it stands.
		if (!TextUtils.equals(status, "OK") && !TextUtils.isEmpty(status)) {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(status);
		}else {
			statusText.setVisibility(View.GONE);
		}	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Runs 50 ms later, after onCreateView has had a chance to set the section views.
		if (fallbackBackgroundEnabled && !NuvoApplication.getInstance().isLyriqBuild()) {
			// delayed reset of the info section background
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					resetBackground(coverSection, infoSection, false);
				}
			}, 50);
		}

		NuvoServiceClient c = NuvoApplication.getInstance().getServiceHub();
		c.addListener(this);
		Zone z = NuvoApplication.getInstance().getSelectedZone();
		// An incomplete zone sends no trigger request; the fragment then waits for events that
		// arrive on their own.
		if(Zone.isComplete(z)) {
			Request r = c.getRequestFactory().triggerPlayerEventsRequest(z.getStatus().zoneId, z.getStatus().state);
			c.addCallback(r, new EventSubscription.SubscriptionListener(this));
			c.sendRequest(r);
		}
		// Runs before onCreateView, so topPanel is still null and this call changes nothing.
		updateScrubber(false);
	}
	
	@Override
	public void onEvent(Event event) {
		// Events can arrive after the fragment is detached; they are dropped when there is no
		// activity or it is finishing.
		if (getActivity() == null)
			return;
		
		if (getActivity().isFinishing())
			return;

		if (event instanceof AvTransportEvent) {
			AvTransportEvent e = (AvTransportEvent)event;
			Zone zone = NuvoApplication.getInstance().getSelectedZone();
			if (e.matchesZone(zone)) {
				updatePlayerInfo(e);
			}
		}
	}

	/**
	 * The lines use INVISIBLE so they keep their layout space while the no-media text is shown;
	 * the no-media view uses GONE.
	 */
	public void setNoMediaPresent(boolean noMediaPresent) {
		if (noMediaPresent) {
			lineViews[0].setVisibility(View.INVISIBLE);
			lineViews[1].setVisibility(View.INVISIBLE);
			lineViews[2].setVisibility(View.INVISIBLE);
			noMediaView.setVisibility(View.VISIBLE);
		} else {
			lineViews[0].setVisibility(View.VISIBLE);
			lineViews[1].setVisibility(View.VISIBLE);
			lineViews[2].setVisibility(View.VISIBLE);
			noMediaView.setVisibility(View.GONE);
		}
	}
	
	@Override
    protected void onRelease() {
		super.onRelease();
		
		// Each loader is detached so a finishing download can't touch the released views.
		if (topPanel != null) {
			topPanel.setListening(false);
		}

		if (albumArtLoader != null) {
			albumArtLoader.detachFromDownload(true);
			albumArtLoader = null;
		}
		if (logoLoader != null) {
			logoLoader.detachFromDownload(true);
			logoLoader = null;
		}

		NuvoApplication.getInstance().getServiceHub().removeListener(this);
	}
}

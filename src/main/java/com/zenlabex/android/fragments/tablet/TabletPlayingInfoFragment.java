/*
 * Shows the tablet now-playing panel for the selected zone: title, descriptions, album art,
 * service logo, transport status, a seek slider and a position/duration text. onEvent rebuilds the
 * whole panel from the zone's AVTransport properties. It runs for service hub events, for local
 * selected-group broadcasts, and once when the activity is created. The position poller drives
 * onPosition, which moves the slider and time text; the seek listener sends user drags back
 * through the same poller. onActivityCreated registers the receiver, service listener, poller
 * listener and drag-and-drop handler, and onRelease removes them and detaches pending image loads.
 */
package com.zenlabex.android.fragments.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlabex.android.MediaPositionPoller;
import com.zenlabex.android.MusicServiceCatalog;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.MusicSelectionList;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.AvTransportEvent;
import com.zenlabex.android.service.events.upnp.DidlMetadata;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.events.upnp.TransportAction;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.ModalDialogActivity;
import com.zenlabex.android.ui.TabletFullScreenPlayer;
import com.zenlabex.android.ui.widgets.BoundsTouchListener;
import com.zenlabex.android.ui.widgets.ContextMenuDialog;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropReceiver;
import com.zenlabex.android.ui.widgets.player.ZoneSeekListener;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.ImageLoadTarget;
import com.zenlabex.android.utils.ImageUtils;
import com.zenlabex.android.utils.ViewUtils;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

public class TabletPlayingInfoFragment extends BaseZoneFragment implements ServiceClient.CommandListener,
		MediaPositionPoller.PositionListener {

	/**
	 * AVTransport state variables read from the zone; onEvent refreshes only on changes to
	 * these keys.
	 */
	private static final String KEY_TRANSPORT_STATE = Zone.composeKey("urn:upnp-org:serviceId:AVTransport",
			"TransportState");
	private static final String KEY_CURRENT_TRANSPORT_ACTIONS = Zone.composeKey("urn:upnp-org:serviceId:AVTransport",
			"CurrentTransportActions");
	private static final String KEY_CURRENT_TRACK_DURATION = Zone.composeKey("urn:upnp-org:serviceId:AVTransport",
			"CurrentTrackDuration");
	private static final String KEY_X_NUVO_CONTEXT = Zone.composeKey("urn:upnp-org:serviceId:AVTransport",
			"X_NUVO_Context");
	private static final String KEY_X_NUVO_INFO = Zone.composeKey("urn:upnp-org:serviceId:AVTransport",
			"X_NUVO_Info");
	private static final String KEY_TRANSPORT_STATUS = Zone.composeKey("urn:upnp-org:serviceId:AVTransport",
			"TransportStatus");

	/**
	 * Container that onEvent shows in place of noMediaView whenever a zone is selected or
	 * isLyriqBuild is true.
	 */
	private View normalView;
	private ImageView iconView;
	private TextView titleView;
	private TextView descriptionView;
	private TextView longDescriptionView;
	private TextView noMediaView;
	private TextView transportStatusView;
	private View contextMenuButton;
	/**
	 * URL whose art was last requested, null before the first load; onEvent restarts the album art
	 * load only when the metadata icon differs from it, so repeated events for the same track do
	 * not reload the image.
	 */
	private String currentArtUrl = null;
	private ImageView logoView;
	private View sectionProgress;
	private SeekBar slider;
	/**
	 * Seek thumb whose alpha onEvent switches between 0 and 255, and whose bounds the slider's
	 * touch listener uses as the touchable area.
	 */
	private Drawable thumbDrawable;
	/**
	 * Kept so onEvent can put it back after replacing the slider's touch listener with one that
	 * blocks all touches.
	 */
	private OnTouchListener boundsTouchListener;
	private PositionTextView timeView;
	/**
	 * In-flight image loads. Each is detached before a replacement starts and cleared by its own
	 * onLoadFinished, so the field holds only the newest load.
	 */
	private ImageLoadTarget albumArtTask;
	private ImageLoadTarget logoTask;
	private ViewGroup sectionInfo;
	private View leftSeparator;
	private View rightSeparator;

	/**
	 * Uses GONE rather than INVISIBLE, so a null or empty metadata field takes no space in the
	 * layout.
	 */
	private void setTextOrHide(TextView view, String text) {
		view.setText(text);
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Refreshes the whole panel on selected-group broadcasts by calling onEvent with no event,
	 * which bypasses the key filter there.
	 */
	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onEvent(null);
		}
	};

	/**
	 * The seek itself goes through ZoneSeekListener against whichever zone is selected at that
	 * moment; this subclass only mirrors user drags into the time display.
	 */
	private final ZoneSeekListener seekBarListener = new ZoneSeekListener() {
		@Override
		protected Zone getZone() {
			return NuvoApplication.getInstance().getSelectedZone();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Programmatic setProgress calls from onPosition are not echoed. Drags are pushed to
			// the poller for this fragment with remaining = max − progress, e.g. max 240000 and
			// progress 60000 give 180000.
			if (fromUser) {
				NuvoApplication.getInstance()
						.getPositionPoller()
						.notifyListener(
								progress,
								seekBar.getMax() - progress,
								TabletPlayingInfoFragment.this);
			}
		}
	};

	/**
	 * Opens the context menu for the zone's X_NUVO_Context value, starting from a fresh
	 * BrowseContext at index 0.
	 */
	private OnClickListener contextMenuClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Zone zone = NuvoApplication.getInstance().getSelectedZone();
			String context = zone.getProperties().getString(KEY_X_NUVO_CONTEXT);

			QueryResponseEntry item = new QueryResponseEntry(context);
			BrowseContext browseContext = new BrowseContext();
			int index = 0;

			browseEntry(browseContext, item, index, v);
		}
	};

	/**
	 * Time text view that can change its text without requesting a layout pass. onPosition uses it
	 * for frequent ticks whose text keeps the same length.
	 */
	public static class PositionTextView extends TextView {
		private boolean allowLayout = true;

		@Override
		public void requestLayout() {
			if (allowLayout) {
				super.requestLayout();
			}
		}

		/**
		 * allowLayout is restored right after setText, so only layout requests made synchronously
		 * inside setText are dropped.
		 */
		public void setTextSafe(CharSequence text) {
			allowLayout = false;
			setText(text);
			allowLayout = true;
		}

		public PositionTextView(Context context) {
			super(context);
		}

		public PositionTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public PositionTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
	}

	/**
	 * Views looked up here may be missing from a given layout, so most of them are null-checked
	 * before use.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tablet_playing_info_fragment, container, false);

		iconView = (ImageView) view.findViewById(R.id.icon);
		if (iconView != null) {
			iconView.setOnClickListener(iconClickListener);
		}
		titleView = (TextView) view.findViewById(R.id.title);
		descriptionView = (TextView) view.findViewById(R.id.description);
		longDescriptionView = (TextView) view.findViewById(R.id.long_description);
		noMediaView = (TextView) view.findViewById(R.id.no_media_present);
		transportStatusView = (TextView) view.findViewById(R.id.transport_status);
		contextMenuButton = view.findViewById(R.id.context_menu_button);
		if (contextMenuButton != null) {
			contextMenuButton.setOnClickListener(contextMenuClickListener);
		}
		logoView = (ImageView) view.findViewById(R.id.logo);
		sectionProgress = view.findViewById(R.id.section_progress);
		slider = (SeekBar) view.findViewById(R.id.slider);
		if (slider != null) {
			thumbDrawable = getResources().getDrawable(R.drawable.progress_track_seeker);
			// Mutated so that setAlpha in onEvent changes only this thumb, not other drawables
			// loaded from the same resource.
			thumbDrawable = thumbDrawable.mutate();
			slider.setOnSeekBarChangeListener(seekBarListener);
			// Touches only count near the thumb: the listener gets the thumb's bounds with a slop
			// of 20, and reports touch as disabled while the seek listener is tracking a drag.
			slider.setOnTouchListener(boundsTouchListener = new BoundsTouchListener() {

				@Override
				public int getSlop() {
					return 20;
				}

				@Override
				public Rect getBounds() {
					return thumbDrawable.getBounds();
				}

				@Override
				public boolean isTouchDisabled() {
					return seekBarListener.isTracking();
				}
			});
		}

		// The layout must declare this view as PositionTextView for the cast to succeed.
		timeView = (PositionTextView) view.findViewById(R.id.time);
		if (slider != null) {
			slider.setThumb(thumbDrawable);
			// The old progress drawable's bounds are copied onto the replacement so it draws at
			// the same size before the next layout.
			Rect bounds = slider.getProgressDrawable().getBounds();
			slider.setProgressDrawable(getResources().getDrawable(R.drawable.nuvo_seekbar));
			slider.getProgressDrawable().setBounds(bounds);
		}

		// Measured unconstrained once and fixed as the minimum height, so the info section does
		// not shrink below its starting size when text fields are hidden later.
		sectionInfo = (ViewGroup) view.findViewById(R.id.section_info);
		sectionInfo.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int height = sectionInfo.getMeasuredHeight();
		sectionInfo.setMinimumHeight(height);

		normalView = view.findViewById(R.id.normal_view);

		// Starts in the no-media state until onEvent has zone data.
		setNoMediaVisible(true);

		leftSeparator = view.findViewById(R.id.lyriq_left_now_playing_separator_line);
		rightSeparator = view.findViewById(R.id.lyriq_right_now_playing_separator_line);

		// In Lyriq builds the Nuvo separators are hidden but keep their space, and the Lyriq
		// separators are hidden in portrait. Otherwise the Lyriq separators are removed from the
		// hierarchy.
		if (NuvoApplication.getInstance().isLyriqBuild()) {
			ImageView nuvoLeft = (ImageView) view.findViewById(R.id.nuvo_left_now_playing_separator_line);
			ImageView nuvoRight = (ImageView) view.findViewById(R.id.nuvo_right_now_playing_separator_line);
			if (nuvoLeft != null) {
				nuvoLeft.setVisibility(View.INVISIBLE);
			}
			if (nuvoRight != null) {
				nuvoRight.setVisibility(View.INVISIBLE);
			}
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (rightSeparator != null) {
					rightSeparator.setVisibility(View.GONE);
				}
				if (leftSeparator != null) {
					leftSeparator.setVisibility(View.GONE);
				}
			}
			else {
				sectionInfo.setPadding(0, 0, (int) getResources().getDimension(R.dimen.nuvo_spacing_normal), 0);
			}
		}
		else {
			if (leftSeparator != null) {
				((ViewGroup) leftSeparator.getParent()).removeView(leftSeparator);
				// Nulled so that onConfigurationChanged skips separator handling in this build.
				leftSeparator = null;
			}
			if (rightSeparator != null) {
				((ViewGroup) rightSeparator.getParent()).removeView(rightSeparator);
				rightSeparator = null;
			}
		}

		return view;
	}

	/**
	 * Skips updates while the user is dragging the slider, so the thumb does not jump back under
	 * the finger; forced updates still apply.
	 */
	@Override
	public void onPosition(long positionMs, long remainingMs, long durationMs, String positionStr, String remainingStr,
					String durationStr, boolean forced) {
		if (!seekBarListener.isTracking() || forced) {
			slider.setMax((int) durationMs);
			slider.setProgress((int) positionMs);
			String s = String.format("%s / %s", positionStr, durationStr);
			// Only a change of the text width needs a full relayout
			boolean needsLayout = "--:-- / --:--".equals(s) || "--:-- / --:--".equals(timeView.getText())
							|| s.length() != timeView.getText().length();
			// For example, "01:04 / 03:30" followed by "01:05 / 03:30" keeps the same length and
			// goes through setTextSafe, while a change to or from "--:-- / --:--" gets a full
			// setText.
			if (needsLayout) {
				timeView.setText(s);
			}
			else {
				timeView.setTextSafe(s);
			}
		}
	}

	/**
	 * Accepts music selection drags. While a drag is over this panel the background shows an
	 * overlay color, and a drop inside sends the selection to the selected zone.
	 */
	private DragAndDropReceiver<?> dragDropHandler =
			new DragAndDropReceiver<MusicSelectionList.MusicSelectionDragAndDropIntent>(
					"MusicSelection_DragAndDrop") {

		@Override
		protected void onDragStarted(MusicSelectionList.MusicSelectionDragAndDropIntent intent) {
			Point point = intent.getDragPoint();
			if (ViewUtils.containsPoint(getView(), point)) {
				int color = getResources().getColor(R.color.tablet_info_drag_overlay);
				getView().setBackgroundColor(color);
			}
			else {
				getView().setBackgroundColor(Color.TRANSPARENT);
			}
		}

		// Runs with the final drag point. It clears the overlay either way and returns true only
		// when the point lies inside this view, after sending the selection to the zone.
		@Override
		protected boolean shouldCancel(MusicSelectionList.MusicSelectionDragAndDropIntent intent) {
			Point point = intent.getDragPoint();
			getView().setBackgroundColor(Color.TRANSPARENT);
			if (ViewUtils.containsPoint(getView(), point)) {
				intent.sendToZone(NuvoApplication.getInstance().getSelectedZone());
				return true;
			}
			else {
				return false;
			}
		}
	};

	/**
	 * Rebuilds the panel from the selected zone's properties. With no zone it falls back to empty
	 * metadata, NO_MEDIA_PRESENT and a hidden progress section.
	 */
	@Override
	public void onEvent(Event e) {
		Zone zone = NuvoApplication.getInstance().getSelectedZone();

		// Events for other keys or zones are ignored. A null event (broadcast, onActivityCreated) or no
		// selected zone always refreshes.
		if (zone != null && e != null
				&& !UpnpEvent.matchesAnyKey(e, zone,
								KEY_TRANSPORT_STATE,
								KEY_CURRENT_TRANSPORT_ACTIONS,
								KEY_X_NUVO_INFO,
								KEY_CURRENT_TRACK_DURATION,
								KEY_X_NUVO_CONTEXT,
								KEY_TRANSPORT_STATUS)
				&& !(e instanceof AvTransportEvent && ((AvTransportEvent) e).matchesZone(zone))) {
			return;
		}

		// A Lyriq build keeps normalView visible even when no zone is selected.
		if (zone != null || NuvoApplication.getInstance().isLyriqBuild()) {
			normalView.setVisibility(View.VISIBLE);
			noMediaView.setVisibility(View.INVISIBLE);
		}
		else {
			normalView.setVisibility(View.INVISIBLE);
			noMediaView.setVisibility(View.VISIBLE);
		}

		if (sectionProgress != null) {
			// With no zone the action list is empty, so seeking is off and the thumb is hidden.
			String transportActions = (zone == null) ? "" : zone.getProperties().getString(KEY_CURRENT_TRANSPORT_ACTIONS);
			boolean canSeek = TransportAction.containsAction(transportActions, TransportAction.X_NUVO_SeekRelTime);

			Drawable thumb = thumbDrawable;
			// Seeking requires X_NUVO_SeekRelTime in the transport actions. With seek, the
			// BoundsTouchListener set in createView is restored. Without seek, the thumb
			// is transparent and every touch is consumed.
			if (canSeek) {
				thumb.setAlpha(255);
				slider.setOnTouchListener(boundsTouchListener);
			}
			else {
				thumb.setAlpha(0);
				slider.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}

			String duration = (zone == null) ? null : zone.getTrackDuration();
			if (TextUtils.isEmpty(duration)) {
				sectionProgress.setVisibility(View.GONE);
			}
			else {
				// Negative vertical margins while the thumb is shown, none otherwise.
				float negativeMargins = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -5,
								getResources().getDisplayMetrics());
				int margins = (int) (canSeek ? negativeMargins : 0);
				MarginLayoutParams layoutParams = (MarginLayoutParams) slider.getLayoutParams();
				layoutParams.setMargins(
								layoutParams.leftMargin,
								margins,
								layoutParams.rightMargin,
								margins);

				sectionProgress.setVisibility(View.VISIBLE);
			}
		}

		// With no zone, DidlMetadata is built from an empty string, so the text fields are hidden
		// by setTextOrHide.
		String info = zone != null ? zone.getProperties().getString(KEY_X_NUVO_INFO) : "";
		final DidlMetadata metadata = new DidlMetadata(info);
		if (titleView != null) {
			setTextOrHide(titleView, metadata.getTitle());
		}

		if (descriptionView != null) {
			setTextOrHide(descriptionView, metadata.getDescription());
		}

		if (longDescriptionView != null) {
			setTextOrHide(longDescriptionView, metadata.getLongDescription());
		}

		// Metadata created by "alexa" takes its logo from the extra info's icon URL instead of the
		// built-in service logo table.
		boolean alexaCard = "alexa".equals(metadata.getCreator());

		// Reads the selected zone again; all later steps use this value.
		Zone zoneInfo = NuvoApplication.getInstance().getSelectedZone();

		DidlMetadata extraInfo = null;
		if (zoneInfo != null && zoneInfo.getExtraInfo() != null) {
			extraInfo = zoneInfo.getExtraInfo();
		}

		// An AvTransportEvent that carries extra info overrides the zone's stored extra info for
		// this refresh only.
		if (e instanceof AvTransportEvent) {
			AvTransportEvent event = (AvTransportEvent) e;
			if (event.hasExtraInfo()) {
				extraInfo = event.getExtraInfo();
			}
		}

		if (logoView != null) {
			if (alexaCard) {
				// With an icon URL, any earlier logo load is detached and a new one starts at
				// library item icon size. The logo is hidden if the bitmap comes back null.
				if (extraInfo != null && !TextUtils.isEmpty(extraInfo.getIcon()) && !"".equals(extraInfo.getIcon())) {

					if (logoTask != null) {
						logoTask.detachFromDownload(true);
						logoTask = null;
					}
					String url = extraInfo.getIcon();
					logoTask = new ImageLoadTarget(
									logoView,
									extraInfo.getIcon(),
									getResources().getDimensionPixelSize(R.dimen.library_item_icon_width),
									getResources().getDimensionPixelSize(R.dimen.library_item_icon_height)) {

						@Override
						protected void onBitmapLoaded(Bitmap bitmap) {
							if (logoView != null) {
								if (bitmap != null) {
									logoView.setImageBitmap(bitmap);
									logoView.setVisibility(View.VISIBLE);
								}
								else {
									logoView.setVisibility(View.GONE);
								}
							}
						}

						@Override
						protected void onLoadFinished() {
							if (logoTask == this) {
								logoTask = null;
							}
						}
					};
					logoTask.load();
				}
				else {
					// Without an icon URL the logo stays visible with whatever image it already
					// showed.
					logoView.setVisibility(View.VISIBLE);
				}
			}
			else {
				// A result of 0 means no known logo for the creator; the image is then cleared,
				// but visibility is left as it was.
				int logo = MusicServiceCatalog.getPlayerResId(metadata.getCreator());
				if (logo != 0) {
					logoView.setVisibility(View.VISIBLE);
					logoView.setImageResource(logo);
				}
				else {
					logoView.setImageBitmap(null);
				}
			}
		}

		if (iconView != null) {
			String artUrl = metadata.getIcon();
			// TextUtils.equals treats two nulls as equal, so a track without art resets to the
			// default art only once.
			if (!TextUtils.equals(currentArtUrl, artUrl)) {
				if (albumArtTask != null) {
					albumArtTask.detachFromDownload(true);
					albumArtTask = null;
				}
				currentArtUrl = artUrl;
				if (TextUtils.isEmpty(artUrl)) {
					iconView.setImageResource(R.drawable.default_album_art);
				}
				else {
					// Loads at the icon view's current size, which is 0 by 0 if the view has not
					// been laid out yet.
					albumArtTask = new ImageLoadTarget(iconView, artUrl, iconView.getWidth(), iconView.getHeight()) {

						@Override
						protected void onBitmapLoaded(Bitmap bitmap) {
							if (bitmap != null) {
								iconView.setImageBitmap(bitmap);
							}
							else {
								iconView.setImageResource(R.drawable.default_album_art);
							}
						}

						@Override
						protected void onLoadFinished() {
							// Clears the field only if no newer load has replaced this one.
							if (albumArtTask == this) {
								albumArtTask = null;
							}
						}
					};
					albumArtTask.load();
				}
			}
		}

		String context = (zoneInfo == null) ? null : zoneInfo.getProperties().getString(KEY_X_NUVO_CONTEXT);
		// The busy state follows whether X_NUVO_Context is empty; browseEntry drives the same call
		// on its anchor while a menu loads.
		ImageUtils.updateBusyState(contextMenuButton, TextUtils.isEmpty(context));

		PlaybackState state = zoneInfo != null ? zoneInfo.getTransportState() : PlaybackState.NO_MEDIA_PRESENT;

		// UNKNOWN leaves the no-media state as it was; any other state besides NO_MEDIA_PRESENT
		// shows the media views.
		if (PlaybackState.NO_MEDIA_PRESENT == state) {
			setNoMediaVisible(true);
		}
		else {
			if (PlaybackState.UNKNOWN != state) {
				setNoMediaVisible(false);
			}
		}

		String transportStatus = zoneInfo != null ? zoneInfo.getProperties().getString(KEY_TRANSPORT_STATUS) : "";
		// A status of "OK" is not displayed; any other non-empty status is shown in its own view.
		if ("OK".equals(transportStatus)) {
			transportStatus = "";
		}

		setTextOrHide(transportStatusView, transportStatus);

		// Runs after setNoMediaVisible, so a status message hides the title and descriptions even
		// when that call has just made them visible.
		if (!TextUtils.isEmpty(transportStatus)) {
			titleView.setVisibility(View.GONE);
			descriptionView.setVisibility(View.GONE);
			longDescriptionView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a context menu for the entry and marks the anchor busy until the menu reports ready or
	 * an error. Picking a context container recurses with the same anchor, picking another
	 * container opens it in a modal dialog, and other items are ignored here.
	 */
	private void browseEntry(BrowseContext parentContext, QueryResponseEntry item, int index, View v) {

		final View anchor = v;
		ImageUtils.updateBusyState(anchor, true);
		ContextMenuDialog.ItemSelectionListener selListener = new ContextMenuDialog.ItemSelectionListener() {

			/**
			 * Browses further into context containers; other containers are
			 * opened in a modal dialog.
			 */
			@Override
			public void onItemSelected(BrowseContext context, QueryResponseEntry item, int index) {
				if (DidlTypes.isContextContainer(item.getUpnpClass())) {
					browseEntry(context, item, index, anchor);
				}
				else if (DidlTypes.isContainer(item.getUpnpClass())) {
					ModalDialogActivity.show(getActivity(), NuvoApplication.getInstance()
									.getSelectedZone(), context, item, index,
									true);
				}
			}

		};

		ContextMenuDialog.MenuListener menuListener = new ContextMenuDialog.MenuListener() {

			@Override
			public boolean isAvailable() {
				// Reports the menu as unavailable once the activity is gone or finishing.
				return getActivity() != null && !getActivity()
								.isFinishing();
			}

			@Override
			public void onReady() {
				ImageUtils.updateBusyState(anchor, false);
			}

			@Override
			public void onError(int code, String msg) {
				// Busy state is cleared on every error. An alert appears only when there is a
				// message, e.g. message "Failed" with code 5 shows "Failed : 5".
				ImageUtils.updateBusyState(anchor, false);

				if (!TextUtils.isEmpty(msg)) {
					AlertDialogUtils.showAlertDialog(getActivity(), NuvoAlertDialogBuilder.DialogKind.ERROR,
									msg + " : " + code);
				}
			}

		};

		ContextMenuDialog.showWithSelectionListener(parentContext.markMenu(), item, index, NuvoApplication.getInstance()
						.getSelectedZone(), getActivity(), selListener, menuListener, true);
	}

	/**
	 * Switches between the no-media message and the media views. None of these fields is
	 * null-checked, so the layout must contain all of them. onEvent may hide the text views again
	 * afterwards through setTextOrHide or a transport status.
	 */
	public void setNoMediaVisible(boolean visible) {
		if (visible) {
			Zone zone = NuvoApplication.getInstance().getSelectedZone();
			titleView.setVisibility(View.GONE);
			descriptionView.setVisibility(View.GONE);
			longDescriptionView.setVisibility(View.GONE);
			noMediaView.setVisibility(View.VISIBLE);
			iconView.setVisibility(View.GONE);
			contextMenuButton.setVisibility(View.GONE);
		}
		else {
			titleView.setVisibility(View.VISIBLE);
			descriptionView.setVisibility(View.VISIBLE);
			longDescriptionView.setVisibility(View.VISIBLE);
			noMediaView.setVisibility(View.GONE);
			iconView.setVisibility(View.VISIBLE);
			contextMenuButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Registers for selected-group broadcasts, service events, positions and drags, then fills the
	 * panel from the current zone.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("nuvo.selected_group.changed");
		filter.addAction("nuvo.selected_group.available");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mediaReceiver, filter);

		mediaReceiver.onReceive(getActivity(), null);
		NuvoApplication.getInstance().getServiceHub().addListener(this);
		onEvent(null);

		if (timeView != null) {
			MediaPositionPoller poller = NuvoApplication.getInstance().getPositionPoller();
			poller.addListener(this);
			// Pushes a position of 0 with 0 remaining to this fragment, so the slider and time
			// text start from a defined value before the first poll.
			poller.notifyListener(0, 0, this);
		}

		dragDropHandler.register(getActivity());
		// Clears any drag overlay color left on the view.
		getView().setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Undoes the registrations made in onActivityCreated, then detaches any pending image loads
	 * and drops their references.
	 */
	@Override
	protected void onRelease() {
		super.onRelease();

		NuvoApplication.getInstance().getPositionPoller().removeListener(this);
		NuvoApplication.getInstance().getServiceHub().removeListener(this);
		// Mirrors the registrations in onActivityCreated.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mediaReceiver);

		dragDropHandler.unregister(getActivity());

		if (albumArtTask != null) {
			albumArtTask.detachFromDownload(true);
			albumArtTask = null;
		}

		if (logoTask != null) {
			logoTask.detachFromDownload(true);
			logoTask = null;
		}
	}

	/**
	 * Tapping the art toggles the full-screen player. Inside it, the activity finishes; elsewhere
	 * the player launches for the selected zone, but only if Zone.isComplete accepts it.
	 */
	private OnClickListener iconClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if(getActivity() instanceof TabletFullScreenPlayer) {
				((TabletFullScreenPlayer)getActivity()).finish();
			}
			else {
				Zone z = NuvoApplication.getInstance().getSelectedZone();
				if(Zone.isComplete(z)) {
					TabletFullScreenPlayer.launch(getActivity(), z, 0);
				}
			}
		}
	};

	/**
	 * Acts only when the resource flag asks for relayout on rotation and both separators still
	 * exist, so it does nothing where onCreateView removed them. Portrait hides the separators and
	 * clears the padding, and landscape restores both, matching onCreateView.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getBoolean(R.bool.relayout_on_rotation) && leftSeparator != null && rightSeparator != null) {
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				leftSeparator.setVisibility(View.GONE);
				rightSeparator.setVisibility(View.GONE);
				sectionInfo.setPadding(0, 0, 0, 0);
			}
			else {
				leftSeparator.setVisibility(View.VISIBLE);
				rightSeparator.setVisibility(View.VISIBLE);
				sectionInfo.setPadding(0, 0, (int) getResources().getDimension(R.dimen.nuvo_spacing_normal), 0);
			}
		}
	}
}

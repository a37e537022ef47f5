/*
 * Shows a full-screen now-playing view for one zone and redraws the zone name, album art, track
 * text, a provider logo and a seek slider from the current zone's AVTransport properties each time
 * onEvent runs. onPostCreate subscribes the activity to service-client events and to
 * position-poller ticks. dismissInputWindow removes both subscriptions, detaches pending image
 * loads and clears the initialized flag. The first render is onEvent(null), posted through
 * layoutRunnable after the album art view reports a size change, so the art request is built after
 * layout. When isLyriqConnected() is true, the zone name comes from the selected source in the ADM
 * repository, and admReceiver keeps it current. Otherwise the zone name is the zone title.
 */
package com.zenlabex.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlabex.android.MediaPositionPoller;
import com.zenlabex.android.MusicServiceCatalog;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.VolumeFragment;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.AvTransportEvent;
import com.zenlabex.android.service.events.upnp.DidlMetadata;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.service.events.upnp.TransportAction;
import com.zenlabex.android.ui.widgets.AspectFitImageView;
import com.zenlabex.android.ui.widgets.BoundsTouchListener;
import com.zenlabex.android.ui.widgets.player.ZoneSeekListener;
import com.zenlabex.android.utils.ImageLoadTarget;
import com.zenlabex.android.zones.Zone;

import org.json.JSONObject;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmRepoPacketReceiver;
import us.bridanix.android.adm1.SourceInfo;

public class TabletFullScreenPlayer extends ZoneActivity implements VolumeFragment.VolumeHost,
        GroupManager.GroupChangeListener, ServiceClient.CommandListener, MediaPositionPoller.PositionListener {

    /**
     * Each key joins the AVTransport service ID and a state variable name through Zone.composeKey,
     * giving the name under which zone.getProperties() stores that value.
     */
    private static final String transportActionsKey = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "CurrentTransportActions");
    private static final String transportModeKey = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "CurrentPlayMode");
    private static final String transportStateKey = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "TransportState");
    private static final String transportDurationKey = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "CurrentTrackDuration");
    private static final String transportStatusKey = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "TransportStatus");
    private static final String transportInfoKey = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "X_NUVO_Info");

    /**
     * Starts as null so that a first event with no art URL counts as unchanged
     * (TextUtils.equals(null, null) is true) and keeps the default image set in initViews, while
     * any non-empty URL counts as a change and starts a load.
     */
    private String lastArtUrl = null;
    /**
     * Starts as "" so that equals() can be called on it, and the first non-empty icon URL always
     * differs and triggers a load.
     */
    private String lastIconUrl = "";

    private TextView zoneNameView;
    private View volumeFragmentView;

    private View metadataContainer;
    private TextView titleView;
    private TextView descriptionView;
    private TextView longDescriptionView;
    private ImageView logoView;
    private TextView noMediaView;
    private TextView transportStatusView;
    private View progressSection;
    private TextView timeDurationView;
    private TextView timePositionView;
    private SeekBar slider;
    private Drawable trackDrawable;
    private Drawable blankThumb;

    /**
     * Set once layoutRunnable has rendered with onEvent(null). dismissInputWindow clears it, so
     * the next size change renders again.
     */
    private boolean initialized;
    /**
     * Set only when admReceiver was actually registered, so unregisterMetadataReceiver never
     * unregisters a receiver that was not added.
     */
    private boolean metadataReceiverRegistered;
    private Handler handler = new Handler();

    /**
     * Applies seeks to the application's current zone. During a user drag it sends the progress
     * and the remainder (max minus progress) through the poller to this activity, so the time
     * labels follow the thumb. For example, progress 30000 on max 200000 sends 30000 and 170000.
     */
    private final ZoneSeekListener seekListener = new ZoneSeekListener() {
        @Override
        protected Zone getZone() {
            return NuvoApplication.getInstance().getCurrentZone();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                MediaPositionPoller poller = NuvoApplication.getInstance().getPositionPoller();
                poller.notifyListener(progress, seekBar.getMax() - progress, TabletFullScreenPlayer.this);
            }
        }
    };

    /**
     * The load currently in flight for each image. A load is detached before it is replaced, and
     * onLoadFinished clears the field only when it still holds that same load, so a stale load
     * that finishes late cannot null out a newer one.
     */
    private ImageLoadTarget albumArtTask;
    private ImageLoadTarget iconTask;

    private ReflectedImageView albumArt;

    /**
     * Launch the full screen player activity for the given zone.
     */
    public static void launch(Activity parent, Zone zone, int pos) {
        // getZone later reads the "ZoneID" extra back and looks the zone up by it. After the
        // activity starts, a local "nuvo.hideVolumeDialog" broadcast is sent.
        Intent intent = new Intent(parent, TabletFullScreenPlayer.class);

        // Pass as an extra the ID of the zone that is being manipulated.
        intent.putExtra("ZoneID", zone.getId());
        parent.startActivity(intent);
        parent.overridePendingTransition(R.anim.fade_in, 0);

        // Make sure the volume dialog is closed.
        Intent i = new Intent();
        i.setAction("nuvo.hideVolumeDialog");
        LocalBroadcastManager.getInstance(parent).sendBroadcast(i);
    }

    /**
     * Uses GONE for null or empty text, so an absent line takes up no space in the layout.
     */
    private void setTextOrHide(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * In portrait, the progress section and the metadata block stretch to the parent's width. In
     * any other orientation both take albumArt's height as their width: art 600 px tall gives 600
     * px wide columns. Before albumArt is measured, getHeight() is 0, and layoutRunnable repeats
     * this call after each size change.
     */
    private void startVolumeRepeat(int orientation) {
        ViewGroup.LayoutParams sectionParams = progressSection.getLayoutParams();
        ViewGroup.LayoutParams metadataParams = metadataContainer.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            sectionParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            metadataParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            sectionParams.width = albumArt.getHeight();
            metadataParams.width = albumArt.getHeight();
        }
        progressSection.setLayoutParams(sectionParams);
        metadataContainer.setLayoutParams(metadataParams);
    }

    /**
     * Album art view that reports its size changes to a listener.
     */
    public static class ReflectedImageView extends AspectFitImageView {

        /**
         * Lets the activity react to album art resizing without subclassing further.
         */
        public interface SizeChangedListener {
            public void onImageSizeChanged(int width, int height, int oldWidth, int oldHeight);
        }

        /**
         * Package-private so initViews can assign it directly. While it is null, size changes are
         * not reported.
         */
        SizeChangedListener sizeListener;

        public ReflectedImageView(Context context) {
            super(context);
        }

        public ReflectedImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ReflectedImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The superclass runs first, then the listener is notified with the same new and old
            // sizes.
            super.onSizeChanged(w, h, oldw, oldh);
            if (sizeListener != null) {
                sizeListener.onImageSizeChanged(w, h, oldw, oldh);
            }
        }
    }

    @Override
    VolumeFragment getVolumeFragment() {
        // Returns null when the fragment slot is empty or holds a fragment of another type.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.player_volume_fragment);
        if (frag instanceof VolumeFragment) {
            return (VolumeFragment) frag;
        }
        return null;
    }

    protected void initViews() {
        albumArt = (ReflectedImageView) findViewById(R.id.big_ass_image);
        albumArt.sizeListener = new ReflectedImageView.SizeChangedListener() {
            @Override
            public void onImageSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                // The runnable is posted rather than run inline, so it runs after the current
                // layout pass instead of inside onSizeChanged.
                handler.post(layoutRunnable);
            }
        };
        // The default art stays until onEvent finds an art URL.
        albumArt.setImageResource(R.drawable.default_album_art);
        volumeFragmentView = findViewById(R.id.player_volume_fragment);
        zoneNameView = (TextView) findViewById(R.id.zone_name);
        zoneNameView.setText("");

        metadataContainer = findViewById(R.id.metadata_container);
        titleView = (TextView) findViewById(R.id.title);
        descriptionView = (TextView) findViewById(R.id.description);
        longDescriptionView = (TextView) findViewById(R.id.long_description);
        logoView = (ImageView) findViewById(R.id.logo);
        noMediaView = (TextView) findViewById(R.id.no_media_present);
        transportStatusView = (TextView) findViewById(R.id.transport_status);

        progressSection = findViewById(R.id.section_progress);
        slider = (SeekBar) findViewById(R.id.slider);
        // The slider and the other optional views are null-checked because findViewById returns
        // null when the layout does not contain them.
        if (slider != null) {
            trackDrawable = getResources().getDrawable(R.drawable.progress_track_seeker);
            // mutate() gives this activity its own drawable state, so changing the thumb's bounds
            // does not affect other uses of the same resource.
            trackDrawable = trackDrawable.mutate();
            slider.setOnSeekBarChangeListener(seekListener);
            // A transparent thumb is used when the zone does not allow time seeking.
            blankThumb = new ColorDrawable(Color.TRANSPARENT);
            // The touch filter works from the thumb drawable's bounds with a slop of 20 and
            // reports touches as disabled while a drag is already being tracked.
            slider.setOnTouchListener(new BoundsTouchListener() {
                @Override
                public int getSlop() {
                    return 20;
                }

                @Override
                public Rect getBounds() {
                    return trackDrawable.getBounds();
                }

                @Override
                public boolean isTouchDisabled() {
                    return seekListener.isTracking();
                }
            });
        }
        timePositionView = (TextView) findViewById(R.id.time_position);
        timeDurationView = (TextView) findViewById(R.id.time_duration);

        // Apply the nuvo seekbar drawable.
        if (slider != null) {
            // The old progress drawable's bounds are copied onto the replacement so it draws in
            // the same place until the next layout.
            Rect bounds = slider.getProgressDrawable().getBounds();
            slider.setProgressDrawable(getResources().getDrawable(R.drawable.nuvo_seekbar));
            slider.getProgressDrawable().setBounds(bounds);
        }

        // Starts in the no-media state until an event reports a transport state.
        setNoMediaPresent(true);
    }

    @Override
    public Rect getVolumeRect() {

        // Computes the on-screen rectangle for the volume dialog. It sits above the volume
        // fragment, grows upward by one button height per zone and is 1.2 times the fragment's
        // width. Example: fragment at y 900, button height 80 and 3 zones give a top of max(900 -
        // 240, top padding) = 660. With 12 zones, 900 - 960 is negative, so the top clamps to the
        // container's top padding.
        int buttonHeight = (int) getResources().getDimension(R.dimen.volume_dialog_container_height);

        int[] volumeLocation = new int[2];
        volumeFragmentView.getLocationOnScreen(volumeLocation);

        final int leftMargin = getResources().getDimensionPixelSize(R.dimen.nuvo_spacing_medium);

        NuvoApplication app = NuvoApplication.getInstance();
        int extraHeight;
        // The zone count comes from the selected source's zones when isLyriqConnected() is true.
        // Otherwise a ZoneGroup counts its zones, a plain Zone counts 1, and null counts 0 because
        // instanceof is false for null.
        if (app.isLyriqConnected()) {
            SourceInfo sourceinfo = app.getAdmRepo().getSource(app.getSelectedSourceId());
            if (sourceinfo != null) {
                extraHeight = sourceinfo.getZones().size();
            } else {
                extraHeight = 0;
            }
        } else {
            Zone currentZone = NuvoApplication.getInstance().getCurrentZone();
            if (currentZone instanceof ZoneGroup) {
                extraHeight = ((ZoneGroup) currentZone).getZones().size();
            } else if (currentZone instanceof Zone) {
                extraHeight = 1;
            } else {
                extraHeight = 0;
            }
        }

        int xLocation = volumeLocation[0] + leftMargin;
        int yLocation = volumeLocation[1];
        // A 300 px wide fragment gives a 360 px wide rectangle, starting one medium spacing to the
        // right of the fragment.
        int width = (int) (volumeFragmentView.getWidth() * 1.2);

        int containerTopPadding = (int) getResources().getDimension(R.dimen.volume_dialog_container_top_padding);

        return new Rect(xLocation, Math.max(yLocation - (buttonHeight * extraHeight), containerTopPadding), xLocation + width, yLocation);
    }

    @Override
    public void onPosition(long position, long positionRemaining, long duration, String positionText,
            String positionRemainingText, String durationText, boolean force) {
        // While the user is dragging, poller ticks are ignored unless forced, so the thumb is not
        // pulled back mid-drag.
        if (seekListener.isTracking() && !force) {
            return;
        }
        if (slider != null) {
            // The duration and position are cast to int and used directly as max and progress, so
            // the slider works in the poller's units.
            slider.setMax((int) duration);
            slider.setProgress((int) position);
        }

        timePositionView.setText(positionText);
        timeDurationView.setText(durationText);
    }

    @Override
    public void onEvent(final Event serviceEvent) {
        // finish() does not return from this method, so the rest still runs with a null zone.
        // Every later zone read checks for null and falls back to "", null or NO_MEDIA_PRESENT.
        Zone zone = NuvoApplication.getInstance().getCurrentZone();
        if (zone == null) {
            finish();
        }

        String zoneName = "";
        NuvoApplication app = NuvoApplication.getInstance();
        if (app.isLyriqConnected()) {
            String selectedSource = app.getSelectedSourceId();
            if (selectedSource != null) {
                SourceInfo sourceInfo = app.getAdmRepo().getSource(selectedSource);
                if (sourceInfo != null) {
                    zoneName = sourceInfo.getSourceNames();
                }
            }
        } else {
            if (Zone.isComplete(zone)) {
                zoneName = zone.getTitle();
            }
        }
        zoneNameView.setText(zoneName);

        // Album Art changing
        String rawDidl = zone != null ? zone.getProperties().getString(transportInfoKey) : "";
        String artUrl = null;
        if (!TextUtils.isEmpty(rawDidl)) {
            DidlMetadata didl = new DidlMetadata(rawDidl);
            artUrl = didl.getIcon();
        }

        // The art is reloaded only when the URL changes. The previous load is detached first, then
        // either the default art is set for an empty URL or a new load starts, sized to albumArt's
        // current width and height.
        if (!TextUtils.equals(lastArtUrl, artUrl)) {
            if (albumArtTask != null) {
                albumArtTask.detachFromDownload(true);
                albumArtTask = null;
            }
            lastArtUrl = artUrl;
            if (TextUtils.isEmpty(lastArtUrl)) {
                albumArt.setImageResource(R.drawable.default_album_art);
            } else {
                albumArtTask = new ImageLoadTarget(albumArt, artUrl, albumArt.getWidth(), albumArt
                        .getHeight()) {
                    @Override
                    protected void onBitmapLoaded(Bitmap bitmap) {

                        if (bitmap != null) {
                            albumArt.setImageBitmap(bitmap);
                        } else {
                            // A failed load (null bitmap) falls back to the default art.
                            albumArt.setImageResource(R.drawable.default_album_art);
                        }
                    }

                    @Override
                    protected void onLoadFinished() {
                        if (albumArtTask == this) {
                            albumArtTask = null;
                        }
                    }
                };
                albumArtTask.loadBitmap(true, false);
            }
        }

        // Progress section
        if (progressSection != null) {
            String actions = zone != null ? zone.getProperties().getString(transportActionsKey) : "";
            // Seeking is allowed only when CurrentTransportActions lists X_NUVO_SeekRelTime. That
            // choice picks the visible thumb and enables the slider; otherwise the thumb is
            // transparent and the slider is disabled.
            boolean hasTimeSeek = TransportAction.containsAction(actions, TransportAction.X_NUVO_SeekRelTime);
            if (slider != null) {
                slider.setThumb(hasTimeSeek ? trackDrawable : blankThumb);
                Rect bounds = slider.getProgressDrawable().getBounds();
                // The progress drawable is replaced on every event, keeping the old bounds as in
                // initViews.
                slider.setProgressDrawable(getResources().getDrawable(R.drawable.nuvo_seekbar));
                slider.getProgressDrawable().setBounds(bounds);
                slider.setEnabled(hasTimeSeek);
            }
            String trackDuration = zone != null ? zone.getTrackDuration() : null;
            if (!TextUtils.isEmpty(trackDuration)) {
                // -5 dp is converted to pixels and applied as the slider's top and bottom margins
                // when seeking is allowed, and 0 otherwise. At density 2.0 the margin is -10 px.
                int space = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        -5, getResources().getDisplayMetrics()));
                if (!hasTimeSeek)
                    space = 0;
                if (slider != null) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) slider.getLayoutParams();
                    lp.setMargins(lp.leftMargin, space, lp.rightMargin, space);
                }
                progressSection.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, not GONE, keeps the section's space reserved when there is no track
                // duration.
                progressSection.setVisibility(View.INVISIBLE);
            }
        }

        // Metadata stuff
        DidlMetadata metadata = new DidlMetadata(rawDidl);
        if (metadataContainer != null) {
            // The container is made visible first, because setNoMediaPresent and a non-OK
            // transport status may hide it again below. Reordering these steps would change which
            // one wins.
            metadataContainer.setVisibility(View.VISIBLE);
        }
        if (titleView != null) {
            setTextOrHide(titleView, metadata.getTitle());
        }
        if (descriptionView != null) {
            setTextOrHide(descriptionView, metadata.getDescription());
        }
        if (longDescriptionView != null) {
            setTextOrHide(longDescriptionView, metadata.getLongDescription());
        }
        // NO_MEDIA_PRESENT, including the null-zone case, shows the no-media text. UNKNOWN leaves
        // the current state as it is. Any other state shows the metadata.
        PlaybackState transportState = zone != null ? zone.getTransportState() : PlaybackState.NO_MEDIA_PRESENT;
        if (PlaybackState.NO_MEDIA_PRESENT == transportState) {
            setNoMediaPresent(true);
        } else if (PlaybackState.UNKNOWN != transportState) {
            setNoMediaPresent(false);
        }
        String transportStatus = zone != null ? zone.getProperties().getString(transportStatusKey) : "";
        // A status of "OK" counts as nothing to show. Any other non-empty status replaces the
        // metadata with the status text.
        if ("OK".equals(transportStatus)) {
            transportStatus = "";
        }
        setTextOrHide(transportStatusView, transportStatus);
        if (!TextUtils.isEmpty(transportStatus)) {
            metadataContainer.setVisibility(View.GONE);
        }

        if (logoView != null) {
            // The zone's stored extra info is replaced by the event's own extra info when the
            // event is an AvTransportEvent for this zone that carries some. The initial
            // onEvent(null) always uses the zone's.
            DidlMetadata mediaInfo = zone != null ? zone.getExtraInfo() : null;
            if (serviceEvent instanceof AvTransportEvent) {
                AvTransportEvent event = (AvTransportEvent) serviceEvent;
                if (event.matchesZone(zone) && event.hasExtraInfo()) {
                    mediaInfo = event.getExtraInfo();
                }
            }
            final String creator = metadata.getCreator();
            // For the one creator value checked here, the logo is a downloaded icon. Every other
            // creator uses a bundled resource from MusicServiceCatalog, and a 0 result clears the
            // logo bitmap.
            boolean isAlexa = Boolean.valueOf(creator != null && creator.equals("alexa"));
            if (isAlexa) {
                if (mediaInfo != null && !TextUtils.isEmpty(mediaInfo.getIcon())) {
                    // The icon is downloaded only when its URL differs from the last one. The logo
                    // stays hidden while loading, the previous load is detached, and the new icon
                    // loads at library item icon size. It becomes visible only if a bitmap
                    // arrives.
                    if (!lastIconUrl.equals(mediaInfo.getIcon())) {
                        logoView.setVisibility(View.GONE);
                        if (iconTask != null) {
                            iconTask.detachFromDownload(true);
                            iconTask = null;
                        }
                        lastIconUrl = mediaInfo.getIcon();
                        logoView.setVisibility(View.GONE);
                        iconTask = new ImageLoadTarget(logoView, mediaInfo.getIcon(), getResources()
                                .getDimensionPixelSize(R.dimen.library_item_icon_width),
                                getResources()
                                        .getDimensionPixelSize(R.dimen.library_item_icon_height)) {
                            @Override
                            protected void onBitmapLoaded(Bitmap bitmap) {
                                if (logoView != null) {
                                    if (bitmap != null) {
                                        logoView.setImageBitmap(bitmap);
                                    }
                                    logoView
                                            .setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
                                }
                            }

                            @Override
                            protected void onLoadFinished() {
                                if (iconTask == this) {
                                    iconTask = null;
                                }
                            }
                        };
                        iconTask.load();
                    }
                }
            } else {
                int playerResId = MusicServiceCatalog.getPlayerResId(creator);
                if (playerResId != 0) {
                    logoView.setVisibility(View.VISIBLE);
                    logoView.setImageResource(playerResId);
                } else {
                    logoView.setImageBitmap(null);
                }
            }
        }
    }

    /**
     * Shows either the metadata block or the no-media message, never both.
     */
    public void setNoMediaPresent(boolean isNoMedia) {
        if (isNoMedia) {
            metadataContainer.setVisibility(View.GONE);
            noMediaView.setVisibility(View.VISIBLE);
        } else {
            metadataContainer.setVisibility(View.VISIBLE);
            noMediaView.setVisibility(View.GONE);
        }
    }

    private void registerMetadataReceiver() {
        // The receiver is only used with a Lyriq connection. Unregistering checks whether it was
        // registered.
        if (!NuvoApplication.getInstance().isLyriqConnected()) {
            return;
        }
        IntentFilter filter = new IntentFilter("us.bridanix.android.adm1.changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(admReceiver, filter);
        metadataReceiverRegistered = true;
    }

    private void unregisterMetadataReceiver() {
        if (!metadataReceiverRegistered) {
            return;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(admReceiver);
        metadataReceiverRegistered = false;
    }

    /**
     * Re-reads the selected source's names into the zone name view. This happens when a
     * ZonePropertyChanged packet touches Source, Power or Name, or when a
     * ReportZonePropertiesUpdated packet arrives. A null JSON payload is ignored.
     */
    private BroadcastReceiver admReceiver = new AdmRepoPacketReceiver() {
        private void updateSourceName() {
            NuvoApplication app = NuvoApplication.getInstance();
            String selectedSourceID = app.getSelectedSourceId();
            if (selectedSourceID != null) {
                SourceInfo source = app.getAdmRepo().getSource(selectedSourceID);
                if (source != null) {
                    zoneNameView.setText(source.getSourceNames());
                }
            }
        }

        @Override
        public void handlePacket(Context context, Intent intent, JSONObject json) {
            if (json == null)
                return;

            String service = getServiceName(json);
            if (TextUtils.equals(service, "ZonePropertyChanged")) {
                if (hasAnyProperty(json, new String[] { "Source", "Power", "Name" })) {
                    updateSourceName();
                }
            } else if (TextUtils.equals(service, "ReportZonePropertiesUpdated")) {
                updateSourceName();
            }
        }
    };

    @Override
    public void onChanged() {
        // Closes the player when the zone named in the launch intent can no longer be found after
        // a group change.
        Zone zone = getZone();
        if (zone == null) {
            finish();
        }
    }

    @Override
    public Zone getVolumeZone() {
        return getZone();
    }

    @Override
    protected void dismissInputWindow() {
        super.dismissInputWindow();

        // Undoes the subscriptions from onCreate and onPostCreate and detaches both image loads,
        // so no callback reaches this activity afterwards.
        NuvoApplication.getInstance().getPositionPoller().removeListener(this);
        unregisterMetadataReceiver();
        NuvoApplication.getInstance().getServiceClient().removeListener(this);
        initialized = false;
        if (albumArtTask != null) {
            albumArtTask.detachFromDownload(true);
            albumArtTask = null;
        }
        if (iconTask != null) {
            iconTask.detachFromDownload(true);
            iconTask = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-sizes the progress and metadata columns for the new orientation.
        startVolumeRepeat(newConfig.orientation);
    }

    @Override
    public Zone getZone() {
        // The zone is looked up by ID on every call, so a removed zone yields whatever findZone
        // returns for a missing ID.
        String zoneId = getIntent().getStringExtra("ZoneID");
        return NuvoApplication.getInstance().findZone(zoneId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tablet_fullscreen_player);

        // Give the root content view the fade background.
        View root = findViewById(android.R.id.content);
        root.setBackgroundResource(R.drawable.background_fade);

        // initViews must follow setContentView, because every findViewById in it reads the
        // inflated layout.
        initViews();
        startVolumeRepeat(getResources().getConfiguration().orientation);
        registerMetadataReceiver();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The cast selects the CommandListener overload of addListener.
        NuvoApplication.getInstance().getServiceClient().addListener((ServiceClient.CommandListener) this);
        if (timePositionView != null && timeDurationView != null) {
            MediaPositionPoller poller = NuvoApplication.getInstance().getPositionPoller();
            poller.addListener(this);
            // A notify with zero position and remainder runs onPosition right away, so the time
            // labels are filled before the first poll.
            poller.notifyListener(0, 0, this);
        }
    }

    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The first run after creation, or after dismissInputWindow, renders everything once.
            // Later runs only re-size the columns.
            if (!initialized) {
                onEvent(null);
                initialized = true;
            }
            startVolumeRepeat(getResources().getConfiguration().orientation);
        }
    };
}

/*
 * Draws one source as a dashboard list item. It shows an index and track title, a grid of the
 * zones playing it, and album art behind them, which comes from a shared cache or is loaded from
 * the zone's metadata. Zones dropped on it are set to power on with this source. bind must run
 * first, since it sets source and artCache, which the other methods read. During drags, onDragOver
 * and refreshHover show and hide a hover overlay. Subclasses decide how art is shown and what
 * happens when it can't be loaded.
 */
package us.bridanix.android.adm1.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.events.upnp.DidlMetadata;
import com.zenlabex.android.ui.widgets.NodeView;
import com.zenlabex.android.utils.ImageLoadTarget;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ViewUtils;
import com.zenlabex.android.zones.Zone;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmRepo;
import us.bridanix.android.adm1.SourceInfo;
import us.bridanix.android.adm1.ZoneInfo;

public abstract class AdmSourceView extends AdmDashboardListItem {

    private static final String TAG = LogUtils.tagFor(AdmSourceView.class);

    protected AdmSourceHolder artCache;
    protected SourceInfo source;

    protected ImageView backgroundView;
    protected LinearLayout contentLayout;
    private TextView titleView;
    private AdmZoneGridView zoneGrid;
    private LinearLayout albumArtContainer;
    private View hoverOverlay;
    private boolean overlayShown;
    private View presenceOverlay;

    /**
     * URL of the art last asked for; loadAlbumArt does nothing when asked for the same URL again.
     */
    private String currentArtUrl;
    /**
     * Load in progress, if any; applyColor detaches it before starting a new one.
     */
    private ImageLoadTarget imageRetriever;

    private static Integer selectedColor2;
    private static Integer defaultColor2;
    private static Integer minAlbumHeightPx;

    public AdmSourceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public AdmSourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AdmSourceView(Context context) {
        super(context);
        initViews(context);
    }

    private void loadAlbumArt(String iconURIStr, int iconLength) {
        // TextUtils.equals treats two nulls as equal, so a second null URL is also skipped.
        if (TextUtils.equals(iconURIStr, currentArtUrl))
            return;

        currentArtUrl = iconURIStr;

        if (TextUtils.isEmpty(iconURIStr)) {
            onArtLoadFailed();
            return;
        }

        // Captured now so the bitmap is cached under the source that requested it, even if the
        // view is bound to another source before the load ends.
        final String sourceId = source.sid;

        imageRetriever = new ImageLoadTarget(backgroundView, iconURIStr, iconLength, iconLength) {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                try {
                    artCache.putArt(sourceId, bitmap);
                    setAlbumArt(bitmap);
                } catch (NullPointerException e) {
                    String message = "Bitmap is null in ImageRetriever.onImageDownloaded(): " + e.getMessage();
                    onArtLoadFailed();
                }
            }

            @Override
            protected void onLoadFinished() {
                // Clears the field only if no newer load has replaced this one, so a current load
                // is never lost.
                if (imageRetriever == this) {
                    imageRetriever = null;
                }
            }
        };

        try {
            imageRetriever.load();
        } catch (RejectedExecutionException e) {
            // The loader's executor refused the task, so this counts as a failed load.
            onArtLoadFailed();
        }
    }

    protected void initViews(Context context) {
        inflate(context, R.layout.lyriq_source_view, this);

        // Colors are read once and shared by all instances.
        if (selectedColor2 == null || defaultColor2 == null) {
            selectedColor2 = context.getResources().getColor(R.color.lyriq_dropzone_selected);
            defaultColor2 = context.getResources().getColor(R.color.lyriq_dropzone_default);
        }

        hoverOverlay = findViewById(R.id.lyriq_hover_overlay_view);
        presenceOverlay = findViewById(R.id.lyriq_zone_presence_overlay_view);
        titleView = (TextView) findViewById(R.id.lyriq_source_name);
        zoneGrid = (AdmZoneGridView) findViewById(R.id.lyriq_source_zone_grid);
        contentLayout = (LinearLayout) findViewById(R.id.lyriq_source_view_layout);
        backgroundView = (ImageView) findViewById(R.id.lyriq_source_background);
        albumArtContainer = (LinearLayout) findViewById(R.id.lyriq_source_album_art_container);
        zoneGrid.setOnTouchListener(new GridTouchListener(zoneGrid) {
            @Override
            protected void onTouchReleased() {
                performClick();
            }
        });

        if (minAlbumHeightPx == null)
            minAlbumHeightPx = (int) getResources().getDimension(R.dimen.lyriq_zone_height) +
                    zoneGrid.getPaddingTop() + zoneGrid.getPaddingBottom() + zoneGrid.getListPaddingTop() +
                    zoneGrid.getListPaddingBottom();
    }

    @Override
    public void bind(AdmSourceHolder holder, String sourceId) {
        artCache = holder;

        AdmRepo repo = NuvoApplication.getInstance().getAdmClient().getRepo();
        source = repo.getSource(sourceId);

        zoneGrid.setAdapter(new ZoneAdapter(holder.getContext(), source.getZones()));

        // The presence overlay covers sources that are not active.
        presenceOverlay.setVisibility(source.isActive() ? INVISIBLE : VISIBLE);
        loadColors();
        applyColor();
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // The colors go to the content layout via the setBackgroundColor override, not to this
        // view itself.
        setBackgroundColor(highlighted ? selectedColor2 : defaultColor2);
        titleView.setSelected(highlighted);
        selected = highlighted;
    }

    @Override
    public boolean refreshHover() {
        // Hides the overlay left over from onDragOver; always reports true.
        if (overlayShown) {
            hoverOverlay.setVisibility(INVISIBLE);
            overlayShown = false;
        }

        return true;
    }

    @Override
    public boolean onDragOver(Point point, Object object) {
        // A null point counts as outside, and the visibility is only changed when the state flips.
        boolean contains = point != null && ViewUtils.containsPoint(this, point);

        if (contains) {
            if (!overlayShown) {
                hoverOverlay.setVisibility(VISIBLE);
                overlayShown = true;
            }
        } else if (overlayShown) {
            hoverOverlay.setVisibility(INVISIBLE);
            overlayShown = false;
        }

        return true;
    }

    @Override
    public boolean canAccept(Object item) {
        if (item instanceof ZoneInfo) {
            ZoneInfo zone = (ZoneInfo) item;
            // Accepts a zone that is off, or one that is on but playing another source. A zone
            // already on this source is refused, since the drop would change nothing.
            return !zone.power || !zone.source.equals(source.sid);
        } else {
            return false;
        }
    }

    protected void loadColors() {
        zoneGrid.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int hh = zoneGrid.getMeasuredHeight();
        int desired = hh;
        // The art container is at least one zone row tall: a 120 pixel grid with a 150 pixel
        // minimum gives 150.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Math.max(desired, minAlbumHeightPx));
        albumArtContainer.setLayoutParams(params);
    }

    protected void applyColor() {
        if (imageRetriever != null) {
            imageRetriever.detachFromDownload(true);
            imageRetriever = null;
        }

        updateTitle();

        // A cached bitmap for the source is used at once; otherwise a load from the zone's
        // metadata starts.
        Bitmap bitmap = artCache.getArt(source.sid);
        if (bitmap != null) {
            setAlbumArt(bitmap);
        } else {
            // A value no real URL equals, so loadAlbumArt never skips the next request. For a null
            // art URL this makes it report failure.
            currentArtUrl = "arbitrary initial value";
            loadArtFromZone();
        }
    }

    protected void loadArtFromZone() {
        Rect bounds = ViewUtils.getScreenBounds(contentLayout);
        // Empty screen bounds mean there is no size to request the image at, so nothing is loaded.
        if (bounds.isEmpty()) return;
        DidlMetadata info = null;
        Zone zone = source.getZoneStatus();
        if (zone != null) {
            info = zone.getInfo();
        }
        String art = null;
        if (info != null) {
            art = info.getIcon();
        }
        // The image is requested square, at the layout's longer side, so it covers both
        // dimensions.
        loadAlbumArt(art, Math.max(bounds.width(), bounds.height()));
    }

    protected void updateTitle() {
        Zone zone = source.getZoneStatus();
        if (zone == null) {
            setTitle(null);
            return;
        }

        DidlMetadata info = zone.getInfo();
        String title = null;
        // Track info is shown only for the listed states; any other state leaves the title blank
        // after the index.
        switch (zone.getTransportState()) {
        case STOPPED:
        case PLAYING:
        case TRANSITIONING:
        case PAUSED_PLAYBACK:
        case PAUSED_RECORDING:
        case RECORDING:
            title = NodeView.formatTrackInfo(info);
        default:
            break;
        }

        setTitle(title);
    }

    protected abstract void onArtLoadFailed();

    /**
     * The inherited drop handling sends these properties, which turn the zone on and switch it to
     * this source.
     */
    @Override protected Map<String, Object> getPropertiesForZoneDrop() {
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("Power", true);
        ret.put("Source", source.sid);
        return ret;
    }

    @Override
    public String getSourceId() {
        return source.sid;
    }

    protected abstract void setAlbumArt(Bitmap bitmap);

    @Override
    public void setBackgroundColor(int color) {
        contentLayout.setBackgroundColor(color);
    }

    protected void setTitle(String title) {
        // For example, index 3 with title "Song" gives "3. Song", and a null title gives "3. ".
        titleView.setText(String.format("%d. %s", source.index, title != null ? title : ""));
    }

}

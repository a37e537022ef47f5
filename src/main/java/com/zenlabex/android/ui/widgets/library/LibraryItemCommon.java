/*
 * Renders one library browse row for an entry taken from a BrowseContext: art, an icon, a busy
 * spinner or a track number on the left; a chevron, context-menu button and duration on the right;
 * and title and description text. bind first compares the new entry with the one it still holds,
 * then lays out every section, and ends with loadThumbnail, which starts at most one asynchronous
 * ImageLoadTarget at a time. Now-playing markers follow a local broadcast that is registered in
 * onAttachedToWindow and unregistered in recycle, which runs on detach. A progress spinner runs
 * while the application's timeout monitor is named after this row's resource URI. getData reads
 * browseContext without a null check, so most methods need bind to have run first.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.navigation.Draggable;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.widgets.CleanImageView;
import com.zenlabex.android.ui.widgets.ContextMenuDialog;
import com.zenlabex.android.ui.widgets.LibraryItemWithSpinner;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.ImageLoadTarget;
import com.zenlabex.android.utils.ImageUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.NuvoTimeoutMonitor;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;
import java.util.Collection;

import us.bridanix.android.R;

public  class LibraryItemCommon extends LibraryItemWithSpinner implements LibraryItemBinder, NuvoTimeoutMonitor.Listener, Draggable {
    private static final String TAG = LogUtils.tagFor(LibraryItemCommon.class);
    /**
     * Set by bind through withEntry; getData, getItemParent and the context menu all read the
     * current item from it.
     */
    private BrowseContext browseContext;
    private View layoutView;
    private CleanImageView thumbnail;
    private CleanImageView icon;
    private View leftView;
    private ProgressBar leftProgress;
    private TextView numberView;
    private View rightView;
    private View chevronView;
    private TextView textView;
    private TextView titleView;
    private TextView descriptionView;
    private View nowPlayingView;
    private View nowPlayingLeftView;
    private CleanImageView contextMenuButton;
    private View.OnClickListener clickListener;
    /**
     * Starts at -1, so the first bind at any real position counts as a changed entry.
     */
    private int position = -1;
    private boolean permitDownload;
    private boolean inAlbum = false;
    private boolean numbered = false;
    private boolean hasArt = false;
    /**
     * Becomes true only when a real bitmap arrives; while false, bind shows placeholder art and
     * loadThumbnail may start a load.
     */
    private boolean imageLoaded;
    /**
     * Thumbnail pixel size, read once in the constructor and passed to each ImageLoadTarget.
     */
    private final int thumbWidth;
    private final int thumbHeight;
    private ImageLoadTarget imageLoader;
    /**
     * Clears the busy state that showContextMenu sets on the menu button, once the menu is ready
     * or has failed.
     */
    private final ContextMenuDialog.MenuListener busyCallback = new ContextMenuDialog.MenuListener() {
        @Override
        public boolean isAvailable() {
            // A null window token means the row is detached, so the menu should not be shown for
            // it.
            return getWindowToken() != null;
        }

        @Override
        public void onReady() {
            setBusy(false);
        }

        @Override
        public void onError(int errorCode, String message) {
            setBusy(false);
            // With an empty message, no alert is shown; otherwise the text reads, for example,
            // "Timeout : 5" for message "Timeout" and code 5.
            if ( !TextUtils.isEmpty(message) )
                AlertDialogUtils.showAlertDialog(getContext(), NuvoAlertDialogBuilder.DialogKind.ERROR, message + " : " + errorCode);
        }
    };

    public LibraryItemCommon(Context context) {
        super(context);
        this.permitDownload = true;
        // Opens the context menu from the right-hand area; it is installed in bind only for
        // resolvable entries.
        this.clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // showContextMenu adds this row's entry and position back onto the context it is
                // given.
                showContextMenu(browseContext.withoutTop());
            }
        };

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // The layout is chosen by the overridable getLayoutResource, and any of the views looked
        // up below may be absent from it; most later uses check for null.
        layoutView = inflater.inflate(getLayoutResource(), this, true);

        this.thumbnail = (CleanImageView) findViewById(R.id.item_thumbnail);
        this.icon = (CleanImageView) findViewById(R.id.item_icon);
        this.leftView = findViewById(R.id.item_left);
        this.leftProgress = (ProgressBar) findViewById(R.id.item_progress_left);
        this.numberView = (TextView) findViewById(R.id.item_number);
        this.rightView = findViewById(R.id.item_right);
        this.chevronView = findViewById(R.id.item_chevron);
        this.textView = (TextView) findViewById(R.id.item_text);
        this.nowPlayingView = findViewById(R.id.item_now_playing);
        this.nowPlayingLeftView = findViewById(R.id.item_now_playing_left);
        contextMenuButton = (CleanImageView) findViewById(R.id.library_list_item_contextmenu_button);
        titleView = (TextView) findViewById(R.id.item_title);
        descriptionView = (TextView) findViewById(R.id.item_description);

        Resources resources = getResources();
        thumbWidth = resources.getDimensionPixelSize(R.dimen.library_item_thumb_width);
        thumbHeight = resources.getDimensionPixelSize(R.dimen.library_item_thumb_height);
    }

    /**
     * Does nothing for a null view, hides with GONE rather than INVISIBLE, and skips setVisibility
     * when the visibility already matches.
     */
    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            int vis = view.getVisibility();
            int newVis = visible ? View.VISIBLE : View.GONE;
            if (vis != newVis)
                view.setVisibility(newVis);
        }
    }

    /**
     * Called from bind before position and browseContext are updated, so getPosition and getData
     * still describe the previous entry. A change of position, a missing old or new entry, or a
     * different icon URI all count as a change.
     */
    private boolean entryChanged(int pos, QueryResponseEntry entry) {
        if (getPosition() != pos)
            return true;
        QueryResponseEntry t = getData();
        if (t == null)
            return true;
        if (entry == null)
            return true;
        String preUri = getImageUriForEntry();
        String postUri = entry.getIconUri();
        return !TextUtils.equals(preUri, postUri);
    }

    private String getImageUriForEntry() {
        QueryResponseEntry entry = getData();
        return entry != null ? entry.getIconUri() : null;
    }

    /**
     * Passes true to detachFromDownload and drops the reference, so a late result cannot be
     * mistaken for the current loader in onLoadFinished.
     */
    private void releaseImageLoader() {
        if (imageLoader != null) {
            imageLoader.detachFromDownload(true);
            imageLoader = null;
        }
    }

    @Override
    public void recycle() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(playingReceiver);
        releaseImageLoader();
        if (hasThumbnailArt()) {
            if (thumbnail != null)
                thumbnail.clearImage();
            if (icon != null)
                icon.clearImage();
        }

        NuvoTimeoutMonitor sessionHandler = NuvoApplication.getTimeoutMonitor();
        if (sessionHandler != null)
            sessionHandler.removeListener(this);
    }

    protected void setImage(ImageView iconply, int icon) {
        iconply.setImageResource(icon);
    }

    public void showContextMenu(BrowseContext context) {
        // Marks the menu button busy until busyCallback reports ready or error.
        setBusy(true);
        ContextMenuDialog.show(context.withEntry(getData(), getPosition()).markMenu(), DIDLUtils.getContextElement(getData()), 0, getZoneForMenu(), getContext(), busyCallback, false);
    }

    @Override
    public void bind(BrowseContext context, QueryResponseEntry entry, int pos) {
        super.bind(context, entry, pos);
        // If the entry is unchanged but neither image view holds a drawable (for example after
        // recycle cleared them), the image state is reset anyway so the art is loaded again.
        boolean changed = entryChanged(pos, entry);
        if (changed) {
            releaseImageLoader();
            imageLoaded = false;
        } else {
            if ((thumbnail == null || thumbnail.getDrawable() == null) && (icon == null || icon.getDrawable() == null)) {
                releaseImageLoader();
                imageLoaded = false;
            }
        }
        // A null entry is replaced by an empty one so the layout code below can read its fields.
        if (entry == null)
            entry = new QueryResponseEntry();
        this.browseContext = context.withEntry(entry, pos);

        QueryResponseEntry parent = getItemParent();
        this.position = pos;
        // The upnp class "empty" marks a heading row; headings skip the left and right controls.
        boolean isHeading = "empty".equals(entry.getUpnpClass());
        SkinIconMap s = NuvoApplication.getSkinIconMap();

        // Inside a music album, hasThumbnailArt returns false, so tracks show no art, and their
        // description is hidden unless the entry is disabled.
        inAlbum = parent != null
                && "object.container.album.musicAlbum".equals(parent.getUpnpClass());
        boolean streamable = !entry.isDisabled() && !entry.isDeemphasized();
        // numbered means the row has both art and a track number. The number then moves into the
        // title, for example track "3" and title "Intro" give "3. Intro", instead of going into
        // numberView.
        numbered = hasNumberAndArt();
        // Cached here for updatePlayingState, which runs later from broadcasts.
        hasArt = hasThumbnailArt();

        setTag(entry);
        // The listener is always removed first and only re-added further down when the monitor's
        // name matches this entry, so a reused row stops getting callbacks for its old entry.
        NuvoTimeoutMonitor sessionHandler = NuvoApplication.getTimeoutMonitor();
        if (sessionHandler != null)
            sessionHandler.removeListener(this);

        if (leftView != null) {
            boolean leftVisible = false;
            if (isHeading) {
                // do nothing here
            } else {
                if (leftProgress != null) leftProgress.setVisibility(View.GONE);
                if (icon != null) {
                    leftVisible |= hasThumbnailArt();

                    setViewVisible(icon, hasThumbnailArt());
                    if (hasThumbnailArt()) {
                        String iconUri = getImageUriForEntry();
                        // The icon URI chooses one case, in this order: the busy icon shows only
                        // the left spinner; the no-art marker shows the default art; a
                        // non-playable skin icon shows its resource in icon; and any other
                        // non-empty URI shows the thumbnail, with default art until a bitmap has
                        // loaded.
                        if(SkinIconMap.isBusyIcon(iconUri)) {
                            thumbnail.setVisibility(View.GONE);
                            icon.setVisibility(View.GONE);
                            if (leftProgress != null) {
                                leftProgress.setVisibility(View.VISIBLE);
                            }
                        } else if(SkinIconMap.isNoAlbumArt(iconUri)) {
                            thumbnail.setVisibility(View.VISIBLE);
                            icon.setVisibility(View.GONE);
                            thumbnail.setImageResource(R.drawable.default_album_art_small);
                        } else if(SkinIconMap.isNonPlayableSkinIcon(iconUri)) {
                            thumbnail.setVisibility(View.GONE);
                            icon.setVisibility(View.VISIBLE);
                            this.icon.setImageResource(s.getIconId(iconUri));
                        } else if (!TextUtils.isEmpty(iconUri)) {
                            icon.setVisibility(View.GONE);
                            thumbnail.setVisibility(View.VISIBLE);
                            if (!imageLoaded)
                                this.thumbnail.setImageResource(R.drawable.default_album_art_small);
                        }
                    }
                }
                // The left number is used only when the number is not already in the title. A
                // shown number hides both image views.
                if (numberView != null && !numbered) {
                    leftVisible |= hasNumber();
                    setViewVisible(numberView, hasNumber());
                    if (hasNumber()) {
                        setViewVisible(thumbnail, false);
                        setViewVisible(icon, false);
                        if (layoutView != null && !NuvoApplication.getInstance().isTablet() && !NuvoApplication.getInstance().isLyriqBuild()) {
                            // Phone rows, other than in Lyriq builds, alternate backgrounds by
                            // position: odd positions such as 1 get
                            // album_list_even_item_background, and even positions such as 0 or 2
                            // get library_list_item_background.
                            layoutView.setBackgroundResource(((pos % 2) != 0) ? R.drawable.album_list_even_item_background : R.drawable.library_list_item_background);
                            layoutView.setPadding(0, 0, 0, 0);
                        }
                    }
                    // Runs even when no number is shown, so a reused row never keeps an old
                    // number.
                    setNumber(numberView);
                }
            }

            // The left area stays visible only if art or a number set leftVisible above.
            setViewVisible(leftView, leftVisible);
        }

        // Starts from the application's current playing URIs; the broadcast receiver only delivers
        // later changes.
        updatePlayingState(NuvoApplication.getInstance().getPlayingUris());

        if (rightView != null) {
            // Containers always keep the right area. Non-items add it through the chevron, and
            // resolvable entries add it through the menu button.
            boolean rightVisible = entry.isContainer();
            boolean resolvable = DidlTypes.isResolvable(entry);
            if (isHeading) {
                // headings show no right-side controls
            } else {
                boolean isItem = DidlTypes.isItem(entry.getUpnpClass());

                if (chevronView != null) {
                    rightVisible |= !isItem;
                    // A resolvable non-item shows the menu button instead of the chevron.
                    setViewVisible(chevronView, !isItem && !resolvable);
                }
                if (contextMenuButton != null) {
                    setViewVisible(contextMenuButton, resolvable);
                    rightVisible |= resolvable;
                    if (resolvable && rightView != null)
                        rightView.setOnClickListener(clickListener);
                    else if (rightView != null) {
                        rightView.setOnClickListener(null);
                        // Also made non-clickable so a reused row no longer reacts to taps there.
                        rightView.setClickable(false);
                    }
                }

                if (textView != null) {
                    setViewVisible(textView, showsDurationText());
                    setDuration(textView);
                }

                // This entry's download or session is in progress, so the spinner shows and this
                // row listens for onComplete, onTimeout or onStopped.
                if (sessionHandler != null && sessionHandler.getName().equals(entry.getResourceUri())) {
                    sessionHandler.addListener(this);
                    setProgress(true);
                } else
                    setProgress(false);
            }

            setViewVisible(rightView, rightVisible);
        }

        if (titleView != null) {
            String label = entry.getTitle();
            if (numbered)
                label = String.format("%s. %s", entry.getTrackNumber(), label);
            titleView.setText(label);
            titleView.setEnabled(streamable);
        }

        if (descriptionView != null) {
            descriptionView.setEnabled(streamable);
            // The description is hidden for enabled album tracks and for an empty description.
            if ((inAlbum && !entry.isDisabled()) || TextUtils.isEmpty(entry.getDescription()))
                descriptionView.setVisibility(View.GONE);
            else {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(entry.getDescription());
            }
        }

        // Runs after all visibility is set; it returns at once if art has already loaded or a load
        // is still pending.
        loadThumbnail();
    }

    @Override
    public void setTimeoutMonitor(NuvoTimeoutMonitor sessionHandler) {
        setProgress(true);
        sessionHandler.addListener(this);
    }

    @Override
    public void onComplete(String completedId) {
        setProgress(false);
        if (nowPlayingView != null)
            setViewVisible(nowPlayingView, false);
    }

    /**
     * Only a container whose resource URI is in uris counts as playing; null uris counts as
     * nothing playing. When the left number is shown, the marker takes the number's place: on the
     * left if the row has no art, on the right if it has.
     */
    public void updatePlayingState(Collection<String> uris) {
        if (nowPlayingView != null) {
            boolean added = getData().isContainer() && uris != null && uris.contains(getData().getResourceUri());
            if (hasNumber() && !numbered) {
                setViewVisible(numberView, !added);
                setViewVisible(nowPlayingLeftView, !hasArt && added);
                setViewVisible(nowPlayingView, hasArt && added);
            } else {
                setViewVisible(nowPlayingView, hasArt && added);
                setViewVisible(nowPlayingLeftView, !hasArt && added);
            }
        }
    }

    @Override
    public boolean isDraggable() {
        // Rows with no entry or an empty resource URI cannot be dragged.
        return getData() != null && !TextUtils.isEmpty(getData().getResourceUri());
    }

    protected boolean showsDurationText() {
        return false;
    }

    /**
     * Needs a bound entry, since getData is read without a null check.
     */
    protected boolean hasThumbnailArt() {
        return !inAlbum && !TextUtils.isEmpty(getData().getIconUri());
    }

    protected boolean hasNumber() {
        String trackNum = getData() != null ? getData().getTrackNumber() : null;
        return !TextUtils.isEmpty(trackNum);
    }

    @Override
    public void onTimeout() {
        setProgress(false);
        if (nowPlayingView != null)
            setViewVisible(nowPlayingView, false);
    }

    public void loadThumbnail() {
        // At most one load runs per row, and none runs once art has been shown.
        if (imageLoaded || imageLoader != null)
            return;
        QueryResponseEntry entry = getData();
        String iconUri = getImageUriForEntry();
        if (!"empty".equals(entry.getUpnpClass())
                && hasThumbnailArt()) {
            // Non-playable skin icons were already set in bind, so they are not loaded here.
            if (!SkinIconMap.isNonPlayableSkinIcon(iconUri)) {
                if (icon != null)
                    icon.setVisibility(View.GONE);
                thumbnail.setVisibility(View.VISIBLE);

                // Skin keys resolve at once to a drawable resource; any other URI is fetched at
                // the thumbnail size.
                if (SkinIconMap.isSkinKey(iconUri)) {
                    SkinIconMap s = NuvoApplication.getSkinIconMap();
                    thumbnail.setImageResource(s.getIconId(iconUri));
                } else {
                    imageLoader = new ImageLoadTarget(null, iconUri, thumbWidth, thumbHeight) {
                        @Override
                        protected void onBitmapLoaded(Bitmap bitmap) {
                            if (thumbnail != null) {
                                // On a null bitmap the default art is shown and imageLoaded stays
                                // false, so a later bind or loadThumbnail call can try again.
                                if (bitmap != null) {
                                    thumbnail.setImageBitmap(bitmap);
                                    imageLoaded = true;
                                } else
                                    setImage(thumbnail, R.drawable.default_album_art_small);
                            }
                        }

                        @Override
                        protected void onLoadFinished() {
                            // Clears the field only if it still refers to this loader, so a newer
                            // loader started after releaseImageLoader is not lost.
                            if (imageLoader == this) {
                                imageLoader = null;
                            }
                        }
                    };
                    // permitDownload is read when the load starts, so setPermitDownload only
                    // affects later loads.
                    imageLoader.loadBitmap(permitDownload, false);
                }
            }
        }
    }

    public QueryResponseEntry getData() {
        // Null when the context has no current item.
        BrowseContext.Item item = browseContext.currentItem();
        return item != null ? item.getEntry() : null;
    }

    @Override
    public View getDraggableView() {
        // The drag shadow is a separate DragView given this row's browse context, not this view.
        DragView replacement = new DragView(getContext());
        replacement.setBrowseContext(browseContext);
        return replacement;
    }

    /**
     * Returns the entry of the current item's parent, or null when there is no current item or it
     * has no parent.
     */
    public QueryResponseEntry getItemParent() {
        QueryResponseEntry parent = null;
        BrowseContext.Item item = browseContext.currentItem();
        if (item != null) {
            BrowseContext.Item parentItem = item.getParent();
            if (parentItem != null)
                parent = parentItem.getEntry();
        }
        return parent;
    }

    /**
     * Subclasses may return another layout, which may lack some of the optional views.
     */
    protected int getLayoutResource() {
        return R.layout.library_list_item_2lines;
    }

    @Override
    public int getPosition() {
        return position;
    }

    protected Zone getZoneForMenu() {
        return NuvoApplication.getInstance().getDefaultZone();
    }

    protected void setDuration(TextView textView) {
    }

    protected void setIcon(ImageView icon) {
        icon.setImageResource(R.drawable.default_album_art_small);
    }

    @Override
    public void onStopped() {
        setProgress(false);
    }

    protected boolean hasNumberAndArt() {
        return hasThumbnailArt() && hasNumber();
    }

    protected void setNumber(TextView textView) {
        QueryResponseEntry data = getData();
        String trackNum = data != null ? data.getTrackNumber() : null;
        // An entry without a track number writes an empty string, clearing any number left over
        // from reuse.
        textView.setText(trackNum != null ? trackNum : "");
    }

    private final BroadcastReceiver playingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the "nuvo.playingUris" extra; if the extra is absent, updatePlayingState
            // receives null and shows no marker.
            ArrayList<String> playingUris = intent.getStringArrayListExtra("nuvo.playingUris");
            updatePlayingState(playingUris);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter("nuvo.playingUris.changed");
        // Paired with the unregister call in recycle, which onDetachedFromWindow calls.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(playingReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycle();
    }

    public void setBusy(boolean busy) {
        ImageUtils.updateBusyState(contextMenuButton, busy);
    }

    public void setPermitDownload(boolean permitDownload) {
        this.permitDownload = permitDownload;
    }

    public void setProgress(boolean visible) {
        // Controls that are not GONE become INVISIBLE while progress shows, which keeps their
        // layout space, and turn VISIBLE again afterwards. GONE controls are left alone, so
        // controls hidden by bind are not revealed.
        showSpinner(visible);
        if (contextMenuButton != null) {
            int visibility = contextMenuButton.getVisibility();
            if (visibility != View.GONE)
                contextMenuButton.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
        if (chevronView != null) {
            int visibility = chevronView.getVisibility();
            if (visibility != View.GONE)
                chevronView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public String toString() {
        return String.format("%s - item = %s", getClass().getSimpleName(), getData());
    }

}

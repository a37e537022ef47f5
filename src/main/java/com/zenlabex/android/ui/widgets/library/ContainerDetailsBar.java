/*
 * Shows the header for a browsed container: title, description, long description, artwork, a
 * now-playing marker and a context-menu button. When the library is ready and the entry is missing
 * or has no text, it shows a single no-media message instead. bind must run first, because it
 * looks up the child views that setNoMediaState and setNowPlaying use. It also stores a
 * BrowseContext focused on the entry, which the context menu, getEntry, isDraggable and the drag
 * view all read. Artwork from a URL is loaded asynchronously through one ImageLoadTarget at a
 * time, which is detached when replaced or when the bar leaves its window.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.navigation.Draggable;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.widgets.CleanImageView;
import com.zenlabex.android.ui.widgets.ContextMenuDialog;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.ImageLoadTarget;
import com.zenlabex.android.utils.StringUtils2;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

public class ContainerDetailsBar extends FrameLayout implements Draggable {
    private TextView titleView;
    private TextView descriptionView;
    private TextView longDescriptionView;
    private TextView noMediaView;
    private CleanImageView albumArtView;
    /**
     * Icon URI last applied. bind skips reloading when the new entry's icon URI is equal to it,
     * including when both are null.
     */
    private String lastImageKey = null;
    private CleanImageView contextMenuButton;
    private ImageView nowPlayingView;
    private BrowseContext browseContext;
    /**
     * The URL loader in flight, or null. Its own onLoadFinished clears this only if it is still
     * the current loader.
     */
    private ImageLoadTarget imageLoader;
    /**
     * Result of the last bind's no-media check. setNowPlaying reads it so the marker stays hidden
     * in the no-media state.
     */
    private boolean noMediaPresent;

    public ContainerDetailsBar(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayoutRes(), this, true);
    }

    public ContainerDetailsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayoutRes(), this, true);
    }

    protected int getLayoutRes() {
        return R.layout.container_details_bar;
    }

    /**
     * Rebinds the bar for entry at index. libraryReady gates the no-media check: while the library
     * is not ready, the entry is shown as media even if its text is empty. Example: library ready
     * and an entry whose title, description and long description are all empty gives noMedia true,
     * so only the no-media text shows and no menu handlers are attached.
     */
    public void bind(BrowseContext context, QueryResponseEntry entry, int index, boolean libraryReady) {
        this.browseContext = context.withEntry(entry, index);
        titleView = (TextView) this.findViewById(R.id.title);
        descriptionView = (TextView) this.findViewById(R.id.description);
        longDescriptionView = (TextView) this.findViewById(R.id.longDescription);
        noMediaView = (TextView) findViewById(R.id.container_details_no_media_present);
        contextMenuButton = (CleanImageView) this.findViewById(R.id.item_contextmenu);
        nowPlayingView = (ImageView) findViewById(R.id.item_now_playing);
        albumArtView = (CleanImageView) this.findViewById(R.id.library_album_details_image);
        // Reset on every rebind; the marker reappears only through a later setNowPlaying(true).
        setNowPlaying(false);

        boolean noMedia = false;
        if (libraryReady) {
            noMedia = entry == null || StringUtils2.isAllEmpty(entry.getTitle(),
                    entry.getDescription(),
                    entry.getLongDescription());
        }
        setNoMediaState(noMedia, entry);
        noMediaPresent = noMedia;
        // Handlers from a previous bind are removed first, so the early return for no media leaves
        // no stale menu or long-press action.
        View previousMenuContainer = this.findViewById(R.id.item_contextmenu_container);
        if (previousMenuContainer != null) {
            previousMenuContainer.setOnClickListener(null);
        }
        this.setOnLongClickListener(null);
        if (noMedia) {
            return;
        }

        String iconUri = entry.getIconUri();
        // A skin key selects a built-in drawable at once. An empty URI changes no image but is
        // still remembered as the last key.
        if (!TextUtils.equals(lastImageKey, iconUri)) {
            if (SkinIconMap.isSkinKey(iconUri)) {
                SkinIconMap skinIconMap = NuvoApplication.getSkinIconMap();
                albumArtView.setImageResource(skinIconMap.getIconId(iconUri));
            } else if (!TextUtils.isEmpty(iconUri)) {
                if (imageLoader != null) {
                    // Detaching the older loader keeps a slow earlier download from overwriting
                    // the newer artwork.
                    imageLoader.detachFromDownload(true);
                }
                imageLoader = new ImageLoadTarget(albumArtView, iconUri,
                        getResources().getDimensionPixelSize(R.dimen.library_details_icon_width),
                        getResources().getDimensionPixelSize(R.dimen.library_details_icon_height)) {
                    @Override
                    protected void onBitmapLoaded(Bitmap bitmap) {
                        if ((albumArtView != null) && (bitmap != null)) {
                            albumArtView.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    protected void onLoadFinished() {
                        // Compared with this so that an older loader finishing late cannot clear
                        // the reference to a newer one.
                        if (imageLoader == this) {
                            imageLoader = null;
                        }
                    }
                };
                imageLoader.load();
            }
            lastImageKey = iconUri;
        }

        View contextMenuContainer = this.findViewById(R.id.item_contextmenu_container);
        // The menu button and long press are offered only for entries that DidlTypes.isResolvable
        // accepts, and only if the layout has the menu container. Otherwise the button is
        // INVISIBLE and still holds its space.
        if ((DidlTypes.isResolvable(entry) && contextMenuContainer != null)) {
            contextMenuButton.setVisibility(View.VISIBLE);
            contextMenuContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showContextMenu(browseContext);
                }
            });
            this.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    showContextMenu(browseContext);
                    return true;
                }
            });
        } else {
            contextMenuButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Public so callers can switch states after bind, which must already have looked up the views.
     * entry must be non-null when noMedia is false. Each text line is shown only when non-empty,
     * and the long description comes from DIDLUtils rather than directly from the entry.
     */
    public void setNoMediaState(boolean noMedia, QueryResponseEntry entry) {
        if (noMedia) {
            noMediaView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            longDescriptionView.setVisibility(View.GONE);
            nowPlayingView.setVisibility(View.GONE);
            contextMenuButton.setVisibility(View.GONE);
            // Unlike the other views, the artwork is made INVISIBLE rather than GONE, so it still
            // occupies its space.
            albumArtView.setVisibility(View.INVISIBLE);
        } else {
            noMediaView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(entry.getTitle())) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(entry.getTitle());
            } else {
                titleView.setVisibility(View.GONE);
            }

            String description = entry.getDescription();
            if (!TextUtils.isEmpty(description)) {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(description);
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            String longDescription = DIDLUtils.getLongDescription(entry);
            if (!TextUtils.isEmpty(longDescription)) {
                longDescriptionView.setVisibility(View.VISIBLE);
                longDescriptionView.setText(longDescription);
            } else {
                longDescriptionView.setVisibility(View.GONE);
            }
            albumArtView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the menu button busy until the dialog reports ready or an error. The dialog gets the
     * context returned by markMenu, the zone from getZoneForMenu and the flag from hasContextMenu,
     * both of which subclasses may override.
     */
    protected void showContextMenu(final BrowseContext browseContext) {

        contextMenuButton.setBusy(true);

        ContextMenuDialog.MenuListener listener = new ContextMenuDialog.MenuListener() {
            @Override
            public void onReady() {
                contextMenuButton.setBusy(false);
            }

            @Override
            public void onError(int errCode, String errMessage) {
                contextMenuButton.setBusy(false);
                if (!TextUtils.isEmpty(errMessage)) {
                    // An error with an empty message only clears the busy state. Otherwise the
                    // alert shows the message, then the code; for example, message Timeout and
                    // code 5 give "Timeout : 5".
                    AlertDialogUtils.showAlertDialog(getContext(), NuvoAlertDialogBuilder.DialogKind.ERROR, errMessage + " : " + errCode);
                }
            }

            @Override
            public boolean isAvailable() {
                // Availability is judged by having a window token, which a view not attached to a
                // window lacks.
                return ContainerDetailsBar.this.getWindowToken() != null;
            }
        };

        BrowseContext markedContext = browseContext.markMenu();
        ContextMenuDialog.show(markedContext, DIDLUtils.getContextElement(markedContext.currentItem().getEntry()),
                0,
                getZoneForMenu(),
                getContext(),
                listener,
                hasContextMenu());
    }

    protected boolean hasContextMenu() {
        return false;
    }

    /**
     * Each call builds a new DragView seeded from the current BrowseContext, which is null before
     * the first bind.
     */
    public View getDraggableView() {
        DragView dragView = new DragView(getContext());
        dragView.setBrowseContext(browseContext);
        return dragView;
    }

    protected Zone getZoneForMenu() {
        return NuvoApplication.getInstance().getDefaultZone();
    }

    /**
     * Returns null before bind, or when the context has no current item.
     */
    public QueryResponseEntry getEntry() {
        return browseContext != null && browseContext.currentItem() != null ? browseContext.currentItem().getEntry() : null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching on removal stops the pending download from setting a bitmap on a view that is
        // no longer shown. lastImageKey is kept.
        if (imageLoader != null) {
            imageLoader.detachFromDownload(true);
            imageLoader = null;
        }
    }

    public void setNowPlaying(boolean nowPlaying) {
        // Requires bind to have looked up nowPlayingView first.
        this.nowPlayingView.setVisibility((nowPlaying && !noMediaPresent) ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isDraggable() {
        // Only an entry with a non-empty resource URI can be dragged.
        return (getEntry() != null) && !TextUtils.isEmpty(getEntry().getResourceUri());
    }
}

/*
 * Shows an information row with a title, a description, a long description from DIDLUtils, and an
 * optional icon. bind redraws only when the entry differs from the one already shown, and recycle
 * clears that entry so the next bind always redraws. The icon comes from a skin key resource or,
 * for an HTTP URL, from one ImageLoadTarget at a time that draws into iconView. Detaching from the
 * window runs recycle, which cancels any load and clears the image.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.widgets.CleanImageView;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.ImageLoadTarget;
import com.zenlabex.android.utils.LogUtils;

import us.bridanix.android.R;

public class LibraryItemInfoView extends LinearLayout implements LibraryItemBinder {
    private static final String TAG = LogUtils.tagFor(LibraryItemInfoView.class);
    private int position = -1;
    private QueryResponseEntry data = null;
    private TextView descriptionView;
    private TextView titleView;
    private TextView longDescriptionView;
    private CleanImageView iconView;

    public LibraryItemInfoView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayoutResource(), this, true);

        // Texts are cleared at inflation so layout placeholders do not show before the first bind.
        longDescriptionView = (TextView) findViewById(R.id.item_long_description);
        longDescriptionView.setText("");
        titleView = (TextView) findViewById(R.id.item_title);
        titleView.setText("");
        descriptionView = (TextView) findViewById(R.id.item_description);
        descriptionView.setText("");
        iconView = (CleanImageView) findViewById(R.id.info_view_icon);
    }

    /**
     * A null or empty text hides the view with GONE; the enabled state is only changed when the
     * text is shown.
     */
    private void setTextOrHide(TextView textView, String text, boolean enabled) {
        if (textView != null) {
            if (!TextUtils.isEmpty(text)) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
                textView.setEnabled(enabled);
            } else
                textView.setVisibility(View.GONE);
        }
    }

    /**
     * The load in flight for iconView, or null. It is replaced by setImage and cleared by
     * cancelImageLoad or when the load finishes.
     */
    private ImageLoadTarget imageLoader;

    private void cancelImageLoad() {
        if (imageLoader != null) {
            // Passes true to detachFromDownload and drops the reference, so onLoadFinished of the
            // old loader will not clear a newer one.
            imageLoader.detachFromDownload(true);
            imageLoader = null;
        }
    }


    private int getLayoutResource() {
        return R.layout.library_info_view;
    }

    /**
     * A URI that is neither a skin key nor an HTTP URL leaves the icon unchanged. A new HTTP URI
     * cancels a load still in flight.
     */
    private void setImage(String iconUri) {
        if(SkinIconMap.isSkinKey(iconUri)) {
            SkinIconMap s = NuvoApplication.getSkinIconMap();
            iconView.setImageResource(s.getIconId(iconUri));
        } else if (SkinIconMap.isHttpUrl(iconUri)) {
            cancelImageLoad();
            imageLoader = new ImageLoadTarget(iconView, iconUri,
                    getResources().getDimensionPixelSize(R.dimen.library_item_thumb_width),
                    getResources().getDimensionPixelSize(R.dimen.library_item_thumb_height)) {
                @Override
                protected void onBitmapLoaded(Bitmap result) {
                    // A null bitmap falls back to the default small album art.
                    if (iconView != null) {
                        if (result != null) {
                            iconView.setImageBitmap(result);
                        } else {
                            iconView.setImageResource(R.drawable.default_album_art_small);
                        }
                    }
                }

                @Override
                protected void onLoadFinished() {
                    // Clears the field only if no newer load has replaced this one.
                    if (imageLoader == this) {
                        imageLoader = null;
                    }
                }
            };
            imageLoader.load();
        }
    }

    @Override
    public void recycle() {
        // Cancels the load first, so a late bitmap cannot be drawn over the cleared image.
        cancelImageLoad();
        if (iconView != null)
            iconView.clearImage();
        // The next bind shows the entry again, even an equal one.
        data = null;
    }

    @Override
    public void bind(BrowseContext context, QueryResponseEntry data, int position) {
        // Uses the entry's equals, so an equal entry that arrives at a new position does not
        // update the stored position or tag. The entry must be non-null, since its fields are read
        // without a check.
        if (this.data == null || !this.data.equals(data)) {
            setTag(data);
            this.position = position;
            this.data = data;
            // One gravity from DIDLUtils, with CENTER_VERTICAL as the default, is applied to all
            // three text views.
            int gravity = DIDLUtils.getGravity(data, Gravity.CENTER_VERTICAL);
            titleView.setGravity(gravity);
            descriptionView.setGravity(gravity);
            longDescriptionView.setGravity(gravity);
            // Disabled or deemphasized entries show their texts disabled.
            boolean streamable = !data.isDisabled() && !data.isDeemphasized();

            setTextOrHide(titleView, data.getTitle(), streamable);
            setTextOrHide(descriptionView, data.getDescription(), streamable);
            setTextOrHide(longDescriptionView, DIDLUtils.getLongDescription(data), streamable);
            if (iconView != null) {
                String iconUri = data.getIconUri();
                // An empty icon URI hides the icon. A URI that is neither a skin key nor HTTP
                // shows the icon view with whatever image it already holds.
                if (!TextUtils.isEmpty(iconUri)) {
                    iconView.setVisibility(VISIBLE);
                    setImage(iconUri);
                } else
                    iconView.setVisibility(GONE);
            }
        }
    }

    public QueryResponseEntry getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching cancels any pending load and forces a full redraw on the next bind.
        recycle();
    }
}

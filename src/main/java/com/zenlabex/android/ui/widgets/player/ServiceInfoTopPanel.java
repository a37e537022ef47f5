/*
 * Panel describing the current service from its metadata. It shows a title, a short description
 * and a long description, each hidden when empty, and loads an icon asynchronously into the image
 * view. Only one icon load is tracked at a time; a new load, or detaching the panel from its
 * window, detaches the pending one. The time, transport and track setters do nothing here.
 */
package com.zenlabex.android.ui.widgets.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenlabex.android.service.events.upnp.DidlMetadata;
import com.zenlabex.android.ui.widgets.CleanImageView;
import com.zenlabex.android.utils.ImageLoadTarget;

import us.bridanix.android.R;

public class ServiceInfoTopPanel extends TopPanel {

    private ImageLoadTarget    imageLoader;
    private TextView           descriptionView;
    protected CleanImageView   imageView;
    protected TextView         titleView;
    private TextView           longDescriptionView;

    /**
     * Constructor.
     */
    public ServiceInfoTopPanel(Context context) {
        super(context);

        imageView = (CleanImageView) findViewById(R.id.player_info_image_service);
        titleView = (TextView) findViewById(R.id.player_info_text_title);
        descriptionView = (TextView) findViewById(R.id.player_info_text_description);
        longDescriptionView = (TextView) findViewById(R.id.player_info_text_long_description);
        
    }
    
    @Override
    public void setPlayingMode(String status) {

    }
    
    /**
     * An empty icon hides the image view. Otherwise any previous loader is detached first, so a
     * slow earlier download cannot replace the newer icon.
     */
    public void loadIcon(final String icon) {
        if (!TextUtils.isEmpty(icon)) {
            imageView.setVisibility(View.VISIBLE);
            if (imageLoader != null) {
                imageLoader.detachFromDownload(true);
            }
            // The loaded bitmap is requested at the library item icon width and height.
            imageLoader = new ImageLoadTarget(imageView,
                                              icon,
                                              getResources().getDimensionPixelSize(R.dimen.library_item_icon_width),
                                              getResources().getDimensionPixelSize(R.dimen.library_item_icon_height)) {
                @Override
                protected void onBitmapLoaded(Bitmap bitmap) {
                    // Reads the panel's field at delivery time rather than the constructor
                    // argument. A null bitmap leaves the current image in place.
                    CleanImageView imageView = ServiceInfoTopPanel.this.imageView;
                    if ((imageView != null) && (bitmap != null)) {
                        imageView.setImageBitmap(bitmap);
                    }
                }

                @Override
                protected void onLoadFinished() {
                    // Clears the field only if this loader is still the current one, so a stale
                    // loader that finishes late does not drop a newer load.
                    if (imageLoader == this) {
                        imageLoader = null;
                    }
                }
            };
            imageLoader.load();

        }
        else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.service_top_panel;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A pending load is detached and forgotten when the panel leaves the window, so a later
        // loadIcon starts afresh.
        if (imageLoader != null) {
            imageLoader.detachFromDownload(true);
            imageLoader = null;
        }
    }

    @Override
    public void setCurrentTransportActions(String actions) {

    }

    @Override
    public void setDuration(CharSequence duration) {

    }

    @Override
    public void setMetadata(DidlMetadata metadata) {
        // A null metadata leaves every view unchanged.
        if (metadata != null) {
            String title = metadata.getTitle();
            if (!TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.VISIBLE);
                setViewText(titleView, title);
            }
            else {
                titleView.setVisibility(View.GONE);
            }
            String description = metadata.getDescription();
            if (!TextUtils.isEmpty(description)) {
                descriptionView.setVisibility(View.VISIBLE);
                setViewText(descriptionView, description);
            }
            else {
                descriptionView.setVisibility(View.GONE);
            }
            String longDescription = metadata.getLongDescription();
            if (!TextUtils.isEmpty(longDescription)) {
                longDescriptionView.setVisibility(View.VISIBLE);
                setViewText(longDescriptionView, longDescription);
            }
            else {
                longDescriptionView.setVisibility(View.GONE);
            }
            String icon = metadata.getIcon();
            // Unlike loadIcon, an empty icon here does not hide the image view, so the previous
            // icon stays visible.
            if (!TextUtils.isEmpty(icon)) {
                loadIcon(icon);
            }
        }
    }

    @Override
    public void setStationDuration(CharSequence duration) {

    }

    @Override
    public void setTrackNumber(CharSequence currentTrack) {
        
    }
    
}

/*
 * Shows an image row: the entry's icon URI is mapped through the application's SkinIconMap to a
 * drawable resource, with no network load, and the description is shown below it or hidden. If the
 * resolved drawable is an AnimationDrawable it is started on each bind. bind needs a non-null
 * entry, and recycle does nothing.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

import us.bridanix.android.R;

public class LibraryItemImage extends LinearLayout implements LibraryItemBinder {
    private int position = -1;
    private QueryResponseEntry data = null;
    private ImageView logoView;
    private TextView descriptionView;

    public LibraryItemImage(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayoutResource(), this, true);
        logoView = (ImageView) findViewById(R.id.logo);
        descriptionView = (TextView) findViewById(R.id.item_description);
    }

    private int getLayoutResource() {
        return R.layout.library_item_image;
    }

    @Override
    public void recycle() {
    }

    @Override
    public void bind(BrowseContext context, QueryResponseEntry data, int position) {
        setTag(data);
        this.position = position;
        this.data = data;
        SkinIconMap stateMapper = NuvoApplication.getSkinIconMap();
        // The icon URI is always treated as a skin key, so HTTP art is not fetched in this row
        // type.
        logoView.setImageResource(stateMapper.getIconId(data.getIconUri()));
        if (logoView.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) logoView.getDrawable()).start();
        }
        descriptionView.setText(data.getDescription());
        // DIDLUtils picks the gravity from the entry, with CENTER_VERTICAL passed as the default.
        descriptionView.setGravity(DIDLUtils.getGravity(data, Gravity.CENTER_VERTICAL));
        // The check reads the view's text after setText, so both a null and an empty description
        // hide the view.
        descriptionView.setVisibility(TextUtils.isEmpty(descriptionView.getText()) ? GONE : VISIBLE);
    }

    public QueryResponseEntry getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }
}

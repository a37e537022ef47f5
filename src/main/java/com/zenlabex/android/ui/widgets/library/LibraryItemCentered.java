/*
 * Binds a library entry into a centered row with an icon, three text lines and a chevron. bind
 * picks the icon source from the entry's icon URI and hides each empty text line. HTTP images load
 * asynchronously through one ImageLoadTarget. The row's view id is reused to hold the bound
 * position. Any pending image load is detached on rebind, recycle and detach, so a late bitmap
 * cannot land on a row now showing another entry.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.ImageLoadTarget;

import us.bridanix.android.R;

public class LibraryItemCentered extends RelativeLayout implements LibraryItemBinder {

	private TextView titleView;
	private TextView descriptionView;
	private TextView longDescriptionView;
	private ImageView iconView;
	private ImageView chevronView;
	private ProgressBar busyIndicator;
	private ImageLoadTarget imageLoader;

	public LibraryItemCentered(Context context) {
		super(context);
		initViews();
	}

	
	public LibraryItemCentered(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}


	public LibraryItemCentered(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	
	/**
	 * Empty or null text hides the view with GONE so the remaining lines close up. enabled and
	 * gravity are applied whether or not the view is shown.
	 */
	private void bindText(TextView tv, String text, boolean enabled, int gravity) {
		boolean isVisible = ! TextUtils.isEmpty(text);
		tv.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		tv.setText(text);
		tv.setEnabled(enabled);
		tv.setGravity(gravity);
	}
	
	
	/**
	 * Shared by all constructors. It clears the inflated placeholder content and hides the chevron
	 * until bind decides.
	 */
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.library_item_centered, this, true);
		
		iconView = (ImageView)findViewById(R.id.item_icon);
		iconView.setImageBitmap(null);
		busyIndicator = (ProgressBar)findViewById(R.id.item_busy);
		titleView = (TextView)findViewById(R.id.item_title);
		titleView.setText("");
		descriptionView = (TextView)findViewById(R.id.item_description);
		descriptionView.setText("");
		longDescriptionView = (TextView)findViewById(R.id.item_long_description);
		longDescriptionView.setText("");
		chevronView = (ImageView)findViewById(R.id.item_chevron);
		chevronView.setVisibility(GONE);
	}
	
	
	/**
	 * Detaching before dropping the reference means the old download no longer updates iconView.
	 */
	private void cancelImageLoad() {
		if (imageLoader != null) {
			imageLoader.detachFromDownload(true);
			imageLoader = null;
		}
	}

	@Override
	public void recycle() {
		cancelImageLoad();
	}
	
	@Override
	public void bind(BrowseContext browseContext, QueryResponseEntry data, int position) {
		// The position is stored as the view id, which getPosition reads back. This replaces any
		// id set from XML.
		this.setId(position);
	    setTag(data);
		
	    cancelImageLoad();
	    
	    if (data != null) {
	    	
	    	String uri = data.getIconUri();
	    	// The busy-icon check runs before the skin-key check, so a URI accepted by both shows
	    	// the spinner.
	    	if (SkinIconMap.isBusyIcon(uri)) {
	    		iconView.setVisibility(GONE);
	    		busyIndicator.setVisibility(VISIBLE);
	    	} else if (SkinIconMap.isSkinKey(uri)) {
	    		SkinIconMap skinIconMap = new SkinIconMap();
	    		int resId = skinIconMap.getIconId(uri);
	    		iconView.setImageResource(resId);
	    		iconView.setVisibility(VISIBLE);
	    		busyIndicator.setVisibility(GONE);
	    	} else if (SkinIconMap.isHttpUrl(uri)) {
	    		iconView.setImageBitmap(null);
	    		iconView.setVisibility(VISIBLE);
	    		busyIndicator.setVisibility(GONE);
		    	imageLoader = new ImageLoadTarget(iconView, uri, 0, 0) {
					@Override
					protected void onBitmapLoaded(Bitmap bitmap) {
						iconView.setImageBitmap(bitmap);
					}
					@Override
					protected void onLoadFinished() {
						imageLoader = null;
					}
		    	};
		    	imageLoader.load();
	    	} else {
	    		iconView.setImageBitmap(null);
	    		iconView.setVisibility(GONE);
	    		busyIndicator.setVisibility(GONE);
	    	}
	    	
	    	// All three lines are disabled when the entry is disabled or de-emphasized. For
	    	// example, a de-emphasized entry that is not disabled still gets setEnabled(false).
	    	boolean enabled = ! data.isDisabled() && ! data.isDeemphasized();
	    	// DIDLUtils chooses the text gravity from the entry, with CENTER_VERTICAL passed as
	    	// the default.
	    	int gravity = DIDLUtils.getGravity(data, Gravity.CENTER_VERTICAL);
	    	
	    	bindText(titleView, data.getTitle(), enabled, gravity);
	    	bindText(descriptionView, data.getDescription(), enabled, gravity);
	    	bindText(longDescriptionView, data.getLongDescription(), enabled, gravity);
	    	
	    	if (data.isPlayable()) {
	    		chevronView.setVisibility(VISIBLE);
	    	} else {
	    		chevronView.setVisibility(GONE);
	    	}
	    } else {
	    	// With no entry, the texts and icon image are emptied and the spinner and chevron are
	    	// hidden. The text views and the icon keep their previous visibility.
	    	iconView.setImageBitmap(null);
	    	busyIndicator.setVisibility(GONE);
	    	titleView.setText("");
	    	descriptionView.setText("");
	    	longDescriptionView.setText("");
	    	chevronView.setVisibility(GONE);
	    }
	}

	
	public int getPosition() {
		return getId();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching from the window detaches any pending image load, as recycle does.
		recycle();
	}

}

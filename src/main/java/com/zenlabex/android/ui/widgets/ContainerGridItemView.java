/*
 * A grid cell that inflates a layout with an icon and a title and fills them from a
 * QueryResponseEntry in bind. The icon is shown only when the entry's icon URI is a skin key that
 * the shared SkinIconMap resolves to a non-zero resource; otherwise the image is cleared.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;

import us.bridanix.android.R;

public class ContainerGridItemView extends FrameLayout {

	private final ImageView iconView;
	private final TextView titleView;
	
	private QueryResponseEntry entry;
	
	/**
	 * Static, so a single resolver serves every instance.
	 */
	private static final SkinIconMap iconResolver = new SkinIconMap();
	
	/**
	 * Constructor of the view
	 */
	public ContainerGridItemView(Context context) {
		super(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.container_grid_item, this, true);
		
		iconView = (ImageView)findViewById(R.id.image);
		iconView.setImageDrawable(null);
		
		titleView = (TextView)findViewById(R.id.title);
		titleView.setText("");
	}

	/**
	 * Returns displayable name for QueryResponseEntry
	 */
    public static String displayName(QueryResponseEntry entry) {
    	if (entry == null) {
    		return null;
    	}
		String s = entry.getTitle();
		// An empty or null title falls back to the description, which may itself be empty or null.
		return TextUtils.isEmpty(s) ? entry.getDescription() : s;
    }
    
    /**
     * Binds container and icon to the view
     */
	public void bind(QueryResponseEntry e) {
		// The entry must not be null, since its icon URI is read right away.
		entry = e;
		// set icon
		int resId = 0;
		String src = entry.getIconUri();
		if (SkinIconMap.isSkinKey(src)) {
			resId = iconResolver.getIconId(src);
		}		
		// Resource id 0 means no mapped icon, so the image is cleared and an icon from an earlier
		// bind is not left in place.
		if (resId != 0) {
			iconView.setImageResource(resId);
		} else {
			iconView.setImageDrawable(null);
		}
		titleView.setText(displayName(entry));
	}
	
}

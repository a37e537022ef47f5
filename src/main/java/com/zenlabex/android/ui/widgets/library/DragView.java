/*
 * Renders the small label-and-icon view that follows a dragged library entry. setBrowseContext
 * must be called before bindZone, which reads the entry from that context. bindZone fills a count
 * badge and the entry's icon. A non-playable entry shows 1 at once. A playable entry hides the
 * badge until an asynchronous browse request for the target zone returns, and then shows the
 * response's total match count.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.ImageLoadTarget;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

public class DragView extends RelativeLayout {
    private ImageView iconView;
    private TextView titleView;
    private BrowseContext browseContext;

    public DragView(Context context) {
        super(context);
        init(context);
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated into this view, then the icon and label are cleared so nothing
        // from the layout shows before bindZone.
        inflater.inflate(R.layout.draggable_view, this, true);
        iconView = (ImageView)findViewById(R.id.icon);
        iconView.setImageDrawable(null);
        titleView = (TextView)findViewById(R.id.label);
        titleView.setText("");
    }

    public void setBrowseContext(BrowseContext browseContext) {
        // Passes the given context to the BrowseContext constructor and keeps the resulting
        // instance, which getBrowseContext returns.
        this.browseContext = new BrowseContext(browseContext);
    }

    public void bindZone(Zone zone) {
        QueryResponseEntry entry = getBrowseContext().currentItem().getEntry();
        if (entry.isPlayable()) {
            titleView.setVisibility(View.INVISIBLE);
            // The hidden 0 is a placeholder until the response arrives. If the zone is not
            // complete, no request is sent and the badge stays hidden.
            titleView.setText("0");
            
            if (Zone.isComplete(zone)) {
	            NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
	            Request request = serviceClient.getRequestFactory().createBrowseRequest(zone.getConfig().zoneId, entry.getObjectId(), 0, 1, false, browseContext);
	            
	            // Responses that are not a BrowseResponse leave the badge hidden.
	            serviceClient.addCallback(request, new ServiceClient.ResponseCallback.DefaultResponseCallback() {				
					@Override
					public void onResponse(Response response) {
						if (response instanceof BrowseResponse) {
							BrowseResponse browse = (BrowseResponse)response;
							titleView.setVisibility(View.VISIBLE);
							titleView.setText(Long.toString(browse.getTotalMatches()));
						}
					}
				});
	            
	            serviceClient.sendRequest(request);
            }
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText("1");
        }
        
        String iconUri = entry.getIconUri();
        if (SkinIconMap.isSkinKey(iconUri)) {
            // A new SkinIconMap is built here, whereas ContainerDetailsBar uses the shared
            // instance from NuvoApplication.
            SkinIconMap skinIconMap = new SkinIconMap();
            int resId = skinIconMap.getIconId(iconUri);
            iconView.setImageResource(resId);
	    } else if (SkinIconMap.isHttpUrl(iconUri)) {
	    	// Loads the HTTP icon at 192 by 192 pixels. A null bitmap falls back to the default
	    	// small album art.
	    	new ImageLoadTarget(iconView, iconUri, 192, 192) {
				
				@Override
				protected void onLoadFinished() {
				}
				
				@Override
				protected void onBitmapLoaded(Bitmap bitmap) {
					if (bitmap != null)
						iconView.setImageBitmap(bitmap);
					else 
						iconView.setImageResource(R.drawable.default_album_art_small);
				}
			}.load();
	    } else {
            // Any URI that is neither a skin key nor an HTTP URL gets the default small album art.
            iconView.setImageResource(R.drawable.default_album_art_small);
    	}
   }

    public BrowseContext getBrowseContext() {
        return browseContext;
    }

}

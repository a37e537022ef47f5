/*
 * Displays a library action as a titled row whose text color follows the entry's priority and
 * whose background shows whether the entry is disabled. While an action runs, setTimeoutMonitor
 * marks the row busy and subscribes it to the monitor. Completion, timeout or stop each clear the
 * busy state, and recycle unsubscribes the row from the application's monitor.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.widgets.LibraryItemWithSpinner;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.NuvoTimeoutMonitor;

import us.bridanix.android.R;

public class LibraryItemAction extends LibraryItemWithSpinner implements LibraryItemBinder, NuvoTimeoutMonitor.Listener
{
    /**
     * Stays -1 until the first bind.
     */
    private int position = -1;
    private QueryResponseEntry data = null;
    private ColorStateList defaultTitleColors = null;
    
    public LibraryItemAction(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayoutResource(), this, true);
    }
    
    protected int getLayoutResource() {
        return R.layout.library_item_action;
    }

    @Override
    public void onStopped() {
        setBusy(false);
    }
    
    @Override
    public void recycle() {
        // Unsubscribes from the application-wide monitor if one exists. The busy state is left as
        // it is.
        NuvoTimeoutMonitor monitor = NuvoApplication.getTimeoutMonitor();
        if (monitor != null) {
            monitor.removeListener(this);
        }
    }
    
    @Override
    public void bind(BrowseContext browseContext, QueryResponseEntry data, int position) {
        // Set tag on this item's view
        setTag(data);

        this.position = position;
        this.data = data;

        TextView text = (TextView) this.findViewById(R.id.item_title);
        if (text != null) {
            text.setText(this.data.getTitle());
            // Captured once, on the first bind and before any recoloring, so later binds can
            // restore the layout's own colors.
            if (defaultTitleColors == null) {
              defaultTitleColors = text.getTextColors();
            }
            // Risky takes precedence over preferred. If neither applies, the text gets the
            // layout's default color.
            if (DidlTypes.isRisky(data.getPriority())) {
              text.setTextColor(getResources().getColor(R.color.nuvo_text_risky));
            }
            else if (DidlTypes.isPreferred(data.getPriority())) {
              text.setTextColor(getResources().getColor(R.color.nuvo_text_preferred));
            }
            else {
              text.setTextColor(defaultTitleColors);
            }
        }

        // The title and background lookups are each skipped when the layout lacks that view, so a
        // layout from an overridden getLayoutResource may omit either.
        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.item_background);
        if (layout != null) {
          layout.setBackgroundColor(data.isDisabled() ? getResources().getColor(R.color.nuvo_action_button_disabled) : getResources().getColor(R.color.nuvo_action_button));
        }
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public void setTimeoutMonitor(NuvoTimeoutMonitor monitor) {
        // Busy is set before subscribing, so the spinner is already showing when any monitor
        // callback clears it.
        setBusy(true);
        monitor.addListener(this);
    }

    @Override
    public void onComplete(String error) {
        setBusy(false);
    }

    @Override
    public void onTimeout() {
        setBusy(false);
    }
    
    public QueryResponseEntry getData() {
        return data;
    }

}

/*
 * A list row that only takes up vertical space: it inflates the spacer layout, keeps the bound
 * entry and position, and holds its height at a configured minimum. Both setHeight and bind
 * replace the layout params with AbsListView params built from the measured width and the stored
 * height, and onMeasure then raises the height spec to that minimum.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

import us.bridanix.android.R;

public class LibraryItemSpacer extends LinearLayout implements LibraryItemBinder{
    /**
     * Stays -1 until bind is first called.
     */
    private int position = -1;
    private QueryResponseEntry data = null;
    private int            height = 1;

    public LibraryItemSpacer(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayoutResource(), this, true);
    }

    private int getLayoutResource() {
        return R.layout.library_spacer;
    }

    @Override
    public void recycle() {

    }

    public void setHeight( int height){
        this.height = height;
        // The measured width is 0 if the view has not been measured yet.
        this.setLayoutParams( new AbsListView.LayoutParams( this.getMeasuredWidth(), this.height));
    }

    @Override
    public void bind(BrowseContext browseContext, QueryResponseEntry data, int position) {

        // The entry is stored both as the tag and in the field, so callers can read it through
        // either route.
        this.setTag( data);

        this.position = position;
        this.data = data;
        this.setLayoutParams( new AbsListView.LayoutParams( this.getMeasuredWidth(), this.height));
    }

    public QueryResponseEntry getData(){
        return data;
    }

    public int getPosition(){
        return position;
    }


    /**
     * The height is forced to EXACTLY the larger of the offered size and the stored height; for
     * example, an offered 0 with height 40 measures 40, while an offered 100 measures 100.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if( h < height )
            h = height;
        super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec( h, MeasureSpec.EXACTLY));
    }
}

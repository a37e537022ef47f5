/*
 * A list row showing a title and a progress bar that moves forward once per second. bind builds an
 * IntegerProperty from the entry through QueryFactory, seeds the bar with its value and maximum,
 * records the start time and posts tickRunnable on a Handler. Each tick adds the time elapsed
 * since bind to the starting value and posts again until the maximum is reached. recycle and
 * onDetachedFromWindow remove pending ticks, so a row that is reused or leaves the window stops
 * updating.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.IntegerProperty;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

import us.bridanix.android.R;

public class LibraryItemTimeout extends LinearLayout implements LibraryItemBinder {

    private TextView     title;
    private ProgressBar  progressBar;

    private IntegerProperty progressState;
    private long startTime;
    private final Handler handler = new Handler();
    /**
     * Progress is the starting value plus the milliseconds since bind; a value of 2000 after 3000
     * ms gives 5000. The tick stops posting once progress reaches the maximum.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            long elapsedTime = now - startTime;
            int progress = progressState.getValue() + (int)elapsedTime;
            progressBar.setProgress( progress );

            if( progress < progressState.getMaxValue()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public LibraryItemTimeout(Context context) {
        super(context);
        setup();
    }

    public LibraryItemTimeout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LibraryItemTimeout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.library_item_timeout, this, true);
        title = (TextView) findViewById(R.id.item_title);
        progressBar = (ProgressBar) findViewById(R.id.item_progress);
    }

    @Override
    public void recycle() {
        handler.removeCallbacks(tickRunnable);
    }

    @Override
    public void bind(BrowseContext browseContext, QueryResponseEntry data, int position) {
        // The position is stored as the view id, which is what getPosition returns.
        setId(position);
        setTag(data);

        // Removing the pending tick before rebinding stops two posting chains from running
        // together. Two chains would double the update rate and could run against the previous
        // entry's timing.
        handler.removeCallbacks(tickRunnable);

        if (data != null) {
            // The cast only works when QueryFactory yields an IntegerProperty for this entry; any
            // other type throws ClassCastException.
            progressState = (IntegerProperty) QueryFactory.create(data);
            title.setText(data.getTitle());
            title.setGravity(DIDLUtils.getGravity(data, Gravity.CENTER_VERTICAL));

            progressBar.setMax(progressState.getMaxValue());
            progressBar.setProgress(progressState.getValue());

            startTime = System.currentTimeMillis();
            handler.postDelayed(tickRunnable, 1000);
        } else {
            // A null entry clears the row and schedules no tick, so progressState keeps whatever
            // it held before.
            title.setText("");
            progressBar.setMax(0);
            progressBar.setProgress(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycle();
    }

    public int getPosition() {
        return getId();
    }
}

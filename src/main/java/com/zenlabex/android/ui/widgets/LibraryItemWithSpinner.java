package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.widgets.library.LibraryItemBinder;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.NuvoTimeoutMonitor;

/**
 * Library row that shows a spinner at its right edge while a play request, followed by a
 * NuvoTimeoutMonitor, runs for its entry. Subclasses inflate their row layout into this frame. The
 * spinner is made on first use and added last, so it draws over the row.
 */
public abstract class LibraryItemWithSpinner extends FrameLayout implements LibraryItemBinder {
    private ProgressBar spinner;

    public LibraryItemWithSpinner(Context context) {
        super(context);
    }

    /**
     * A request for this row's entry has started: the row shows its spinner and listens to the
     * monitor until it reports completion, timeout or stop.
     */
    public abstract void setTimeoutMonitor(NuvoTimeoutMonitor monitor);

    public abstract int getPosition();

    @Override
    public void bind(BrowseContext context, QueryResponseEntry entry, int position) {
        // A recycled row starts without the spinner of the entry it showed before.
        showSpinner(false);
    }

    public void setBusy(boolean busy) {
        showSpinner(busy);
    }

    public void showSpinner(boolean visible) {
        if (spinner == null) {
            if (!visible)
                return;
            spinner = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
            addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.CENTER_VERTICAL));
        }
        spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

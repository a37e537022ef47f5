/*
 * Builds and swaps the placeholder that a host's adapter view shows while its list is empty,
 * loading or failed. The host supplies the context, the adapter view, a content frame, the loading
 * text and a retry action. Calling updateView on one of the constants clears the frame and asks
 * the host whether that state should be shown. If it should, buildView inflates the matching
 * layout, and the frame is then set as the adapter view's empty view.
 */
package com.zenlabex.android.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import us.bridanix.android.R;

public enum ListState {
    EMPTY_STATE {
        @Override
        View buildView(ListStateHost  host, String message) {
            return emptyView(host);
        }
    },
    LOADING_STATE {
        @Override
        View buildView(ListStateHost  host, String message) {
            return loadingView(host);
        }
    },
    ERROR_STATE {
        @Override
        View buildView(ListStateHost  host, String message) {
            return errorView(host, message);
        }
    };

    /**
     * Callbacks the host provides. getLoadingText must return a string resource id because it is
     * passed to setText(int), and retry runs when the error view's button is clicked.
     */
    public interface ListStateHost {

        AdapterView getAdapterView();

        View getContentView();

        Context getHostContext();

        int getLoadingText();

        void retry();

        boolean shouldShow(ListState state);
    }

    /**
     * Returns null when the host has no context. The layout is inflated with no parent, so it
     * stays detached until updateView adds it to the frame.
     */
    private static View inflateLayout(ListStateHost host, int id) {
        Context context = host.getHostContext();
        if (context != null) {
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return layoutInflater.inflate(id, null);
        }
        return null;
    }

    private static View loadingView(final ListStateHost host) {
        final View view = inflateLayout(host, R.layout.library_loading);
        TextView text = (TextView) view.findViewById(R.id.loading_text);
        if (text != null) {
            text.setText(host.getLoadingText());
        }
        return view;
    }

    private static View emptyView(ListStateHost host) {
        return inflateLayout(host, R.layout.library_empty);
    }

    private static View errorView(final ListStateHost host, String message) {
        final View view = inflateLayout(host, R.layout.library_error);
        final TextView error = (TextView) view.findViewById(R.id.empty_error_text);
        if(error != null) {
            error.setText(message);
        }
        final Button button = (Button) view.findViewById(R.id.empty_button);

        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.retry();
                }
            });
        }
        return view;
    }


    abstract View buildView(ListStateHost  host, String message);

    /**
     * The frame is cleared before the shouldShow check, so a state the host hides leaves the frame
     * empty instead of keeping the previous state's view. If the content view is not a ViewGroup,
     * null is passed to setEmptyView.
     */
    protected void updateView(ListStateHost host, String message) {
        if (host.getHostContext() == null) {
            return;
        }
        AdapterView adapterView = host.getAdapterView();
        if (adapterView == null) {
            return;
        }

        View contentView = host.getContentView();
        ViewGroup stateContentFrame = (contentView instanceof ViewGroup) ? (ViewGroup)contentView : null;

        if (stateContentFrame != null) {
            stateContentFrame.removeAllViews();

            if (host.shouldShow(this)) {
                View view = buildView(host, message);
                if (view != null) stateContentFrame.addView(view);
            }
        }

        adapterView.setEmptyView(stateContentFrame);
    }

}

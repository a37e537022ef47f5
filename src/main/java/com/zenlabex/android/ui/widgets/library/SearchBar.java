/*
 * Inflates the search bar layout into this LinearLayout and makes its text field act as a button
 * instead of an input. The touch listener consumes every touch event and reports a search click to
 * the listener only on ACTION_DOWN. The hint is the given text when it is non-empty, otherwise the
 * default search hint resource.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import us.bridanix.android.R;

public class SearchBar extends LinearLayout {

    private EditText searchField;
    private OnSearchClickListener listener;

    public SearchBar(final Context context, final SearchBar.OnSearchClickListener listener, String hintId) {
        super(context);
        this.listener = listener;
        init(hintId);
    }

    public void init(String hintId) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.search_bar, this, true);

        searchField = (EditText) findViewById(R.id.search_bar_text);
        searchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true in both branches consumes every touch, so the field never takes
                // focus or opens the keyboard through touch; a null listener just drops the click.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (listener != null) {
                        listener.onSearchClick();
                    }
                    return true;
                } else {
                    return true;
                }
            }
        });

        // hintId is used as the hint text itself, not as a resource id.
        if (!TextUtils.isEmpty(hintId)) {
            searchField.setHint(hintId);
        } else {
            searchField.setHint(R.string.search_hint);
        }
    }
    
    public interface OnSearchClickListener {
        void onSearchClick();
    }
    
}

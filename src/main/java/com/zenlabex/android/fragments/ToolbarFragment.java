/*
 * Base for fragments that show a row of toolbar buttons. Subclasses supply the items through
 * getToolbarItems, and onCreateView inflates the container and builds one weighted button per
 * item, with separators between them. Each item carries a label resource, a top icon, and click
 * and long-click listeners.
 */
package com.zenlabex.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenlabex.android.ui.BaseZoneFragment;

import us.bridanix.android.R;

public abstract class ToolbarFragment extends BaseZoneFragment {
    /**
     * Immutable button description. The constructor sets tag to null and selected to false, and
     * label is always null, so the visible text comes from labelResId.
     */
    protected static class ToolbarItem {

        public final String label = null;
        public final int labelResId;
        public final int iconResId;
        public final Object tag;
        public final View.OnClickListener clickListener;
        public final View.OnLongClickListener longClickListener;
        public final boolean selected;

        ToolbarItem(int labelResId,
                    int iconResId,
                    View.OnClickListener listener,
                    View.OnLongClickListener longlistener) {
            super();
            this.labelResId = labelResId;
            this.iconResId = iconResId;
            this.clickListener = listener;
            this.longClickListener = longlistener;
            this.tag = null;
            this.selected = false;
        }
    }

    protected abstract ToolbarItem[] getToolbarItems();

    protected ViewGroup getToolbarContainer() {
        if (getView() != null) {
            return (ViewGroup) getView().findViewById(R.id.toolbar_fragment);
        }
        return null;
    }

    /**
     * Clears container first, so a second call replaces every button. Three items give button,
     * separator, button, separator, button.
     */
    protected void addToolbarItems(ToolbarItem[] items, ViewGroup container, LayoutInflater inflater) {
        container.removeAllViews();

        for (int index = 0; index < items.length; index++) {
            ToolbarItem item = items[index];
            if (index > 0) {
                container.addView(inflater.inflate(R.layout.toolbar_item_separator, null));
            }
            // Every button gets the same weight of 1.
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            Button button = (Button) inflater.inflate(R.layout.toolbar_item, null);
            button.setTag(item.tag);

            // A resource id of 0 or below falls back to the label string.
            if (item.labelResId > 0) {
                button.setText(item.labelResId);
            } else {
                button.setText(item.label);
            }
            // Draws the icon above the text; the zeros leave the other three sides without a
            // drawable.
            button.setCompoundDrawablesWithIntrinsicBounds(0, item.iconResId, 0, 0);

            if (item.selected) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
            button.setOnClickListener(item.clickListener);

            if (item.longClickListener != null) {
                button.setOnLongClickListener(item.longClickListener);
            }
            container.addView(button, params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.toolbar_fragment,
                container, false);

        // getToolbarItems is called on each view creation, so subclasses must be able to answer by
        // the time onCreateView runs.
        addToolbarItems(getToolbarItems(), rootView, inflater);

        return rootView;
    }
}

/*
 * Read-only settings row that shows an entry's value as text in the settings_item_value layout.
 * bind fills the value view from the entry after the base bind. setTitleAndValue sets the title
 * and value directly, hides an empty title and hides the chevron.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.StringProperty;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

import us.bridanix.android.R;

public class SettingsItemString extends SettingsItemGeneric<String> {

    private TextView valueView;

    public SettingsItemString(Context context) {
        super(context);
    }

    @Override
    protected Property<String> toQueryValue(String newValue) {
        return new StringProperty(newValue);
    }

    @Override
    protected Property<String> createFromEntry(QueryResponseEntry queryResponseEntry) {
        // Parsing an entry is not supported by this row, and the call throws AbstractMethodError.
        throw new AbstractMethodError();
    }

    @Override
    public void bind(BrowseContext context, QueryResponseEntry entry, int position) {
        super.bind(context, entry, position);
        String value = getValueFromEntry(entry);
        valueView = (TextView) findViewById(R.id.settings_item_value);
        valueView.setText(value);
    }

    public void setTitleAndValue(String title, String value) {
        TextView titleView = (TextView) findViewById(R.id.settings_item_title);
        titleView.setText(title);
        // A null or empty title is set to GONE so it takes up no space.
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        valueView = (TextView) findViewById(R.id.settings_item_value);
        valueView.setText(value);
        View arrow = findViewById(R.id.item_chevron);
        // Rows whose layout has no chevron are tolerated. INVISIBLE hides the chevron but keeps
        // its space, so the value stays aligned.
        if (arrow != null) {
            arrow.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.settings_item_value;
    }
}

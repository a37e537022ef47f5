/*
 * A base settings row: a LinearLayout that inflates a layout into itself and puts the title into
 * one of its text views. Subclasses choose the layout and title view by overriding the two
 * resource getters, and they override resetToDefault to restore their value.
 */
package com.zenlabex.android.ui.widgets.settings.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import us.bridanix.android.R;

public class SettingItem extends LinearLayout
{
    
    public SettingItem(Context context, String title)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The layout id comes from an overridable method called during construction, so subclasses
        // get their own layout before their constructors run. The views are attached directly to
        // this row.
        inflater.inflate(getLayoutResource(), this, true);
        
        // The title view id must exist in the inflated layout; otherwise setText throws.
        TextView titleText = (TextView) findViewById(getTitleResource());
        titleText.setText(title);   
        
    }
    
    public void resetToDefault()
    {
        // this does nothing for basic setting items
    }
    
    protected int getLayoutResource()
    {
        return R.layout.settings_controller_item;
    }
    
    protected int getTitleResource()
    {
        return R.id.settings_controller_item_title;
    }
}

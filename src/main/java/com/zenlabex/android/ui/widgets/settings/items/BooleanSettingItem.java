/*
 * A settings row whose value is shown and edited with a checkbox, and whose value handling is left
 * to subclasses through abstract hooks. The constructor inflates the boolean layout through
 * SettingItem, finds the checkbox, has setValue load the current state into it and only then
 * attaches a listener that forwards every toggle to onCheckedChange. resetToDefault hands the same
 * checkbox to setDefaultValue.
 */
package com.zenlabex.android.ui.widgets.settings.items;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import us.bridanix.android.R;

public abstract class BooleanSettingItem extends SettingItem
{
    private CheckBox checkBox = null;
    
    public BooleanSettingItem(Context context, String title)
    {
        super(context, title);
        
        // getLayoutResource has already inflated settings_item_boolean by this point, so the
        // checkbox lookup searches that layout.
        checkBox = (CheckBox) findViewById(R.id.settings_item_checkbox);
        // setValue runs inside the constructor, before a subclass's own field initializers have
        // run, so implementations cannot rely on those fields.
        bindCheckBox();
        
        // hide the image view if it's set to no image
        ImageView icon = (ImageView) findViewById(R.id.settings_zone_icon);
        // The icon must exist in the layout; it is hidden when no drawable was assigned.
        if (icon.getDrawable() == null) icon.setVisibility(View.GONE);
    }
    
    private void bindCheckBox()
    {
        if (null != checkBox)
        {
            // The value is loaded before the listener is attached, so the initial state does not
            // reach onCheckedChange.
            setValue(checkBox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    onCheckedChange(buttonView, isChecked);
                }
            });
        }
    }
    
    /**
     * After construction the listener is attached, so any state change that setDefaultValue makes
     * is also reported to onCheckedChange.
     */
    @Override
    public void resetToDefault()
    {
        setDefaultValue(checkBox);
    }
    
    public abstract void setDefaultValue(CheckBox checkBox);
    public abstract void setValue(CheckBox checkBox);
    
    public abstract void onCheckedChange(CompoundButton buttonView, boolean isChecked);

    @Override
    protected int getLayoutResource()
    {
        return R.layout.settings_item_boolean;
    }
    
    @Override
    protected int getTitleResource()
    {
        return R.id.settings_item_title;
    }

}

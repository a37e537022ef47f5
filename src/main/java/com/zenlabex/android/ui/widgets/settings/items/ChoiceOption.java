/*
 * Pairs a display label with an arbitrary value for ChoiceSettingItem, which matches options by
 * label.
 */
package com.zenlabex.android.ui.widgets.settings.items;

public class ChoiceOption
{
    public String label;
    public Object value;
    
    public ChoiceOption(String label, Object value)
    {
        this.label = label;
        this.value = value;
    }
}

/*
 * A settings row that, when tapped, opens a single-choice dialog listing the labels of a fixed
 * array of options. The subclass reports the current option through getSelectedOption, which
 * decides the preselected row, and receives the tapped option through onOptionSelected.
 */
package com.zenlabex.android.ui.widgets.settings.items;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;

import us.bridanix.android.R;

public abstract class ChoiceSettingItem extends SettingItem
{
    private ChoiceOption[] options = null;
    
    public ChoiceSettingItem(Context context, String title, ChoiceOption[] options)
    {
        
        // The context is wrapped with the Dialog style, so the dialogs built from getContext() in
        // the click handler use that theme.
        super(new ContextThemeWrapper(context, R.style.Dialog), title);        
        
        this.options = options;
    
        setOnClickListener(new OnClickListener(){
            
            @Override
            public void onClick(View view)
            {               

                // No dialog is shown for an activity that is finishing, because attaching a window
                // to it would fail.
                if (getContext() instanceof Activity)
                {
                    if (((Activity) getContext()).isFinishing()) return;
                }
                
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.settings_controller_timeout);
                
                // getSelectedOption must not return null, since its label is dereferenced in the
                // loop.
                ChoiceOption selected = getSelectedOption();
                int selectedIndex = 0;
                String[] names = new String[options.length];
                for (int i = 0; i < options.length; ++i)
                {
                    names[i] = options[i].label;
                    // Matching is by label. With labels "A", "B", "C" and a selected label "B",
                    // the index is 1. If no label matches, the first row stays checked, and if
                    // labels repeat, the last match wins.
                    if (options[i].label.equals(selected.label)) selectedIndex = i;
                }
                
                builder.setSingleChoiceItems(names, selectedIndex, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // This only passes the tapped option on; the listener does not dismiss the
                        // dialog.
                        onOptionSelected(dialog, options[which]);
                    }
                });
                
                // The empty listener still gives a Cancel button, and clicking it closes the
                // dialog.
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {                        
                    }
                });
        
                builder.create();
                builder.show();
            }
        });
    }

    public abstract void onOptionSelected(DialogInterface dialog, ChoiceOption option);
    
    public abstract ChoiceOption getSelectedOption();

}

/*
 * A settings row that edits its value as text in a ClearableEditText. The constructor finds the
 * field, loads the default text and then adds a watcher that reports every text change to
 * onValueChange. After that, setValue and setDefaultValue also produce onValueChange calls,
 * because they go through setText.
 */
package com.zenlabex.android.ui.widgets.settings.items;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.zenlabex.android.ui.widgets.ClearableEditText;

import us.bridanix.android.R;

public abstract class EditSettingItem extends SettingItem
{
    protected ClearableEditText            editText           = null;
    
    public EditSettingItem(Context context, String title)
    {
        super(context, title);
        
        // This is null if the layout has no such view, and bindTextWatcher then skips all binding.
        editText = (ClearableEditText) findViewById(R.id.settings_item_value);
        
        bindTextWatcher();
    }
    
    @Override
    public void resetToDefault()
    {
       // The default is the fixed text "3600" for every subclass.
       setDefaultValue(Integer.valueOf(3600).toString());
    }
    
    public abstract void onValueChange(String value);
    
    protected void bindTextWatcher()
    {
        if (null != editText)
        {
            
            // The default is loaded before the watcher is added, so this first setText does not
            // call onValueChange.
            resetToDefault();
            
            editText.addTextChangedListener(new TextWatcher()
            {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    
                    // This fires on typing and also on programmatic setText, passing the whole
                    // current text.
                    onValueChange(s.toString());
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    
                }
                
                @Override
                public void afterTextChanged(Editable s)
                {
                    
                }
            });
        }
    }
    
    @Override
    protected int getLayoutResource()
    {
        return R.layout.settings_item_edit_value;
    }
    
    @Override
    protected int getTitleResource()
    {
        return R.id.settings_item_title;
    }
    
    public void setDefaultValue(String value)
    {
        setValue(value);
    }
    
    public void setValue(String value)
    {
        // editText must be non-null here.
        editText.setText(value);
    }
}

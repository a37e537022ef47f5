/*
 * A settings row whose integer value is edited with a SeekBar ranging from 0 to a given max. The
 * constructor inflates the slider layout, styles the bar, sets its max and has setValue load the
 * current progress, and only then attaches a listener that forwards each progress change to
 * onProgressChange. resetToDefault passes the same bar to setDefaultValue.
 */
package com.zenlabex.android.ui.widgets.settings.items;

import android.content.Context;
import android.widget.SeekBar;

import us.bridanix.android.R;

public abstract class SliderSettingItem extends SettingItem
{
    private SeekBar seekBar = null;
    private int     max;
    
    public SliderSettingItem(Context context, String title, int max)
    {
        super(context, title);
        
        seekBar = (SeekBar) findViewById(R.id.settings_item_slider_seekbar);
        // The seek bar is dereferenced here, so it must exist in settings_item_slider.
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.nuvo_seekbar));   

        this.max = max;
        bindSeekBar();
    }
    
    private void bindSeekBar()
    {
        if (null != seekBar)
        {
            // The max is set before setValue, so a stored progress above the bar's previous max is
            // not clamped. For example, with max 200, a progress of 150 is kept.
            seekBar.setMax(max);
            // As with the checkbox row, this abstract call runs during construction.
            setValue(seekBar);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onStopTrackingTouch(SeekBar seekBar) {}
                
                public void onStartTrackingTouch(SeekBar seekBar) {}
                
                // Changes made in code, such as through resetToDefault, arrive here with fromUser
                // false.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    onProgressChange(seekBar, progress, fromUser);
                }
            });
        }
    }
    
    @Override
    public void resetToDefault()
    {
        setDefaultValue(seekBar);
    }
    
    public abstract void setDefaultValue(SeekBar seekBar);
    public abstract void setValue(SeekBar seekBar);
    
    public abstract void onProgressChange(SeekBar seekBar, int progress, boolean fromUser);

    @Override
    protected int getLayoutResource()
    {
        return R.layout.settings_item_slider;
    }
    
    @Override
    protected int getTitleResource()
    {
        return R.id.settings_item_title;
    }

}

/*
 * Builds certain text views itself during layout inflation so that a font can be applied to each
 * one. Both onCreateView overloads ask createCustomView first and fall back to the superclass
 * factory when it returns null. A view is built here only when the isLyriqBuild() flag was true
 * when the activity was constructed and the tag name is on a fixed list. Each view built here goes
 * through FontUtils.applyFontForStyle before it is returned.
 */
package com.zenlabex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.tablet.TabletPlayingInfoFragment;
import com.zenlabex.android.utils.AutoFitTextView;
import com.zenlabex.android.utils.FontUtils;

public class FontActivity extends NuvoActivity {
	/**
	 * Read once when the instance is constructed, so a later change to the application flag does
	 * not affect this activity.
	 */
	private final boolean customFontEnabled = NuvoApplication.getInstance().isLyriqBuild();
	
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		View view = createCustomView(name, context, attrs); 
		return (view != null) ? view : super.onCreateView(parent, name, context, attrs);
	}
	
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
	    View view = createCustomView(name, context, attrs);
	    return (view != null ) ? view : super.onCreateView(name, context, attrs);
	}
	
	private View createCustomView(String name, Context context, AttributeSet attrs) {
	    // Returning null makes the caller use the framework's default inflation.
	    if (!customFontEnabled) return null; 
	    
	    TextView view;
	    // Tag names are compared by exact string equality, so a tag written in any other form
	    // falls through to the final branch.
	    if (name.equals("TextView")) {
	        view = new TextView(context, attrs);
	    } else if (name.equals("com.zenlabex.android.utils.AutoFitTextView")) {
	        view = new AutoFitTextView(context, attrs);
        } else if (name.equals("com.zenlabex.android.fragments.tablet.TabletPlayingInfoFragment$PositionTextView")) {
            view = new TabletPlayingInfoFragment.PositionTextView(context, attrs);
	    } else if (name.equals("Button")) {
	        view = new Button(context, attrs);
	    } else if (name.equals("EditText")) {
	        view = new EditText(context, attrs);
	    } else if (name.equals("RadioButton")) {
	        view = new RadioButton(context, attrs);
	    } else {
	        // Unmatched names that contain "text" in any letter case are logged at verbose level,
	        // and all unmatched names return null.
	        if (name.toLowerCase().contains("text")) {
	            Log.v("FontActivity", "Unknown view name: " + name);
	        }
	        return null;
	    }
	    
	    // Runs after the constructor, so the font is applied once the XML attributes have been
	    // processed.
	    FontUtils.applyFontForStyle(view);
	 
	    return view;
	}
}

/*
 * LinearLayout that inflates its content into itself from both constructors. Subclasses can supply
 * another layout by overriding getLayoutResource. Because the override runs during construction,
 * it must not rely on the subclass's own fields, which are not yet initialized.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import us.bridanix.android.R;

public class ServiceItemView extends LinearLayout {

    public ServiceItemView(Context context) {
        super(context);
        inflateContent();
    }

    public ServiceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateContent();
    }

    protected int getLayoutResource() { return R.layout.zone; }

    protected void inflateContent() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayoutResource(), this, true);
    }
}

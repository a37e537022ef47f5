/*
 * A checkable zone tile. bind stores a QueryResponseEntry as the view tag, sets the selection, and
 * then fills the label and icon from that tag. Checked state is shown by swapping the zone_layout
 * background between the highlighted and the plain drawable. The icon comes from the skin icon map
 * when the entry's icon URI is a skin key, and otherwise it is the missing-icon drawable.
 */
package com.zenlabex.android.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.utils.AutoFitTextView;
import com.zenlabex.android.utils.LogUtils;

import us.bridanix.android.R;

public class ZoneIconView extends LinearLayout implements Checkable
{
    private static final String TAG = LogUtils.tagFor(ZoneIconView.class);
    /**
     * Set to false by initView during construction, so isChecked always unboxes a value.
     */
    Boolean checked;

    public ZoneIconView(Context context)
    {
        super(context);
        initView();
    }

    public ZoneIconView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ZoneIconView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    protected int getIconResource(QueryResponseEntry zone)
    {
        // TODO: fetch icons from web
        if (SkinIconMap.isSkinKey(zone.getIconUri())) {
            return NuvoApplication.getSkinIconMap().getIconId(zone.getIconUri(), true);
        }
        SkinIconMap.isHttpUrl(zone.getIconUri());
        return R.drawable.icon_missing;
    }

    /**
     * Reads the entry back from the tag, so bind or setTag must run before this is called.
     */
    public void updateLabelAndIcon()
    {
        // Map tag object to uis
        QueryResponseEntry zone = (QueryResponseEntry) getTag();
        TextView textView = (TextView) findViewById(R.id.zone_label);

        // Auto-fit labels are limited to text sizes from 9 to 12 so the title fits the tile.
        if(textView instanceof AutoFitTextView) {
            ((AutoFitTextView) textView).setMinTextSize(9);
            ((AutoFitTextView) textView).setMaxTextSize(12);
        }

        textView.setText(zone.getTitle());

        ImageView icon = (ImageView) findViewById(R.id.zone_icon);
        int iconResId = getIconResource(zone);

        icon.setImageResource(iconResId);

    }

    public void bind(QueryResponseEntry zone, boolean selected)
    {
        setTag(zone);
        setChecked(selected);
        updateLabelAndIcon();
    }

    protected void initView()
    {
        inflate(getContext(), R.layout.zone, this);
        // Calling setChecked right after inflation gives the fresh tile its plain background.
        checked = false;
        setChecked(checked);
    }

    @Override
    public boolean isChecked()
    {
        return this.checked;
    }

    @Override
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        // The background is changed only when the inflated layout has a zone_layout view.
        if(findViewById(R.id.zone_layout) != null)
        {
            findViewById(R.id.zone_layout).setBackgroundResource(this.checked ? R.drawable.zone_background_highlighted : R.drawable.zone_background);
        }
    }

    @Override
    public void toggle()
    {
        this.setChecked(!this.isChecked());
    }
}

/*
 * Shows a single local source as a text tile inside a zone's grid. Dropping a zone on it sends a
 * request that powers the zone on and sets this source. The tile turns to the hover color while
 * the drag point is inside it. It accepts a zone only when the zone's zid matches the source's zid
 * and the zone is not already powered on this source.
 */
package us.bridanix.android.adm1.ui;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import us.bridanix.android.R;
import us.bridanix.android.adm1.SourceInfo;
import us.bridanix.android.adm1.ZoneInfo;

public class AdmLocalSourceView extends AdmDropZone
{
    private SourceInfo source;
    private TextView textView;

    /**
     * Static and loaded on first init, then shared by every tile.
     */
    private static Integer normalColor, hoverColor;

    public AdmLocalSourceView(Context context) {
        super(context);
        LogUtils.tagFor(AdmLocalSourceView.class);
        init(context);
    }

    public AdmLocalSourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtils.tagFor(AdmLocalSourceView.class);
        init(context);
    }

    public AdmLocalSourceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LogUtils.tagFor(AdmLocalSourceView.class);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.lyriq_local_source_view, this);
        textView = (TextView) findViewById(R.id.lyriq_local_source_text_view);
        
        if (hoverColor == null) {
            hoverColor = getResources().getColor(R.color.color_lyriq_local_hover);
        }

        if (normalColor == null) {
            normalColor = getResources().getColor(R.color.lyriq_main_background_color);
        }
    }

    /**
     * Must be called before getSourceId, canAccept or a drop, since these read source without a
     * null check.
     */
    public void bind(SourceInfo source) {
        this.source = source;
        textView.setText(this.source.getDisplayName());
    }

    @Override
    protected String getSourceId() {
        return source.sid;
    }

    @Override
    protected Map<String, Object> getPropertiesForZoneDrop() {
        Map<String, Object> properties = new HashMap<String, Object>();
        // For example, a source with sid "s2" yields {Power: true, Source: "s2"} for the dropped
        // zone.
        properties.put("Power", true);
        properties.put("Source", source.sid);
        return properties;
    }

    @Override
    public boolean refreshHover() {
        // Always resets to normalColor on the text view, not to the drop zone's default or
        // selected color.
        currentColor = normalColor;
        textView.setBackgroundColor(currentColor);
        return true;
    }

    @Override
    public boolean onDragOver(Point dropPoint, Object dragData) {
        // A null point counts as outside the tile and gives the normal color.
        boolean containsCoords = dropPoint != null? ViewUtils.containsPoint(this, dropPoint) : false;
        currentColor = containsCoords? hoverColor : normalColor;
        textView.setBackgroundColor(currentColor);
        return true;
    }

    @Override
    public boolean canAccept(Object dropObject) {
        boolean accept = false;

        if (dropObject instanceof ZoneInfo) {
            ZoneInfo dropZone = (ZoneInfo) dropObject;
            // Already assigned to the source with power on
            if (dropZone.power && dropZone.matchesSource(source.sid)) {
                accept = false;
            }
            else if (!TextUtils.isEmpty(dropZone.zid) && TextUtils.equals(dropZone.zid, source.zid)) {
                accept = true;
            }

        }

        return accept;
    }
}

/*
 * Shows a single zone as a tile, with its name, a skin icon and a mute overlay. The tile can start
 * a drag that carries its ZoneInfo as the drag's local state. Drop targets such as the off tray
 * read that object back from the drag event. bindZone must run before startZoneDrag or updateIcon,
 * since both read the bound zone.
 */
package us.bridanix.android.adm1.ui;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.utils.LogUtils;

import us.bridanix.android.R;
import us.bridanix.android.adm1.Constants;
import us.bridanix.android.adm1.ZoneInfo;

public class AdmZoneView extends FrameLayout {

    static {
        LogUtils.tagFor(AdmZoneView.class);
    }

    private TextView nameView;
    private ZoneInfo zone;
    private FrameLayout handleView;
    private View muteOverlay;
    private ImageView iconView;
    /**
     * Scale of the drag shadow: a 100x80 handle gives a 134x107 shadow.
     */
    private static final Float DRAG_SCALE = 1.34f;

    public AdmZoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public AdmZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AdmZoneView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.lyriq_zone_view, this);
        setFocusable(false);
        nameView = (TextView) findViewById(R.id.lyriq_zone_name);
        iconView = (ImageView) findViewById(R.id.lyriq_zone_icon);
        handleView = (FrameLayout) findViewById(R.id.lyriq_zone_handle);
        muteOverlay = findViewById(R.id.lyriq_zone_mute_overlay);
    }

    private void updateIcon() {
        // The zone's icon key picks an icon pair. The image changes only when the key is known and
        // its URI is a skin key; otherwise the image is left as it was.
        final Pair<String, String> iconData = Constants.loadZoneIcons().get(zone.icon);
        if (iconData != null) {
            final QueryResponseEntry entry = new QueryResponseEntry("", iconData.first, "object.item", iconData.second);
            if (SkinIconMap.isSkinKey(entry.getIconUri())) {
                int id = NuvoApplication.getSkinIconMap().getIconId(entry.getIconUri(), true);
                iconView.setImageResource(id);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startZoneDrag() {
        DragShadowBuilder builder = new DragShadowBuilder(handleView) {
            @Override
            public void onProvideShadowMetrics(Point size, Point touch) {
                View view = getView();
                // The builder keeps the view only weakly, so it may be gone by the time the shadow
                // is drawn.
                if (view == null) return;

                size.x = (int) (view.getWidth() * DRAG_SCALE);
                size.y = (int) (view.getHeight() * DRAG_SCALE);
                // The touch point is the center of the shadow, for example 67,53 for a 134x107
                // shadow.
                touch.x = size.x >> 1;
                touch.y = size.y >> 1;
            }

            @Override
            public void onDrawShadow(Canvas canvas) {
                View view = getView();
                if (view == null) return;
                // Scaled by the same factor as the metrics, so the drawing fills the enlarged
                // shadow.
                canvas.scale(DRAG_SCALE, DRAG_SCALE);
                view.draw(canvas);
            }
        };

        // The clip data is empty; the receiver gets the zone from the local state, which is only
        // seen within this app.
        startDrag(ClipData.newPlainText("", ""), builder, zone, 0);
    }

    public void bindZone(ZoneInfo zone) {
        nameView.setText(zone.name);
        this.zone = zone;
        // The mute overlay shows only for a zone that is both on and muted.
        muteOverlay.setVisibility(
                (this.zone.power && this.zone.mute)
                ? VISIBLE
                : INVISIBLE);
        updateIcon();
    }

}

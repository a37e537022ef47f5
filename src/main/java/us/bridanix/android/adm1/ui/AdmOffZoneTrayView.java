/*
 * Gives zones that are powered on a place to be dropped and turned off, and lists the zones that
 * belong to no group in a tray that expands and collapses. showZones loads the ungrouped zones
 * from the repo into the grid, sets the count badge and picks the expanded state. The drag
 * listener remembers the expanded state when a drag starts and may collapse the tray for the drag.
 * When the drag ends it restores that state. setExpanded does all resizing: it sets the view's
 * layout height and the arrow rotation, and animates the owner view only once setOwnerView has
 * given one.
 */
package us.bridanix.android.adm1.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.ui.transition.LayoutAnimator;
import com.zenlabex.android.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmRepo;
import us.bridanix.android.adm1.ZoneInfo;

public class AdmOffZoneTrayView extends AdmDropZone implements View.OnTouchListener {

    private AdmZoneGridView zoneGrid;
    private TextView badgeView;
    private ViewGroup contentView;
    private ViewGroup ownerView;
    /**
     * Expanded state to restore when a drag ends, recorded at drag start and possibly forced to
     * true by loadColors.
     */
    private boolean expandedOnDrag = false;
    private ViewGroup handleView;
    private ImageView arrowView;
    private boolean expanded = false;
    private LinearLayout trayLayout;
    /**
     * Value passed to showZones and compared against the grid height by loadColors; zero or less
     * never triggers the collapse.
     */
    private int dropIndex = 0;
    /**
     * 240dp converted to pixels once and shared by every instance, so it reflects the display
     * metrics of the first instance created.
     */
    private static Float trayHeightPx;
    /**
     * Smallest tray height that still shows one row of zones; computed once from the first
     * instance's paddings and shared.
     */
    private static Integer minTrayHeightPx;
    private Animation rotationAnimation = null;
    private View hoverOverlay;

    static {
        LogUtils.tagFor(AdmOffZoneTrayView.class);
    }

    public AdmOffZoneTrayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public AdmOffZoneTrayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AdmOffZoneTrayView(Context context) {
        super(context);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initViews(Context context) {
        inflate(context, R.layout.lyriq_off_zone_tray_view, this);
        contentView = (ViewGroup) findViewById(R.id.content_view);
        handleView = (ViewGroup) findViewById(R.id.lyriq_off_zone_tray_handle);
        arrowView = (ImageView) findViewById(R.id.lyriq_off_zone_tray_arrow);
        trayLayout = (LinearLayout) findViewById(R.id.lyriq_zone_tray);
        zoneGrid = (AdmZoneGridView) findViewById(R.id.lyriq_zone_tray_grid);
        // The grid gets its own touch listener, separate from the handle's.
        zoneGrid.setOnTouchListener(new GridTouchListener(zoneGrid));

        handleView.setOnTouchListener(this); // Eat touch events to prevent drag and drop from starting underneath
        badgeView = (TextView) findViewById(R.id.badge);
        badgeView.setText("");
        badgeView.setVisibility(INVISIBLE);

        hoverOverlay = findViewById(R.id.lyriq_hover_overlay_view);
        hoverOverlay.setVisibility(INVISIBLE);

        if (trayHeightPx == null) {
            // With a display density of 2 this is 480 pixels.
            trayHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
        }

        // One zone row plus the vertical padding of the grid, its list and the tray layout, so an
        // empty tray keeps the height of one row.
        if (minTrayHeightPx == null)
            minTrayHeightPx = (int) getResources().getDimension(R.dimen.lyriq_zone_height) +
                    zoneGrid.getPaddingTop() + zoneGrid.getPaddingBottom() + zoneGrid.getListPaddingTop() +
                    zoneGrid.getListPaddingBottom() + trayLayout.getPaddingTop() + trayLayout.getPaddingBottom();

        trayLayout.setMinimumHeight(minTrayHeightPx);

        setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                // The local state is the ZoneInfo that AdmZoneView passes to startDrag; any drag
                // without one is ignored.
                ZoneInfo zone = (ZoneInfo) event.getLocalState();
                if (zone==null) return false;

                boolean handled = false;
                switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Show the highlight overlay only if the power is currently on for the zone
                    if (zone.power) {
                        hoverOverlay.setVisibility(VISIBLE);
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    // The inherited onDrop applies getPropertiesForZoneDrop, so an accepted drop
                    // turns the zone off.
                    if (canAccept(zone) && onDrop(null, zone)) {
                        handled = true;
                    }
                    hoverOverlay.setVisibility(INVISIBLE);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Puts back the state recorded at drag start, undoing any collapse that
                    // loadColors made during the drag.
                    setExpanded(expandedOnDrag, true);
                    /* Purposely no break here */
                case DragEvent.ACTION_DRAG_EXITED:
                    hoverOverlay.setVisibility(INVISIBLE);
                    break;

                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning true for this event is what makes Android deliver the later drag
                    // events for this drag to this view.
                    expandedOnDrag = expanded;
                    loadColors();
                    handled = true;
                    break;
                }
                return handled;
            }
        });

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setExpanded(boolean expanded, boolean animate) {
        this.expanded = expanded;
        // Animation needs an owner view, so without setOwnerView every change is applied
        // instantly.
        animate &= ownerView != null;

        final LayoutAnimator animator = LayoutAnimator.create();
        if (animate) {
            animator.enable(ownerView);
            // The layout animator stays enabled for twice its duration so the resize finishes
            // before it is switched off.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    animator.disable(ownerView);
                }
            }, animator.getDuration(ownerView) * 2L);
        } else {
            animator.disable(ownerView);
        }

        // Measured with no size limit, so contentHeight is the full height the content needs.
        contentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int contentHeight = contentView.getMeasuredHeight();
        int handleHeight = handleView.getMeasuredHeight();
        expanded = this.expanded;
        float targetRotation = expanded ? 180 : 0;
        final MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();

        // When collapsed only the handle shows, plus 50 pixels; for example a 60 pixel handle
        // gives a height of 110.
        params.height = expanded ? contentHeight : handleHeight + 50;
        setLayoutParams(params);

        if (rotationAnimation != null) {
            rotationAnimation.cancel();
            rotationAnimation = null;
        }
        arrowView.setRotation(targetRotation);
    }

    /**
     * During a drag, collapses an expanded tray when dropIndex minus the grid height is below
     * trayHeightPx. For example, 300 - 200 = 100 < 480 collapses it, and expandedOnDrag set to
     * true makes the drag end expand it again.
     */
    private void loadColors() {
        if (expanded) {
            int hh = zoneGrid.getMeasuredHeight();
            int desired = dropIndex;
            if (desired > 0 && desired - hh < trayHeightPx) {
                setExpanded(false, true);
                expandedOnDrag = true;
            }
        }
    }

    public void showZones(int dropIndex, boolean animate) {
        AdmRepo repo = NuvoApplication.getInstance().getAdmClient().getRepo();
        List<ZoneInfo> zones = repo.getUngroupedZones();
        ZoneAdapter zoneAdapter = new ZoneAdapter(getContext(), zones);
        zoneGrid.setAdapter(zoneAdapter);
        this.dropIndex = dropIndex;

        if (zones.isEmpty()) {
            badgeView.setText("");
            badgeView.setVisibility(INVISIBLE);
        } else {
            badgeView.setText(Integer.toString(zones.size()));
            badgeView.setVisibility(VISIBLE);
        }

        // No ungrouped zones collapses the tray. If every zone is ungrouped it expands. Otherwise
        // the current state is kept.
        int ungroupedSize = zones.size();
        if (ungroupedSize == 0) {
            setExpanded(false, animate);
        } else {
            setExpanded(ungroupedSize==repo.getZones().size() ? true : expanded, animate);
        }
    }

    @Override
    public boolean canAccept(Object item) {
        // Only zones that are on are accepted, because a drop here only turns power off.
        return item instanceof ZoneInfo && ((ZoneInfo) item).power;
    }


    @Override protected Map<String, Object> getPropertiesForZoneDrop() {
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("Power", false);
        return ret;
    }

    @Override
    protected String getSourceId() {
        return "Off";
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        MarginLayoutParams params = (MarginLayoutParams) hoverOverlay.getLayoutParams();
        // Keeps the hover overlay as tall as the tray as it expands or collapses.
        params.height = h;
        hoverOverlay.setLayoutParams(params);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        // Masking removes the pointer index bits, so multi-touch actions still match ACTION_UP.
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_UP:
            // Each finger lift on the handle toggles the tray, with animation.
            setExpanded(!expanded, true);
            break;
        }
        return true;
    }

    public void setOwnerView(ViewGroup ownerView) {
        this.ownerView = ownerView;
    }
}

/*
 * Shows one zone as a dashboard row holding a grid of local-source tiles, and captions it by
 * whether the zone is powered on a local source. The row accepts only a dropped ZoneInfo whose zid
 * matches its own zone. Drag, hover and drop events are passed on to the grid children that are
 * drop zones. The drop itself goes to the first child under the drop point. The row never sends a
 * zone request itself.
 */
package us.bridanix.android.adm1.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ViewUtils;

import java.util.Map;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmServiceClient;
import us.bridanix.android.adm1.ZoneInfo;

public class AdmLocalSourceContainerView extends AdmDashboardListItem
{
    /**
     * Holds the bound zone's zid, even though it is named and returned as a source id.
     */
    private String sourceId;

    private TextView nameView;
    private GridView gridView;
    private LinearLayout layout;

    /**
     * Static, read from resources by the first instance and shared by every row.
     */
    private static Integer selectedColor3, defaultColor3;

    static {
        LogUtils.tagFor(AdmLocalSourceContainerView.class);
    }

    /**
     * Caption formats shared by all rows, loaded together on first init.
     */
    private static String assignedFormat = null;
    private static String noZonesFormat = null;

    public AdmLocalSourceContainerView(Context context) {
        super(context);
        init(context);
    }

    public AdmLocalSourceContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdmLocalSourceContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.lyriq_local_source_container_view, this);

        nameView = (TextView) findViewById(R.id.lyriq_source_name);
        gridView = (GridView) findViewById(R.id.lyriq_local_grid);
        layout = (LinearLayout) findViewById(R.id.lyriq_source_view_layout);

        if (assignedFormat == null || noZonesFormat == null) {
            Resources resources = this.getResources();
            assignedFormat = resources.getString(R.string.lyriq_zone_assigned_to_local_format);
            noZonesFormat = resources.getString(R.string.lyriq_local_source_no_zones_assigned_format);
        }

        if (selectedColor3 == null || defaultColor3 == null) {
            selectedColor3 = context.getResources().getColor(R.color.lyriq_dropzone_selected);
            defaultColor3 = context.getResources().getColor(R.color.lyriq_dropzone_default);
        }

        // A released touch on the grid runs this row's own click, so a tap on the grid acts as a
        // tap on the row.
        gridView.setOnTouchListener(new GridTouchListener(gridView) {
            @Override
            protected void onTouchReleased() {
                performClick();
            }
        });
    }

    private static final int MAX_COLUMNS = 6;

    @Override
    public void bind(AdmSourceHolder source, String sourceId) {
        NuvoApplication appInstance = NuvoApplication.getInstance();
        AdmServiceClient nuvoClient = appInstance.getAdmClient();
        // The lookup result is used without a null check, so the id must name a zone present in
        // the repo.
        ZoneInfo zone = nuvoClient.getRepo().getZoneById(sourceId);
        this.sourceId = zone.zid;

        ZoneSourceAdapter adapter = new ZoneSourceAdapter(source.getContext(), zone);
        gridView.setAdapter( adapter);
        // The grid width is split across the columns, whose count is capped at
        // MAX_COLUMNS. For example, 600 px with 3 locals gives 3 columns of 200 px.
        int columns = Math.max(1, Math.min(zone.locals, MAX_COLUMNS));
        gridView.setColumnWidth(gridView.getWidth() / columns);
        gridView.setNumColumns(columns);

        TextView textView = nameView;

        // A local, powered zone shows its source name in the assigned format; any other zone shows
        // its own name in the no-zones format.
        if (zone.isLocal() && zone.power) {
            textView.setText(String.format(assignedFormat, zone.getSourceName()));
        }
        else {
            textView.setText(String.format(noZonesFormat, zone.name));
        }
    }

    @Override
    public void setHighlighted(boolean selected) {
        int backgroundColor = selected? selectedColor3 : defaultColor3;
        layout.setBackgroundColor(backgroundColor);
        nameView.setSelected(selected);
    }

    @Override
    protected Map<String, Object> getPropertiesForZoneDrop() {
        // No properties are needed because handleZoneDrop below is overridden to return false.
        return null;
    }

    @Override
    protected boolean handleZoneDrop(ZoneInfo dropped) {
        // The row never consumes a zone drop itself; onDrop hands drops to the child tiles.
        return false;
    }

    @Override
    public boolean refreshHover() {
        // Resets hover on each child tile that is a drop zone; the row's own background is left
        // alone.
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View view = gridView.getChildAt(i);
            if (view instanceof AdmDropZone) {
                ((AdmDropZone)view).refreshHover();
            }
        }
        return true;
    }

    @Override
    public boolean onDragOver(Point dropPoint, Object dragData) {
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View view = gridView.getChildAt(i);
            // Only children that accept the drag get onDragOver, so tiles that refuse it keep
            // their color.
            if (view instanceof AdmDropZone && ((AdmDropZone)view).canAccept(dragData)) {
                ((AdmDropZone)view).onDragOver(dropPoint, dragData);
            }
        }
        return true;
    }

    @Override
    public boolean canAccept(Object dropObject) {
        boolean accept;

        if (dropObject instanceof ZoneInfo) {
            ZoneInfo dropZone = (ZoneInfo)dropObject;
            // TextUtils.equals also treats two nulls as equal, so before bind a ZoneInfo with a
            // null zid matches.
            accept = TextUtils.equals(sourceId, dropZone.zid);
        }
        else {
            accept = false;
        }
        return accept;
    }

    @Override
    public boolean onDrop(Point downPoint, Object dropObject) {
        boolean result = false;
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View view = gridView.getChildAt(i);
            // A null point gives false; otherwise the first drop-zone child containing the point
            // decides and the loop stops.
            if (downPoint != null && view instanceof AdmDropZone && ViewUtils.containsPoint(view, downPoint)) {
                result = ((AdmDropZone)view).onDrop(downPoint, dropObject);
                break;
            }
        }
        return result;
    }

    @Override
    public String getSourceId() {
        return sourceId;
    }
}

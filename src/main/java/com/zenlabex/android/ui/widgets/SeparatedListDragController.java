/*
 * Drag controller for a DragSortListView whose adapter has two sections split by a header row
 * placed right after the first section. A drag starts only from the left third of a row, never on
 * the header or on a null item. The floating view is a bitmap snapshot of the row, kept on its own
 * side of the header and stretched taller as the finger moves right.
 */
package com.zenlabex.android.ui.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortController;
import com.zenlabex.android.utils.SeparatedListAdapter;

import us.bridanix.android.R;

public class SeparatedListDragController extends DragSortController {

    private DragSortListView listView;
    private int headerPosition;
    private final SeparatedListAdapter adapter;
    private int floatBackgroundColor = Color.BLACK;
    private int itemHeight = -1;
    private int floatPosition;

    public SeparatedListDragController(DragSortListView listView,
            SeparatedListAdapter adapter) {

        super(listView, R.id.text, 0, 0);

        this.setRemoveEnabled(false);
        this.listView = listView;
        // The header follows the first section: with three items in it, rows 0 to 2 are items and
        // the header is row 3.
        this.headerPosition = adapter.getFirstSectionSize();

        this.adapter = adapter;
    }

    @Override
    public View onCreateFloatView(int position) {

        floatPosition = position;

        // Turns the adapter position into a child index, e.g. position 5 with one header view and
        // first visible 2 gives child 4; a row scrolled out of view yields no float view.
        position = position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition();

        View v = listView.getChildAt(position);

        if (v == null) {
            return null;
        }

        // Unpressed first so the snapshot does not carry the pressed highlight.
        v.setPressed(false);

        // Render the row into its own bitmap for the floating view
        Bitmap bitmap = Bitmap.createBitmap(
                v.getMeasuredWidth(),
                v.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);

        final ImageView iv = new ImageView(listView.getContext());
        iv.setBackgroundColor(floatBackgroundColor);
        iv.setPadding(0, 0, 0, 0);
        iv.setImageBitmap(bitmap);
        iv.setLayoutParams(new LayoutParams(v.getWidth(), v.getHeight()));

        return iv;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        // do nothing
    }

    @Override
    public void onDragFloatView(View floatView, Point dragPoint, Point touchPoint) {

        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int dividerHeight = listView.getDividerHeight();

        // -1 marks the height as unknown; it is taken from the first float view seen and then
        // kept.
        if (itemHeight == -1) {
            itemHeight = floatView.getHeight();
        }

        View headerView = listView.getChildAt(headerPosition + listView.getHeaderViewsCount() - firstVisiblePosition);

        // Right of centre the height grows by (x - w/2) / (w/5): width 500 and x 400 give 150 /
        // 100 = 1.5 times the item height, while a scale below 1 keeps the item height.
        if (touchPoint.x > listView.getWidth() / 2) {
            float scale = (float) (touchPoint.x - listView.getWidth() / 2) / (listView.getWidth() / 5);
            LayoutParams lp = floatView.getLayoutParams();
            lp.height = Math.max(itemHeight, (int) (scale * itemHeight));
            floatView.setLayoutParams(lp);
        }

        // Keep the floating view on its own side of the header row
        if (headerView != null) {
            // Rows after the header cannot rise above its bottom plus the divider; other rows
            // cannot sink below its top minus the divider and the float height.
            if (floatPosition > headerPosition) {
                final int limit = headerView.getBottom() + dividerHeight;
                if (dragPoint.y < limit) {
                    dragPoint.y = limit;
                }
            } else {
                final int limit = headerView.getTop() - dividerHeight - floatView.getHeight();
                if (dragPoint.y > limit) {
                    dragPoint.y = limit;
                }
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        floatBackgroundColor = color;
    }

    @Override
    public int startDragPosition(MotionEvent ev) {

        int position = super.dragHandleHitPosition(ev);

        // Returning -1 means no drag starts.
        if (position == headerPosition) {
            return -1;
        }

        if (position != -1 && adapter.getItem(position) == null) {
            return -1;
        }

        // Only a touch in the left third of the list starts a drag
        int viewWidth = listView.getWidth();
        int dragHandleWidth = viewWidth / 3;

        int x = (int) ev.getX();
        if (x < dragHandleWidth) {
            return position;
        }

        return -1;
    }
}

package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView with header rows above its items. Each header fills one whole row: the first cell of
 * the row holds the header, stretched to the grid's width, and the other cells of the row are
 * empty. The adapter given to setAdapter is wrapped, so getAdapter() and the positions passed to
 * item listeners count the header cells first; getItem of a header cell gives the header's data
 * (null for addHeaderView). Header cells are enabled only when added as selectable, so a
 * non-selectable header is never passed to an item click listener.
 */
public class HeaderGridView extends GridView {

    private static class Header {
        final View view;
        final FrameLayout cell;
        Object data;
        boolean selectable;

        Header(View view, FrameLayout cell) {
            this.view = view;
            this.cell = cell;
        }
    }

    private final ArrayList<Header> headers = new ArrayList<Header>();
    /**
     * Cells per row, as last set or measured. Set from setNumColumns, which GridView already
     * calls while it is constructed.
     */
    private int columns;
    private HeaderAdapter headerAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a header row that is not selectable and carries no data.
     */
    public void addHeaderView(View view) {
        addHeader(view, null, false);
    }

    /**
     * The view must not have a parent. Adding a view that is already a header only updates its
     * data and selectable flag.
     */
    public void addHeader(View view, Object data, boolean isSelectable) {
        Header header = findHeader(view);
        if (header == null) {
            header = new Header(view, new HeaderCell(getContext()));
            header.cell.addView(view);
            headers.add(header);
        }
        header.data = data;
        header.selectable = isSelectable;
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false when the view is not a header of this grid. The removed view is taken out of
     * its row, so it can be added again later.
     */
    public boolean removeHeader(View view) {
        Header header = findHeader(view);
        if (header == null) {
            return false;
        }
        headers.remove(header);
        header.cell.removeView(view);
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * The adapter positions the header rows take: getCount() minus this is the number of items.
     */
    public int getHeaderViewCount() {
        return headers.size() * getColumns();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Without an adapter the grid keeps showing its empty view, headers or not.
        headerAdapter = (adapter != null) ? new HeaderAdapter(adapter) : null;
        super.setAdapter(headerAdapter);
    }

    @Override
    public void setNumColumns(int numColumns) {
        columns = numColumns;
        super.setNumColumns(numColumns);
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With AUTO_FIT the count is known only once the grid has been measured.
        int measured = getNumColumns();
        if (columns <= 0 && measured > 0 && headerAdapter != null && headerAdapter.cellsPerRow != measured) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    private int getColumns() {
        if (columns > 0) {
            return columns;
        }
        int measured = getNumColumns();
        return measured > 0 ? measured : 1;
    }

    private Header findHeader(View view) {
        for (Header header : headers) {
            if (header.view == view) {
                return header;
            }
        }
        return null;
    }

    /**
     * Holds a header view and measures to the grid's inner width, so the header spans the row.
     */
    private class HeaderCell extends FrameLayout {
        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            if (width <= 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Empty cell after a header in its row. It takes the header's height, because the grid places
     * the next row below the last cell of this one. It is invisible, so a touch on it goes to the
     * stretched header beneath.
     */
    private static class FillerCell extends View {
        private final View headerCell;

        FillerCell(Context context, View headerCell) {
            super(context);
            this.headerCell = headerCell;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), headerCell.getMeasuredHeight());
        }
    }

    /**
     * Puts one row of cells per header in front of the wrapped adapter's items.
     */
    private class HeaderAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;
        int cellsPerRow = 1;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * The grid's own observer also watches the wrapped adapter. The grid registers it only
         * while attached, so an adapter that outlives this grid does not keep it.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }

        private int headerCells() {
            cellsPerRow = getColumns();
            return headers.size() * cellsPerRow;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return headers.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int headerCells = headerCells();
            if (position < headerCells) {
                return position % cellsPerRow == 0 && headers.get(position / cellsPerRow).selectable;
            }
            return adapter.isEnabled(position - headerCells);
        }

        @Override
        public Object getItem(int position) {
            int headerCells = headerCells();
            if (position < headerCells) {
                return position % cellsPerRow == 0 ? headers.get(position / cellsPerRow).data : null;
            }
            return adapter.getItem(position - headerCells);
        }

        @Override
        public long getItemId(int position) {
            int headerCells = headerCells();
            if (position < headerCells) {
                return -1;
            }
            return adapter.getItemId(position - headerCells);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int headerCells = headerCells();
            if (position < headerCells) {
                // header and filler cells are never recycled
                return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return adapter.getItemViewType(position - headerCells);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCells = headerCells();
            if (position < headerCells) {
                Header header = headers.get(position / cellsPerRow);
                if (position % cellsPerRow == 0) {
                    return header.cell;
                }
                return new FillerCell(parent.getContext(), header.cell);
            }
            return adapter.getView(position - headerCells, convertView, parent);
        }
    }
}

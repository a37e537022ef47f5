/*
 * Subclasses DragSortListView with only the two-argument constructor used for XML inflation,
 * adding no behavior of its own.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.util.AttributeSet;

import com.mobeta.android.dslv.DragSortListView;

public class LibraryDragSortListView extends DragSortListView {

    public LibraryDragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}

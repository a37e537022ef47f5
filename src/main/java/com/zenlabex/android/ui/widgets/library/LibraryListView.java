/*
 * A DragSortListView with dragging turned off: every constructor calls configure. configure
 * disables dragging and clears the float view manager and the drop and remove listeners.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.util.AttributeSet;

import com.mobeta.android.dslv.DragSortListView;

public class LibraryListView extends DragSortListView {

    public LibraryListView(Context context) {
        super( context, null);
        configure();
    }

    public LibraryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    /**
     * defStyle is accepted here but is not passed on to the superclass.
     */
    public LibraryListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        configure();
    }

    private void configure() {
        setDragEnabled(false);

        setFloatViewManager(null);
        setDropListener(null);
        setRemoveListener(null);
    }

}

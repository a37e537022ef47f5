/*
 * Defines an abstract cache of rows that is opened under a string key and read back as an Android
 * Cursor. Subclasses supply queryCursor. getCursor wraps that cursor in a CacheCursor, whose
 * close() also calls release(true) on the owning cache. Closing a cursor handed out by getCursor
 * therefore ends the cache's keyed registration.
 */
package com.zenlabex.android.service.requests.content;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

public abstract class ContentCache {

    public abstract int add(Object[] object);

    public abstract Cursor cursorAt(int index);
    
    public abstract void reset();
    
    public abstract void release(boolean force);
    
    public abstract boolean open(Context context, String id);

    /**
     * The constructor stores neither argument, so instances carry no state.
     */
    public static class FilterArg {
        public FilterArg(String key, String value) {
        }
    }
    
    public abstract boolean openWithFilters(Context context, String id, FilterArg[] filters);
    
    public abstract String getKey();
    
    public abstract void setEnabled(boolean flag);

    public abstract boolean reopen(Context context, String key, FilterArg[] filters);
    
    public abstract boolean isShared();

    protected abstract Cursor queryCursor();

    /**
     * A null result from queryCursor is passed through unwrapped, so callers must check for null.
     */
    public Cursor getCursor() {
        Cursor c = queryCursor();
        if (c != null) c = new CacheCursor(c);
        return c;
    }

    public interface ItemAccessor {
        Object getItem(int index);
    }

    /**
     * Non-static inner class, so each wrapper keeps a reference to the cache that created it;
     * close() relies on that.
     */
    public class CacheCursor extends CursorWrapper implements ItemAccessor {
        private Cursor cursor;

        CacheCursor(Cursor cursor) {
            super(cursor);
            this.cursor = cursor;
        }

        @Override
        public Object getItem(int index) {
            // Item access works only when the wrapped cursor implements ItemAccessor; any other
            // cursor yields null for every index.
            if (cursor instanceof ItemAccessor) {
                return ((ItemAccessor) cursor).getItem(index);
            } else {
                return null;
            }
        }

        @Override
        public void close() {
            // The wrapped cursor is closed before the cache is force-released.
            super.close();
            ContentCache.this.release(true);
        }
    }

}

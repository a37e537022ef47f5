/*
 * Keeps rows in memory, each an XmlNode plus a DIDL string. Instances opened with the same key
 * share one row list and one lock through a static registry. The first instance bound to a key
 * registers itself; later ones adopt its rows. release(true) removes the key, so the next bind
 * starts an empty list. Cursors copy the rows into a RowCursor with columns _id, object and didl;
 * the node and DIDL are read through getItem. Filters and the enabled flag are ignored.
 */
package com.zenlabex.android.service.requests.content;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.xml.XmlNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MemoryContentCache extends ContentCache {

    /**
     * Stays null until open, openWithFilters or reopen binds a key.
     */
    private String key;
    private ArrayList<Row> rows;
    /**
     * Guarded by its own monitor; maps each key to the first instance bound to it.
     */
    private static HashMap<String, MemoryContentCache> sharedCaches =
        new HashMap<String, MemoryContentCache>();

    private static class Row {
        XmlNode node;
        String didl;
    }

    /**
     * Shared by all instances bound to the same key. It is null before binding, and synchronizing
     * on null throws NullPointerException, so a key must be bound before add, cursorAt or
     * queryCursor.
     */
    private Object lock;

    /**
     * Rebinding to a new key adopts or creates that key's rows but leaves any registration under
     * the previous key in place.
     */
    private void bindKey(String key) {
        synchronized (sharedCaches) {
            MemoryContentCache cache = sharedCaches.get(key);
            if (cache != null) {
                rows = cache.rows;
                lock = cache.lock;
            }
            else {
                rows = new ArrayList<Row>();
                lock = new Object();
                sharedCaches.put(key, this);                
            }
        }
        this.key = key;
    }

    @Override
    public int add(Object[] object) {
        // Expects object[0] to be an XmlNode and object[1] a String. A shorter array or other
        // types throw. The returned index is the list size before the append, so the first row
        // added gets 0.
        synchronized (lock) {
            Row row = new Row();
            row.node = (XmlNode)object[0];
            row.didl = (String)object[1];
            int index = rows.size();
            rows.add(row);
            return index;
        }
    }


    @Override
    public Cursor cursorAt(int index) {
        synchronized (lock) {
            RowCursor cursor = new RowCursor();
            // An index outside the list throws IndexOutOfBoundsException rather than returning
            // null.
            Row row = rows.get(index);
            if (row != null)
                cursor.addRow(index, row.node, row.didl);

            // An empty cursor is closed and null is returned; otherwise the single row's _id
            // equals the index.
            if (cursor.getCount() <= 0) {
                cursor.close();
                cursor = null;
            }

            return cursor;
        }
    }

    @Override
    public void reset() {
    }


    /**
     * Without force this does nothing. With force, only the registry entry is removed, and other
     * instances already holding the rows keep using them.
     */
    @Override
    public void release(boolean force) {
        if (force) {
            synchronized (sharedCaches) {
                sharedCaches.remove(key);
            }
        }
    }

    @Override
    public boolean open(Context context, String key) {
        bindKey(key);
        return true;
    }

    @Override
    public boolean openWithFilters(Context context, String key, FilterArg[] filters) {
        // Ignore filters
        bindKey(key);
        return true;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Ignore flag
    }

    @Override
    public boolean reopen(Context context, String key, FilterArg[] filters) {
        bindKey(key);
        return true;
    }

    @Override
    public boolean isShared() {
        return false;
    }

    /**
     * Builds a snapshot under the lock. Rows added later do not appear in this cursor, and each
     * row's list index becomes its _id.
     */
    @Override
    public Cursor queryCursor() {
        RowCursor cursor;
        synchronized (lock) {
            cursor = new RowCursor();
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                if (row != null)
                    cursor.addRow(i, row.node, row.didl);
            }
        }
        return cursor;
    }

    // Cursor on memory
    private static class RowCursor extends AbstractCursor implements ItemAccessor {
        private final HashMap<Integer, Row> rowsByPosition = new HashMap<Integer, Row>();
        private final ArrayList<Integer> positions = new ArrayList<Integer>();

        RowCursor() {
        }

        private void addRow(int position, XmlNode node, String didl) {
            Row row = new Row();
            row.node = node;
            row.didl = didl;
            rowsByPosition.put(position, row);
            positions.add(position);
            // Re-sorting on every add keeps the order no matter how rows arrive. Example: adding
            // ids 5 then 2 gives positions [2, 5], so position 0 reads id 2.
            Collections.sort(positions);
        }

        @Override
        public Object getItem(int index) {
            // Reads the row at the current cursor position, so the cursor must be moved onto a row
            // first. At the initial position of -1, positions.get throws. The index is a column
            // number: 1 returns the node, 2 the DIDL, and anything else null.
            Row row = rowsByPosition.get(positions.get(getPosition()));
            if (index == 1)
                return row.node;
            else if (index == 2)
                return row.didl;
            else
                return null;
        }

        /**
         * Static and lazily filled, so one array is shared by all RowCursor instances.
         */
        private static String columnNames[] = null;

        @Override
        public String[] getColumnNames() {
            if (columnNames == null) {
                columnNames = new String[3];
                columnNames[0] = "_id";
                columnNames[1] = "object";
                columnNames[2] = "didl";
            }
            return columnNames;
        }

        @Override
        public int getCount() {
            return rowsByPosition.size();
        }

        @Override
        public double getDouble(int column) {
            return 0;
        }

        @Override
        public float getFloat(int column) {
            return 0;
        }

        @Override
        public int getInt(int column) {
            // Only column 0 (_id) has a numeric value; every other column reads as 0.
            switch (column) {
            case 0:
                return positions.get(getPosition());
            default:
                return 0;
            }
        }

        @Override
        public long getLong(int column) {
            // Widens getInt, so _id is the only non-zero long as well.
            return (getInt(column));
        }

        @Override
        public short getShort(int column) {
            return 0;
        }

        @Override
        public String getString(int column) {
            // Text columns always read as null, so didl is available only through getItem.
            return null;
        }

        @Override
        public boolean isNull(int column) {
            // A column counts as null only when its index is at least
            // QueryResponseEntry.COLUMNS.length + 1.
            return column >= QueryResponseEntry.COLUMNS.length + 1;
        }
    }

}

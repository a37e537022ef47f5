package com.zenlabex.android.upnp.requests.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;

import com.zenlabex.android.debug.check.Assertions;

import java.util.Stack;

/**
 * BrowseContext provides the context to fill in the arguments to a Browse2 request.
 * This includes item hierarchy and other information related to the position within the
 * content tree.
 */
public class BrowseContext implements Parcelable {
    /**
     * Bottom of the stack is the outermost level and the top is the current position; each Item
     * links to the item below it as its parent.
     */
    private final Stack<Item> items;

    public BrowseContext() {
        items = new Stack<Item>();
    }

    public BrowseContext(QueryResponseEntry entry) { this(entry, 0); }
    public BrowseContext(QueryResponseEntry entry, int index) {
        items = new Stack<Item>();
        push(entry, index);
    }

    /**
     * Items are rebuilt rather than shared, so marking a menu on the copy never changes other. A
     * null other gives an empty context.
     */
    public BrowseContext(BrowseContext other) {
        items = new Stack<Item>();
        if (other != null) {
            appendContext(other);
        }
    }

    public BrowseContext(BrowseContext other, QueryResponseEntry entry, int index) {
        items = new Stack<Item>();
        appendContext(other);
        this.push(entry, index);
    }

    public BrowseContext(String id) {
        items = new Stack<Item>();
        push(id, 0);
    }

    /**
     * Pushing a new Item links its parent to the current top of this stack. The menu flag is
     * copied separately because push always starts unmarked.
     */
    private void restoreItem(Item item) {
        int index = item.getIndex();
        QueryResponseEntry entry = item.getEntry();
        push(entry, index);
        if (item.isMenu()) {
            Item last = items.peek();
            last.markMenu();
        }
    }

    /**
     * Appends to the current context those of the input context
     * @param other The input context to append to the current path
     */
    private void appendContext(BrowseContext other) {
        Assertions.checkNotNull(items);
        for (Item item : other.items) {

            restoreItem(item);
        }
    }

    private void push(String id, int index) {
        push(new QueryResponseEntry(id, ""), index);
    }

    private void push(QueryResponseEntry entry, int index) {
        // The parent is the current top item, or null when the stack is empty.
        Item parentItem = items.isEmpty() ? null : items.peek();
        items.push(new Item(entry, index, parentItem));
    }

    /**
     * @return The first item marked as menu, or null if no item is marked as menu.
     */
    public Item findMenuItem() {
        Item menu = null;
        // Scans from the bottom, so when several items are marked the one nearest the root is
        // returned.
        for (int i = 0 ; menu == null && i < items.size() ; i++) {
            Item item = items.get(i);
            if (item.isMenu()) {
                menu = item;
            }
        }
        return menu;
    }

    /**
     * Creates a new BrowseContext based on the current instance, with the data for the input
     * item appended.
     */
    public BrowseContext withEntry(QueryResponseEntry entry, int index) {

        BrowseContext result = new BrowseContext(this);
        result.push(entry, index);
        return result;
    }

    /**
     * @return The last item added to the browse context
     */
    public Item currentItem() {
        return (items.isEmpty()) ? null : items.peek();
    }

    /**
     * @return The first (outermost) item added to the browse context
     */
    public Item getRoot() {
        return (items.isEmpty()) ? null : items.firstElement();
    }

    /**
     * Creates a new BrowseContext object based on the current instance, with the
     * last (top) item marked as menu.
     * @return The new context with the last item marked as menu
     */
    public BrowseContext markMenu() {
        BrowseContext copy = new BrowseContext(this);
        Item current = copy.currentItem();
        if (current != null) {
            current.markMenu();
        }
        return copy;
    }

    /**
     * Creates a copy of the current BrowseContext and removes the item at the top of the stack.
     * @return The new copy of BrowseContext
     */
    public BrowseContext withoutTop() {
        BrowseContext result = new BrowseContext(this);
        if (!result.items.isEmpty()) {
            result.items.pop();
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return A copy of the current context with the items above the menu item removed.
     */
    public BrowseContext truncateToMenu() {
        BrowseContext copy = new BrowseContext(this);
        Item menu = copy.findMenuItem();
        if (menu != null) {
            // Pops copies until the top is the first menu item. The loop ends because that item is
            // known to be in the stack; without a menu item the copy is returned whole.
            while (!copy.currentItem().isMenu()) {
                copy = copy.withoutTop();
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BrowseContext:");
        for (Item item : items) {
            sb.append("\n");
            sb.append(item.toString());
        }
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Per item, the field order must match the Parcel constructor: entry, index, then menu as
        // 1 or 0. Parents are not written; push rebuilds them on read.
        dest.writeInt(items.size());
        for (Item i : items) {
            dest.writeSerializable(i.getEntry());
            dest.writeInt(i.getIndex());
            dest.writeInt((i.isMenu()) ? 1 : 0);
        }
    }

    public static class Item {
        private final QueryResponseEntry entry;
        private final int index;
        private final Item parent;
        /**
         * The only mutable field, set only through markMenu. This is why copies rebuild Items
         * instead of sharing them.
         */
        private boolean menu;

        private Item(QueryResponseEntry entry, int index, Item parent) {
            menu = false;
            this.entry = entry;
            this.index = index;
            this.parent = parent;
        }

        private void markMenu() {
            menu = true;
        }
        
        public String getId() {
            return (entry != null) ? entry.getObjectId() : null;
        }
        
        public int getIndex() {
            return index;
        }
        
        public String getMetaData() {
            return (entry != null) ? entry.getDidlXml() : null;
        }
        
        public QueryResponseEntry getEntry() {
            return entry;
        }
        
        public Item getParent() {
            return parent;
        }
        
        public String getParentMetaData() {
            return (parent != null) ? parent.getMetaData() : null;
        }

        public boolean isMenu() {
            return menu;
        }

        @Override
        public String toString() {
            QueryResponseEntry entry = getEntry();
            return String.format("Browse %sitem: index=%d, id=%s",
                    (isMenu()) ? "menu " : "",
                    getIndex(),
                    (entry != null) ? entry.getObjectId() : "unknown");
        }
    }

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public BrowseContext createFromParcel(Parcel in) {
            return new BrowseContext(in);
        }

        public BrowseContext[] newArray(int size) {
            return new BrowseContext[size];
        }
    };

    /**
     * Reads back what writeToParcel wrote. Pushing in the same bottom-to-top order restores every
     * parent link.
     */
    private BrowseContext(Parcel in) {
        items = new Stack<Item>();
        int size = in.readInt();
        for (int i = 0 ; i < size ; i++) {
            QueryResponseEntry entry = (QueryResponseEntry) in.readSerializable();
            int index = in.readInt();
            boolean menu = (in.readInt() != 0);

            this.push(entry, index);
            if (menu) {
                items.peek().markMenu();
            }
        }
    }
}

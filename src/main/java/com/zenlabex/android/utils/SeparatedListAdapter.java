/*
 * Combines several ProgressiveBrowseAdapter sections into one list adapter, each section
 * optionally preceded by a header row when hasLibraryListener() is true, and maps flat list
 * positions to section-local ones. It also drives progressive loading: requested index sets are
 * split per section, trimmed of loaded and pending items, and turned into browseChildren calls.
 * Move, insert and remove edits are applied locally at once and sent as requests through the
 * service hub. Each request stays in pendingRequests until its ServiceEventListener answers, and
 * events queued with addPendingListener reach the fragment only once every request has been
 * answered.
 */
package com.zenlabex.android.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.LibraryFragment;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.ActionSuccessEvent;
import com.zenlabex.android.service.events.upnp.RequestFactory;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryRequestBase;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.request.MetadataUpdateRequest;
import com.zenlabex.android.service.notify.ContentEventRequest;
import com.zenlabex.android.ui.widgets.ProgressiveBrowseAdapter;
import com.zenlabex.android.ui.widgets.UpNextHeader;
import com.zenlabex.android.ui.widgets.library.ContainerDetailsBar;
import com.zenlabex.android.ui.widgets.library.LibraryListAdapter;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.zones.Zone;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SeparatedListAdapter extends BaseAdapter implements Refreshable {

    private static final String LOG_TAG = LogUtils.tagFor(SeparatedListAdapter.class);
    /**
     * Section order defines flat list order; every position calculation walks this list front to
     * back.
     */
    private ArrayList<ProgressiveBrowseAdapter> sections = new ArrayList<ProgressiveBrowseAdapter>();
    /**
     * Held weakly so the adapter does not keep the context alive; header views are constructed
     * with whatever get() returns at that moment.
     */
    private WeakReference<Context> contextRef;
    /**
     * Created without a looper argument, so it posts to the thread that constructed the adapter.
     */
    private Handler handler = new Handler();

    /**
     * Requests sent but not yet answered; removal in onResponse relies on the Request's equals and
     * hashCode.
     */
    private HashSet<Request> pendingRequests = new HashSet<Request>();
    /**
     * Events waiting for pendingRequests to drain, then delivered to the fragment in insertion
     * order.
     */
    private List<Event> pendingListeners = new ArrayList<Event>();
    /**
     * Shared observer registered on every added section so that a change in any section notifies
     * this adapter's own observers.
     */
    private DataSetObserver sectionObserver = new DataSetObserver() {
        @Override
        public void onInvalidated() {
            super.onInvalidated();

            SeparatedListAdapter.this.notifyDataSetInvalidated();
        }

        @Override
        public void onChanged() {
            super.onChanged();

            SeparatedListAdapter.this.notifyDataSetChanged();
        }
    };
    /**
     * Editable item positions, built lazily the first time requestInitialFocus runs; null means
     * not yet built.
     */
    private ArrayList<Integer> selectableIndexes;

    public SeparatedListAdapter(Context context) {

        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Widens a set of missing indexes by deltaLength in the scroll direction, then trims it to the
     * section's unloaded, unrequested items. Example with delta 25: UP from min 10 adds -15..9,
     * and truncation keeps 0..14. NEUTRAL over 40..44 adds 28..39 and twelve indexes from 45. DOWN
     * adds 25 indexes after the max and is clipped only by the section count.
     */
    private IndexSet alignMoveRange(IndexSet set, ScrollDirection direction,
            ProgressiveBrowseAdapter adapter, boolean keepBoundStrict, int deltaLength) {

        // Integer half, so an odd delta such as 25 widens NEUTRAL by 12 on each side.
        int half = deltaLength / 2;
        switch (direction) {
            case UP:
                int min = set.getMin();
                set.addInclusiveRange(min - deltaLength, min - 1);
                set.truncateBelow(0);
                break;
            case NEUTRAL:
                set.addInclusiveRange(set.getMin() - half, set.getMin() - 1);
                set.addRange(set.getMax() + 1, half);
                set.truncateBelow(0);
                break;
            case DOWN:
                set.addRange(set.getMax() + 1, deltaLength);
                break;
        }
        set = extendRangeForSection(adapter, set);

        // If trimming left fewer than deltaLength indexes, it widens once more by the shortfall.
        // For example, 10 left of 25 widens by 15. The flag passed is false, so this recurses at
        // most once.
        if (keepBoundStrict && set.size() > 0 && set.size() < deltaLength) {
            return alignMoveRange(set, direction, adapter, false, deltaLength - set.size());
        }
        return set;
    }

    /**
     * Fetches the given range for the adapter in the zone with the containerId provided
     * @param adapter The adapter to fetch items into
     * @param zone The zone to target
     * @param containerId The containerId to fetch the children from
     * @param range The range to fetch
     */
    private void fetchRange(ProgressiveBrowseAdapter adapter, Zone zone, String containerId,
            IndexSet.IndexRange range) {
        // Nothing is fetched without a fully configured zone and a container id, because both are
        // needed to address the browse.
        if (Zone.isComplete(zone) && !TextUtils.isEmpty(containerId)) {
            String.format(
                    "Fetching first=%d, max=%d for udn=%s",
                    range.start, range.length, zone.getConfig().zoneId);
            adapter.browseChildren(
                    zone.getConfig().zoneId,
                    containerId,
                    range.start,
                    range.length);
        }
    }

    /**
     * Depth-first search that returns the first EditText in child order, the view itself included,
     * or null if the tree has none.
     */
    public EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                EditText found = findEditText(child);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return null;
    }

    public enum ScrollDirection {UP, NEUTRAL, DOWN}

    /**
     * A section matches when either its root entry or its current entry has the given object id.
     * The first matching section in list order wins, and an empty id matches nothing.
     */
    public ProgressiveBrowseAdapter findSectionById(String containerId) {
        if (!TextUtils.isEmpty(containerId)) {
            for (ProgressiveBrowseAdapter section : getSections()) {
                QueryResponseEntry root = section.getRootEntry();
                if (root != null && TextUtils.equals(containerId, root.getObjectId()))
                        return section;

                QueryResponseEntry current = section.getCurrentEntry();
                if (current != null && TextUtils.equals(containerId, current.getObjectId()))
                        return section;
            }
        }
        return null;
    }

    /**
     * Returns a copy of set limited to the section's items, without the items that are
     * already loaded or pending.
     */
    protected IndexSet extendRangeForSection(ProgressiveBrowseAdapter section, IndexSet set) {

        // Works on a copy, so the caller's set is left unchanged. For example, with set 10..40 in
        // a section of 30 items where 10..19 are loaded, the result is 20..29.
        IndexSet uniqueSet = new IndexSet(set);
        if (section != null) {
            uniqueSet.truncateAbove(section.getCount() - 1);
            uniqueSet.subtract(section.getLoadedItems());
            uniqueSet.subtract(section.getPendingRanges());
        }
        return uniqueSet;
    }

    /**
     * Returns the live list, so changes made by callers affect this adapter directly.
     */
    public ArrayList<ProgressiveBrowseAdapter> getSections() {
        return sections;
    }

    /**
     * Focuses the first editable field and opens the keyboard, but only for fragments that support
     * inline editing.
     */
    public void requestInitialFocus(final LibraryFragment fragment) {
        if (fragment.supportsInlineEditFlag()) {
            // Guarded by the null check, so the index scan and the focus attempt run only once per
            // adapter.
            if (selectableIndexes == null) {
                selectableIndexes = new ArrayList<Integer>();
                for (ProgressiveBrowseAdapter section : sections) {
                    for (int i = 0; i < section.getCount(); i++) {
                        // Indexes collected here are each section's local positions.
                        int internalEntryType = section.getItemViewType(i);
                        LibraryListAdapter.ItemViewType type = LibraryListAdapter.ItemViewType
                                .fromOrdinal(internalEntryType);
                        if (type != null && type.isEditable()) {
                            selectableIndexes.add(new Integer(i));
                        }
                    }
                }

                // Posted so the check runs after the list has had a chance to create its child
                // views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment.getActivity() != null && !fragment.getActivity()
                                .isFinishing()) {
                            // Nothing has been laid out yet, so there is no row to focus.
                            if (fragment.getListView().getChildCount() == 0) {
                                return;
                            }
                            // Focus is requested only when the very first index is editable.
                            if (!selectableIndexes.isEmpty() && selectableIndexes.get(0)
                                    .intValue() == 0) {

                                View view = fragment.getListView().getChildAt(0);

                                view = SeparatedListAdapter.this.findEditText(view);
                                if (view != null) {
                                    view.requestFocus();
                                    KeyboardUtils.showKeyboard(view);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Moves the item at flat position first to flat position last and sends a move request. With a
     * header section of 3 items (4 rows) followed by a 5-item section without a header, first=5
     * and last=7 become 1 and 3 in the second section. If the two positions fall in different
     * sections, nothing is moved or sent.
     */
    public void sendRequestsForRange(LibraryFragment fragment, int first, int last, Zone zone,
            boolean notify) {
        int baseIndex = 0;
        int count = 0;
        int firstIndex = first;
        int secondIndex = last;

        for (ProgressiveBrowseAdapter section : sections) {
            // The row count includes the header row when there is one.
            count = section.getCount();
            if (section.hasLibraryListener()) {
                count++;
            }
            if (firstIndex < count && secondIndex < count) {
                // skip the section header row
                baseIndex = section.hasLibraryListener() ? -1 : 0;
                NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
                RequestFactory helper = serviceClient.getRequestFactory();
                String udn = zone.getConfig().zoneId;
                String sectionId = section.getRootEntry().getObjectId();
                // The DIDL XML of the items currently at the source and target positions
                // accompanies the indexes in the request.
                String oldId = section.getItem(baseIndex + firstIndex).getDidlXml();
                String newId = section.getItem(baseIndex + secondIndex).getDidlXml();
                Request request = helper.moveChildRequest(
                        udn,
                        sectionId,
                        (baseIndex + firstIndex),
                        oldId,
                        (baseIndex + secondIndex),
                        newId,
                        section.getSelectedPosition());
                // Tracked and given a callback before sending, so the response can always find and
                // clear its entry.
                pendingRequests.add(request);
                serviceClient.addCallback(request, new ServiceEventListener(fragment));
                serviceClient.sendRequest(request);
                // Local reorder happens immediately, without waiting for the reply.
                section.moveItem(baseIndex + firstIndex, baseIndex + secondIndex);
                break;
            }
            // Rebases both positions onto the next section by removing this section's rows.
            firstIndex -= count;
            secondIndex -= count;
        }

        // Callers that batch several moves can pass false and notify once at the end.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts an entry into the section identified by containerId and sends an add request. An
     * index of -1 inserts without an anchor item.
     */
    public void insertItem(LibraryFragment fragment, int index, String containerId,
            QueryResponseEntry entry, Zone zone) {
        ProgressiveBrowseAdapter section = findSectionById(containerId);
        if (section == null) {
            return;
        }

        int baseIndex = index;
        String baseIndexName = null;
        if (baseIndex != -1) {
            int sectionIndex = sections.indexOf(section);

            // Converts the flat index to a section-local one by subtracting each earlier section's
            // rows, headers included. For example, with a 4-item header section before this header
            // section, flat 8 becomes 8-5-1 = 2.
            for (int i = 0; i < sectionIndex; i++) {
                ProgressiveBrowseAdapter s = sections.get(i);
                baseIndex -= s.getCount();
                if (s.hasLibraryListener()) {
                    baseIndex -= 1;
                }
            }

            if (section.hasLibraryListener()) {
                baseIndex -= 1;
            }

            // The DIDL XML of the item currently at the target index names the insert point in the
            // request.
            QueryResponseEntry item = section.getItem(baseIndex);
            if (item != null) {
                baseIndexName = item.getDidlXml();
            }
        }

        // Local insert happens even if the zone is incomplete and no request is sent.
        section.insertItem(baseIndex, entry);

        if (Zone.isComplete(zone)) {
            NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
            RequestFactory helper = serviceClient.getRequestFactory();
            Request request = helper.addChildRequest(
                    zone.getConfig().zoneId,
                    containerId,
                    entry.getDidlXml(),
                    baseIndex,
                    baseIndexName,
                    section.getSelectedPosition());
            pendingRequests.add(request);
            serviceClient.addCallback(request, new ServiceEventListener(fragment));
            serviceClient.sendRequest(request);
        }

        notifyDataSetChanged();
    }

    /**
     * Removes an item and, when remote is true, sends a remove request. With a container id, index
     * is treated as local to that section plus its header row. With an empty id, the flat index
     * selects the section.
     */
    public void removeItemAt(LibraryFragment fragment, int index, String containerId,
            boolean remote, Zone zone) {
        int newIndex = index;
        int newContainerId = 0;
        for (ProgressiveBrowseAdapter section : sections) {
            newContainerId = section.getCount();
            String sectionId = "";
            if (section.hasLibraryListener()) {
                newContainerId += 1;
            }
            if (section.getRootEntry() != null) {
                sectionId = section.getRootEntry().getObjectId();
            }
            // Matches by root object id, or by flat position when no container id is given.
            if ((TextUtils.equals(containerId, sectionId) && !TextUtils.isEmpty(containerId)) ||

                (TextUtils.isEmpty(containerId) && newIndex < newContainerId)) {
                // Steps past the header row to reach the item index.
                if (section.hasLibraryListener()) {
                    newIndex -= 1;
                }
                // The request carries the DIDL XML of the item, so it must be built before the
                // local removal.
                if (remote) {
                    NuvoServiceClient serviceClient = NuvoApplication.getInstance()
                            .getServiceHub();
                    RequestFactory helper = serviceClient.getRequestFactory();
                    String udn = zone.getConfig().zoneId;
                    Request request = helper.removeChildRequest(
                            udn,
                            sectionId,
                            (newIndex),
                            section.getItem(newIndex).getDidlXml(),
                            section.getSelectedPosition());
                    pendingRequests.add(request);
                    serviceClient.addCallback(request, new ServiceEventListener(fragment));
                    serviceClient.sendRequest(request);
                }
                section.removeItem(newIndex);
                break;
            }
            // Only the flat-position mode needs rebasing onto the next section.
            if (TextUtils.isEmpty(containerId)) {
                newIndex -= newContainerId;
            }

        }

        notifyDataSetChanged();
    }

    /**
     * Uses the first index and maximum count from the answered browse request to load neighbouring
     * items around them.
     */
    public void onQueryResponse(final LibraryFragment fragment,
            BrowseResponse response) {
        Bundle originalRequest = response.getOriginalRequestBundle();
        int first = QueryRequestBase.readFirst(originalRequest);
        int max = QueryRequestBase.readMaxResult(originalRequest);

        IndexSet.IndexRange range = new IndexSet.IndexRange(first, max);
        // An empty range at index 0 carries nothing to extend.
        if (range.start == 0 && range.length == 0) {
            return;
        }

        IndexSet requestedSet = new IndexSet(range);
        Zone zone = fragment.getCurrentZone();
        String containerId = fragment.getContainerId();
        // countFixup is true because these indexes come from a section browse request, not from
        // list rows, so header rows are not subtracted.
        fetchMoreItems(zone, containerId, requestedSet, false,
                ScrollDirection.NEUTRAL, true);
    }

    /**
     * Splits a set of flat missing indexes across sections and issues browseChildren calls for
     * each contiguous range still missing. When keepRangeStrict is true, each section's share is
     * widened by 25 in the scroll direction. Otherwise it is only trimmed to unloaded, unrequested
     * items.
     */
    public void fetchMoreItems(Zone zone, String containerId, IndexSet missingIndexes,
            boolean keepRangeStrict, ScrollDirection dir, boolean countFixup) {
        if (LogUtils.isLoggable(LOG_TAG, Log.VERBOSE)) {
            String message = "fetchMoreItemsWithIndexes " + missingIndexes;
        }
        // Copy, so the caller's set is not shifted.
        IndexSet workingSet = new IndexSet(missingIndexes);
        for (ProgressiveBrowseAdapter section : sections) {
            // Skips this section's header row so index 0 means its first item.
            if (!countFixup) {
                if (section.hasLibraryListener()) {
                    workingSet.shiftFrom(0, -1);
                }
            }

            // Indexes that belonged to earlier sections become negative and are dropped here.
            workingSet.truncateBelow(0);
            // Limits the work to indexes that exist in this section.
            IndexSet endBlockMissing = new IndexSet(0, section.getCount());
            endBlockMissing.intersect(workingSet);
            if (endBlockMissing.size() > 0) {
                if (keepRangeStrict) {
                    endBlockMissing = alignMoveRange(endBlockMissing, dir, section,
                            true, 25);
                } else {
                    endBlockMissing = extendRangeForSection(section, endBlockMissing);
                }

                if (endBlockMissing.size() > 0) {
                    if (LogUtils.isLoggable(LOG_TAG, Log.VERBOSE)) {
                        String message = "fetchMoreItemsWithIndexes (aligned): " +
                              endBlockMissing;
                    }

                    // Each contiguous run becomes one browse request.
                    IndexSet.IndexSetIterator iter = new IndexSet.IndexSetIterator(endBlockMissing);
                    while (true) {
                        IndexSet.IndexRange fetchRange = iter.nextRange();
                        if (fetchRange == null) {
                            break;
                        }
                        fetchRange(section, zone, containerId, fetchRange);
                    }
                }
            }
            // Rebases the remaining indexes onto the next section.
            workingSet.shiftFrom(0, -section.getCount());
        }
    }

    /**
     * Held until no requests are pending, then handed to the fragment's onEvent.
     */
    public void addPendingListener(Event event) {
        // Not delivered right away, even if no requests are pending; delivery happens inside a
        // later response callback.
        pendingListeners.add(event);
    }

    /**
     * Registering the shared observer is what makes section changes refresh the combined list.
     */
    public void addSection(ProgressiveBrowseAdapter adapter) {
        sections.add(adapter);
        adapter.registerDataSetObserver(sectionObserver);
    }

    public void addSectionAt(ProgressiveBrowseAdapter adapter, int index) {
        sections.add(index, adapter);
        adapter.registerDataSetObserver(sectionObserver);
    }

    /**
     * Every section browses the same container and the same range.
     */
    public void fetchAllSections(Zone zone, String containerId, IndexSet.IndexRange range) {
        if (Zone.isComplete(zone) && !TextUtils.isEmpty(containerId)) {
            for (ProgressiveBrowseAdapter adapter : sections) {
                String.format(
                        "Fetching first=%d, max=%d for udn=%s",
                        range.start, range.length, zone.getConfig().zoneId);
                adapter.browseChildren(
                        zone.getConfig().zoneId,
                        containerId,
                        range.start,
                        range.length);
            }
        }
    }

    /**
     * Passes the flag to each LibraryListAdapter section's setPermitDownload; other section types
     * are ignored.
     */
    public void setCollapsed(boolean collapsed) {
        for (ProgressiveBrowseAdapter section : getSections()) {
            if (section instanceof LibraryListAdapter) {
                LibraryListAdapter adapter = (LibraryListAdapter) section;
                adapter.setPermitDownload(collapsed);
            }
        }
    }

    /**
     * Requires at least one section, because get(0) throws on an empty list. The result includes
     * the header row.
     */
    public int getFirstSectionSize() {
        return sections.get(0).getCount() +
               (sections.get(0).hasLibraryListener() ? 1 : 0);
    }

    public boolean hasPendingRequests() {
        return !pendingRequests.isEmpty();
    }

    /**
     * Unregisters and refreshes every section, then drops them all, so sections must be added
     * again before the list shows anything.
     */
    @Override
    public void onRefresh() {
        for (ProgressiveBrowseAdapter adapter : sections) {
            adapter.unregisterDataSetObserver(sectionObserver);
            adapter.onRefresh();
        }
        sections.clear();
    }

    /**
     * Total row count across sections, headers included.
     */
    @Override
    public int getCount() {
        int count = 0;
        for (ProgressiveBrowseAdapter adapter : sections) {
            // 1 is added so as to consider section
            // item label in the list.
            count += adapter.getCount() + (adapter.hasLibraryListener() ? 1 : 0);
        }
        return count;
    }

    /**
     * Walks sections, subtracting each one's rows. With a header section of 2 items (3 rows)
     * followed by a 4-item section without a header, position 4 becomes 1 and returns item 1 of
     * the second section. A header row returns the section's current entry, and a position past
     * the end returns null.
     */
    @Override
    public Object getItem(int position) {
        for (ProgressiveBrowseAdapter section : sections) {
            int sectionIncrement = section.getCount() + (section.hasLibraryListener() ? 1 : 0);
            // This will be true only once when we will come
            // across the label in the list.
            if (position == 0 && section.hasLibraryListener()) {
                return section.getCurrentEntry();
            }
            // If position matches with the section index.
            else if (position < sectionIncrement) {
                // Removes the header row to get the section's own index.
                return section.getItem(section.hasLibraryListener() ? position - 1 : position);
            }
            position -= sectionIncrement;
        }
        return null;
    }

    /**
     * Uses the position as the id, so ids change whenever rows move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Header rows report the ordinal of the section's getLibraryListener() value. Other rows defer
     * to their section, and positions past the end report UNKNOWN.
     */
    @Override
    public int getItemViewType(int position) {
        for (ProgressiveBrowseAdapter section : sections) {
            int sectionIncrement = section.getCount() + (section.hasLibraryListener() ? 1 : 0);
            if (position == 0 && section.hasLibraryListener()) {
                return section.getLibraryListener().ordinal();
            }
            else if (position < sectionIncrement) {
                return section.getItemViewType(section.hasLibraryListener() ? position - 1 : position);
            }
            position -= sectionIncrement;
        }
        return LibraryListAdapter.ItemViewType.UNKNOWN.ordinal();
    }

    /**
     * Header rows are built here and other rows are delegated to their section with a local
     * position. The header's view class comes from getLibraryListener() and is created
     * reflectively through its single-Context constructor.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (ProgressiveBrowseAdapter section : sections) {
            int sectionIncrement = section.getCount() + (section.hasLibraryListener() ? 1 : 0);
            if (position == 0 && section.hasLibraryListener()) {
                Class<? extends View> viewClass = section.getLibraryListener().getViewClass().asSubclass(View.class);
                // Recycled views are reused only when their class matches exactly; subclasses are
                // recreated.
                if ((convertView == null) || !convertView.getClass().equals(viewClass)) {
                    try {
                        convertView = viewClass.getDeclaredConstructor(Context.class)
                                .newInstance(contextRef.get());
                    } catch (IllegalArgumentException e) {
                    } catch (SecurityException e) {
                    } catch (InstantiationException e) {
                    } catch (IllegalAccessException e) {
                    } catch (InvocationTargetException e) {
                    } catch (NoSuchMethodException e) {
                    }
                }
                if (convertView != null && ContainerDetailsBar.class.isAssignableFrom(convertView.getClass())) {
                    QueryResponseEntry entry = section.getCurrentEntry();

                    ContainerDetailsBar bar = (ContainerDetailsBar) convertView;
                    bar.bind(new BrowseContext(), entry, 0, true);
                    if (entry != null) {
                        // Marked as now playing when the section has no items.
                        bar.setNowPlaying(section.getCount() > 0 ? false : true);
                    }
                }

                if (convertView != null && UpNextHeader.class.isAssignableFrom(convertView
                        .getClass())) {

                    // Relayout is forced only when setNoItemsVisible reports true and the view is
                    // attached to a parent.
                    if (((UpNextHeader) convertView).setNoItemsVisible(section.getCount() == 0 ?
                            true : false)) {
                        if (convertView.getParent() != null) {
                            convertView.forceLayout();
                            convertView.requestLayout();
                        }
                    }
                }

                return convertView;
            }
            else if (position < sectionIncrement) {
                return section.getView(
                        section.hasLibraryListener() ? position - 1 : position,
                        convertView,
                        parent);
            }
            position -= sectionIncrement;
        }
        // A position beyond every section returns the recycled view unchanged.
        return convertView;
    }

    /**
     * Must cover every value that getItemViewType can return.
     */
    @Override
    public int getViewTypeCount() {
        return LibraryListAdapter.ItemViewType.values().length;
    }


    @Override
    public boolean isEmpty() {
        return getCount() <= 0;
    }

    /**
     * Per-request callback that keeps section state in step with server replies and releases
     * queued events.
     */
    private class ServiceEventListener implements ServiceClient.ResponseCallback {
        private final LibraryFragment libraryFragment;

        public ServiceEventListener(LibraryFragment fragment) {
            libraryFragment = fragment;
        }

        @Override
        public void onResponse(Response event) {
            Request request = event.getOriginalRequest();
            // Removed first, so the emptiness check below includes this reply.
            pendingRequests.remove(request);

            if (event instanceof ActionSuccessEvent) {
                // Each parsed content event whose path matches a section updates that section's
                // selected position with the event's version.
                List<ContentEventRequest> events = EventParser.parseEvents("", ((ActionSuccessEvent) event)
                        .getEvents());
                for (ContentEventRequest evt : events) {
                    ProgressiveBrowseAdapter section = findSectionById(evt.getPath());
                    if (section != null) {
                        section.setSelectedPosition(evt.getVersion());
                    }
                }
                // After a metadata update, reloads just the affected item so the section shows the
                // new data.
                if (request instanceof MetadataUpdateRequest) {
                    MetadataUpdateRequest req = (MetadataUpdateRequest) request;

                    ProgressiveBrowseAdapter section = findSectionById(req.getContainerId());
                    if (section != null) {
                        int targetIndex;
                        targetIndex = req.getTargetIndex();
                        // A negative target index refers to the last item in the section.
                        if (targetIndex < 0) {
                            targetIndex = section.getCount() - 1;
                        }
                        section.browseChildren(req.getUdn(), req.getContainerId(), targetIndex, 1);
                    }
                }
            } else if (event instanceof ErrorEvent) {
            }

            // Queued events are released only after the last outstanding request has been
            // answered, then cleared so they are delivered only once.
            if (SeparatedListAdapter.this.pendingRequests.isEmpty()) {
                for (Event evt : pendingListeners) {
                    libraryFragment.onEvent(evt);
                }
                pendingListeners.clear();
            }
        }

        @Override
        public void onError() {
        }
    }
}

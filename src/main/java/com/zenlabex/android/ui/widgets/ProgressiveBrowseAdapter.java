/*
 * Loads a container's children from the service hub in pages, and maps each list position to a row
 * of a content cache. browseChildren keeps at most one request in flight and one waiting, and a
 * newer waiting request replaces the older one. onResponse creates the cache on the first load and
 * settles the item count. It then writes database indices for the received range into `indices`,
 * starts the queued request and forwards the response to the caller's callback. getItem reads a
 * position's row from the cache and returns null for positions not yet loaded. Insert, move,
 * remove and placeholder edits change `indices` directly and clear loadedItems so it is rebuilt on
 * demand; onRefresh drops the cache so the next response counts as a first load.
 */
package com.zenlabex.android.ui.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.QueryRequestBase;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.requests.content.ContentCache;
import com.zenlabex.android.ui.widgets.library.LibraryListAdapter;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.IndexSet;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.Refreshable;

import com.zenlabex.android.debug.check.Assertions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import us.bridanix.android.R;

public abstract class ProgressiveBrowseAdapter extends BaseAdapter implements ServiceClient.ResponseCallback, Refreshable {
    private static final String TAG = LogUtils.tagFor(ProgressiveBrowseAdapter.class);

    /**
     * Weak, so the adapter does not hold the context; responses are ignored once it is a finishing
     * Activity.
     */
    private final WeakReference<Context> contextRef;
    private final QueryResponseEntry rootEntry;
    private final ServiceClient.ResponseCallback callback;
    private LibraryListAdapter.ItemViewType libraryListener;

    /**
     * Query key of the first request built, passed into every later queryRequest; null until then.
     */
    private String containerId = null;
    /**
     * At most one request is in flight; `queuedRequest` holds at most one waiting request.
     */
    private QueryRequestBase pendingRequest = null;
    private QueryRequestBase queuedRequest = null;

    /**
     * Positions whose row index is known; null means stale, and getLoadedItems rebuilds it from
     * indices. pendingRanges holds ranges requested but not yet answered.
     */
    private IndexSet loadedItems = new IndexSet();
    private IndexSet pendingRanges = new IndexSet();

    /**
     * Maps each list position to a row index in cursorRequest, with -1 for an unloaded position;
     * null before the first response and after onRefresh.
     */
    private ArrayList<Integer> indices;
    private int selectedPosition = -1;
    private int itemCount;

    /**
     * Created from the first BrowseResponse and released on refresh; null marks the next response
     * as a first load.
     */
    private ContentCache cursorRequest;
    private BrowseContext browseContext;
    private QueryResponseEntry currentEntry;

    public ProgressiveBrowseAdapter(Context context,
                                    BrowseContext browseContext,
                                    QueryResponseEntry rootEntry,
                                    ServiceClient.ResponseCallback callback) {
        this.rootEntry = rootEntry;
        // The supplied context is copied; without one, a new context is rooted at rootEntry.
        this.browseContext = browseContext != null ? new BrowseContext(browseContext) : new BrowseContext(rootEntry);
        this.callback = callback;
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Sends only when nothing is in flight, so callers clear pendingRequest first; a call while
     * one is pending does nothing.
     */
    private void startRequest(QueryRequestBase request) {
        if (pendingRequest == null) {
            ServiceClient serviceHub = NuvoApplication.getInstance().getServiceHub();
            serviceHub.addCallback(request, this);
            serviceHub.sendRequest(request);
            pendingRequest = request;
        }
    }

    @Override
    public void onError() {
        // Failures are dropped while the context is a finishing Activity or when no request is
        // pending. Otherwise the failed range is released, the queued request is started and the
        // caller's callback is told.
        final boolean isActivityFinishing = contextRef.get() instanceof Activity && ((Activity) contextRef.get()).isFinishing();
        if (!isActivityFinishing) {
            if (pendingRequest != null) {
                String message = "Got failure on query: " + pendingRequest;
                pendingRanges.removeRange(pendingRequest.getFirst(), pendingRequest.getMaxResult());
                cancelPendingRequest();
                QueryRequestBase toExecute = queuedRequest;
                queuedRequest = null;
                if (toExecute != null) {
                    startRequest(toExecute);
                }
                if (getCallback() != null) {
                    getCallback().onError();
                }
            }
        }
    }

    /**
     * Expects indices to exist, which holds after the first response. For example, a count of 20
     * on 100 items gives 120 positions, with the last 20 unloaded.
     */
    public void appendPlaceholders(int count) {
        String message = "Appending " + count + " items for progressive loading";
        for (int i = 0; i < count; ++i) {
            indices.add(-1);
        }
        loadedItems = null;
        itemCount += count;
    }

    /**
     * The removal shifts later positions first, so `to` is read in the shortened list: moving 2 to
     * 5 in [a,b,c,d,e,f] gives [a,b,d,e,f,c].
     */
    public void moveItem(int from, int to) {
        int item = indices.get(from);
        indices.remove(from);
        indices.add(to, item);
        loadedItems = null;
    }

    /**
     * A non-null entry is serialized into the cache, which must already exist; a null entry
     * inserts a -1 placeholder, and a position of -1 appends.
     */
    public void insertItem(int position, QueryResponseEntry entry) {
        int index = -1;
        if (entry != null) {
            Assertions.assertNotNull(cursorRequest);
            Object[] item = entry.toSerializable(cursorRequest.isShared());
            index = cursorRequest.add(item);
        }
        if (position != -1) {
            indices.add(position, index);
        } else {
            indices.add(index);
        }
        loadedItems = null;
        ++itemCount;
    }

    @Override
    public void onResponse(Response response) {
        final boolean isActivityFinishing = contextRef.get() instanceof Activity && ((Activity) contextRef.get()).isFinishing();
        if (!isActivityFinishing && pendingRequest != null) {
            // Clearing pendingRequest first lets startRequest send the queued request further
            // down.
            cancelPendingRequest();
            Bundle req = response.getOriginalRequestBundle();
            // The loaded range comes from the original request bundle, not from the response's own
            // counts.
            int firstRequested = QueryRequestBase.readFirst(req);
            int maxRequested = QueryRequestBase.readMaxResult(req);
            pendingRanges.removeRange(firstRequested, maxRequested);

            boolean validateResponse = response instanceof BrowseResponse;
            if (validateResponse) {
                BrowseResponse browseResponse = (BrowseResponse) response;
                ArrayList<Integer> entries = browseResponse.getDatabaseIndexes();
                // When TotalMatches equaled NumberReturned, both become the row count: total 50,
                // returned 50 and 48 rows gives 48 and 48. With total 200 only NumberReturned
                // becomes 48.
                if (browseResponse.hasNumberReturned() && browseResponse.getNumberReturned() != entries.size()) {
                    String.format("Mismatching number of entries (%d) vs NumberReturned (%d) for request \"%s\"",
                            entries.size(), browseResponse.getNumberReturned(), req);

                    if (browseResponse.getTotalMatches() == browseResponse.getNumberReturned()) {
                        // use the number of entries as the total amount
                        browseResponse.setTotalMatches(entries.size());
                    }
                    // use the number of entries as the number returned
                    browseResponse.setNumberReturned(entries.size());

                    // alert the user about the invalid data returned
                    QueryResponseEntry entry = new QueryResponseEntry(browseResponse.getContainerProperties());
                    String errorTitle = getContext().getString(R.string.invalid_browse_data_title);
                    String message = getContext().getString(R.string.invalid_browse_data_message);
                    // The message names the container's title, or the requested object id when the
                    // title is empty.
                    if (!TextUtils.isEmpty(entry.getTitle())) {
                        message = String.format(message, entry.getTitle());
                    } else {
                        message = String.format(message, QueryRequestBase.readObjectId(req));
                    }
                    AlertDialog.Builder dialogBuilder = new NuvoAlertDialogBuilder(getContext());
                    dialogBuilder.setTitle(errorTitle);
                    dialogBuilder.setMessage(message);
                    dialogBuilder.setNeutralButton(R.string.dialog_ok, null);
                    dialogBuilder.show();
                }
            }

            boolean firstLoad = cursorRequest == null;
            if (validateResponse) {
                BrowseResponse r = (BrowseResponse) response;

                if (firstLoad) {
                    cursorRequest = r.createContentRequest(contextRef.get());
                    // The first load takes TotalMatches as the count, cast to int.
                    int items = (int) r.getTotalMatches();
                    itemCount = items;
                } else {
                    // Later responses can only shrink the count: with 100 items, a total of 120
                    // keeps 100 and a total of 80 gives 80.
                    int items = (int) r.getTotalMatches();
                    int newItems = Math.min(itemCount, items);
                    if (itemCount != newItems) {
                        String.format("Changing list size from %d to %d", itemCount, newItems);
                    }
                    itemCount = newItems;
                }
                setSelectedPosition(r.getUpdateId());

                int receivedEntries = (int) r.getNumberReturned();
                // The range starts at the requested first index, and its length is the
                // NumberReturned corrected above.
                IndexSet.IndexRange loadedRange = new IndexSet.IndexRange(firstRequested, receivedEntries);

                // A null loadedItems is skipped here because it will be rebuilt from indices.
                IndexSet set = loadedItems;
                if (set != null) {
                    set.addIndexRange(loadedRange);
                }

                // The queued request starts before this response's rows are written, and leaves
                // the queue, so one that the callback below queues is kept.
                QueryRequestBase toExecute = queuedRequest;
                if (toExecute != null) {
                    queuedRequest = null;
                    startRequest(toExecute);
                }

                // On the first load every position starts as -1.
                if (indices == null) {
                    indices = new ArrayList<>();
                    for (int i = 0; i < itemCount; ++i) {
                        indices.add(-1);
                    }
                }

                ArrayList<Integer> responses = r.getDatabaseIndexes();
                // Writing stops at the array's end; with 100 positions, a range at 95 of length 10
                // fills only 95 to 99.
                for (int i = 0; i < loadedRange.length; ++i) {
                    int itemIndex = responses.get(i);

                    int arrayIndex = loadedRange.start + i;
                    if (arrayIndex >= indices.size()) {
                        String.format("Ignoring database index (%d) above sorting array size (%d)", arrayIndex, indices.size());
                        break;
                    }

                    indices.set(arrayIndex, itemIndex);
                }

                String didl = r.getContainerProperties();
                // When the container DIDL changes, currentEntry is rebuilt and replaces the top of
                // browseContext at the same index.
                if (currentEntry == null || !TextUtils.equals(currentEntry.getDidlXml(), didl)) {
                    currentEntry = new QueryResponseEntry(didl);
                    int targetIndex = browseContext.currentItem().getIndex();
                    browseContext = browseContext.withoutTop().withEntry(currentEntry, targetIndex);
                }
            }

            if (getCallback() != null) {
                getCallback().onResponse(response);
            }

            // Only the first load calls notifyDataSetChanged here; later pages reach the list
            // through the forwarded callback.
            if (firstLoad) {
                notifyDataSetChanged();
            }
        } else {
            // When the Activity is finishing or nothing is pending, a browse response's cache is
            // released right away with release(true).
            if (response instanceof BrowseResponse) {
                BrowseResponse r = (BrowseResponse) response;
                ContentCache cursorRequest = r.createContentRequest(NuvoApplication.getInstance());
                if (cursorRequest != null) {
                    cursorRequest.release(true);
                    String message = "Dropping database table since we are finishing: " + r.getTableName();
                }
            }
        }
    }

    public void setLibraryListener(LibraryListAdapter.ItemViewType libraryListener) {
        this.libraryListener = libraryListener;
    }

    public void browseChildren(String zoneId, String objectId, int offset, int length) {
        NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
        // A non-empty root entry object id takes the place of `objectId`.
        String rootObjectId = rootEntry != null ? rootEntry.getObjectId() : null;
        Request request = client.getRequestFactory().queryRequest(
                zoneId,
                TextUtils.isEmpty(rootObjectId) ? objectId : rootObjectId,
                offset,
                length,
                containerId,
                true,
                browseContext
        );
        Assertions.assertTrue(request instanceof QueryRequestBase);
        QueryRequestBase jobRequest = (QueryRequestBase) request;
        if (containerId == null) {
            containerId = jobRequest.getQueryKey();
        }

        // While a request is in flight, the new one replaces any queued request, and the replaced
        // request's range leaves pendingRanges; the new range is recorded either way.
        if (pendingRequest != null) {
            if (queuedRequest != null) {
                pendingRanges.removeRange(queuedRequest.getFirst(), queuedRequest.getMaxResult());
            }
            queuedRequest = jobRequest;
        } else {
            startRequest(jobRequest);
        }
        pendingRanges.addRange(jobRequest.getFirst(), jobRequest.getMaxResult());
    }

    public BrowseContext getBrowseContext() {
        return browseContext;
    }

    public void removeItem(int position) {
        indices.remove(position);
        loadedItems = null;
        itemCount--;
    }

    public QueryResponseEntry getRootEntry() {
        return rootEntry;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public QueryResponseEntry getCurrentEntry() {
        return currentEntry;
    }

    @Override
    public void onRefresh() {
        // Removing the callback means an in-flight response is no longer delivered here.
        if (pendingRequest != null) {
            cancelPendingRequest();
        }

        ContentCache request = cursorRequest;
        if (request != null) {
            request.release(true);
        }
        // The released cache and the indices into it are forgotten, so the next response is a
        // first load again.
        cursorRequest = null;
        indices = null;
        loadedItems = new IndexSet();
    }

    protected Context getContext() {
        return contextRef.get();
    }

    /**
     * Rebuilds from indices, counting positions whose index is neither null nor -1; indices must
     * exist whenever it is stale.
     */
    public IndexSet getLoadedItems() {
        if (loadedItems == null) {
            loadedItems = new IndexSet();
            for (int i = 0; i < indices.size(); ++i) {
                Integer index = indices.get(i);
                if (index == null || index == -1) {
                    continue;
                }

                loadedItems.add(i);
            }
        }
        return loadedItems;
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    /**
     * Unloaded positions give null. Otherwise a one-row cursor is read at the cache index and
     * closed, and a missing cache or cursor gives null.
     */
    @Override
    public QueryResponseEntry getItem(int position) {
        if (!getLoadedItems().contains(position)) {
            return null;
        }

        int index = indices.get(position);
        if (index == -1) {
            return null;
        }

        ContentCache cursorRequest = this.cursorRequest;
        if (cursorRequest != null) {
            Cursor cursor = cursorRequest.cursorAt(index);
            if (cursor != null) {
                QueryResponseEntry entry = null;
                if (cursor.moveToFirst()) {
                    entry = new QueryResponseEntry(cursor);
                }
                cursor.close();
                return entry;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids move when items are inserted, moved or
        // removed.
        return position;
    }

    public IndexSet getPendingRanges() {
        return pendingRanges;
    }

    public ServiceClient.ResponseCallback getCallback() {
        return callback;
    }

    public LibraryListAdapter.ItemViewType getLibraryListener() {
        return libraryListener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean hasLibraryListener() {
        return libraryListener != null;
    }

    /**
     * Dropping the callback stops a late response from reaching this adapter, and the cleared
     * field lets startRequest send again.
     */
    public void cancelPendingRequest() {
        if (pendingRequest != null) {
            NuvoApplication.getInstance().getServiceHub().removeCallback(pendingRequest);
            pendingRequest = null;
        }
    }

}

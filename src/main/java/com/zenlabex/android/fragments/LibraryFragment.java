/*
 * Shows one library container of the current zone as a paged list and keeps it in step with the
 * service. reloadContent builds a pending SeparatedListAdapter whose ValidatedAdapter sections
 * fetch a first range. BrowseCallback installs that adapter when the first BrowseResponse arrives,
 * and applyResponse then adopts the returned container properties, repaints rows and grows
 * sections. ScrollListener fetches the visible range while scrolling and turns thumbnails back on
 * once the list is idle. Content events are either patched in by applyUpdateEvent or force a
 * reload. For form containers, each row's typed value is kept, the right button is gated by
 * minimum length, and applyEditsAndReload sends one update per edited row.
 */
package com.zenlabex.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;
import com.zenlabex.android.MusicServiceCatalog;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar.ButtonSlot;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.amazon.AmazonLoginManager;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.client.ServiceClient.ResponseCallback;
import com.zenlabex.android.service.events.upnp.ActionCompleteEvent;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.DeviceFoundEvent;
import com.zenlabex.android.service.events.upnp.DeviceUpdatedEvent;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryRequest;
import com.zenlabex.android.service.events.upnp.QueryRequestBase;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.service.events.upnp.EventSubscription.SubscriptionListener;
import com.zenlabex.android.service.request.ZoneRequest;
import com.zenlabex.android.service.notify.ContentEventRequest;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.ui.LibraryActivity;
import com.zenlabex.android.ui.ModalDialogActivity;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.NavigationActivity.FragmentTransition;
import com.zenlabex.android.ui.Player;
import com.zenlabex.android.ui.ZoneFragment;
import com.zenlabex.android.ui.transition.ContextMenuActions;
import com.zenlabex.android.ui.widgets.ContentActionDialog;
import com.zenlabex.android.ui.widgets.ContextMenuDialog;
import com.zenlabex.android.ui.widgets.LibraryItemWithSpinner;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder.DialogKind;
import com.zenlabex.android.ui.widgets.ProgressiveBrowseAdapter;
import com.zenlabex.android.ui.widgets.SeparatedListDragController;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropSource;
import com.zenlabex.android.ui.widgets.library.ContainerDetailsBar;
import com.zenlabex.android.ui.widgets.library.LibraryItemCommon;
import com.zenlabex.android.ui.widgets.library.LibraryItemSpacer;
import com.zenlabex.android.ui.widgets.library.LibraryListAdapter;
import com.zenlabex.android.ui.widgets.library.LibraryListAdapter.ItemViewType;
import com.zenlabex.android.ui.widgets.library.SearchBar;
import com.zenlabex.android.ui.widgets.settings.ItemEditKeyboardListener;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.upnp.subscriptions.Subscription;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.EnumPickerLauncher;
import com.zenlabex.android.utils.IndexSet;
import com.zenlabex.android.utils.IndexSet.IndexRange;
import com.zenlabex.android.utils.KeyboardUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.NuvoTimeoutMonitor;
import com.zenlabex.android.utils.Refreshable;
import com.zenlabex.android.utils.SeparatedListAdapter;
import com.zenlabex.android.utils.SeparatedListAdapter.ScrollDirection;
import com.zenlabex.android.utils.ToastUtils;
import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.android.R;

/**
 * Provides a list-based view of library content for a container entry
 * within a parent {@link BrowseContext}.
 */
public class LibraryFragment extends ZoneFragment implements SearchBar.OnSearchClickListener, Refreshable,
        ServiceClient.CommandListener, ItemEditKeyboardListener, NavigationActivity.TitleProvider, NuvoTimeoutMonitor.Listener, ListState.ListStateHost {
    /**
     * Used as the log tag and also as the owner tag passed to ZoneUtils.unsubscribe in onRefresh.
     */
    static final String TAG = LogUtils.tagFor(LibraryFragment.class);

    /**
     * Bundle keys written by onSaveInstanceState and read back by restoreInstanceState; both sides
     * must use the same keys.
     */
    private static final String ARG_CONTAINER = "state.container";
    private static final String ARG_BROWSE_CONTEXT = "state.browseContext";
    private static final String ARG_SHOULD_UPDATE_TITLE = "state.shouldUpdateTitle";
    private static final String ARG_SUPPORTS_INLINE_EDIT = "state.supportsInlineEdit";

    /**
     * The entry this fragment was opened for; it is set by the constructors or restored from saved
     * state, and it supplies the container id that every browse request uses.
     */
    protected QueryResponseEntry containerEntry;
    /**
     * Container description taken from the first browse response; it stays null until
     * applyResponse runs and is reset to null by reloadContent. When set, title, padding, header
     * and control-bar buttons prefer it over containerEntry.
     */
    protected QueryResponseEntry browseEntry;
    /**
     * Navigation path whose top item is this container; applyResponse swaps the top for
     * browseEntry while keeping its index.
     */
    protected BrowseContext browseContext;

    /**
     * Set when reloadContent is called before the list view exists; onResume clears it and
     * reloads.
     */
    private boolean pendingReset = false;

    /**
     * Pending adapter: created by reloadContent and kept here until BrowseCallback installs it on
     * the first BrowseResponse, then nulled. The installed adapter is read through
     * getSectionAdapter, and BrowseCallback tells a first response from a later one by whether
     * this field is null.
     */
    private SeparatedListAdapter sectionAdapter;

    /**
     * Total match count reported by the first BrowseResponse of the pending adapter.
     */
    private long totalCount;

    /**
     * Posts delayed scroll tasks and deferred adapter updates on the thread that created the
     * fragment.
     */
    Handler handler = new Handler();

    // used to prevent image fetch when the user is bouncing past items
    boolean scrolling;

    /**
     * The one idle task waiting to run; it is cancelled and replaced on every scroll-state change,
     * so only the last idle state triggers thumbnail loading.
     */
    Runnable scrollIdleRunnable;

    /**
     * Last state reported by ScrollListener; onListScroll reads it to decide whether to schedule
     * hiding the fast-scroll bar.
     */
    int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Item click listener captured in onActivityCreated, before setupDragSort may replace it; it
     * is restored on lists whose entry is not editable.
     */
    AdapterView.OnItemClickListener originalItemClickListener;

    /**
     * Posted 1000 ms after the list goes idle, so the fast-scroll thumb only shows while the list
     * is moving.
     */
    private final Runnable fastScrollDisabler = new Runnable() {
        @Override
        public void run() {
            getListView().setFastScrollEnabled(false);
        }
    };

    /**
     * Title of the search element in the browse entry; it labels the SearchBar and is passed on to
     * SearchFragment.
     */
    private String title;

    /**
     * Filled asynchronously by setupSearchBar; while it is null, or after a search error,
     * onSearchClick does nothing.
     */
    private SearchFragment.SearchMode[] searchResults;

    /**
     * True if the fragment supports the concept of inline editing. This is
     * generally a property of the container entry.
     */
    private boolean supportsInlineEdit = false;

    /**
     * True if the fragment should update the title of its parent window.
     */
    private boolean shouldUpdateTitle = true;

    /**
     * Contains {@link AmazonLoginManager} object for current activity, if any
     */
    AmazonLoginManager amazonLogin = null;

    /**
     * Holds a reference to the bar that shows details about a shared item (container).
     */
    private ContainerDetailsBar containerDetailsBar = null;

    /**
     * True if the header is currently showing.
     */
    private boolean headerShown = false;

    /**
     * Works out the scroll direction by comparing the first visible index with the one from the
     * previous callback. It fetches rows for the visible range on every scroll and defers
     * thumbnail work until the list has been idle for 50 ms.
     */
    class ScrollListener implements AbsListView.OnScrollListener {
        final LibraryFragment fragment;

        /**
         * Starts at -1, so the first callback (first visible 0, which is greater than -1) reports
         * DOWN.
         */
        private int lastFirstVisible;

        ScrollDirection scrollDirection;

        ScrollListener(LibraryFragment fragment) {
            this.fragment = fragment;
            lastFirstVisible = -1;
            scrollDirection = ScrollDirection.NEUTRAL;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Scroll callbacks can still arrive while the activity is finishing; the fragment
            // methods below touch the activity and the adapter.
            if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            // An unchanged first index, for example from a layout pass or a slow drag within one
            // row, is reported as NEUTRAL.
            if (firstVisibleItem < lastFirstVisible) {
                scrollDirection = ScrollDirection.UP;
            } else if (firstVisibleItem > lastFirstVisible) {
                scrollDirection = ScrollDirection.DOWN;
            } else {
                scrollDirection = ScrollDirection.NEUTRAL;
            }

            lastFirstVisible = firstVisibleItem;

            fragment.onListScroll(firstVisibleItem, visibleItemCount, totalItemCount);

            // With zero visible children, for example during the first layout, there is no range
            // to fetch.
            if(visibleItemCount > 0) {
                fragment.refreshRange(true, scrollDirection);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Stored before the guards, so onListScroll sees the current state even when the rest
            // of this method returns early.
            fragment.scrollState = scrollState;

            if(fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            if(fragment.getSectionAdapter() == null) {
                return;
            }

            // Idle is debounced: each new idle state cancels the earlier task, and the work runs
            // only if the list stays idle for 50 ms.
            if(scrollState == SCROLL_STATE_IDLE) {
                // don't bother fetching the size just because the user bounced by
                if(fragment.scrollIdleRunnable != null) {
                    fragment.handler.removeCallbacks(fragment.scrollIdleRunnable);
                }

                fragment.scrollIdleRunnable = new ScrollIdleTask(this);
                fragment.handler.postDelayed(fragment.scrollIdleRunnable, 50);

            }
            else {
                // While scrolling is true, rows are not meant to fetch images; ScrollIdleTask
                // clears it again.
                fragment.scrolling = true;

                if(fragment.scrollIdleRunnable != null) {
                    fragment.handler.removeCallbacks(fragment.scrollIdleRunnable);
                }

                // Sections are expanded while the list moves; the idle task collapses them again
                // after the delay.
                fragment.getSectionAdapter().setCollapsed(false);

                // A touch drag removes focus from whatever view in the activity holds it.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    View focus = fragment.getActivity().getCurrentFocus();
                    if (focus != null) {
                        focus.clearFocus();
                    }
                }
            }

            // Lets the fragment switch the fast-scroll bar for the new state.
            fragment.onScrollStateChange(scrollState);
        }

        /**
         * Runs 50 ms after the list goes idle. It clears the scrolling flag, fetches the visible
         * range, collapses sections, allows thumbnail downloads on every row view it finds, and
         * then repaints the visible rows.
         */
        class ScrollIdleTask implements Runnable {
            final ScrollListener listener;

            ScrollIdleTask(ScrollListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                listener.fragment.scrolling = false;
                IndexSet visibleRange = listener.fragment.refreshRange(true, listener.scrollDirection);
                listener.fragment.getSectionAdapter().setCollapsed(true);

                final ListView listView = listener.fragment.getListView();
                // getCount is the adapter size, not the child count; getChildAt returns null past
                // the last child, and null fails both instanceof tests, so those indices are
                // skipped.
                final int childCount = listView.getCount();
                for (int i = 0; i < childCount; i++) {
                    View container = listView.getChildAt(i);
                    // Drag-sort lists wrap each row in a DragSortItemView, and the real row is its
                    // first child.
                    if (container instanceof DragSortItemView) {
                        container = ((DragSortItemView) container).getChildAt(0);
                    }
                    if (container instanceof LibraryItemCommon) {
                        LibraryItemCommon item = (LibraryItemCommon) container;
                        item.setPermitDownload(true);
                        item.loadThumbnail();
                    }
                }

                // downloads were disabled while scrolling, so refresh the visible rows
                listener.fragment.notifyRangeChanged(visibleRange);
            }
        }
    }

    /**
     * Section adapter for form containers. In edit mode it records which rows are editable and
     * overlays the user's typed value on each such row's entry, so re-bound rows show the edit
     * rather than the server value.
     */
    protected class ValidatedAdapter extends LibraryListAdapter
    {
        // The validation list holds the set of indices that should be
        // validated on user input. This is assumed to be a subset of
        // the full set of items.
        private final IndexSet validationIndices = new IndexSet();

        // The values specified for each validation index (see above).
        // Any index in the corresponding set that is not found here
        // should be assumed to have the value from the query entry.
        private final HashMap<Integer, String> validationValues = new HashMap<Integer, String>();
        protected ValidatedAdapter(Context context, BrowseContext parent, QueryResponseEntry entry, ResponseCallback callback) {
            super(context, parent, entry, callback);
        }

        @Override
        public void onResponse(Response response) {
            // The base adapter applies the response first, so getCount below already includes the
            // new rows.
            super.onResponse(response);

            if(isEditMode()) {
                // Editable indices are rebuilt from scratch on every response, so rows that
                // changed type drop out.
                validationIndices.clear();

                for (int i = 0; i < getCount(); i++) {
                    ItemViewType itemType = ItemViewType.fromOrdinal(getItemViewType(i));

                    if (itemType != null && itemType.isEditable()) {
                        validationIndices.add(i);
                    }
                }
            }
        }

        /**
         * Reads minLength from the entry's edit JSON. If the edit text is not JSON or has no
         * minLength, 0 is returned and the row never blocks the accept button. Example: an edit of
         * {"minLength":4} gives 4.
         */
        public int getMinLength(int position)
        {
            QueryResponseEntry entry = super.getItem(position);
            int minLength = 0;

            try {
                JSONObject editJson = new JSONObject(entry.getEdit());
                minLength = editJson.getInt("minLength");

            } catch (JSONException e) {
            }

            return minLength;
        }

        /**
         * For an editable row in edit mode, this returns a wrapper entry built from the same DIDL
         * XML, not the stored entry. Its getValue prefers the recorded typed value, and its
         * setValue records the new value and re-checks the accept button.
         */
        @Override
        public QueryResponseEntry getItem(int position) {
            final QueryResponseEntry entry = super.getItem(position);
            QueryResponseEntry tmp = entry;

            if(isEditMode()) {
                if(validationIndices.contains(position)) {
                    // The first read of an editable row seeds validationValues with its current
                    // value, so pre-filled values count towards the minimum-length check.
                    if (!validationValues.containsKey(position)) {
                        updateRightButton(position, entry.getValue(), this);
                    }

                    // Generate a query entry that masks the current value if the
                    // user has made some edits.

                    tmp = new QueryResponseEntry(entry.getDidlXml())
                    {
                        @Override
                        public void setValue(String value) {
                            super.setValue(value);

                            // Storing the value through updateRightButton is what makes getValue
                            // below return it on later reads.
                            updateRightButton(position, value, ValidatedAdapter.this);
                        }

                        @Override
                        public String getValue() {
                            // Rows without a recorded value fall back to the value parsed from the
                            // DIDL XML.
                            final String value = validationValues.get(position);
                            return value == null ? super.getValue() : value;
                        }
                    };
                }
            }

            return tmp;
        }

        /**
         * Reads the fragment's flag at call time, so when applyResponse changes
         * supportsInlineEdit, adapters that already exist follow the change.
         */
        @Override
        protected boolean isEditMode() {
            return supportsInlineEditFlag();
        }
    }

    /**
     * One instance is created per section by addSection. It handles the first response, which
     * installs the pending adapter, errors with a single retry on the default zone, and later
     * responses for sections of the adapter already installed.
     */
    public class BrowseCallback implements ResponseCallback {
        protected BrowseCallback() {
        }

        @Override
        public void onError() {
            // Transport failures show the generic failure string in the list's state view.
            showState(ListState.ERROR_STATE, getString(R.string.failure_error));
        }

        @Override
        public void onResponse(final Response response) {
            // Responses that arrive while the fragment is paused, being removed or its activity is
            // finishing are dropped, not queued.
            if (!isResumed() || isRemoving() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (response instanceof ErrorEvent) {
                ErrorEvent errorEvent = (ErrorEvent) response;

                // Subclasses can return false to drop an error silently, with neither a retry nor
                // an error state.
                if(!isErrorRecoverable(errorEvent)) {
                    return;
                }

                // The paging window and the zone udn of the failed request are read back from its
                // original bundle so the same window can be re-requested.
                Bundle queryBundle = response.getOriginalRequestBundle();
                int first = QueryRequestBase.readFirst(queryBundle);
                int count = QueryRequestBase.readMaxResult(queryBundle);
                String containerId = QueryRequestBase.readObjectId(queryBundle);

                String udn = ZoneRequest.udnFromBundle(queryBundle);

                // A retry is made only for non-timeout errors while the fragment's zone is
                // missing.
                if(!errorEvent.isTimeout() && isZoneMissing()) {
                    // attempt to reload with the default zone
                    Zone zone = NuvoApplication.getInstance().getDefaultZone();
                    // The retry only happens when the default zone differs from the zone that
                    // failed. A second failure from the default zone carries that zone's udn, so
                    // it falls through to the error state instead of retrying again.
                    if (Zone.isComplete(zone) && !zone.getConfig().zoneId.equals(udn)) {
                        // Before the first response the pending adapter refetches every section;
                        // after it, only the failed window is fetched again on the installed
                        // adapter.
                        if(sectionAdapter != null) {
                            sectionAdapter.fetchAllSections(zone, containerId,
                                    new IndexRange(first, count));
                        }
                        else if (getSectionAdapter() != null) {
                            getSectionAdapter().fetchMoreItems(zone, getContainerId(),
                                    new IndexSet(first, count), false, ScrollDirection.NEUTRAL, false);
                        }

                        // try it once
                        return;
                    }
                }

                // Shows the service's error message in the list's state view.
                showState(ListState.ERROR_STATE, errorEvent.getErrorMessage());

            } else if ((response instanceof BrowseResponse) && (sectionAdapter != null)) {
                // First response for the pending adapter; this branch installs it.
                final BrowseResponse result = (BrowseResponse) response;

                // Total match count from this first response.
                totalCount = result.getTotalMatches();

                // The browse entry and the padding have to be updated before onAdapterSet and
                // setListAdapter read browseEntry.
                applyResponse(result);

                // Sets padding and spacer height before any row view is built.
                onAdapterSet((BaseAdapter) sectionAdapter);

                // The first time, the pending adapter is attached; if it is somehow already the
                // list's adapter, the list only needs to redraw.
                if (sectionAdapter != getSectionAdapter()) {
                    setListAdapter(sectionAdapter);
                } else {
                    sectionAdapter.notifyDataSetChanged();
                }

                // Drag support depends on hasEditableEntry, which in turn depends on the
                // browseEntry that applyResponse just set.
                setupDragSort(sectionAdapter);

                sectionAdapter.requestInitialFocus(LibraryFragment.this);

                // onQueryResponse is posted so that it runs after the adapter has been attached;
                // it checks the activity again because the fragment may be gone by then.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getActivity().isFinishing())
                            return;
                        if (getSectionAdapter() != null) {
                            getSectionAdapter().onQueryResponse(LibraryFragment.this, result);
                        }
                    }
                });

                // Clearing the pending adapter sends any later responses to the secondary branch
                // below.
                sectionAdapter = null;
                showState(ListState.EMPTY_STATE, null);
            } else if (response instanceof BrowseResponse) {
            /*
             * This is a secondary query on a more deeply nested adapter. This
             * could only occur for a section of a SeparatedListAdapter at this
             * point.
             */
                BrowseResponse queryResponse = (BrowseResponse) response;
                // Responses from nested sections still update the browse entry and repaint or grow
                // their rows.
                applyResponse(queryResponse);

                if (getSectionAdapter() != null) {
                    onAdapterSet((BaseAdapter) getSectionAdapter());
                    getSectionAdapter().onQueryResponse(LibraryFragment.this, queryResponse);
                    setupDragSort(getSectionAdapter());
                }

            }
        }

        /**
         * Lets subclasses drop or inspect the adapter that is still waiting for its first
         * response.
         */
        protected void clearPendingAdapter() {
            sectionAdapter = null;
        }

        protected SeparatedListAdapter getPendingAdapter() {
            return sectionAdapter;
        }
    }

    /**
     * No-argument constructor used when the framework recreates the fragment; the fields are then
     * filled by restoreInstanceState from onCreateView.
     */
    public LibraryFragment() {
    }

    /**
     * Pushes the entry onto the parent's path at the given position, starting a new path when
     * there is no parent. Form containers switch on inline editing straight away.
     */
    public LibraryFragment(BrowseContext parent, QueryResponseEntry entry, int position) {
        containerEntry = entry;
        final BrowseContext context = parent == null ? new BrowseContext() : parent;
        this.browseContext = context.withEntry(entry, position);

        this.supportsInlineEdit = DidlTypes.isFormContainer(containerEntry.getUpnpClass());
    }

    /**
     * Wraps a bare object id in a minimal entry of class object.container with an empty second
     * field.
     */
    public LibraryFragment(BrowseContext parent, String id, int position) {
        this(parent, new QueryResponseEntry(id, "", "object.container"), position);
    }
    /**
     * Asks the service to send player events for the current zone, with a SubscriptionListener
     * that wraps this fragment as the receiver. Nothing is sent while the zone is incomplete. Each
     * call from setListAdapter or onResume sends a fresh request.
     */
    private void subscribeZone() {
        Zone zone = getCurrentZone();
        if (Zone.isComplete(zone))
        {
            final NuvoServiceClient serviceHub = NuvoApplication.getInstance()
                    .getServiceHub();
            Request request = serviceHub.getRequestFactory().triggerPlayerEventsRequest(zone.getStatus().zoneId, zone.getStatus().state);
            SubscriptionListener uiLister = new SubscriptionListener(this);

            serviceHub.addCallback(request, uiLister);
            serviceHub.sendRequest(request);
        }
    }

    /**
     * Fetches rows for the range currently on screen and returns that range, so ScrollIdleTask can
     * repaint the same rows afterwards.
     */
    private IndexSet refreshRange(boolean suppressIfLoading, ScrollDirection direction) {
        IndexSet visibleRange = createVisibleRange();

        requestRange(visibleRange, suppressIfLoading, direction);

        return visibleRange;
    }

    /**
     * Nothing happens without a search id. The search bar header is only rebuilt while no adapter
     * is installed.
     */
    private void setupSearchBar(ListView view, String searchId) {
        if (TextUtils.isEmpty(searchId)) {
            return;
        }

        if (getSectionAdapter() == null) {
            if (searchBar != null) {
                view.removeHeaderView(searchBar);
            }

            searchBar = new SearchBar(getActivity(), this, title);

            // The adapter is cleared before the header is added; the real adapter is attached
            // later by super.setListAdapter.
            view.setAdapter(null);
            view.addHeaderView(searchBar, null, true);
        }

        // A search is started on every call; its results arrive asynchronously in searchResults,
        // which onSearchClick reads.
        SearchFragment.search(getActivity(), getBrowseContext(), searchId, new SearchFragment.SearchCallback()
        {
            @Override
            public void onError() {
                searchResults = null;
            }

            @Override
            public void onResults(SearchFragment.SearchMode[] results) {
                searchResults = results;
            }
        });
    }

    /**
     * Only events from the device of the current zone that name a section of the installed adapter
     * are applied; all others are ignored.
     */
    private void handleItemEvent(final ContentEventRequest itemEvent) {
        final Zone zone = getCurrentZone();

        if(zone == null || zone.getConfig() == null){
            return;
        }

        if (!itemEvent.getDeviceUdn().equals(zone.getConfig().zoneId)) {
            return;
        }

        final SeparatedListAdapter adapter = getSectionAdapter();
        if (adapter == null) {
            return;
        }

        final ProgressiveBrowseAdapter targetSectionAdapter = adapter.findSectionById(itemEvent.getPath());

        if (targetSectionAdapter != null) {
            applyUpdateEvent(itemEvent, targetSectionAdapter, adapter);
        }
    }

    /**
     * Stores the value for the row and then re-checks every recorded row, enabling the right
     * button only if all of them meet their minLength. Example: minLength 3 and the value
     * {"type":"text","text":"ab"} give length 2, so the button is disabled.
     */
    private void updateRightButton(int index, String rstrVal, ValidatedAdapter validatedAdapter) {
        validatedAdapter.validationValues.put(index, rstrVal);

        boolean refreshRightButton = true;

        for (int item : validatedAdapter.validationValues.keySet()) {
            int minLength = validatedAdapter.getMinLength(item);
            String value = validatedAdapter.validationValues.get(item);
            // The value is typed JSON, so its length is measured on the extracted field; text that
            // is not JSON counts as length 0.
            String transVal = extractTypedValue(value);
            int valLength = transVal.length();

            if (valLength < minLength) {
                refreshRightButton = false;
            }

        }

        // determine whether to enable the accept button
        // (disable if a value doesn't meet the minimum requirements)

        ControlBar bar = getControlBar();
        if (bar != null) {
            bar.setButtonEnabled(ButtonSlot.RIGHT, refreshRightButton);
        }
    }

    /**
     * Returns the height of one spacer row: the list's inner height, minus each measured
     * non-spacer row and one divider per row, split across the spacer rows. Example: height 1000
     * with 40 of padding, two 200 px rows plus one spacer, dividers of 1 gives 960 - 400 - 3 =
     * 557.
     */
    private int computeRowHeight(BaseAdapter adapter) {
        // check to see if we have already drawn the view
        int height = getView().getHeight();
        int width = getView().getWidth();

        // A height of 0 means there has been no layout yet, so the view is measured with
        // unspecified specs to get a size.
        if(height == 0) {
            getView().measure(0, 0);

            height = getView().getMeasuredHeight();
            width = getView().getMeasuredWidth();
        }

        final int dividerHeight = getListView().getDividerHeight();
        int spacerHeight = 0;

        // account for padding on the list view
        width -= (getListView().getPaddingLeft() + getListView().getPaddingRight());
        height -= (getListView().getPaddingTop() + getListView().getPaddingBottom());

        // Every row is inflated and measured here, so the cost grows with the adapter size; this
        // is only used for fill-parent entries.
        for (int i = 0; i < adapter.getCount(); i++) {
            int viewType = adapter.getItemViewType(i);

            if (ItemViewType.fromOrdinal(viewType) == ItemViewType.ITEM_SPACER) {
                spacerHeight++;
            } else {
                View view = adapter.getView(i, null, getListView());

                // RelativeLayout rows get explicit match-parent/wrap-content params before they
                // are measured.
                if (view instanceof RelativeLayout) {
                    android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    view.setLayoutParams(params);
                }

                // The width is exact; a height spec of 0 is UNSPECIFIED, so each row reports its
                // natural height.
                int wSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                int hSpec = 0;

                view.measure(wSpec, hSpec);

                height -= view.getMeasuredHeight();
            }

            // add in the divider height
            height -= dividerHeight;
        }

        // Dividing by at least 1 avoids a divide by zero when there are no spacer rows.
        spacerHeight = height / (spacerHeight < 1 ? 1 : spacerHeight);

        // If the rows already overflow, the height comes out negative and is clamped up to
        // minimumSpacerHeight.
        spacerHeight = Math.max(minimumSpacerHeight, spacerHeight);

        return spacerHeight;
    }

    /** Minimum height for a spacer item */
    private static int minimumSpacerHeight;

    /** Default height for a spacer item */
    private static int defaultSpacerHeight;

    /** Height applied to spacer items */
    private int spacerHeight = 0;

    /**
     * Extracts value from JSON typed tuple.
     *
     * @param jsonVal of format {"type": "some string", "some string": "some value"}
     * @return value of field specified by type field
     */
    public static String extractTypedValue(String jsonVal) {
        // Example: {"type":"text","text":"abc"} gives "abc". Input that is not JSON, has no type,
        // or lacks the field that type names gives "".
        String val = "";

        try {
            JSONObject json = new JSONObject(jsonVal);

            String key = json.getString("type");

            val = json.getString(key);

        } catch (JSONException e) {
        }

        return val;
    }

    /**
     * Subclasses can return false to keep the container details header from being shown.
     */
    protected boolean isHeaderEnabled() {
        return true;
    }

    /**
     * When this returns false, device found/updated events no longer trigger reloadContent.
     */
    protected boolean isPagingEnabled() {
        return true;
    }

    /**
     * Default implementation.
     *
     * @return whether or not this entry may be edited (applies to the browse entry, not
     *          the container!)
     */
    protected boolean hasEditableEntry() {
        // Decides in setupDragSort whether rows can be dragged, removed and reordered.
        return browseEntry != null && !DIDLUtils.isRestricted(browseEntry);
    }

    /**
     * The default layout is a single section at index 0 for the container entry; each section gets
     * its own BrowseCallback through addSection.
     */
    protected SeparatedListAdapter createAdapter() {
        SeparatedListAdapter adapter = createSectionAdapter(getActivity());
        addSection(adapter, 0, getContainerEntry());
        return adapter;
    }

    public BrowseContext getBrowseContext() {
        return browseContext;
    }

    public QueryResponseEntry getContainerEntry() {
        return containerEntry;
    }

    public String getContainerId() {
        return getContainerEntry() != null ? getContainerEntry().getObjectId() : null;
    }

    /**
     * Handed to SeparatedListDragController in setupDragSort.
     */
    protected int getDragInitMode() {
        return 1;

    }

    protected int getLayoutId() {
        return R.layout.library_list_fragment;
    }

    /**
     * Turns list positions into adapter positions. Example: visible list rows 0 to 5 with one
     * header become -1 to 4, and truncating below 0 leaves 0 to 4.
     */
    protected IndexSet createVisibleRange() {
        IndexSet visibleRange = new IndexSet();

        visibleRange.addInclusiveRange(getListView().getFirstVisiblePosition(), getListView()
                .getLastVisiblePosition());

        visibleRange.shiftFrom(0, -getListView().getHeaderViewsCount());

        visibleRange.truncateBelow(0);

        return visibleRange;
    }

    protected boolean isSelectionDisabled() {
        return false;
    }

    /**
     * Hands this fragment to the navigation activity, if any.
     */
    protected void popNavigation() {
        // Only NavigationActivity hosts track the fragment; with other hosts this does nothing.
        FragmentActivity activity = getActivity();
        if (activity instanceof NavigationActivity) {
            ((NavigationActivity) activity).trackFragment(this);
        }
    }

    /** Search bar shown above the list items. */
    private SearchBar searchBar;

    /** Search ID to use for filtering list items. */
    private String searchId;

    protected void reloadContent() {
        // Cleared so that setListAdapter drops the search bar until a new response supplies a
        // search id again.
        searchId = null;

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Without a list view the reload is deferred: onResume sees pendingReset and calls this
        // again.
        if (getAdapterView() == null) {
            pendingReset = true;
            return;
        }

        // The details header is removed so the next setListAdapter can decide again, from the new
        // browse entry, whether to show it.
        if (containerDetailsBar != null) {
            getListView().removeHeaderView(containerDetailsBar);
            headerShown = false;
        }

        // Forgetting the browse entry makes the next response look new to applyResponse.
        browseEntry = null;

        SeparatedListAdapter currentAdapter = getSectionAdapter();
        // The list is detached from the old adapter before that adapter is refreshed, so no rows
        // are drawn from it while it is being torn down.
        if (currentAdapter != null) {
            setListAdapter((ListAdapter) null);
            getListView().setAdapter(null);
            currentAdapter.onRefresh();
        }

        // A pending adapter left over from an earlier reload that never got a response is
        // refreshed before it is replaced.
        if (sectionAdapter instanceof Refreshable) {
            sectionAdapter.onRefresh();
        }

        sectionAdapter = createAdapter();

        // push the adapter right away for every section that is not
        // waiting on a browse response
        for (ProgressiveBrowseAdapter childAdapter : sectionAdapter.getSections()) {
            // Sections built by this class's addSection use BrowseCallback and wait for their
            // first response; only sections with another callback get the adapter attached here.
            if (!(childAdapter.getCallback() instanceof BrowseCallback)) {
                setListAdapter((ListAdapter) sectionAdapter);
            }
        }

        Zone zone = getCurrentZone();
        boolean hasId = !TextUtils.isEmpty(getContainerId());

        // With an incomplete zone or no container id nothing is fetched, and the loading state
        // remains until something calls reloadContent again.
        if (Zone.isComplete(zone) && hasId) {
            updateLoadRange(sectionAdapter);
        }

        // and set the state indicator

        showState(ListState.LOADING_STATE, null);
    }

    public boolean shouldUpdateTitleFlag() {
        return shouldUpdateTitle;
    }

    public boolean supportsInlineEditFlag() {
        return this.supportsInlineEdit;
    }

    protected Rect getPadding(QueryResponseEntry entry) {
        return ContextMenuActions.getSpacingRect(getActivity(), entry);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dimensions are cached in static fields once per process; 0 means they have not been
        // loaded yet.
        if (minimumSpacerHeight == 0) {
            minimumSpacerHeight = (int) getActivity().getResources().getDimension(
                    R.dimen.minimum_spacer_height);
        }

        if (defaultSpacerHeight == 0) {
            defaultSpacerHeight = (int) getActivity().getResources().getDimension(
                    R.dimen.default_spacer_height);
        }

        View v = inflater.inflate(getLayoutId(), container, false);

        // Runs after the view is inflated; it does nothing when a constructor has already set
        // containerEntry.
        restoreInstanceState(savedInstanceState);

        return v;
    }

    protected void onListScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // hide the fast scroll bar one second after scrolling has stopped
        handler.removeCallbacks(fastScrollDisabler);

        // Every scroll callback cancels the pending hide, so the bar is hidden 1000 ms after the
        // last callback that happens while idle.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            handler.postDelayed(fastScrollDisabler, 1000);
        }
    }

    protected void onAdapterSet(BaseAdapter adapter) {
        // Padding depends on browseEntry, so it is recomputed each time a response has been
        // applied.
        Rect padding = getPadding(browseEntry);

        getListView().setPadding(padding.left, padding.top, padding.right, padding.bottom);

        spacerHeight = defaultSpacerHeight;

        // Only fill-parent entries measure their rows; all other entries use the default spacer
        // height.
        if (browseEntry != null && browseEntry.isFillParent()) {
            spacerHeight = computeRowHeight(adapter);
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Forms on layouts that ask for it get a blank footer as tall as the fragment view, added
        // only once and only before any adapter is installed.
        if (supportsInlineEditFlag() && getResources().getBoolean(R.bool.add_tablet_form_footer)) {
            if (getSectionAdapter() == null && getListView().getFooterViewsCount() == 0) {
                // add an empty view, so that there is plenty of space for the IME
                int height = getView().getHeight();
                View footerView = new View(getActivity());
                footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
                getListView().addFooterView(footerView);
            }
        }

        // now check to see if we need to add a search bar.

        if ((!TextUtils.isEmpty(searchId)) && getSectionAdapter() == null) {
            // The search bar is only present while a search id is known and no adapter is attached
            // yet.
            setupSearchBar(getListView(), searchId);

        } else if(searchBar != null) {
            // Otherwise any search bar header is removed and forgotten.
            getListView().removeHeaderView(searchBar);
            searchBar = null;
        }

        // The details header appears only when the browse entry carries a resource URL and the
        // header is enabled for this fragment.
        if (browseEntry != null && DidlTypes.hasResourceUrl(browseEntry) && isHeaderEnabled()) {
            if (containerDetailsBar == null) {
                containerDetailsBar = new ContainerDetailsBar(getActivity());
            }

            // The header is bound to the path below this container, together with this container's
            // index in its parent.
            int position = browseContext.currentItem().getIndex();
            BrowseContext shareContext = browseContext.withoutTop();

            containerDetailsBar.bind(shareContext, browseEntry, position, false);

            // headerShown stops the header from being added twice; it is removed first in case it
            // is still attached.
            if (!headerShown) {
                getListView().removeHeaderView(containerDetailsBar);
                getListView().addHeaderView(containerDetailsBar);
                headerShown = true;
            }
        } else if (containerDetailsBar != null) {
            getListView().removeHeaderView(containerDetailsBar);
            headerShown = false;
        }

        // The adapter being replaced gets onRefresh before super.setListAdapter swaps it out.
        final Refreshable refreshableAdapter = getSectionAdapter();
        if (refreshableAdapter instanceof Refreshable) {
            refreshableAdapter.onRefresh();
        }

        super.setListAdapter(adapter);

        // Each adapter change renews the player-event subscription for the current zone.
        subscribeZone();

    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // The framework can deliver a click after the list has gone; getAdapterView returns null
        // in that case.
        if (getAdapterView() == null) {
            return;
        }

        if (view == searchBar) {
            // This click occured on the searchBar,
            // there is no position of interest associated
            // with this view, return without processing
        } else if (!(view instanceof ContainerDetailsBar) && !isSelectionDisabled() && !DragAndDropSource.dragging) {

            // On drag-sort lists the tag is on the wrapped row, not on the wrapper.
            if (view instanceof DragSortItemView) { // only applies to
                // list (not grid)
                DragSortItemView dragView = (DragSortItemView) view;

                if (dragView.getChildCount() > 0) {
                    view = dragView.getChildAt(0);
                }
            }

            QueryResponseEntry entry = (QueryResponseEntry) view.getTag();

            // Click positions include header rows; the adapter's indices do not.
            int index = position - getListView().getHeaderViewsCount();

            int viewType = getSectionAdapter().getItemViewType(index);

            ItemViewType type = ItemViewType.fromOrdinal(viewType);

            // Read-only rows, such as labels, ignore taps.
            if ((type != null) && type.isReadOnly()) {
                return;
            }

            // shortcut - if this item is already playing, just close the dialog

            Collection<String> playingIds = NuvoApplication
                    .getInstance().getPlayingUris();

            // Inside a modal dialog, tapping the audio item that is already playing just closes
            // the dialog.
            if (getActivity() instanceof ModalDialogActivity) {
                if (DidlTypes.isAudioItem(entry.getUpnpClass()) && !TextUtils.isEmpty(entry.getResourceUri())
                        && (playingIds != null) && playingIds.contains(entry.getResourceUri())) {
                    getActivity().finish();
                    return;
                }
            }
            // When handleItemClick returns true, a play request is waiting on the timeout monitor,
            // so this fragment registers as one of its listeners.
            if (handleItemClick(index, entry, browseEntry, playingIds, view)) {
                NuvoTimeoutMonitor timeoutMonitor = NuvoApplication.getTimeoutMonitor();
                timeoutMonitor.addListener(this);
            }
        }
    }

    protected void showState(ListState state, String message) {
        // Each ListState decides how to show itself through this fragment's ListStateHost methods.
        state.updateView(LibraryFragment.this, message);
    }

    @Override
    public void onEvent(Event event) {
        // Row changes inside a container go to handleItemEvent; device found/updated events may
        // reload the whole list.
        if (event instanceof ContentEventRequest) {
            handleItemEvent((ContentEventRequest) event);

        } else if (event instanceof DeviceFoundEvent
                || event instanceof DeviceUpdatedEvent) {

            UpnpEvent uEvent = (UpnpEvent) event;

            String memberId = uEvent.getZoneString("urn:upnp-org:serviceId:ZoneService", "MemberID");

            SeparatedListAdapter adapter = getSectionAdapter();

            // Events without a member id, fragments with paging turned off, a list with no adapter
            // and a fragment with no zone are all ignored.
            if (TextUtils.isEmpty(memberId) || !isPagingEnabled() || adapter == null || getCurrentZone() == null) {
                return;
            }

            // our zone matches the event UDN; accept
            if(TextUtils.equals(uEvent.getUdn(), getCurrentZone().getConfig().zoneId)) {
                // no-op, drop through but don't require the entry
            } else {
                // find the accepting setup zone using the container entry
                Zone setupZone = ZoneUtils.getZoneFromEntry(getActivity(), getContainerEntry());

                // Events from other devices count only if the zone found for the container entry
                // has the same member id.
                if(setupZone == null || !TextUtils.equals(setupZone.getMemberId(), memberId)) {
                    // neither match; reject
                    return;
                }
            }

            // An accepted device event reloads from scratch, because the device's contents may
            // have changed.
            reloadContent();
        }
    }

    /**
     * Handles the result of sendBrowse. Alert containers open a ContentActionDialog, playable
     * results are redirected, shown or opened in navigation, plain items with a title show a
     * toast, and errors show a dialog. The busy state is cleared in every case.
     */
    protected void handleBrowseResponse(Response response, BrowseContext context, int position) {
        if (response instanceof QueryRequest) {
            QueryRequest queryResult = (QueryRequest) response;

            QueryResponseEntry resultEntry = queryResult.getEntry();

            setControlBarState(false, (String) null);

            if (resultEntry != null) {
                if (DidlTypes.isAlertContainer(resultEntry.getUpnpClass())) {
                    new ContentActionDialog(getActivity(), getCurrentZone(), context, resultEntry, position);

                } else if (resultEntry.isPlayable()) {
                    String source = DIDLUtils.getCreator(resultEntry);

                    // if we're tunneling another source from here, redirect.

                    if ((getActivity() instanceof ModalDialogActivity)
                            && MusicServiceCatalog.isKnownService(source)) {
                        // In a modal dialog, a playable result whose creator is a known music
                        // service is handed to LibraryActivity instead.
                        LibraryActivity.startOrRedirect(getActivity(), 0, resultEntry);
                    } else if (DIDLUtils.isActive(resultEntry)) {
                        ModalDialogActivity.show(getActivity(), getCurrentZone(), context, resultEntry, position);

                    } else if (getActivity() instanceof NavigationActivity) {

                        NavigationActivity library = (NavigationActivity) getActivity();
                        library.openEntry(context, resultEntry, position, true, FragmentTransition.OPEN);
                    }
                } else if ("object.item".equals(resultEntry.getUpnpClass())
                        && !TextUtils.isEmpty(resultEntry.getTitle())) {
                    // just show a toast
                    ToastUtils.showToast(this.getActivity(), resultEntry.getTitle(), 0);
                }
            }
        } else if (response instanceof ErrorEvent) {
            ErrorEvent error = (ErrorEvent) response;

            // The busy state is cleared after the alert is shown.
            AlertDialogUtils.showAlertDialog(getActivity(), DialogKind.ERROR, error.getErrorMessage());
            setControlBarState(false, (String) null);
        }
    }

    /**
     * Sends an action request for the entry, with the path extended by that entry. The list is
     * disabled and the control bar shows busy until the callback runs. An HTML entry with a
     * resource URI also opens a browser at once, without waiting for the response.
     */
    protected void sendBrowse(final QueryResponseEntry entry, BrowseContext context, final int position) {
        final NuvoServiceClient serviceHub = NuvoApplication.getInstance()
                .getServiceHub();
        Zone zone = getCurrentZone();

        // Grouped zones send their group id and single zones send ""; a null zone simply gets ""
        // here and is rejected just below.
        String groupId = (zone instanceof ZoneGroup) ? ((ZoneGroup)zone).getGroupId() : "";

        if(!Zone.isComplete(zone)) {
            ToastUtils.showToast(getActivity(), R.string.zone_offline_error, 1);
            return;
        }

        final BrowseContext browse = context.withEntry(entry, position);

        ResponseCallback responseHandler = new ResponseCallback() {
            @Override
            public void onResponse(final Response response) {

                // The callback may arrive after the activity or list has gone, so the UI is not
                // touched in that case.
                if (getActivity() == null || getActivity().isFinishing() || getAdapterView() == null) {
                    return;
                }

                // re-enable user input
                getListView().setEnabled(true);

                handleBrowseResponse(response, browse, position);

            }

            @Override
            public void onError() {
                // On a transport failure, input and the control-bar buttons come back without any
                // message.
                getListView().setEnabled(true);
                setControlBarState(false, (String) null);
            }
        };

        // block user input while the request is running
        getListView().setEnabled(false);

        setControlBarState(true, (String) null);

        // The extended path goes with the request so the service can place the action in context.
        Request action = serviceHub.getRequestFactory().actionRequest(
                zone.getConfig().zoneId, entry.getObjectId(), groupId, browse);

        serviceHub.addCallback(action, responseHandler);
        serviceHub.sendRequest(action);

        String resourceUri = entry.getResourceUri();
        if (!TextUtils.isEmpty(resourceUri) && entry.isHtml()) {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(resourceUri));
            startActivity(browser);
        }
    }

    /**
     * @param response uses the original request bundle to figure out which
     *                 adapter to apply the values to
     */
    protected void applyResponse(final BrowseResponse response) {
        // Container properties come back as DIDL text; an empty value leaves browseEntry as it is.
        String tmpId = response.getContainerProperties();

        // The browse entry is rebuilt only when the DIDL differs from the current one, so repeated
        // pages do not reset the title or the buttons.
        if (!TextUtils.isEmpty(tmpId)
                && (browseEntry == null || !TextUtils.equals(browseEntry.getDidlXml(), tmpId))) {
            browseEntry = new QueryResponseEntry(tmpId);

            // enable inline editing?
            supportsInlineEdit = DidlTypes.isFormContainer(browseEntry.getUpnpClass());

            // replace the top of the browse context with the entry retrieved
            // from the response

            int position = browseContext.currentItem().getIndex();

            // The top of the path is replaced by the full entry, keeping its index, so later child
            // paths carry the server's description.
            browseContext = browseContext.withoutTop().withEntry(browseEntry, position);

            // When the container offers a search element, its title and id are remembered;
            // setListAdapter uses them to show a search bar.
            QueryResponseEntry searchEntry = DIDLUtils.getSearchElement(browseEntry);
            if (searchEntry != null) {
                this.title = searchEntry.getTitle();
                this.searchId = searchEntry.getObjectId();
            }

            // The title and the accept/cancel buttons are refreshed for the new entry.
            setupBackButton();
        }

        SeparatedListAdapter sectionAdapter = getSectionAdapter();
        if (sectionAdapter != null) {
            // The original request tells which section and which offset this page belongs to.
            Bundle originalRequest = response.getOriginalRequestBundle();
            String targetId = QueryRequestBase.readObjectId(originalRequest);
            int startIndex = QueryRequestBase.readFirst(originalRequest);
            // Example: section A has a progress item and 10 rows, section B is the target. A adds
            // 1 and then 10, B adds 1, and the loop stops at 12, so the page starts at 12 + first.
            int sectionStart = 0;

            // walk through the sections to find out where the base section data begins.

            for (ProgressiveBrowseAdapter adapter : sectionAdapter.getSections()) {
                // each section may have a single progress item
                if (adapter.hasLibraryListener()) {
                    sectionStart++;
                }

                String sectionId = adapter.getRootEntry().getObjectId();
                if (sectionId.equals(targetId)) {
                    break;
                }

                // advance to the next section
                sectionStart += adapter.getCount();
            }

            // A page that returns no rows repaints nothing.
            IndexRange range = new IndexRange(sectionStart + startIndex, (int) response.getNumberReturned());
            if (range.length > 0) {
                notifyRangeChanged(new IndexSet(range));
            }

            // Growing only applies when the section's stored version, kept in selectedPosition,
            // matches the response's update id.
            final ProgressiveBrowseAdapter target = sectionAdapter.findSectionById(targetId);

            // handle the adapter changing size

            if ((target != null) && (response.getTotalMatches() > target.getCount())
                    && response.getUpdateId() == target.getSelectedPosition()) {
                // The placeholders are added in a posted task, so the count changes after this
                // callback returns; delta is computed again when it runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: 120 total matches against 25 rows so far adds 95 placeholders,
                        // which later scrolling fills in.
                        int delta = (int) response.getTotalMatches() - target.getCount();
                        target.appendPlaceholders(delta);
                        target.notifyDataSetChanged();

                    }
                });
            }
        }
    }

    /**
     * Handles update notifications received from the service. May be
     * overridden to allow derived fragments to implement their own
     * logic.
     *
     * @param itemEvent the update notification
     * @param targetSectionAdapter target adapter for the event
     * @param adapter top-level adapter
     */
    protected void applyUpdateEvent(final ContentEventRequest itemEvent,
                                    final ProgressiveBrowseAdapter targetSectionAdapter, final SeparatedListAdapter adapter)
    {
        ContentEventRequest.ChangeType changeType = itemEvent.getChangeType();

        // The container itself was removed, so the fragment is handed over to navigation.
        if (changeType == ContentEventRequest.ChangeType.REMOVE) {
            popNavigation();
        } else if (changeType == ContentEventRequest.ChangeType.RESET) {
            reloadContent();
        } else if (changeType == ContentEventRequest.ChangeType.UPDATE) {

            // While the adapter still has requests in flight, the event is queued on it instead of
            // being applied.
            if (adapter.hasPendingRequests()) {
                adapter.addPendingListener(itemEvent);
                return;
            }

            // selectedPosition holds the section's content version here, not a row index.
            if (itemEvent.getVersion() == targetSectionAdapter.getSelectedPosition()) {
                // already at this version; skip.
                return;
            }

            // reload everything unless the event follows the current version
            // or carries no row changes
            if (itemEvent.getOldVersion() != targetSectionAdapter.getSelectedPosition()
                    && itemEvent.hasRowChange()) {
                // Example: a section at version 5 patches an event that goes from 5 to 6, but
                // reloads for an event that goes from 4 to 6 if that event changes rows.
                reloadContent();
                return;
            }

            // else, update only the necessary rows
            targetSectionAdapter.setSelectedPosition(itemEvent.getVersion());

            boolean notifyDataSetChanged = false;

            // Indices are in section coordinates and are kept in step with the inserts and removes
            // below, so the re-browse hits the right rows.
            IndexSet updateRange = new IndexSet();
            // record the indices that may change as a result of this event

            for (ContentEventRequest.RowEvent event : itemEvent.getRows()) {
                switch (event.getChangeType()) {
                    case ADD:
                        // Example: with {3} recorded, an add at 2 shifts it to {4} and then adds
                        // 2, giving {2,4}. The new row starts as a null placeholder.
                        targetSectionAdapter.insertItem(event.getIndex(), null);
                        updateRange.shiftFrom(event.getIndex(), 1);
                        updateRange.add(event.getIndex());
                        break;

                    case REMOVE:
                        // The removed index is dropped first, so the shift does not move a stale
                        // entry onto its neighbour.
                        targetSectionAdapter.removeItem(event.getIndex());
                        updateRange.remove(event.getIndex());

                        // shift items at the deletion point so that we do not
                        // have an inconsistent state
                        updateRange.shiftFrom(event.getIndex(), -1);
                        break;

                    // A content-only update needs a re-browse but no structural refresh, so it
                    // skips the flag below.
                    case UPDATE:
                        updateRange.add(event.getIndex());
                        continue;

                    default:
                        continue;
                }

                // rows were added or removed, so the UI needs to be refreshed.
                notifyDataSetChanged = true;
            }

            // re-browse the affected rows

            IndexSet.IndexSetIterator iterator = new IndexSet.IndexSetIterator(updateRange);
            IndexRange currentRange = null;

            // Each contiguous run of indices becomes a single browse request for that section.
            while ((currentRange = iterator.nextRange()) != null) {
                targetSectionAdapter.browseChildren(getCurrentZone().getConfig().zoneId, itemEvent.getPath(), currentRange.start,
                        currentRange.length);
            }

            // The list is told only if rows were inserted or removed.
            if(notifyDataSetChanged) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    protected void addSection(SeparatedListAdapter adapter, int sectionIndex,
                              QueryResponseEntry entry) {
        BrowseCallback callback = new BrowseCallback();

        // Every section is a ValidatedAdapter, so any of them can take part in inline editing and
        // in applyEditsAndReload.
        LibraryListAdapter sectionAdapter = new ValidatedAdapter(getActivity(), getBrowseContext(),
                entry, callback);

        // Keyboard editor actions from rows reach onEditorAction on this fragment.
        sectionAdapter.setItemEditKeyboardListener(this);
        adapter.addSectionAt(sectionAdapter, sectionIndex);
    }

    protected void updateLoadRange(SeparatedListAdapter sectionAdapter) {
        QueryResponseEntry element = getContainerEntry();
        // Forms and fill-parent containers get a zero-length range; every other container asks for
        // its first 25 rows.
        boolean isFormElement = supportsInlineEditFlag()
                || (element != null && element.isFillParent());

        // form elements are loaded in full; everything else is paged

        final IndexRange loadRange = isFormElement ? new IndexRange(0, 0) : new IndexRange(0,
                25);

        if (sectionAdapter != null) {
            sectionAdapter.fetchAllSections(getCurrentZone(), getContainerId(), loadRange);
        }
    }

    /**
     * Re-binds the rows of the given range that are currently visible,
     * or refreshes the whole list if no range is given.
     */
    public void notifyRangeChanged(IndexSet range) {
        // Repaints the given rows that are on screen, in place. With a null range it refreshes the
        // whole list. A changed row whose view cannot be reused also refreshes the whole list and
        // stops.
        if (getAdapterView() == null) {
            return;
        }

        ListView listView = getListView();
        ListAdapter inputAdapter;
        // DragSortListView wraps the adapter it is given, so the original is fetched back to read
        // items.
        if (listView instanceof DragSortListView) {
            inputAdapter = ((DragSortListView) listView).getInputAdapter();
        } else {
            inputAdapter = getSectionAdapter();
        }

        if (range == null) {
            if (inputAdapter instanceof BaseAdapter) {
                ((BaseAdapter) inputAdapter).notifyDataSetChanged();
            }
            return;
        }

        // Only rows that are visible have a child view to rebind.
        IndexSet visibleRange = new IndexSet();
        visibleRange.addInclusiveRange(listView.getFirstVisiblePosition(), listView.getLastVisiblePosition());
        visibleRange.shiftFrom(0, -listView.getHeaderViewsCount());
        visibleRange.intersect(range);

        IndexSet.IndexSetIterator iterator = new IndexSet.IndexSetIterator(visibleRange);
        IndexRange currentRange;

        while ((currentRange = iterator.nextRange()) != null) {
            for (int i = 0; i < currentRange.length; i++) {
                int position = currentRange.start + i;
                // Example: adapter position 4 with first visible 3 and one header is child 4 - 3 +
                // 1 = 2, because list position 5 sits at child 5 - 3.
                View child = listView.getChildAt(position - listView.getFirstVisiblePosition()
                        + listView.getHeaderViewsCount());
                if (child instanceof DragSortItemView) {
                    child = ((DragSortItemView) child).getChildAt(0);
                }

                QueryResponseEntry shown = (QueryResponseEntry) child.getTag();
                QueryResponseEntry item = (QueryResponseEntry) inputAdapter.getItem(position);

                // Titled items count as unchanged when value and id match, and are re-bound into
                // the same view; other items compare the hash of their DIDL text. A row with no
                // tag and no item is unchanged. For changed rows, the check below passes the child
                // in as the view to reuse.
                boolean changed = true;
                if (shown != null && item != null) {
                    if (TextUtils.equals(shown.getUpnpClass(), item.getUpnpClass())) {
                        if (DidlTypes.isItemWithTitle(shown)) {
                            if (TextUtils.equals(shown.getValue(), item.getValue())
                                    && TextUtils.equals(shown.getObjectId(), item.getObjectId())) {
                                changed = false;
                            }
                            if (!changed) {
                                inputAdapter.getView(position, child, null);
                            }
                        } else if ((shown.getDidlXml() != null ? shown.getDidlXml().hashCode() : 0)
                                == (item.getDidlXml() != null ? item.getDidlXml().hashCode() : 0)) {
                            changed = false;
                        }
                    }
                } else if (shown == null && item == null) {
                    changed = false;
                }

                // the row could not be rebound in place; refresh everything
                if (changed && child != inputAdapter.getView(position, child, null)
                        && inputAdapter instanceof BaseAdapter) {
                    ((BaseAdapter) inputAdapter).notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    protected void requestRange(IndexSet range, boolean suppressIfLoading, ScrollDirection direction) {
        Zone zone = getCurrentZone();
        // Nothing is fetched without an installed adapter, a complete zone and a non-empty range.
        if (getSectionAdapter() != null && Zone.isComplete(zone) && range.size() > 0) {
            getSectionAdapter().fetchMoreItems(zone, getContainerId(), range, suppressIfLoading, direction, false);
        }
    }

    @Override
    public void onComplete(String userMessage) {
        // Shows the service's message as an error alert unless the activity is gone.
        if (getActivity() != null && !getActivity().isFinishing()) {
            AlertDialogUtils.showAlertDialog(getActivity(), DialogKind.ERROR, userMessage);
        }
    }

    protected void setControlBarState(boolean processing, String progressText) {
        // update the control bar to let the user know that we're busy
        final ControlBar bar = getControlBar();
        if (bar != null) {
            // The progress text only changes when entering the busy state; leaving it just hides
            // progress.
            if (processing) {
                bar.setProgressText(progressText);
            }
            bar.setProgressShown(processing);

            // Both buttons are disabled while busy, so accept or cancel cannot be pressed twice.
            bar.setButtonEnabled(ButtonSlot.LEFT, !processing);
            bar.setButtonEnabled(ButtonSlot.RIGHT, !processing);
        }
    }

    /**
     * The return value indicates whether the click started a playback
     * request that should be tracked by the session handler.
     */
    protected boolean handleItemClick(final int position, final QueryResponseEntry entry,
                                      final QueryResponseEntry target, Collection<String> playingUris, View itemView) {
        // The branches below are tested in order and the first match wins. Only the final
        // container branch returns true, meaning a play request is now waiting on a timeout
        // monitor.
        Zone zone = getCurrentZone();

        if(!Zone.isComplete(zone)) {
            ToastUtils.showToast(getActivity(), R.string.zone_offline_error, 1);
            return false;
        }

        // Disabled entries ignore taps.
        if (entry.isDisabled()) {
            return false;
        }

        NavigationActivity library = null;

        if (getActivity() instanceof NavigationActivity) {
            library = (NavigationActivity) getActivity();
        }

        // Context containers open a menu of their options instead of being navigated into.
        if (DidlTypes.isContextContainer(entry.getUpnpClass())) {
            // show a dialog that reflects the options of the item

            ContextMenuDialog.MenuListener menuListener;

            menuListener = new ContextMenuDialog.MenuListener() {

                @Override
                public boolean isAvailable() {
                    return !getActivity().isFinishing();
                }

                @Override
                public void onReady() {
                }

                @Override
                public void onError(int status, String errorDescription) {
                    if (!TextUtils.isEmpty(errorDescription)) {
                        // The status code is added to the message; an empty description shows
                        // nothing.
                        AlertDialogUtils.showAlertDialog(getActivity(), DialogKind.ERROR,
                                errorDescription + " : " + status);
                    }
                }
            };

            ContextMenuDialog.show(this.browseContext, entry,
                    position, this.getCurrentZone(), getActivity(), menuListener, false);
        } else if (DidlTypes.isWwwItem(entry.getUpnpClass())) {
            // Explicitly call Amazon Music login immediately when user selects managed controller item

            if (entry.getDidlObject().getChildText("x:x_nuvo_itemId").equals("controller:amazonMusicLogin")) {
                // A login item starts authorization, creating and attaching one login manager per
                // fragment the first time it is needed; onResume cancels any authorization still
                // pending.
                Log.d(TAG, "Amazon Music: Login button pressed");
                if (null == amazonLogin) {
                    amazonLogin = new AmazonLoginManager();
                    amazonLogin.attach(this, this.getActivity());
                }
                amazonLogin.authorize();

            } else {
                // Other web items open their resource URI in a browser, and do nothing when there
                // is none.
                String uri = entry.getResourceUri();

                if (!TextUtils.isEmpty(uri)) {
                    // launch the browser for the entry
                    Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(launch);
                }
            }
        } else if (DidlTypes.isAlertContainer(entry.getUpnpClass())) {
            new ContentActionDialog(getActivity(), getCurrentZone(), browseContext, entry, position);

        } else if (ZoneUtils.isAddComponentEntry(entry)) {
            // Add-component entries hand off to the setup flow and start no playback.
            SetupActivity.start(getActivity(), 0, zone, entry);

            return false;
        } else if (DidlTypes.isActionItem(entry.getUpnpClass())) {
            // Action items go through sendBrowse, which blocks input until the service answers.
            sendBrowse(entry, browseContext, position);

        } else if(DidlTypes.isSpecialEntry(entry)) {
            ModalDialogActivity.show(getActivity(), zone, this.browseContext,
                    entry, position);
        } else if (entry.isPlayable()) {
            // Outside a NavigationActivity there is nowhere to open a playable entry, so the tap
            // does nothing.
            if(library == null) {
                return false;
            }

            library.openEntry(this.browseContext, entry, position, true, FragmentTransition.OPEN);

        } else if (DidlTypes.isBrowsableContainer(entry) && !DidlTypes.isAudioItem(entry.getUpnpClass())) {
            // Enumerations open a picker; other browsable containers open as a child page when
            // navigation is available.
            if (QueryFactory.isEnum(entry)) {
                EnumPickerLauncher.show(getActivity(), browseContext, entry, position);
            } else if(library != null) {

                library.openEntry(this.browseContext, entry, position, true, FragmentTransition.OPEN);
            }
        } else if (entry.isContainer()) {
            // Playback targets the application's selected zone, not this fragment's zone.
            Zone defaultZone = NuvoApplication.getInstance().getSelectedZone();

            if (!Zone.isComplete(defaultZone)) {
                return false;
            }

            AvTransportService avZone = defaultZone.getStatus();

            // create a single handler for this click
            final NuvoTimeoutMonitor monitor = new NuvoTimeoutMonitor(
                    entry.getResourceUri());
            // The monitor is installed as the application-wide one, and the row spinner, if
            // present, follows it.
            NuvoApplication.setTimeoutMonitor(monitor);

            if (itemView instanceof LibraryItemWithSpinner) {
                LibraryItemWithSpinner item = (LibraryItemWithSpinner) itemView;
                item.setTimeoutMonitor(monitor);
            }

            NuvoServiceClient serviceHub = NuvoApplication.getInstance()
                    .getServiceHub();

            ResponseCallback result = new ResponseCallback() {

                @Override
                public void onResponse(final Response response) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    FragmentActivity focusedActivity = getActivity();

                    // Every response is forwarded to the monitor, and it is the monitor that stops
                    // the row's spinner.
                    monitor.onServiceEvent(response);

                    // Off tablets, a completed action opens the player screen.
                    if (!NuvoApplication.getInstance().isTablet() && (response instanceof ActionCompleteEvent)) {
                        Player.startPlayer(focusedActivity, 5789);
                    }
                }

                @Override
                public void onError() {
                }
            };

            // Sends both the browse entry (the container) and the tapped entry, each with its
            // resource URI and DIDL, plus the position shifted by one.
            Request action = serviceHub.getRequestFactory().setPlayUriExtendedRequest(avZone.zoneId,
                            avZone.state, target.getResourceUri(), target.getDidlXml(),
                            entry.getResourceUri(), entry.getDidlXml(), position + 1);

            serviceHub.addCallback(action, result);
            serviceHub.sendRequest(action);

            return true;
        }

        return false;
    }

    /**
     * Notification that editing has completed.
     */
    @Override
    public boolean onEditorAction(TextView view) {
        // The IME done action behaves like the accept button of the browse entry; with no accept
        // element, applyEditsAndReload gets null, which only hides the keyboard after the edits
        // are sent.
        applyEditsAndReload(DIDLUtils.getAcceptElement(browseEntry));

        return true;
    }

    @Override
    public boolean shouldShow(ListState state) {
        // Every list state is shown for this fragment.
        return true;
    }

    protected boolean isErrorRecoverable(ErrorEvent error) {
        // Every error is treated as recoverable by default; see BrowseCallback.onResponse.
        return true;
    }

    protected AdapterView.OnItemClickListener getItemClickListener(SeparatedListAdapter adapter) {
        // Subclasses may supply a different click listener for drag-enabled lists.
        return originalItemClickListener;
    }

    protected SeparatedListAdapter createSectionAdapter(Activity activity) {
        return new SeparatedListAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);

                if (view instanceof LibraryItemSpacer) {
                    LibraryItemSpacer spacer = (LibraryItemSpacer) view;

                    // Spacer rows take the height chosen by onAdapterSet.
                    spacer.setHeight(spacerHeight);
                }

                if (parent instanceof DragSortListView) {
                    // Rows placed in a drag-sort list need layout params.
                    if (view != null && view.getLayoutParams() == null) {
                        view.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }

                return view;
            }

            @Override
            public boolean isEmpty() {
                // never report empty while the details header is shown
                if(headerShown) {
                    // AdapterView hides the list and shows the empty view when its adapter is
                    // empty, which would also hide the details header.
                    return false;
                } else {
                    return super.isEmpty();
                }
            }
        };
    }

    /**
     * Collects section root ids recursively; sections whose root has no id are skipped.
     */
    protected Collection<String> collectIds(ListAdapter adapter) {
        HashSet<String> ids = new HashSet<String>();

        if (adapter instanceof SeparatedListAdapter) {
            SeparatedListAdapter sectionAdapter = (SeparatedListAdapter) adapter;
            for (ProgressiveBrowseAdapter progressAdapter : sectionAdapter.getSections()) {
                ids.addAll(collectIds(progressAdapter));
            }

        } else if (adapter instanceof ProgressiveBrowseAdapter) {
            ProgressiveBrowseAdapter progressAdapter = (ProgressiveBrowseAdapter) adapter;
            String id = null;

            if (progressAdapter.getRootEntry() != null) {
                id = progressAdapter.getRootEntry().getObjectId();
            }

            if (!TextUtils.isEmpty(id)) {
                ids.add(id);
            }
        }

        return ids;
    }

    /**
     * Sends one update request per edited row of every ValidatedAdapter section, then navigates to
     * the anchor. With no requests sent, it navigates at once. Otherwise it navigates from the
     * callback of the last successful edit.
     */
    protected void applyEditsAndReload(final QueryResponseEntry anchor) {
        // iterate through all sections
        boolean navigate = true;
        // Edits sent and not yet answered with success. A row re-read meanwhile is recorded
        // again, so the map's size can't tell when the last edit is applied.
        final int[] outstanding = {0};

        for (ProgressiveBrowseAdapter adapter : getSectionAdapter().getSections()) {
            if (adapter instanceof ValidatedAdapter) {
                final ValidatedAdapter validated = (ValidatedAdapter) adapter;

                for (int i = 0; i < adapter.getCount(); i++) {
                    // The value is removed only to test whether the row was edited, then put back.
                    // Entries stay in the map until their edit succeeds.
                    final String value = validated.validationValues.remove(i);

                    // if this row has no value, it wasn't edited and we can
                    // continue looking
                    if (value == null) {
                        // Rows without a recorded value were never read or edited.
                        continue;
                    }

                    final QueryResponseEntry entry = adapter.getItem(i);

                    validated.validationValues.put(i, value);

                    // Only the typed field of the JSON value is sent; values that are not JSON
                    // send "".
                    String encodedValue = extractTypedValue(value);

                    final NuvoServiceClient serviceHub = NuvoApplication.getInstance()
                            .getServiceHub();

                    final Zone zone = getCurrentZone();

                    // An offline zone stops the remaining rows of this section only; later
                    // sections still try.
                    if (!Zone.isComplete(zone)) {
                        ToastUtils.showToast(getActivity(), R.string.zone_offline_error, 1);
                        break;
                    }

                    // Despite its name, this is the row's object id, and it identifies the object
                    // that the update changes.
                    final String oldValue = entry.getObjectId();
                    final String zoneId = zone.getConfig().zoneId;

                    final int position = i;

                    ResponseCallback responseHandler = new ResponseCallback() {

                        @Override
                        public void onError() {
                            // Transport failures only show a toast; the row stays in the map and
                            // no navigation follows.
                            ToastUtils.showToast(getActivity(), R.string.error_response_modification, 1);
                        }

                        @Override
                        public void onResponse(Response response) {
                            if (response instanceof ErrorEvent) {
                                ErrorEvent errorResponse = (ErrorEvent) response;
                                // A service error leaves the row recorded and does not count down,
                                // so navigation stops there.
                                AlertDialogUtils.showAlertDialog(getActivity(), DialogKind.ERROR,
                                        errorResponse.getErrorMessage());
                            } else {

                                // forget about this one
                                validated.validationValues.remove(position);

                                // The last successful edit triggers the navigation. Errors are
                                // not counted off, so no navigation happens after a failed edit.
                                if (--outstanding[0] == 0) {
                                    // all edits have been applied
                                    navigateEntry(anchor);
                                }
                            }
                        }
                    };

                    // The new value is the added property and an empty one is the removed
                    // property. If either is null the row is skipped and not counted, and it stays
                    // in the map.
                    Property add = QueryFactory
                            .createFromString(entry, encodedValue);
                    Property remove = QueryFactory.createFromString(
                            entry, "");

                    if ((add != null) && (remove != null)) {
                        // don't navigate here, wait for the result
                        Request editRequest = serviceHub.getRequestFactory().updateObjectRequest(
                                zoneId, oldValue, add, remove);

                        outstanding[0]++;
                        serviceHub.addCallback(editRequest, responseHandler);
                        serviceHub.sendRequest(editRequest);

                        // At least one request is waiting, so the callbacks will decide when to
                        // navigate.
                        navigate = false;
                    }
                }
            }
        }

        // leave immediately if we haven't launched any edit requests
        if (navigate) {
            navigateEntry(anchor);
        }
    }

    /**
     * Sends the given entry as an action if it is one, otherwise closes
     * the activity. Hides the keyboard in either case.
     *
     * @param anchor resolved query entry
     */
    private void navigateEntry(final QueryResponseEntry anchor) {
        // A null anchor neither sends nor closes; only the keyboard is hidden.
        if (anchor != null) {
            if (DidlTypes.isActionItem(anchor.getUpnpClass())) {
                String busyString = DIDLUtils.getBusyText(anchor);

                // The busy text is set after the request is sent, because sendBrowse's own call to
                // setControlBarState passes null text.
                sendBrowse(anchor, browseContext, 0);
                setControlBarState(true, busyString);
            } else {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        }

        // The keyboard is hidden in every case, including a null anchor.
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    protected void onRelease() {
        super.onRelease();

        // stop receiving events
        NuvoApplication.getInstance().getServiceHub().removeListener(this);

        // The monitor is application-wide and may have been replaced; this fragment is removed
        // from whichever one is current.
        NuvoTimeoutMonitor monitor = NuvoApplication.getTimeoutMonitor();

        if (monitor != null) {
            monitor.removeListener(this);
        }

        // Row subscriptions for every shown container are dropped.
        onRefresh();

        // reset the container details bar
        headerShown = false;

        // The view is checked directly, because getListView can fail when there is no list in the
        // layout.
        if ((getView() != null ? getView().findViewById(android.R.id.list) : null) instanceof ListView) {
            getListView().setOnScrollListener(null);
            getListView().onWindowFocusChanged(false);
        }

        handler.removeCallbacks(fastScrollDisabler);

        if (scrollIdleRunnable != null) {
            handler.removeCallbacks(scrollIdleRunnable);
        }

        // release the pending adapter

        SeparatedListAdapter adapter = sectionAdapter;

        // The pending adapter is released only when it is Refreshable.
        if(adapter instanceof Refreshable) {
            adapter.onRefresh();

            this.sectionAdapter = null;
        }
    }

    @Override
    public void onActivate() {
        // A fragment whose zone went missing reloads when it becomes active again, unless shared
        // mode is active.
        super.onActivate();

        if (isZoneMissing() && !NuvoApplication.getInstance()
                .isSharedActive()) {
            reloadContent();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView listView = getListView();

        // Saved before setupDragSort can install a different listener.
        originalItemClickListener = listView.getOnItemClickListener();

        listView.setOnScrollListener(new ScrollListener(this));
        listView.setFastScrollEnabled(false);

        // long clicks show the context menu of resolvable library items

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // Positions include header rows.
                position -= getListView().getHeaderViewsCount();

                QueryResponseEntry entry = (QueryResponseEntry) getSectionAdapter().getItem(
                        position);

                if (view instanceof DragSortItemView) { // only applies to
                    // list (not grid)
                    DragSortItemView dragView = (DragSortItemView) view;

                    if (dragView.getChildCount() > 0) {
                        view = dragView.getChildAt(0);
                    }
                }

                // Only resolvable entries shown by LibraryItemCommon rows get a context menu;
                // other long presses fall through.
                if ((entry != null) && DidlTypes.isResolvable(entry)
                        && (view instanceof LibraryItemCommon)) {
                    ((LibraryItemCommon) view).showContextMenu(browseContext);
                    return true;
                }

                return false;

            }
        });

        // browseEntry may still be null here, so the padding is worked out for the case without an
        // entry.
        Rect padding = getPadding(browseEntry);

        getListView().setPadding(padding.left, padding.top, padding.right, padding.bottom);

        // call to create adapter
        if (getSectionAdapter() == null) {
            // The first creation builds and loads the adapter; a fragment that already has an
            // adapter just updates its state view.
            reloadContent();
        } else {
            showState(ListState.EMPTY_STATE, null);
        }
    }

    /**
     * Turns drag-and-drop on or off according to hasEditableEntry. Editable lists get remove and
     * drop listeners that send requests through the section adapter, plus a drag controller.
     * Non-editable lists have all drag hooks detached and the original click listener restored.
     */
    protected void setupDragSort(final SeparatedListAdapter sectionAdapter) {
        if (getListView() instanceof DragSortListView) {
            DragSortListView dragList = (DragSortListView) getListView();

            if (!hasEditableEntry()) {
                dragList.setOnItemClickListener(originalItemClickListener);
                dragList.setDropListener(null);
                dragList.setRemoveListener(null);
                dragList.setDragEnabled(false);
                dragList.setFloatViewManager(null);
                dragList.setOnTouchListener(null);
            } else {
                dragList.setOnItemClickListener(getItemClickListener(sectionAdapter));

                dragList.setRemoveListener(new DragSortListView.RemoveListener() {
                    @Override
                    public void remove(int which) {
                        // Removing a row sends the request through the section adapter with an
                        // empty string argument and the current zone.
                        sectionAdapter.removeItemAt(
                                LibraryFragment.this,
                                which, "",
                                true, getCurrentZone());
                    }
                });

                dragList.setDropListener(new DragSortListView.DropListener() {
                    @Override
                    public void drop(int from, int to) {
                        final QueryResponseEntry fromEntry = (QueryResponseEntry) getSectionAdapter().getItem(
                                from);
                        final QueryResponseEntry toEntry = (QueryResponseEntry) getSectionAdapter().getItem(
                                to);

                        // Drops onto or from positions that hold no entry are ignored.
                        if (fromEntry != null && toEntry != null) {
                            // send reorder requests
                            sectionAdapter.sendRequestsForRange(LibraryFragment.this, from, to,
                                    getCurrentZone(), false);

                            if (sectionAdapter instanceof SeparatedListAdapter) {
                                // invalidate the region between the two
                                IndexSet updateRange = new IndexSet();

                                // Example: moving row 7 to row 2 repaints rows 2 through 7, every
                                // row whose index changed.
                                updateRange.addInclusiveRange(Math.min(to, from),
                                        Math.max(to, from));

                                notifyRangeChanged(updateRange);
                            }
                        }
                    }
                });

                SeparatedListDragController controller = new SeparatedListDragController(dragList,
                        sectionAdapter);
                controller.setDragHandleId(R.id.item_handle);
                // Dragging only reorders rows; removing by drag is turned off.
                controller.setRemoveEnabled(false);

                controller.setSortEnabled(true);
                controller.setDragInitMode(getDragInitMode());
                controller.setRemoveMode(1);

                dragList.setFloatViewManager(controller);
                dragList.setOnTouchListener(controller);
                dragList.setDragEnabled(true);

                // This replaces ScrollListener on editable drag lists, so only the visible range
                // is fetched here; there is no idle thumbnail task and no fast-scroll toggle.
                // onResume attaches ScrollListener first and then calls this method, so this
                // listener is the one that stays.
                dragList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                        if (visibleItemCount > 0) {
                            refreshRange(true, ScrollDirection.NEUTRAL);
                        }
                    }
                });
            }
        }
    }

    protected void onScrollStateChange(int state) {
        // A new state always cancels the pending hide; idle schedules a new one.
        handler.removeCallbacks(fastScrollDisabler);

        switch (state) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                handler.postDelayed(fastScrollDisabler, 1000);
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            // The fast-scroll bar is enabled only while the list is moving.
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                getListView().setFastScrollEnabled(true);
                break;
        }
    }

    @Override
    public void onRefresh() {
        // determine what is currently being watched

        final HashSet<String> containers = new HashSet<String>();

        // The fragment's own container id is unsubscribed along with every section root.
        containers.add(getContainerId());

        SeparatedListAdapter adapter = getSectionAdapter();

        if (adapter instanceof SeparatedListAdapter) {
            SeparatedListAdapter separated = adapter;

            for (ProgressiveBrowseAdapter section : separated.getSections()) {
                String objectId = section.getRootEntry().getObjectId();

                if (!TextUtils.isEmpty(objectId)) {
                    containers.add(objectId);
                }
            }
        } else if ((Object) adapter instanceof ProgressiveBrowseAdapter) {
            ProgressiveBrowseAdapter section = (ProgressiveBrowseAdapter) (Object) adapter;

            String objectId = section.getRootEntry().getObjectId();

            if (!TextUtils.isEmpty(objectId)) {
                containers.add(objectId);
            }
        }

        // The adapter is refreshed before the subscriptions are dropped.
        if(adapter instanceof Refreshable) {
            adapter.onRefresh();
        }

        for(String containerId : containers) {
            // Row subscriptions are dropped per container, under this class's tag.
            ZoneUtils.unsubscribe(getActivity(), getCurrentZone(), containerId,
                    Subscription.SubscriptionType.Rows, TAG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Entries are stored only when present; the two flags are always stored.
        if (containerEntry != null) {
            savedState.putSerializable(ARG_CONTAINER, containerEntry);
        }

        if (browseContext != null) {
            savedState.putParcelable(ARG_BROWSE_CONTEXT, browseContext);
        }
        savedState.putBoolean(ARG_SHOULD_UPDATE_TITLE, shouldUpdateTitle);
        savedState.putBoolean(ARG_SUPPORTS_INLINE_EDIT, supportsInlineEdit);
    }

    /**
     * Timeout monitor callbacks do nothing here.
     */
    @Override
    public void onStopped() {

    }

    @Override
    public void onTimeout() {

    }

    public void setShouldUpdateTitle(boolean value) {
        this.shouldUpdateTitle = value;
    }

    @Override
    public void retry() {
        // The retry action of the state view reloads from scratch.
        reloadContent();
    }

    /**
     * Returns null instead of throwing, because ListFragment's getListView throws when the content
     * view is not ready; callers check for null to skip UI work.
     */
    @Override
    public AdapterView getAdapterView() {
        ListView listView;
        try {
            listView = getListView();
        } catch (Exception e) {
            // do not crash when listView was not found in layout
            Log.w(TAG, "caught exception from getListView: " + e.getMessage());
            listView = null;
        }
        return listView;
    }

    @Override
    public View getContentView() {
        // The state views are shown in the list's empty view.
        return this.getView().findViewById(android.R.id.empty);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes what onResume registers, so a paused fragment gets no selection broadcasts and
        // runs no scroll tasks.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(selectionReceiver);
        handler.removeCallbacks(fastScrollDisabler);
        handler.removeCallbacks(scrollIdleRunnable);

        getListView().setOnScrollListener(null);
        getListView().setFastScrollEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A login left unfinished when the user leaves is cancelled on return.
        if (amazonLogin != null) {
            amazonLogin.cancelAuthorization();
        }
        // Service events reach onEvent only between this call and onRelease.
        NuvoApplication.getInstance().getServiceHub().addListener(this);
        subscribeZone();

        // A new scroll listener is attached each time, because onPause detached the old one.
        getListView().setOnScrollListener(new ScrollListener(this));
        if (getSectionAdapter() != null) {
            setupDragSort(getSectionAdapter());
        }

        // A reload deferred earlier runs now; otherwise the existing rows are simply refreshed.
        if (pendingReset) {
            pendingReset = false;
            reloadContent();

        } else if (getSectionAdapter() != null) {
            notifyRangeChanged((IndexSet) null);
        }

        // Selection broadcasts reach selectionReceiver until onPause unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("nuvo.selected_group.available");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(selectionReceiver, filter);
    }

    @Override
    public Context getHostContext() {
        return getActivity();
    }

    @Override
    public int getLoadingText() {
        if(getActivity() instanceof NavigationActivity) {
            return ((NavigationActivity) getActivity()).getLoadingTitleResId();
        }

        // 0 means no loading text resource.
        return 0;
    }

    /**
     * Restores the information that may have been saved by onSaveInstanceState.
     */
    public void restoreInstanceState(Bundle savedState) {
        // Constructors that set containerEntry win over saved state; a null bundle leaves
        // everything unchanged.
        if (containerEntry != null || savedState == null) {
            return;
        }

        Serializable entry = savedState.getSerializable(ARG_CONTAINER);

        if (entry instanceof QueryResponseEntry) {
            containerEntry = (QueryResponseEntry) entry;
        }

        Parcelable context = savedState.getParcelable(ARG_BROWSE_CONTEXT);

        if (context instanceof BrowseContext) {
            browseContext = (BrowseContext) context;
        }

        // getBoolean returns false for keys that are missing, so a bundle without these keys turns
        // both flags off.
        this.supportsInlineEdit = savedState.getBoolean(ARG_SUPPORTS_INLINE_EDIT);
        this.shouldUpdateTitle = savedState.getBoolean(ARG_SHOULD_UPDATE_TITLE);
    }

    @Override
    public void onSearchClick() {
        // The host must be a NavigationActivity; nothing happens until search results have
        // arrived.
        if (searchResults != null) {
            SearchFragment frag = new SearchFragment();
            frag.setSearchArguments(getCurrentZone(), getBrowseContext(), searchResults, this.title, searchId);
            ((NavigationActivity) getActivity()).showFragment(frag, getFragmentTitle(), true, FragmentTransition.CONTENT_CHANGE);
        }
    }

    @Override
    public String getFragmentTitle() {
        // The server's title is preferred over the one the fragment was opened with.
        QueryResponseEntry entry = browseEntry;

        if (entry == null) {
            entry = containerEntry;
        }

        if (entry == null) {
            return null;
        }


        return entry.getTitle();
    }

    public com.zenlabex.android.utils.SeparatedListAdapter getSectionAdapter() {
        // Null until an adapter is installed; with the pending adapter still waiting, this returns
        // the previous adapter or null.
        return (SeparatedListAdapter) super.getListAdapter();
    }

    /**
     * Reloads the content when a selected zone becomes available.
     */
    private BroadcastReceiver selectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only fragments that follow the selected zone reload when it becomes available.
            if(isRemoteZone()) {
                reloadContent();
            }
        }

    };

    /**
     * Specifies whether this fragment uses the selected zone of the
     * application instead of the zone of its parent.
     *
     * @return true if the fragment is remote
     */
    public boolean isRemoteZone() {
        // Subclasses return true to follow the application's selected zone, which also changes
        // getCurrentZone and the reaction to selection broadcasts.
        return false;
    }

    @Override
    public Zone getCurrentZone() {
        if(isRemoteZone()) {
            return NuvoApplication.getInstance().getSelectedZone();
        }

        return super.getCurrentZone();
    }

    @Override
    public void setupBackButton() {
        // Sets the title and the control-bar buttons from the browse entry, or from the container
        // entry when there is none yet. accept takes the right slot; cancel takes the left slot if
        // accept exists and the right slot otherwise.
        super.setupBackButton();

        final QueryResponseEntry current = browseEntry != null ? browseEntry : containerEntry;

        ControlBar bar = getControlBar();

        if ((current != null) && (bar != null)) {
            // The title is only set when updating it is enabled and the entry has one.
            if (!TextUtils.isEmpty(current.getTitle()) && shouldUpdateTitleFlag()) {
                bar.setTitle(current.getTitle());
            }

            View rightButton = bar.getButton(ButtonSlot.RIGHT);

            if (rightButton != null) {
                rightButton.getVisibility();
            }

            final QueryResponseEntry accept = DIDLUtils.getAcceptElement(current);

            // Accept replaces any image on the right with a text button whose enabled state
            // follows the entry's disabled flag.
            if (accept != null) {
                bar.setButtonDrawable(ButtonSlot.RIGHT_IMAGE, View.GONE, 0, 0, null);
                bar.setButtonLabel(ButtonSlot.RIGHT, 0, 0, accept.getTitle(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                applyEditsAndReload(accept);
                            }
                        });

                bar.setButtonEnabled(ButtonSlot.RIGHT, !accept.isDisabled());
            }

            final QueryResponseEntry cancel = DIDLUtils.getCancelElement(current);

            // Cancel moves to the left slot only when accept has taken the right.
            ButtonSlot slot = (accept == null) ? ButtonSlot.RIGHT : ButtonSlot.LEFT;

            if (cancel != null) {
                bar.setButtonLabel(slot, 0, 0, cancel.getTitle(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An action cancel is sent to the service with its busy text; any
                                // other cancel applies edits like a done button.
                                if (DidlTypes.isActionItem(cancel.getUpnpClass())
                                        && !TextUtils.isEmpty(cancel.getObjectId())) {

                                    setControlBarState(true, DIDLUtils.getBusyText(cancel));
                                    sendBrowse(cancel, browseContext, 0);
                                } else {
                                    // treat this case as a done button
                                    applyEditsAndReload(cancel);
                                }
                            }
                        });
            } else {
                // the launching intent may ask for a done or cancel button on the right

                boolean forceDone = getActivity().getIntent().getBooleanExtra(
                        "param.forceDoneOnRight", false);
                // When the entry has no cancel element, intent extras may ask for a Done or Cancel
                // button on the right, used only if that slot is free.
                boolean forceCancel = getActivity().getIntent().getBooleanExtra(
                        "param.forceCancelOnRight", false);

                int text;

                View.OnClickListener handler;
                if (forceDone) {
                    if (!bar.isButtonVisible(ButtonSlot.RIGHT)) {
                        slot = ButtonSlot.RIGHT;
                        text = R.string.control_bar_done;
                        handler = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().finish();
                                }
                            }
                        };
                        bar.setButtonDrawable(slot, 0, 0, text, handler);
                    }
                } else if (forceCancel) {
                    if (!bar.isButtonVisible(ButtonSlot.RIGHT)) {
                        slot = ButtonSlot.RIGHT;
                        text = R.string.control_bar_cancel;
                        handler = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().finish();
                                }
                            }
                        };
                        bar.setButtonDrawable(slot, 0, 0, text, handler);
                    }

                } else if (getActivity() instanceof ModalDialogActivity && getFragmentManager().getBackStackEntryCount() == 0) {
                    // Modal roots get Done on the free slot; if the right slot is taken, Cancel
                    // goes in the chosen slot. Both simply close the activity.
                    if (!bar.isButtonVisible(ButtonSlot.RIGHT)) {
                        text = R.string.control_bar_done;

                        handler = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().finish();
                                }
                            }
                        };
                    } else {
                        text = R.string.control_bar_cancel;

                        handler = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().finish();
                                }
                            }
                        };
                    }

                    bar.setButtonDrawable(slot, 0, 0, text, handler);
                }
            }

            // An accept or cancel element with an empty title hides its button.
            if (accept != null && TextUtils.isEmpty(accept.getTitle())) {
                bar.setButtonLabel(ButtonSlot.RIGHT, View.GONE, 0, "", null);
            }

            if (cancel != null && TextUtils.isEmpty(cancel.getTitle())) {
                bar.setButtonLabel(ButtonSlot.LEFT, View.GONE, 0, "", null);
            }
        }
    }
}

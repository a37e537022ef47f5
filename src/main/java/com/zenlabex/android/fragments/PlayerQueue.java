/*
 * Shows the selected zone's play queue as one list with two sections, the now-playing rows first
 * and the up-next rows after them, and lets music selections dragged from elsewhere be dropped
 * onto it. Drag broadcasts arrive through a receiver that resolves the pointer to a DropTarget
 * constant; each constant shows an overlay or auto-scrolls while the pointer is over it, cleans up
 * on exit, and commits on drop. Transport events record the current track, and the list scrolls to
 * it once the now-playing section has loaded. Two header containers mirror the first entries of
 * each section and double as scroll buttons. Taps on rows seek to a track or send a move request
 * to the zone.
 */
package com.zenlabex.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortItemView;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.fragments.MusicSelectionList.MusicSelectionDragAndDropIntent;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.AvTransportEvent;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryRequestBase;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.events.upnp.SeekRequest;
import com.zenlabex.android.service.events.upnp.TransportAction;
import com.zenlabex.android.service.request.ZoneRequest;
import com.zenlabex.android.service.notify.ContentEventRequest;
import com.zenlabex.android.ui.Player;
import com.zenlabex.android.ui.widgets.LibraryItemWithSpinner;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.ui.widgets.ProgressiveBrowseAdapter;
import com.zenlabex.android.ui.widgets.UpNextItem;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropReceiver;
import com.zenlabex.android.ui.widgets.library.LibraryListAdapter;
import com.zenlabex.android.ui.widgets.library.PlayerQueueItem;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.ImageLoadTarget;
import com.zenlabex.android.utils.IndexSet;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.NuvoTimeoutMonitor;
import com.zenlabex.android.utils.SeparatedListAdapter;
import com.zenlabex.android.utils.ToastUtils;
import com.zenlabex.android.utils.ViewUtils;
import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;
import java.util.List;

import us.bridanix.android.R;

/**
 * Builds on the library fragment, which supplies browsing, adapters and drag-sort; this class
 * overrides its hooks to fix the list to two sections and to turn off back and pop navigation.
 */
public class PlayerQueue extends LibraryFragment {

    /**
     * Filter on absolute adapter positions, used by computeVisibleRect to choose which visible
     * rows the overlay should cover.
     */
    private interface IndexPredicate {
        boolean accept(int index);
    }
    public final static String TAG = LogUtils.tagFor(PlayerQueue.class);

    public PlayerQueue()
    {
        // Roots the base fragment at the now-playing container object id.
        super(null, "/nuvo/nowPlaying", 0);
    }

    /**
     * Distance from the list's bottom, in dp until onActivityCreated converts it to pixels, within
     * which a drag counts as NowPlayingBottom.
     */
    public int nowPlayingEdgeThreshold = 100;
    /**
     * Distance from the list's top or bottom edge that starts auto-scrolling; it is also converted
     * from dp to pixels in onActivityCreated, so after that it holds pixels.
     */
    public int edgeThreshold = 50;

    /**
     * Header views bound by bindEntry; their tag holds the bound entry, and updateScrollButton
     * turns them into scroll buttons.
     */
    private View upNextContainer;
    private View nowPlayingContainer;

    /**
     * Current track index from the last matching transport event; reset to 0 on reload, and only
     * values above 0 trigger scrolling.
     */
    private int pendingScrollIndex = 0;
    /**
     * Obtained in onActivityCreated; drag overlays are added to it as separate windows, not as
     * children of the list.
     */
    private WindowManager windowManager;

    /**
     * Target under the pointer during a drag; Unkown between drags, and after every drop.
     */
    private DropTarget dropTarget = DropTarget.Unkown;
    /**
     * Absolute insertion position for UpNextItem; resolveDropTarget resets it to -1 each time and
     * only resolveUpNextTarget sets it again.
     */
    private int dropIndex = -1;

    /**
     * Overlay currently attached to the window manager, or null; at most one is shown because each
     * target's exit removes it before the next target's over handler adds one.
     */
    private ImageView dragView;
    /**
     * Shaded overlay stretched over a whole section; created once in onActivityCreated and reused.
     */
    private ImageView dragOverlay;
    /**
     * Thin insertion-line overlay shown between up-next rows; created once and reused.
     */
    private ImageView dragInsertOverlay;

    /**
     * Last pointer position reported at drag start; the auto-scroll runnables re-resolve the
     * target with it as rows move beneath it, and dropOnto clears it.
     */
    private Point dragPoint;

    /**
     * Bound to the looper of the thread that constructs the fragment; used for deferred scrolling
     * and the 100 ms auto-scroll loops.
     */
    private Handler handler = new Handler();

    /**
     * Index 0 records that the now-playing section has loaded and index 1 that up-next has;
     * reallocated by createAdapter so a new adapter waits for fresh responses.
     */
    private boolean[] loadedFlags;

    private int getDropIndex() {
        return dropIndex;
    }

    /**
     * Uses removeViewImmediate so the overlay leaves the window at once; nulling dragView makes
     * repeated calls no-ops, which lets every exit handler call this even when nothing is shown.
     */
    private void removeDragView() {
        if (dragView != null) {
            windowManager.removeViewImmediate(dragView);
            dragView = null;
        }
    }

    /**
     * Unions the screen bounds of the visible rows whose absolute position passes the predicate
     * (null accepts all), then clips to the list. Example: first visible position 3, eight
     * children, predicate index < 5: only children 0 and 1 (positions 3 and 4) are unioned. If no
     * row passes, the rect stays empty.
     */
    private Rect computeVisibleRect(IndexPredicate predicate) {
        Rect visibleBounds = new Rect();

        ListView list = getListView();
        Rect listBounds = ViewUtils.getScreenBounds(list);
        // Added to a child index to give its adapter position.
        int first = list.getFirstVisiblePosition();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (predicate == null || predicate.accept(first + i)) {
                Rect itemBounds = ViewUtils.getScreenBounds(list.getChildAt(i));
                visibleBounds.union(itemBounds);
            }
        }
        // Clips rows that are partly scrolled out so the overlay never reaches past the list.
        visibleBounds.intersect(listBounds);
        return visibleBounds;
    }

    /**
     * The order of tests sets priority: the two scroll edges come first so auto-scroll beats any
     * row target, then the band near the bottom that brings the up-next section into view, and
     * only then the row under the point. Example: edge threshold 100 px, list top at y=200, point
     * at y=250 gives TopEdge unless the list is already at the top. A point outside the list gives
     * Outside.
     */
    private DropTarget resolveDropTarget(Point pt) {
        DropTarget target = DropTarget.Outside;
        dropIndex = -1;

        ListView list = getListView();
        if (ViewUtils.containsPoint(list, pt))
        {
            // -1 means no row lies under the point, for example in the empty space below the last
            // row; it is left as -1 and not offset.
            int index = ViewUtils.indexOfChildAt(list, pt);
            if (index != -1)
            {
                index += list.getFirstVisiblePosition();
            }

            Rect screenBounds = ViewUtils.getScreenBounds(list);

            int topDistance = Math.abs(pt.y - screenBounds.top);
            int bottomDistance = Math.abs(pt.y - screenBounds.bottom);

            // Edge targets are skipped when the list cannot scroll further that way, so a point at
            // an edge falls through to the row tests.
            if (topDistance < edgeThreshold && !isListAtTop())
            {
                target = DropTarget.TopEdge;
            }
            else if (bottomDistance < edgeThreshold && !isListAtBottom())
            {
                target = DropTarget.BottomEdge;
            }
            else if (bottomDistance < nowPlayingEdgeThreshold && !isPastNowPlaying())
            {
                target = DropTarget.NowPlayingBottom;
            }
            else if (index >= 0)
            {
                // Rows before the first section size are now-playing rows. The boundary row itself
                // maps to plain UpNext, and later rows go on to resolveUpNextTarget.
                if (index >= getSectionAdapter().getFirstSectionSize())
                {
                    if (index != getSectionAdapter().getFirstSectionSize())
                    {
                        // Converts the absolute index back to a child index to fetch the row view
                        // under the point.
                        target = resolveUpNextTarget(list.getChildAt(index - list.getFirstVisiblePosition()), pt, index);
                    }
                    else
                    {
                        target = DropTarget.UpNext;
                    }
                }
                else
                {
                    target = DropTarget.NowPlaying;
                }
            }
            else
            {
                // A point inside the list but over no row counts as UpNext, so a drop there
                // appends to the queue.
                target = DropTarget.UpNext;
            }
        }
        return target;
    }

    /**
     * Rows only become insertion points in their right 70%; the left strip keeps the plain UpNext
     * target. Example: row from x=0 to 200 gives insetLeft 60; at pt.x=100, with the row top at
     * 400 and height 80, yMid is 440, so pt.y=450 turns index 20 into 21.
     */
    private DropTarget resolveUpNextTarget(View itemView, Point pt, int index) {
        DropTarget target = DropTarget.UpNext;

        Rect screenBounds = ViewUtils.getScreenBounds(itemView);

        // The item only becomes a drop target when pt.x lies beyond the left 30% of its width.
        int insetLeft = (int)(screenBounds.left + screenBounds.width() * 0.3);
        if (pt.x >= insetLeft)
        {
            // Adjust the drag index to account for the top half being before the item
            // and the bottom half being after the item.
            int yMid = screenBounds.top + screenBounds.height() / 2;
            if (pt.y >= yMid) index++;

            // The bottom half of the last row pushes the index to the adapter count, where there
            // is no row to insert before, so it falls back to UpNext, whose drop appends.
            if (index < getSectionAdapter().getCount())
            {
                target = DropTarget.UpNextItem;
                dropIndex = index;
            }
            else
            {
                target = DropTarget.UpNext;
            }
        }
        return target;
    }

    /**
     * Scrolls so that position is centred, by selecting position minus half the visible rows,
     * never below 0. With deferrable set it posts itself once with deferrable false, so it runs
     * after the current message, when visible positions reflect any adapter just attached.
     * Example: position 20, first 10, last 17 gives 8 visible rows and selection 16.
     */
    private void scrollToPosition(final int position, boolean force, boolean deferrable)
    {
        if (deferrable)
        {
            final boolean forced = force;
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            scrollToPosition(position, forced, false);
                        }
                    }
            );
            return;
        }

        final ListView list = getListView();

        // An empty list has nothing to select.
        if (list.getCount() == 0) return;

        if (position > 0)
        {
            int first = list.getFirstVisiblePosition();
            int last = list.getLastVisiblePosition();
            int visibleChildCount = 8;
            // Before layout, getLastVisiblePosition is invalid, so a guess of 8 rows is used for
            // centring.
            if (last != AbsListView.INVALID_POSITION) visibleChildCount = last - first + 1;

            // devide by 2 to center it
            int selection = Math.max(0, position - visibleChildCount / 2);

            String fs = "first=" + first;
            String ls = "last=" + last;
            String vcc = "visibleChildCount=" + visibleChildCount;
            String ss = "selection=" + selection;

            if (!force)
            {
                // Rows at the very first or last visible slot count as off-screen since they may
                // be partly hidden; with first 10 and last 17, positions 11 to 16 are left alone.
                if (position > last - 1 || position < first + 1)
                {
                    // An unforced scroll is dropped while up-next rows are on screen, so a track
                    // change does not yank the view away from rows the user scrolled to.
                    if (!isPastNowPlaying())
                    {
                        force = true;
                    }
                }
            }

            if (force)
            {
                list.setSelection(selection);
            }
        }
        else
        {
            // Positions of 0 or below always jump to the top, whether forced or not.
            list.setSelection(0);
        }
    }

    /**
     * Acts only when the target or the insertion index changes, so moving within the same row half
     * does not rebuild the overlay. The old target exits before the new one enters, freeing the
     * single overlay slot. The intent is null when the auto-scroll runnables call this.
     */
    private void updateDropTarget(Point pt, MusicSelectionDragAndDropIntent intent) {
        int prevDropIndex = dropIndex;

        DropTarget newTarget = resolveDropTarget(pt);
        if (newTarget != dropTarget || prevDropIndex != dropIndex)
        {
            dropTarget.onDragExit(this, pt);
            dropTarget = newTarget;

            // Over handlers read the section adapter, so entering is skipped while it is absent;
            // the later exit is harmless because removeDragView tolerates a null view.
            if (getSectionAdapter() != null) dropTarget.onDragOver(this, pt);

            if (intent != null) intent.setDropHandled(false);
        }
    }

    /**
     * Adds the overlay as its own window at screen coordinates, matching
     * ViewUtils.getScreenBounds. The not-focusable and not-touchable flags leave input with the
     * views below so the drag continues, the translucent format keeps the drawable's alpha, and
     * windowAnimations 0 makes it appear and vanish at once.
     */
    private void showDragView(Rect bounds, ImageView overlay) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = bounds.left;
        lp.y = bounds.top;
        lp.width = bounds.width();
        lp.height = bounds.height();
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.windowAnimations = 0;

        windowManager.addView(overlay, lp);

        dragView = overlay;
    }

    /**
     * A null ScrollButton hides and disables the view (reloadContent uses this). INVISIBLE keeps
     * the container's layout space, and the click listener is attached only while the button is
     * visible.
     */
    private void updateScrollButton(View button, ScrollButton scrollButton) {
        if (scrollButton != null && scrollButton.isVisible(button))
        {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(scrollButton.getClickListener(button));
            button.setClickable(true);
        }
        else
        {
            button.setVisibility(View.INVISIBLE);
            button.setOnClickListener(null);
            button.setClickable(false);
        }
    }

    /**
     * Button on the now-playing container; shown only when the container holds a bound entry (its
     * tag) and the list has scrolled off row 0, and its click returns to row 0.
     */
    private ScrollButton topButton = new ScrollButton() {

        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ListView list = getListView();
                list.setSelection(0);
            }
        };

        @Override
        public boolean isVisible(View v)
        {
            return v != null && v.getTag() != null && getListView().getFirstVisiblePosition() > 0;
        }

        @Override
        public View.OnClickListener getClickListener(View v) {
            return clickListener;
        }
    };

    /**
     * Button on the up-next container; shown while the last visible row is still before the
     * first-section boundary, so the up-next rows lie below the view.
     */
    private ScrollButton bottomButton = new ScrollButton() {

        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ListView list = getListView();
                // Centres the last row before the boundary. Example: first section size 12 with 8
                // rows visible selects 12 - 1 - 4 = 7; an empty first section selects 0.
                int visibleChildCount = list.getLastVisiblePosition() - list.getFirstVisiblePosition() + 1;
                int selection;
                if (getSectionAdapter().getFirstSectionSize() > 0)
                {
                    selection = getSectionAdapter().getFirstSectionSize() - 1 - visibleChildCount / 2;
                }
                else
                {
                    selection = 0;
                }

                list.setSelection(selection);
            }
        };

        @Override
        public boolean isVisible(View v)
        {
            return v != null
                    && getSectionAdapter() != null
                    && getListView().getLastVisiblePosition() < getSectionAdapter().getFirstSectionSize();
        }

        @Override
        public View.OnClickListener getClickListener(View v) {
            return clickListener;
        }
    };

    /**
     * Reloads when the selected group becomes available, or when either registered action arrives
     * with no group id; a change that carries a non-empty id is not acted on here. Registered in
     * onActivityCreated and unregistered in onRelease.
     */
    private BroadcastReceiver groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String groupId = intent.getStringExtra("NuvoApplication.selectedGroupId");
            String.format("Selected group action \"%s\" with groupId=%s", action, groupId);

            if ("nuvo.selected_group.available".equals(action)
                    || TextUtils.isEmpty(groupId))
            {
                reloadContent();
            }
        }
    };

    /**
     * Receives drag broadcasts on the "MusicSelection_DragAndDrop" channel. onDragStarted records
     * the point and resolves the target, while shouldCancel is where the drop is committed; its
     * result is whether a target accepted the selection.
     */
    private DragAndDropReceiver<?> dragReceiver = new DragAndDropReceiver<MusicSelectionDragAndDropIntent>("MusicSelection_DragAndDrop") {
        @Override
        protected boolean shouldCancel(MusicSelectionDragAndDropIntent intent) {
            Point dragPoint = intent.getDragPoint();
            return dropOnto(dragPoint, intent);
        }

        @Override
        protected void onDragStarted(MusicSelectionDragAndDropIntent intent) {
            dragPoint = intent.getDragPoint();
            updateDropTarget(dragPoint, intent);
        }
    };

    /**
     * Moves the selection up one row per 100 ms tick while the list is not at the top. It reposts
     * before re-resolving the target so that, if the pointer's target is no longer TopEdge, the
     * exit handler's removeCallbacks cancels the tick just posted. dropOnto exits the target
     * before clearing dragPoint, so the loop never runs with a null point.
     */
    private Runnable scrollUpRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (!isListAtTop())
            {
                final ListView list = getListView();

                int newSelection = list.getFirstVisiblePosition();
                final int delta = 1;
                newSelection = newSelection > 0 ? newSelection - delta : newSelection;
                list.setSelection(newSelection);
            }
            handler.postDelayed(this, 100);
            updateDropTarget(dragPoint, null);
        }
    };

    /**
     * Moves down by selecting the row after the first visible one, unless the last visible row is
     * already the final row. Example: first 4, last 11, 30 rows gives selection 5. Like the upward
     * loop it reposts before re-resolving, so a target change stops it.
     */
    private Runnable scrollDownRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (!isListAtBottom())
            {
                final ListView list = getListView();

                int newSelection = list.getLastVisiblePosition();
                final int delta = 1;
                newSelection = newSelection < getListView().getCount() - 1 ? list.getFirstVisiblePosition() + delta : newSelection;
                list.setSelection(newSelection);
            }
            handler.postDelayed(this, 100);
            updateDropTarget(dragPoint, null);
        }
    };

    /**
     * Removing pending callbacks first keeps repeated over calls from stacking several loops; the
     * first step runs after 100 ms.
     */
    private void startScrollDown()
    {
        handler.removeCallbacks(scrollDownRunnable);
        handler.postDelayed(scrollDownRunnable, 100);
    }

    private void startScrollUp()
    {
        handler.removeCallbacks(scrollUpRunnable);
        handler.postDelayed(scrollUpRunnable, 100);
    }

    private void stopScrollDown()
    {
        handler.removeCallbacks(scrollDownRunnable);
    }

    private void stopScrollUp()
    {
        handler.removeCallbacks(scrollUpRunnable);
    }

    /**
     * Undoes both registrations made in onActivityCreated.
     */
    @Override
    protected void onRelease()
    {
        super.onRelease();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupReceiver);
        dragReceiver.unregister(getActivity());
    }

    /**
     * The application's selected zone; it may be a ZoneGroup, which applyResponse unwraps to its
     * master zone.
     */
    @Override
    public Zone getCurrentZone()
    {
        return NuvoApplication.getInstance().getSelectedZone();
    }

    @Override
    public void setupBackButton()
    {
    }

    /**
     * Never consumes the back press.
     */
    public boolean onBackPressed()
    {
        return false;
    }

    @Override
    protected boolean hasEditableEntry()
    {
        return true;
    }

    @Override
    protected boolean isHeaderEnabled()
    {
        return false;
    }

    /**
     * Builds the two sections in a fixed order, now playing first and up next second, sharing one
     * browse callback. Other code relies on that order: getFirstSectionSize marks the boundary,
     * and getSections().get(1) or case 1 refers to up next. loadedFlags is reset here because a
     * new adapter has loaded nothing yet.
     */
    @Override
    protected SeparatedListAdapter createAdapter()
    {
        SeparatedListAdapter sectionAdapter = createSectionAdapter(getActivity());
        LibraryFragment.BrowseCallback callback = new LibraryFragment.BrowseCallback();

        loadedFlags = new boolean[2];

        ProgressiveBrowseAdapter nowPlayingAdapter = new LibraryListAdapter(getActivity(), null, new QueryResponseEntry("/nuvo/nowPlaying", "", "object.container"), callback)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                QueryResponseEntry item = getItem(position);
                // A recycled view is reused only if it is already the right row class; new rows
                // ask getCurrentZone when their menu needs a zone, so they follow zone changes.
                PlayerQueueItem view = (convertView instanceof PlayerQueueItem) ? (PlayerQueueItem) convertView
                        : new PlayerQueueItem(getActivity())
                        {
                            @Override
                            protected Zone getZoneForMenu()
                            {
                                return getCurrentZone();
                            }

                        };

                bindView(view, item, position);
                return view;
            }

            @Override
            protected boolean isEditMode()
            {
                // Always false here, since supportsInlineEditFlag returns false.
                return supportsInlineEditFlag();
            }
        };
        nowPlayingAdapter.setLibraryListener(LibraryListAdapter.ItemViewType.HEADER_NOW_PLAYING);

        ProgressiveBrowseAdapter upNextAdapter = new LibraryListAdapter(getActivity(), null, new QueryResponseEntry("/nuvo/upNext", "", "object.container"), callback)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                QueryResponseEntry item = getItem(position);

                UpNextItem view = (convertView instanceof UpNextItem) ? (UpNextItem) convertView
                        : new UpNextItem(getActivity())
                        {
                            @Override
                            protected Zone getZoneForMenu()
                            {
                                return getCurrentZone();
                            }
                        };

                bindView(view, item, position);
                return view;
            }

            @Override
            protected boolean isEditMode()
            {
                return supportsInlineEditFlag();
            }
        };
        upNextAdapter.setLibraryListener(LibraryListAdapter.ItemViewType.HEADER_UP_NEXT);

        sectionAdapter.addSection(nowPlayingAdapter);
        sectionAdapter.addSection(upNextAdapter);

        return sectionAdapter;
    }

    @Override
    protected int getDragInitMode()
    {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.player_queue_fragment;
    }


    /**
     * Adds the row just above the base visible range. Example: a range starting at 5 also gains 4;
     * a range starting at 0 gains nothing.
     */
    @Override
    protected IndexSet createVisibleRange()
    {
        IndexSet range = super.createVisibleRange();

        int first = range.getMin();
        if (first > 0) range.add(first - 1);

        return range;
    }

    @Override
    protected void popNavigation()
    {
    }

    /**
     * Clears the pending track so a stale index is not applied to fresh content, and hides both
     * header buttons until scrolling or binding re-evaluates them.
     */
    @Override
    protected void reloadContent()
    {
        pendingScrollIndex = 0;

        super.reloadContent();
        updateScrollButton(upNextContainer, null);
        updateScrollButton(nowPlayingContainer, null);
    }

    @Override
    public boolean supportsInlineEditFlag()
    {
        return false;
    }

    @Override
    protected Rect getPadding(QueryResponseEntry item)
    {
        // Every entry gets zero padding.
        return new Rect(0, 0, 0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Header containers from the layout; bindEntry and the scroll buttons work on them.
        upNextContainer = view.findViewById(R.id.up_next_container);
        nowPlayingContainer = view.findViewById(R.id.now_playing_container);

        NuvoApplication.getInstance().isTablet();

        return view;
    }

    /**
     * Button visibility depends on the first and last visible positions, so it is re-evaluated on
     * every scroll.
     */
    @Override
    protected void onListScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        super.onListScroll(firstVisibleItem, visibleItemCount, totalItemCount);

        updateScrollButton(upNextContainer, bottomButton);
        updateScrollButton(nowPlayingContainer, topButton);
    }

    @Override
    public void setListAdapter(ListAdapter adapter)
    {
        super.setListAdapter(adapter);

        // If the now-playing section loaded before this adapter was attached, the pending track
        // scroll is posted so it runs once the new adapter is in place.
        if (adapter != null && loadedFlags[0] && pendingScrollIndex > 0)
        {
            scrollToPosition(pendingScrollIndex, true, true);
        }
    }

    /**
     * Transport events for the selected zone that carry a current track update pendingScrollIndex.
     * The scroll is unforced and only happens once now playing has loaded; before that,
     * applyResponse picks up the stored index. Example: track 7 while rows 0 to 5 are visible
     * triggers a scroll.
     */
    @Override
    public void onEvent(Event event)
    {
        super.onEvent(event);

        if (event instanceof AvTransportEvent)
        {
            AvTransportEvent avEvent = (AvTransportEvent) event;
            boolean eventIsForThisZone = avEvent.matchesZone(getCurrentZone());

            if (eventIsForThisZone && avEvent.hasCurrentTrack())
            {
                pendingScrollIndex = avEvent.getCurrentTrack();

                if (loadedFlags[0] && pendingScrollIndex > 0)
                {
                    scrollToPosition(pendingScrollIndex, false, false);
                }
            }
        }
    }

    /**
     * Load flags are set only when the selected zone is a group and the response's request zone id
     * equals its master zone's id; for a zone that is not a group, no flag is set here. The object
     * id of the original request picks the flag.
     */
    @Override
    protected void applyResponse(BrowseResponse response)
    {
        super.applyResponse(response);

        Zone zone = getCurrentZone();
        if (zone instanceof ZoneGroup)
        {
            zone = ((ZoneGroup) zone).getMasterZone();

            Bundle args = response.getOriginalRequestBundle();
            String zoneId = ZoneRequest.udnFromBundle(args);

            if (zone != null && !TextUtils.isEmpty(zoneId) && zoneId.equals(zone.getId()))
            {
                String objectId = QueryRequestBase.readObjectId(args);

                if ("/nuvo/nowPlaying".equals(objectId))
                {
                    // The false check confines the forced scroll to the first now-playing load
                    // after adapter creation, so later responses for the same section do not jump
                    // the list.
                    if (loadedFlags[0] == false && getSectionAdapter() != null && pendingScrollIndex > 0)
                    {
                        scrollToPosition(pendingScrollIndex, true, true);
                    }

                    loadedFlags[0] = true;
                }
                else if ("/nuvo/upNext".equals(objectId))
                {
                    loadedFlags[1] = true;
                }
            }
        }
    }

    /**
     * Row changes in the second section (up next) push its new count to the volume fragment;
     * changes in the first section, or in an adapter not in the list (indexOf -1), fall through.
     */
    @Override
    protected void applyUpdateEvent(ContentEventRequest event, ProgressiveBrowseAdapter adapter, SeparatedListAdapter sectionedAdapter)
    {
        super.applyUpdateEvent(event, adapter, sectionedAdapter);

        if (event.hasRowChange())
        {
            int index = sectionedAdapter.getSections().indexOf(adapter);
            switch (index)
            {
                case 1:
                    updatePlayerVolumeQueueCount(adapter);
                    break;
                default:
            }
        }
    }

    @Override
    public boolean shouldShow(ListState listState) {
        // Every list state except the error state is shown.
        return listState != ListState.ERROR_STATE;
    }

    /**
     * Reads the zone's transport actions when the listener is requested, not on each click, and
     * installs the custom listener only if seeking by track number is supported. Example with
     * first section size 10: tapping 15 moves that item with offset 5, tapping 3 seeks to track 3,
     * tapping 10 seeks to track 10, and tapping 0 does nothing.
     */
    @Override
    protected AdapterView.OnItemClickListener getItemClickListener(final SeparatedListAdapter adapter)
    {
        String transportActionsKey = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "CurrentTransportActions");
        String transportActions = getCurrentZone() != null ? getCurrentZone().getProperties().getString(transportActionsKey) : "";
        boolean supportsSeekTrackNr = TransportAction.containsAction(transportActions, TransportAction.X_NUVO_SeekTrackNr);
        if (supportsSeekTrackNr)
        {
            return new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (position > adapter.getFirstSectionSize())
                    {
                        moveItem(adapter, view, position);
                    }
                    else if (position > 0)
                    {
                        selectTrack(position);
                    }
                }
            };
        }
        else return super.getItemClickListener(adapter);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The overlay views and thresholds are prepared here because they need the activity and
        // its resources.
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        dragOverlay = new ImageView(getActivity());
        dragOverlay.setImageResource(R.drawable.drag_overlay);
        dragOverlay.setScaleType(ImageView.ScaleType.FIT_XY);

        dragInsertOverlay = new ImageView(getActivity());
        dragInsertOverlay.setImageResource(R.drawable.drag_insert_overlay);
        dragInsertOverlay.setScaleType(ImageView.ScaleType.FIT_XY);

        Resources res = getResources();
        // Overwrites the dp values with pixels; for example, 50 dp at density 3.0 becomes 150 px.
        edgeThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, edgeThreshold, res.getDisplayMetrics());
        nowPlayingEdgeThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nowPlayingEdgeThreshold, res.getDisplayMetrics());

        IntentFilter filter = new IntentFilter();
        filter.addAction("nuvo.selected_group.changed");
        filter.addAction("nuvo.selected_group.available");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupReceiver, filter);
        dragReceiver.register(getActivity());
    }

    // Drop targets have 3 methods
    // 1. onDragOver can scroll the list or show an overlay
    // 2. onDrop can commmit the change
    // 3. onDragExit will hide overlays
    private static enum DropTarget
    {
        /**
         * Auto-scrolls up while the pointer is on the top edge; a drop here is refused.
         */
        TopEdge
            {
                @Override
                public void onDragOver(PlayerQueue fragment, Point pt)
                {
                    fragment.startScrollUp();
                }

                @Override
                public void onDragExit(PlayerQueue fragment, Point pt)
                {
                    fragment.stopScrollUp();
                }

                @Override
                public boolean onDrop(PlayerQueue fragment, Point pt, MusicSelectionDragAndDropIntent intent, Zone zone)
                {
                    return false;
                }

            },

        /**
         * Auto-scrolls down while the pointer is on the bottom edge; a drop here is refused.
         */
        BottomEdge
                {
                    @Override
                    public void onDragOver(PlayerQueue fragment, Point pt)
                    {
                        fragment.startScrollDown();
                    }

                    @Override
                    public void onDragExit(PlayerQueue fragment, Point pt)
                    {
                        fragment.stopScrollDown();
                    }


                    @Override
                    public boolean onDrop(PlayerQueue fragment, Point pt, MusicSelectionDragAndDropIntent intent, Zone zone)
                    {
                        return false;
                    }
                },

        /**
         * Covers the visible now-playing rows with the shaded overlay; a drop hands the selection
         * to the zone through the intent instead of inserting it into up next.
         */
        NowPlaying
                {
                    @Override
                    public void onDragOver(PlayerQueue fragment, Point pt)
                    {
                        fragment.showNowPlayingOverlay();
                    }

                    @Override
                    public boolean onDrop(PlayerQueue fragment, Point pt, MusicSelectionDragAndDropIntent intent, Zone zone)
                    {
                        intent.sendToZone(zone);
                        return true;
                    }

                    @Override
                    public void onDragExit(PlayerQueue fragment, Point pt)
                    {
                        fragment.removeDragView();
                    }
                },

        /**
         * Jumps the list so the first-section boundary row is selected, which brings up-next rows
         * into view and usually makes the next resolve choose another target; it shows no overlay,
         * so exit has nothing to remove.
         */
        NowPlayingBottom
                {
                    @Override
                    public void onDragOver(PlayerQueue fragment, Point pt)
                    {
                        fragment.getListView().setSelection(fragment.getSectionAdapter().getFirstSectionSize());
                    }

                    @Override
                    public boolean onDrop(PlayerQueue fragment, Point pt, MusicSelectionDragAndDropIntent intent, Zone zone)
                    {
                        return false;
                    }

                    @Override
                    public void onDragExit(PlayerQueue fragment, Point pt)
                    {
                    }
                },
        /**
         * Covers the up-next area with the shaded overlay. A drop inserts with index -1 under the
         * up-next id and scrolls to the count taken before the insert, which is the end of the
         * list.
         */
        UpNext
                {
                    @Override
                    public void onDragOver(PlayerQueue fragment, Point pt)
                    {
                        fragment.showUpNextDragOverlay();
                    }

                    @Override
                    public boolean onDrop(PlayerQueue fragment, Point pt, MusicSelectionDragAndDropIntent intent, Zone zone)
                    {
                        int position = fragment.getSectionAdapter().getCount();
                        QueryResponseEntry entry = intent.getDraggedEntry();
                        fragment.getSectionAdapter().insertItem(fragment, -1, "/nuvo/upNext", entry, zone);
                        fragment.scrollToPosition(position, true, false);
                        return true;
                    }

                    @Override
                    public void onDragExit(PlayerQueue fragment, Point pt)
                    {
                        fragment.removeDragView();
                    }
                },

        /**
         * Shows the insertion line at dropIndex; a drop inserts the entry at that index and
         * force-scrolls there.
         */
        UpNextItem
                {
                    @Override
                    public void onDragOver(PlayerQueue fragment, Point pt)
                    {
                        fragment.showUpNextInsertMarker();
                    }

                    @Override
                    public boolean onDrop(PlayerQueue fragment, Point pt, MusicSelectionDragAndDropIntent intent, Zone zone)
                    {
                        int index = fragment.getDropIndex();

                        QueryResponseEntry entry = intent.getDraggedEntry();
                        fragment.getSectionAdapter().insertItem(fragment, index, "/nuvo/upNext", entry, zone);

                        fragment.scrollToPosition(index, true, false);

                        return true;
                    }

                    @Override
                    public void onDragExit(PlayerQueue fragment, Point pt)
                    {
                        fragment.removeDragView();
                    }
                },

        /**
         * Pointer outside the list: nothing is shown and a drop is refused.
         */
        Outside
                {
                    @Override
                    public void onDragOver(PlayerQueue fragment, Point pt)
                    {

                    }

                    @Override
                    public boolean onDrop(PlayerQueue fragment, Point pt, MusicSelectionDragAndDropIntent intent, Zone zone)
                    {
                        return false;
                    }

                    @Override
                    public void onDragExit(PlayerQueue fragment, Point pt)
                    {

                    }
                },
        /**
         * Idle state before any drag and after every drop; all three handlers do nothing.
         */
        Unkown
                {
                    @Override
                    public void onDragOver(PlayerQueue fragment, Point pt)
                    {

                    }

                    @Override
                    public boolean onDrop(PlayerQueue fragment, Point pt, MusicSelectionDragAndDropIntent intent, Zone zone)
                    {
                        return false;
                    }

                    @Override
                    public void onDragExit(PlayerQueue fragment, Point pt)
                    {

                    }
                }
        ;

        public abstract void onDragOver(PlayerQueue fragment, Point pt);
        /**
         * Returns true only when the target accepted the selection; dropOnto passes this back to
         * the receiver.
         */
        public abstract boolean onDrop(PlayerQueue fragment, Point pt, MusicSelectionDragAndDropIntent intent, Zone zone);
        public abstract void onDragExit(PlayerQueue fragment, Point pt);
    }

    /**
     * The predicate keeps rows before the first-section boundary.
     */
    private void showNowPlayingOverlay()
    {
        final int nowPlayingMax = getSectionAdapter().getFirstSectionSize();

        Rect nowPlayingBounds = computeVisibleRect(new IndexPredicate()
        {
            @Override
            public boolean accept(int index)
            {
                return index < nowPlayingMax;
            }
        });
        showDragView(nowPlayingBounds, dragOverlay);
    }

    /**
     * Keeps rows from the boundary on, then stretches the bottom to the fragment's bottom so the
     * empty space below the last row, which resolves to UpNext, is covered too.
     */
    private void showUpNextDragOverlay()
    {
        final int upNextMin = getSectionAdapter().getFirstSectionSize();

        Rect upNextBounds = computeVisibleRect(new IndexPredicate()
        {
            @Override
            public boolean accept(int index)
            {
                return index >= upNextMin;
            }
        });
        upNextBounds.bottom = ViewUtils.getScreenBounds(getView()).bottom;
        showDragView(upNextBounds, dragOverlay);
    }

    private void showUpNextInsertMarker()
    {
        // Converts the absolute insertion index into a child index to reach the row on screen.
        int dropIndex = getDropIndex() - getListView().getFirstVisiblePosition();
        View dropItem = getListView().getChildAt(dropIndex);

        Rect dropBounds = ViewUtils.getScreenBounds(dropItem);

        // Produces a 4-pixel bar starting 2 pixels above the row's top, straddling the gap between
        // rows; a row top of 500 gives 498 to 502.
        int padding = 2;
        int alpha = 4;
        dropBounds.top -= padding;
        dropBounds.bottom = dropBounds.top + alpha;

        showDragView(dropBounds, dragInsertOverlay);
    }

    /**
     * Binds adapter item 0 to the now-playing container and refreshes its top button.
     */
    private void bindNowPlaying(SeparatedListAdapter sectionAdapter)
    {
        QueryResponseEntry nowPlayingEntry = (QueryResponseEntry) sectionAdapter.getItem(0);

        if (nowPlayingContainer != null)
        {
            bindEntry(nowPlayingContainer, nowPlayingEntry);
            updateScrollButton(nowPlayingContainer, topButton);
        }
    }

    private void bindUpNext(SeparatedListAdapter sectionAdapter)
    {
        QueryResponseEntry upNextEntry = null;

        // Reads the item one past the first-section boundary; with a boundary of 5 it needs at
        // least 7 items, and otherwise null is bound, which hides the texts and shows the default
        // art.
        int upNextIndex = getSectionAdapter().getFirstSectionSize() + 1;
        if (upNextIndex < sectionAdapter.getCount())
        {
            upNextEntry = (QueryResponseEntry) sectionAdapter.getItem(upNextIndex);
        }

        if (upNextContainer != null)
        {
            bindEntry(upNextContainer, upNextEntry);
            updateScrollButton(upNextContainer, bottomButton);
        }
    }

    /**
     * Always makes the container visible, even for a null item, and stores the item as its tag,
     * which the top button's visibility check reads. Empty titles and descriptions hide their
     * views.
     */
    private void bindEntry(View container, QueryResponseEntry item)
    {
        if (container != null)
        {
            container.setTag(item);

            TextView title = (TextView)container.findViewById(R.id.title);
            TextView description = (TextView)container.findViewById(R.id.description);
            ImageView icon = (ImageView)container.findViewById(R.id.image);

            container.setVisibility(View.VISIBLE);

            if (title != null)
            {
                String name = item != null ? item.getTitle() : null;

                if (!TextUtils.isEmpty(name))
                {
                    title.setText(name);
                    title.setVisibility(View.VISIBLE);
                }
                else
                {
                    title.setVisibility(View.GONE);
                }
            }

            if (description != null)
            {
                String desc = item != null ? item.getDescription() : null;

                if (!TextUtils.isEmpty(desc))
                {
                    description.setText(desc);
                    description.setVisibility(View.VISIBLE);
                }
                else
                {
                    description.setVisibility(View.GONE);
                }
            }
            String iconUrl = item != null ? item.getIconUri() : null;

            if (icon != null)
            {
                final ImageView imageView = icon;

                int resId = R.drawable.default_album_art_small;

                // Skin keys map to bundled resources. HTTP URLs load asynchronously and return
                // early so the default resource does not overwrite the loaded image; anything else
                // gets the default art.
                if (SkinIconMap.isSkinKey(iconUrl))
                {
                    resId = NuvoApplication.getSkinIconMap().getIconId(iconUrl);
                }
                else if (SkinIconMap.isHttpUrl(iconUrl))
                {
                    // The view keeps its previous image until the load finishes; a null bitmap
                    // falls back to the default art.
                    new ImageLoadTarget(imageView, iconUrl,
                            getResources().getDimensionPixelSize(R.dimen.library_item_thumb_width), getResources().getDimensionPixelSize(R.dimen.library_item_thumb_height))
                    {
                        @Override
                        protected void onLoadFinished()
                        {
                        }

                        @Override
                        protected void onBitmapLoaded(Bitmap bitmap)
                        {
                            if (imageView != null)
                            {
                                if (bitmap != null)
                                {
                                    imageView.setImageBitmap(bitmap);
                                }
                                else {
                                    imageView.setImageResource(R.drawable.default_album_art_small);
                                }
                            }
                        }
                    }.load();

                    return;
                }

                imageView.setImageResource(resId);
            }
        }
    }

    /**
     * True only when row 0 is the first visible row and its top sits exactly at 0; a partly
     * scrolled first row counts as not at the top.
     */
    private boolean isListAtTop()
    {
        boolean listAtTop = false;
        final ListView list = getListView();
        if ( list.getFirstVisiblePosition() == 0) {
            final View topChild = list.getChildAt(0);
            listAtTop = topChild.getTop() == 0;
        }
        return listAtTop;
    }

    /**
     * True only when the final row is visible and its bottom lies within the list's height.
     */
    private boolean isListAtBottom()
    {
        boolean listAtBottom = false;
        final ListView list = getListView();
        final int lastVisibleItem = list.getLastVisiblePosition();
        if (lastVisibleItem == getSectionAdapter().getCount() - 1) {
            final int lastItemBottom = list.getChildAt(lastVisibleItem - list.getFirstVisiblePosition()).getBottom();
            listAtBottom = lastItemBottom <= list.getHeight();
        }
        return listAtBottom;
    }

    /**
     * True once the last visible row reaches the first-section boundary; without an adapter it
     * reports false.
     */
    private boolean isPastNowPlaying()
    {
        final ListView list = getListView();

        int lastVisisbleIndex  = list.getLastVisiblePosition();
        SeparatedListAdapter sectionAdapter = getSectionAdapter();
        if (sectionAdapter == null) return false;

        return lastVisisbleIndex >= sectionAdapter.getFirstSectionSize();
    }

    /**
     * Exits the current target first, which removes any overlay and stops auto-scroll, then drops
     * onto the target resolved during the drag; the release point is not re-resolved.
     */
    private boolean dropOnto(Point pt, MusicSelectionDragAndDropIntent intent)
    {
        dropTarget.onDragExit(this, pt);
        return dropOnto(pt, dropTarget, intent);
    }

    /**
     * Drops only if the point lies inside the fragment's view and an adapter exists. It always
     * resets to Unkown and clears dragPoint, dropped or not, so the next drag starts fresh.
     */
    private boolean dropOnto(Point pt, DropTarget target, MusicSelectionDragAndDropIntent intent)
    {
        boolean dropped = false;
        if (ViewUtils.containsPoint(getView(), pt) && getSectionAdapter() != null)
        {
            Zone zone = getCurrentZone();
            dropped = target.onDrop(this, pt, intent, zone);
        }
        dropTarget = DropTarget.Unkown;
        dragPoint = null;
        return dropped;
    }

    /**
     * Needs a complete zone, otherwise it shows an offline toast. It then sends a seek by track
     * number, using the tapped list position as the number.
     */
    private void selectTrack(int index)
    {
        Zone zone = getCurrentZone();
        if (!Zone.isComplete(zone))
        {
            ToastUtils.showToast(getActivity(), R.string.zone_offline_error, Toast.LENGTH_LONG);
            return;
        }

        AvTransportService service = zone.getStatus();
        NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();
        final Request request = hub.getRequestFactory().seekRequest(service.zoneId, service.state, SeekRequest.SeekUnit.TRACK_NR, index);
        hub.sendRequest(request);
    }

    /**
     * Needs a complete zone. It pairs the entry at the first-section boundary with the tapped
     * entry and sends their URIs and metadata with the offset between them; for example, boundary
     * 10 and index 13 give toPosition 3.
     */
    private void moveItem(SeparatedListAdapter sectionAdapter, View view, int index)
    {
        Zone zone = getCurrentZone();
        if (!Zone.isComplete(zone))
        {
            ToastUtils.showToast(getActivity(), R.string.zone_offline_error, Toast.LENGTH_LONG);
            return;
        }

        NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();

        QueryResponseEntry movedItem = (QueryResponseEntry) sectionAdapter.getItem(index);
        QueryResponseEntry currentTrack = (QueryResponseEntry) sectionAdapter.getItem(sectionAdapter.getFirstSectionSize());
        final int toPosition = index - sectionAdapter.getFirstSectionSize();

        // The timeout monitor is keyed by the moved item's URI and registered both
        // application-wide and on the row's spinner, so the row can track the pending request.
        NuvoTimeoutMonitor monitor = new NuvoTimeoutMonitor(movedItem.getResourceUri());
        NuvoApplication.setTimeoutMonitor(monitor);

        // Drag-sort rows wrap the real item view, so the first child is unwrapped to reach it.
        if (view instanceof DragSortItemView)
        {
            DragSortItemView dragSortItemView = (DragSortItemView) view;

            if (dragSortItemView.getChildCount() > 0)
            {
                view = dragSortItemView.getChildAt(0);
            }
        }

        if (view instanceof LibraryItemWithSpinner)
        {
            ((LibraryItemWithSpinner)view).setTimeoutMonitor(monitor);
        }

        ServiceClient.ResponseCallback callback = new ServiceClient.ResponseCallback()
        {
            @Override
            public void onError()
            {
            }

            @Override
            public void onResponse(Response response)
            {
                // Responses reach the monitor only while the activity is alive and not finishing.
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    monitor.onServiceEvent(response);
                }
            }
        };

        AvTransportService service = zone.getStatus();
        final Request request = hub.getRequestFactory().setPlayUriExtendedRequest(
                service.zoneId,
                service.state,
                currentTrack.getResourceUri(),
                currentTrack.getDidlXml(),
                movedItem.getResourceUri(),
                movedItem.getDidlXml(), toPosition);

        hub.addCallback(request, callback);
        hub.sendRequest(request);
    }

    private void updatePlayerVolumeQueueCount(ListAdapter adapter)
    {

        // Only when hosted by the Player activity; it finds the volume fragment by container id
        // and sets the count of the given adapter, which callers pass as the up-next section.
        if (getActivity() instanceof Player)
        {
            PlayerVolumeFragment volumeFragment = (PlayerVolumeFragment) ((Player) getActivity()).getSupportFragmentManager().findFragmentById(R.id.player_volume_container);

            volumeFragment.setQueueCount(adapter.getCount());
        }
    }

    /**
     * A long click on the control bar's right side fetches up next from the zone and compares its
     * count and titles, position by position, with the local adapter, showing the mismatches or a
     * match message. Example: 5 local and 6 remote items report both counts, then compare the
     * first 5 titles.
     */
    private void setupBarLongClick(final ProgressiveBrowseAdapter adapter)
    {
        ControlBar bar = getControlBar();
        if (bar == null) return;

        bar.setRightLongClickListener(
            new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    NuvoApplication app = NuvoApplication.getInstance();
                    NuvoServiceClient hub = app.getServiceHub();
                    Zone zone = getCurrentZone();

                    final Request request = hub.getRequestFactory().createBrowseRequest(zone.getConfig().zoneId,
                            "/nuvo/upNext", 0, 0, true, new BrowseContext("/nuvo/upNext"));
                    hub.addCallback(request, new ServiceClient.ResponseCallback()
                    {
                        @Override
                        public void onError()
                        {

                        }

                        @Override
                        public void onResponse(Response response)
                        {
                            if (response instanceof BrowseResponse)
                            {
                                BrowseResponse browseResponse = (BrowseResponse) response;
                                Cursor c = browseResponse.queryCursor(NuvoApplication.getInstance());

                                List<QueryResponseEntry> responseEntries = new ArrayList<QueryResponseEntry>();

                                if (c != null)
                                {
                                    if (c.moveToFirst())
                                    {
                                        do {
                                            responseEntries.add(new QueryResponseEntry(c));
                                        } while (c.moveToNext());
                                    }
                                    // The cursor is closed once its rows are copied into entries.
                                    c.close();
                                }

                                boolean fail = adapter.getCount() != responseEntries.size();
                                int max = Math.min(adapter.getCount(), responseEntries.size());
                                String failReason = "Content doesn't match at position: \n";
                                if (fail)
                                {
                                    failReason = "Controller count: " + adapter.getCount() + " Zone count: " + responseEntries.size() + "\n" + failReason;
                                }
                                for (int i = 0; i < max; i++)
                                {
                                    QueryResponseEntry l = adapter.getItem(i);
                                    QueryResponseEntry r = responseEntries.get(i);

                                    if (!TextUtils.equals(l.getTitle(), r.getTitle()))
                                    {
                                        failReason += i + ": Controller Item: " + l.getTitle() + " Zone item: " + r.getTitle() + "\n";
                                        fail = true;
                                    }
                                }

                                if (fail)
                                {
                                    AlertDialogUtils.showAlertDialog(getActivity(), NuvoAlertDialogBuilder.DialogKind.ERROR, failReason);
                                }
                                else
                                {
                                    AlertDialogUtils.showAlertDialog(getActivity(), NuvoAlertDialogBuilder.DialogKind.ERROR, "Content matches, is Ok");
                                }

                            }
                            else if (response instanceof ErrorEvent)
                            {
                                // error responses are ignored
                            }
                        }
                    });
                    hub.sendRequest(request);

                    return true;
                }
            }
        );
    }

    @Override
    protected void setupDragSort(SeparatedListAdapter sectionAdapter)
    {
        // After the base drag-sort setup it binds both header containers, adds the content check
        // outside release mode, and pushes the up-next count.
        super.setupDragSort(sectionAdapter);

        bindUpNext(sectionAdapter);
        bindNowPlaying(sectionAdapter);

        // Verification that zone content is properly represented in the controller
        if (!NuvoApplication.getInstance().isReleaseMode())
        {
            setupBarLongClick(sectionAdapter.getSections().get(1));
        }

        updatePlayerVolumeQueueCount((ListAdapter) sectionAdapter.getSections().get(1));
    }

    /**
     * Decides when a header container acts as a scroll button and what its click does;
     * updateScrollButton applies the result.
     */
    private interface ScrollButton
    {
        boolean isVisible(View v);
        View.OnClickListener getClickListener(View v);
    }
}

/*
 * A library fragment that lists UPnP browse entries and, on tablets, lets the user drag a
 * translucent copy of an entry across the screen. A touch listener on the MusicSelectionLayout
 * root sends down, move, up and cancel events to startDragging, doDragging and endDragging. These
 * three methods share the dragView field as the marker of an active drag. At each step
 * dispatchDrag packs the entry, its container, its list index and a play-as-track flag into a
 * MusicSelectionDragAndDropIntent for dragAndDropSource, and that intent's sendToZone turns those
 * extras into a play request for a zone. The fragment also sets up the control bar for each device
 * type and refuses to pop the music selection top level.
 */
package com.zenlabex.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortItemView;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.navigation.Draggable;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.DashboardActivity;
import com.zenlabex.android.ui.Player;
import com.zenlabex.android.ui.SettingsActivity;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropSource;
import com.zenlabex.android.ui.widgets.library.DragView;
import com.zenlabex.android.ui.widgets.library.LibraryListView;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.DidlTypes;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.NuvoTimeoutMonitor;
import com.zenlabex.android.utils.ViewUtils;
import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;

import java.io.Serializable;

import us.bridanix.android.R;

/**
 * MusicSelectionList is a fragment that lists UPnP media entries for selection.
 * On tablets its entries can be dragged onto zones.
 */
public class MusicSelectionList extends LibraryFragment {
    /**
     * Tag checked before the drag methods build their debug messages.
     */
    private static final String LOG_TAG = LogUtils.tagFor(MusicSelectionList.class);

    /**
     * Floating view shown during a drag; it is non-null from a successful startDragging until
     * endDragging, and the touch listener uses it to choose between starting and continuing a
     * drag.
     */
    private DragView dragView;

    public MusicSelectionList() {
    }

    /**
     * Both argument constructors pass the browse context, the container (as an entry or by id) and
     * the list position to LibraryFragment.
     */
    public MusicSelectionList(BrowseContext browseContext, QueryResponseEntry containerEntry, int firstVisiblePosition) {
        super(browseContext, containerEntry, firstVisiblePosition);
    }

    public MusicSelectionList(BrowseContext browseContext, String newContainerId, int firstVisiblePosition) {
        super(browseContext, newContainerId, firstVisiblePosition);
    }

    /**
     * Position a WindowManager.LayoutParams for this view using the supplied touch location.
     *
     * @param view The view for which to configure LayoutParams.
     * @param params The LayoutParams to update.
     * @param location The touch location.
     */
    private void positionWindow(View view, WindowManager.LayoutParams params, Point location) {
        params.x = location.x;
        params.y = location.y;
        // Centres the view horizontally on the touch point and puts the point three quarters of
        // the way down it; a 200x80 view touched at (500,300) gets its window origin at (400,240).
        params.x -= view.getMeasuredWidth() / 2;
        params.y -= 3 * view.getMeasuredHeight() / 4;
    }

    /**
     * On tablets only visibility changes; on phones a form container leaves the bar untouched,
     * otherwise two right-hand buttons are installed, each bound to the given activity.
     */
    public static void configureControlBar(ControlBar bar, QueryResponseEntry containerEntry, final FragmentActivity activity) {
        // On tablets only the visibility of the bar is set.
        if (NuvoApplication.getInstance().isTablet()) {
            boolean show = shouldShowBar(containerEntry, activity);
            
            bar.getView().setVisibility(show ? View.VISIBLE : View.GONE);        
        } else {        
            // Phones show home (or settings) and now-playing buttons instead.
            if (!DidlTypes.isFormContainer(containerEntry.getUpnpClass())) {
                // A Lyriq build without a Lyriq connection offers the settings screen in place of
                // the dashboard button.
                if (NuvoApplication.getInstance().isLyriqBuild() && !NuvoApplication.getInstance().isLyriqConnected()) {
                	bar.setButtonDrawable(ControlBar.ButtonSlot.RIGHT_IMAGE, 0, 
                		R.drawable.dashboard_toolbar_settings, 0, new View.OnClickListener() {
	                    @Override
	                    public void onClick(View view) {
	                        SettingsActivity.start(activity, 0);
	                    }
	                });
                } else {
                	bar.setButtonDrawable(ControlBar.ButtonSlot.RIGHT_IMAGE, 0, 
                		R.drawable.control_bar_home_icon, 0, new View.OnClickListener() {
	                    @Override
	                    public void onClick(View view) {
	                        DashboardActivity.gotoDashboard(activity, false);
	                    }
	                });
                }
                
                // The second right slot always gets the now-playing button on phones outside form
                // containers.
                bar.setButtonDrawable(ControlBar.ButtonSlot.RIGHT_IMAGE2, 0, 
                    R.drawable.control_bar_now_playing_icon, 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Player.startPlayer(activity, 0);
                    }
                });
    
                Button button = (Button)bar.getView().findViewById(R.id.control_bar_right_button);
                Resources resources = activity.getResources();
                int dimension = resources.getDimensionPixelSize(R.dimen.nuvo_text_very_small);
            }
        }
    }

    /**
     * Rebuilds the intent from the drag view's browse context on every call, so that context's
     * current item must have a parent whose entry is the container.
     */
    private void dispatchDrag(boolean drop, DragView dragView, Point location) {
        BrowseContext browseContext = dragView.getBrowseContext();
        // Pull the dragged item from the current browse context.
        QueryResponseEntry item = browseContext.currentItem().getEntry();
        // Pull its container from the parent browse context.
        QueryResponseEntry containerEntry = browseContext.currentItem().getParent().getEntry();
        // Play-as-track holds only when the container is an album or playlist, the dragged item is
        // itself a container, and that item is not an audio broadcast; a plain track inside an
        // album gives false.
        boolean playAsTrack = DidlTypes.isAlbumOrPlaylist(containerEntry.getUpnpClass());

        playAsTrack = playAsTrack && item.isContainer() && !DidlTypes.isAudioBroadcast(item.getUpnpClass());
        // startDragging stored the adapter position as the drag view's id.
        int index = dragView.getId();
        MusicSelectionDragAndDropIntent dragIntent = new MusicSelectionDragAndDropIntent();
        dragIntent.putExtra("MusicSelection_DraggableItemDataItem", item);
        dragIntent.putExtra("MusicSelection_DraggableItemDataContainer", containerEntry);
        dragIntent.putExtra("MusicSelection_DraggableItemDataItemIndex", index);
        dragIntent.putExtra("MusicSelection_DraggableItemDataPlayAsTrack", playAsTrack);
        // A drop calls dropIntent at the release point; startDrag runs at touch-down and again on
        // every move.
        if (drop) {
            dragAndDropSource.dropIntent(getActivity(), location, dragIntent);
        } else {
            dragAndDropSource.startDrag(getActivity(), location, dragIntent);
        }
        // A receiver can set this extra through setReorderResult; the floating view is then
        // detached and attached again with its existing layout params.
        if (dragIntent.getBooleanExtra("MusicSelection_DraggableItemResultReorderView", false) && this.dragView != null) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) this.dragView.getLayoutParams();
            wm.removeView(this.dragView);
            wm.addView(this.dragView, params);
        }
    }

    /**
     * Invoked for each move event while dragging.
     *
     * @return True if a drag is in progress, false otherwise.
     */
    private boolean doDragging(MotionEvent event) {
        boolean ret;

		ret = false;
		// With no drag in progress the event is left unhandled and false is returned.
		if (dragView != null) {
			ret = true;
			// Raw screen coordinates are used because the floating view sits in its own window
			// laid out from the screen's top-left corner, not in the fragment's hierarchy.
			Point location = new Point((int) event.getRawX(), (int) event
					.getRawY());
			if (LogUtils.isLoggable(LOG_TAG, Log.DEBUG)) {
				String message = "doDragging: location=" + location;
			}

			WindowManager wm = (WindowManager) getActivity()
					.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) dragView
					.getLayoutParams();
			// Reuses the params attached by addView, so only x and y change before the window is
			// updated.
			positionWindow(dragView, params, location);
			wm.updateViewLayout(dragView, params);
 
            // Each move reports the new location as an ongoing drag.
            dispatchDrag(false, dragView, location);
        }
        return ret;
    }

    /**
     * Called when the drag ends or is cancelled.
     *
     * @return True if the drop event was handled by this method.
     */
    private boolean endDragging(MotionEvent event, boolean cancelled) {
        boolean ret;

        ret = false;
        // The view is removed from the window before the drop is dispatched; clearing dragView
        // afterwards makes the next move start a new drag instead of moving a detached view.
        if (dragView != null) {
            ret = true;
            Point location = new Point((int) event.getRawX(), (int) event.getRawY());
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);
            dispatchDrag(true, dragView, location);
            if (LogUtils.isLoggable(LOG_TAG, Log.DEBUG)) {
                String message = "endDragging: location=" + location;
            }
            dragView = null;
        }

        return ret;
    }

    /**
     * Determine whether to show the control bar.
     *
     * @return True if a form container is being browsed or the back stack is not empty, false otherwise.
     */
    protected static boolean shouldShowBar(QueryResponseEntry containerEntry, FragmentActivity activity) {
        boolean show;

        // A root listing that is not a form container hides the bar; a form container, or any
        // fragment on the back stack, shows it.
        show = DidlTypes.isFormContainer(containerEntry.getUpnpClass());
        // Show if we're not at root.
        show |= activity.getSupportFragmentManager().getBackStackEntryCount() > 0;
        return show;
    }

    /**
     * Finds the list row under the touch point, unwraps a DragSortItemView to its first child, and
     * starts a drag only when that child is Draggable, reports isDraggable and supplies a
     * DragView. It returns false on phones, with no list, or when no row is hit.
     */
    private boolean startDragging(MotionEvent event) {
        boolean ret;

        ret = false;
        if (!NuvoApplication.getInstance().isTablet()) {
            return false;
        }
        ListView listView;
        // Any exception from getListView is treated as having no list, so no drag starts.
        try { listView = this.getListView(); } catch (Exception e) { listView = null; }
        if (listView != null) {
            Point location = new Point((int) event.getRawX(), (int) event.getRawY());
            // Index among the visible children; negative when the point is over no child.
            int index = ViewUtils.indexOfChildAt(listView, location);
            if (index >= 0) {
                View view = listView.getChildAt(index);
                if (view instanceof DragSortItemView) {
                    DragSortItemView itemView = (DragSortItemView) view;
                    if (itemView.getChildCount() > 0) {
                        view = itemView.getChildAt(0);
                    }
                }

                if (view instanceof Draggable) {
                    Draggable draggable = (Draggable) view;
                    if (draggable.isDraggable()) {
                        if (LogUtils.isLoggable(LOG_TAG, Log.DEBUG)) {
                            String message = "startDragging: view=" + view;
                        }
                        View draggableView = draggable.getDraggableView();
                        if (draggableView instanceof DragView) {
                            ret = true;
                            dragView = (DragView) draggableView;
                            // Layout params and an unspecified measure give the view a measured
                            // size before positionWindow reads it.
                            dragView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            dragView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                            // Turns the child index into an adapter position: child 2 with first
                            // visible position 10 and one header gives 11, which sendToZone sends
                            // as 12.
                            index += getListView().getFirstVisiblePosition() - getListView().getHeaderViewsCount();
                            dragView.setId(index);

                            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                            params.gravity = Gravity.TOP | Gravity.LEFT;
                            positionWindow(dragView, params, location);
                            params.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                            params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                            // The window neither takes focus nor receives touches, so the gesture
                            // keeps going to the layout underneath; it is laid out in screen
                            // coordinates, may extend past the screen edges, and keeps the screen
                            // on.
                            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                            params.format = PixelFormat.TRANSLUCENT;
                            // Drawn 80% opaque on a translucent surface so the list stays visible
                            // underneath.
                            params.alpha = 0.8f;
                            params.windowAnimations = 0;        // No animations.
                            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                            wm.addView(dragView, params);
                            if (dragView instanceof DragView) {
                            	// Bind the zone context to the dragView
                                dragView.bindZone(this.getCurrentZone());
                            }
                            
                            // The first dispatch announces the drag at the touch-down point.
                            dispatchDrag(false, dragView, location);
                        }
                    }
                }
            }
        }

        return ret;
    }

    @Override
    protected void onRelease() {
        super.onRelease();

        View view;

        // Clearing the listener stops the root layout from routing touches here after release;
        // MusicSelectionLayout stores null as its delegate.
        view = getView();
        if (view != null) {
            MusicSelectionLayout rootView;

            rootView = (MusicSelectionLayout) view.findViewById(R.id.music_selection_main);
            if (rootView != null) {
                rootView.setOnTouchListener(null);
            }
        }
    }
 
    @Override
    public void setupBackButton() {
		super.setupBackButton();
        // Refreshes the control bar after the base class has set up the back button.
        MusicSelectionList.configureControlBar(this.getControlBar(), this.getContainerEntry(), this.getActivity());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.music_selection_list_fragment;
	}

    @Override
    protected void popNavigation() {
        // The parent of the current browse item decides: if its id is the music selection
        // top-level path the pop is ignored, and a missing context or parent leaves path null, so
        // the base pop runs.
        String path = null;
        BrowseContext browseContext = getBrowseContext();
        BrowseContext.Item containerContext = browseContext != null ? browseContext.currentItem() : null;
        BrowseContext.Item parentContainerContext = containerContext != null ? containerContext.getParent() : null;
        if (parentContainerContext != null) {
            path = parentContainerContext.getId();
        }
        boolean isMusicSelectionTopLevel = TextUtils.equals(path, "/nuvo/musicAddService");
        if (isMusicSelectionTopLevel) {
            // Don't allow music selection top level to be popped as an option.

            String.format("Ignoring remove event for path=%s, since it is the tab top-level", getContainerId());
        } else {
            super.popNavigation();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MusicSelectionLayout rootView;

        // Hands the listener to the layout as its delegate; the layout attaches it only while it
        // is intercepting a gesture.
        rootView = (MusicSelectionLayout) getView().findViewById(R.id.music_selection_main);
        if (rootView != null) {
            rootView.setOnTouchListener(touchListener);
        }
    }

    @Override
    public ControlBar getControlBar() {
        // On tablets the bar is the fragment in the library control bar container, or null if that
        // fragment is not a ControlBar; phones use the base class bar.
        ControlBar controlBar = null;
        if (NuvoApplication.getInstance().isTablet()) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.library_control_bar_container);
            if (fragment instanceof ControlBar) {
                controlBar = (ControlBar) fragment;
            }
        } else {
            controlBar = super.getControlBar();
        }

        return controlBar;
    }

    /**
     * Anonymous subclass with an empty body, typed for this fragment's intent class and keyed by a
     * fixed name.
     */
    private DragAndDropSource<MusicSelectionDragAndDropIntent> dragAndDropSource = new DragAndDropSource<MusicSelectionDragAndDropIntent>("MusicSelection_DragAndDrop") {};

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean ret;

            ret = false;
            // Only the down event reports whether it was consumed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ret = startDragging(event);
                    break;
                case MotionEvent.ACTION_UP:
                    endDragging(event, false);
                    break;
                // A move with no drag yet tries to start one, because the layout installs this
                // listener only once it has intercepted, so the first event seen here can be a
                // move.
                case MotionEvent.ACTION_MOVE:
                    if (dragView == null) {
                        startDragging(event);
                    } else {
                        doDragging(event);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    endDragging(event, true);
                    break;
            }
            return ret;
        }
    };

    /**
     * Carries the drag data as intent extras whose keys match those written in dispatchDrag; as an
     * inner class each instance belongs to a fragment.
     */
    public class MusicSelectionDragAndDropIntent extends DragAndDropSource.DragAndDropIntent {
        public void sendToZone(Zone zone) {
            // An incomplete zone gets no request.
            if (!Zone.isComplete(zone)) {
                return;
            }
            QueryResponseEntry dataItem;
            QueryResponseEntry container;
            int index;
            boolean playAsTrack;

            dataItem = (QueryResponseEntry) getSerializableExtra("MusicSelection_DraggableItemDataItem");
            container = (QueryResponseEntry) getSerializableExtra("MusicSelection_DraggableItemDataContainer");
            index = getIntExtra("MusicSelection_DraggableItemDataItemIndex", 0);
            playAsTrack = getBooleanExtra("MusicSelection_DraggableItemDataPlayAsTrack", false);
            AvTransportService status = zone.getStatus();
            // A timeout monitor for the item's resource URI is installed application-wide before
            // the request is sent.
            NuvoApplication.setTimeoutMonitor(new NuvoTimeoutMonitor(dataItem.getResourceUri()));
            NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
            // Play-as-track sends only the item's URI and DIDL; otherwise the container is sent
            // with the item and its one-based position, so adapter index 0 goes out as 1.
            serviceClient.sendRequest(playAsTrack
                    ? serviceClient.getRequestFactory().setPlayUriRequest(status.zoneId, status.state, dataItem.getResourceUri(), dataItem.getDidlXml())
                    : serviceClient.getRequestFactory().setPlayUriExtendedRequest(status.zoneId, status.state, container.getResourceUri(), container.getDidlXml(), dataItem.getResourceUri(), dataItem.getDidlXml(), index + 1));
        }

        public void setReorderResult(boolean reorder) {
            putExtra("MusicSelection_DraggableItemResultReorderView", reorder);
        }

        /**
         * Returns null when the extra is missing or is not a QueryResponseEntry.
         */
        public QueryResponseEntry getDraggedEntry() {
            Serializable object = getSerializableExtra("MusicSelection_DraggableItemDataItem");
            return object instanceof QueryResponseEntry ? (QueryResponseEntry) object : null;
        }
    }

    /**
     * Lets the layout offer an event to a drag check before the scroll detector sees it.
     */
    private interface OnDragInterceptListener {
        boolean intercept(MotionEvent event);
    }

    /**
     * Holds the touch listener aside and attaches it to itself only after onInterceptTouchEvent
     * claims the gesture, so child lists receive touches normally until then.
     */
    public static class MusicSelectionLayout extends LinearLayout {
        private OnTouchListener delegateTouchListener = null;
        private OnDragInterceptListener dragInterceptListener = null;
        private GestureDetector gestureDetector;
        private boolean intercepted;
        private GestureDetector.OnGestureListener scrollListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                boolean ret;

                ret = super.onScroll(e1, e2, distanceX, distanceY);
                if (e1 != null && e2 != null) {
                    // A scroll is claimed only when its x distance is more than three times its y
                    // distance: 40 px across and 10 down qualifies, 25 across and 10 down does
                    // not.
                    ret = Math.abs(e1.getX() - e2.getX()) > 3.0f * Math.abs(e1.getY() - e2.getY());
                }
                return ret;
            }
        };

        public MusicSelectionLayout(Context context) {
            super(context);
            setupGestureDetector();
        }

        public MusicSelectionLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            setupGestureDetector();
        }

        public MusicSelectionLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setupGestureDetector();
        }

        private void setupGestureDetector() {
            // Only set up on tablets.
            if (NuvoApplication.getInstance().isTablet()) {
                // On phones the detector stays null, so onInterceptTouchEvent never claims a
                // gesture.
                gestureDetector = new GestureDetector(getContext(), scrollListener);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Only evaluate if not currently intercepting, and the gesture detector exists.
            if (!intercepted && gestureDetector != null) {
                if (dragInterceptListener != null) {
                    // The drag check runs first; the scroll detector is asked only when the check
                    // declines.
                    intercepted = dragInterceptListener.intercept(event);
                }

                if (!intercepted) {
                    intercepted = gestureDetector.onTouchEvent(event);
                }

                if (intercepted) {
                    // Stops ancestors from intercepting the rest of this gesture.
                    requestDisallowInterceptTouchEvent(true);

                    // Reinstate the delegate touch listener so it can process the touch event.
                    super.setOnTouchListener(delegateTouchListener);
                }
            }
            // Stays true until onTouchEvent sees up or cancel, so the rest of the gesture comes
            // straight to this view.
            return intercepted;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Resetting here lets the next gesture be judged afresh.
                    intercepted = false;
                    // Remove the delegate touch listener.
                    super.setOnTouchListener(null);
                    break;
            }
            return super.onTouchEvent(event);
        }

        public void setOnDragInterceptListener(OnDragInterceptListener listener) {
            this.dragInterceptListener = listener;
        }

        @Override
        public void setOnTouchListener(OnTouchListener listener) {
            delegateTouchListener = listener;
        }
    }

    /**
     * Adds no behaviour to LibraryListView; its constructors only forward their arguments.
     */
    public static class DraggableListView extends LibraryListView {
        public DraggableListView(Context pContext) {
            super(pContext);
        }

        public DraggableListView(Context context, AttributeSet arrts) {
            super(context, arrts);
        }

        public DraggableListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }
}

/*
 * Dashboard screen that handles a link carrying a zone query parameter. It selects that zone's
 * group, creates a group first when the zone has none, and opens the library on phones.
 * selectZoneByUuid, createGroup and the CreateGroupCallback chain retry through the shared handler
 * and retryCount. It also auto-scrolls its scroll view while a dashboard drag is held near the top
 * or bottom edge: the drag receiver feeds points to updateDragPoint, which starts a 50 ms
 * autoScroller loop that stopDragScroll ends.
 */
package com.zenlabex.android.fragments;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.LibraryActivity;
import com.zenlabex.android.ui.widgets.dragndrop.DashboardDragAndDropIntent;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropReceiver;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

public class DashboardFragment extends BaseZoneFragment {

    String TAG = DashboardFragment.class.getSimpleName();

    /**
     * Pixel sizes shared by all instances and read once from dimension resources in onCreate; 0
     * means not loaded yet.
     */
    private static int dragThresholdTop = 0;
    private static int dragThresholdBottom = 0;
    private static int dragAmountTop = 0;
    private static int dragAmountBottom = 0;

    private ScrollView scrollView;

    /**
     * Runs the auto-scroll loop and every delayed retry, including those posted by
     * CreateGroupCallback.
     */
    Handler handler = new Handler();
    /**
     * Attempts used so far. It is reset to 0 for each link in onResume and shared by zone and
     * group retries.
     */
    int retryCount;

    private final DragAndDropReceiver<?> dragDropListener = new DragAndDropReceiver<DashboardDragAndDropIntent>(
            "dashboard.Drag_and_drop") {

        @Override
        protected boolean shouldCancel(DashboardDragAndDropIntent intent) {

            // Any cancel check stops the auto-scroll; it never cancels the drag.
            stopDragScroll();
            return false;
        }

        @Override
        protected void onDragStarted(DashboardDragAndDropIntent dashboardDragAndDropIntent) {

            // Each reported point moves the scroll target, and the first one starts the loop.
            Point position = dashboardDragAndDropIntent.getDragPoint();
            updateDragPoint(position);
        }
    };

    /**
     * Latest drag point in screen coordinates; null means the auto-scroll loop is not running.
     */
    private Point lastDragPoint;

    private int getScrollRange() {
        int containerHeight = scrollView.getHeight();
        int contentHeight = scrollView.getChildAt(0).getHeight();
        // Largest scrollY: content height minus viewport height, for example 1500 - 1000 = 500. It
        // reads the scroll view's single child.
        return contentHeight - containerHeight;
    }

    private boolean canScrollDown() {

        boolean canScroll = false;

        if ((lastDragPoint != null) && (scrollView != null)) {
            canScroll = (scrollView.getScrollY() < getScrollRange());
            if (canScroll) {
                int[] scrollViewLocation = new int[2];
                scrollView.getLocationOnScreen(scrollViewLocation);
                // Example: a scroll view at screen y 200 with height 1000 and a bottom threshold
                // of 100 gives a zone starting at y 1100; a point at 1150 scrolls down unless
                // already at the range end.
                int dragScrollZoneTop = scrollViewLocation[1] + scrollView.getHeight() - dragThresholdBottom;
                canScroll = (lastDragPoint.y > dragScrollZoneTop);
            }
        }

        return canScroll;
    }

    private boolean canScrollUp() {

        boolean canScroll = false;

        if ((lastDragPoint != null) && (scrollView != null)) {
            canScroll = (scrollView.getScrollY() > 0);
            if (canScroll) {
                int[] scrollViewLocation = new int[2];
                scrollView.getLocationOnScreen(scrollViewLocation);
                // Scrolls up only when not at the top and the point lies within the top threshold
                // below the view's top edge.
                int dragScrollZoneTop = scrollViewLocation[1] + dragThresholdTop;
                canScroll = (lastDragPoint.y < dragScrollZoneTop);
            }
        }

        return canScroll;
    }

    private void stopDragScroll() {
        // Clearing the point marks the loop as stopped, so the next updateDragPoint restarts it;
        // the check avoids work on a second stop.
        if (lastDragPoint != null) {
            handler.removeCallbacks(autoScroller);
            lastDragPoint = null;
        }
    }

    private void updateDragPoint(Point point) {
        // Posting only when no point was held keeps a single loop running.
        if (lastDragPoint == null) {
            handler.postDelayed(autoScroller, 50);
        }
        lastDragPoint = point;
    }

    private Runnable autoScroller = new Runnable() {

        @Override
        public void run() {
            // Up wins when both apply. The task reposts itself every 50 ms, even when it does not
            // scroll, until stopDragScroll removes it.
            if (canScrollUp()) {
                scrollView.scrollBy(0, dragAmountTop);
            } else if (canScrollDown()) {
                scrollView.scrollBy(0, dragAmountBottom);
            }

            handler.postDelayed(autoScroller, 50);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dashboard_fragment, container, false);
        scrollView = (ScrollView)v.findViewById(R.id.dashboard_scroll_view);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onRelease.
        dragDropListener.register(getActivity());

        // Only the first instance loads these, since the fields are static.
        if (dragThresholdTop == 0) {
            dragThresholdTop = (int)getResources().getDimension(R.dimen.dashboard_drag_scroll_threshold_top);
        }

        if (dragThresholdBottom == 0) {
            dragThresholdBottom = (int)getResources().getDimension(R.dimen.dashboard_drag_scroll_threshold_bottom);
        }

        if (dragAmountTop == 0) {
            dragAmountTop = (int)getResources().getDimension(R.dimen.dashboard_drag_scroll_amount_top);
        }

        if (dragAmountBottom == 0) {
            dragAmountBottom = (int)getResources().getDimension(R.dimen.dashboard_drag_scroll_amount_bottom);
        }

    }

    /**
     * Creates a node from the zone and queues NEW_NODE_FROM_ZONE between beginTransaction and
     * endTransaction. The result arrives in a new CreateGroupCallback, which may call this method
     * again.
     */
    public void createGroup(String zoneUuid) {
        String msg = "Attempting to create group for:" + zoneUuid;

        NuvoApplication app = NuvoApplication.getInstance();
        Zone tempZone = app.findZone(zoneUuid);
        GroupManager manager = app.getServiceClient().getGroupManager();
        ZoneGroup g = manager.createNode(tempZone);
        manager.beginTransaction();
        manager.enqueueOperationWithCallback(GroupManager.GroupOperationType.NEW_NODE_FROM_ZONE, g, tempZone, new CreateGroupCallback(this, zoneUuid));
        manager.endTransaction(this.getActivity());
    }

    public void openGroup(String groupId) {
        // On phones the library activity opens and groupId is unused; on tablets the group is
        // selected in place.
        if (!NuvoApplication.getInstance().isTablet()) {
            LibraryActivity.start(getActivity(), 0, null);
        } else {
            NuvoApplication.getInstance().selectGroup(groupId);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Lyriq builds also remove the node list and zone grid fragments in one transaction.
        if(NuvoApplication.getInstance().isLyriqBuild()){
            FragmentManager fragmentManager = this.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment fragment = fragmentManager.findFragmentById(R.id.node_list_container);
            if (fragment != null) {
                fragmentTransaction.remove(fragment);
            }

            fragment = fragmentManager.findFragmentById(R.id.zone_grid_container);
            if (fragment != null) {
                fragmentTransaction.remove(fragment);
            }
            fragmentTransaction.commit();
        }
        dragDropListener.unregister(getActivity());
    }

    public void selectZoneByUuid(final String zoneUuid) {
        if (TextUtils.isEmpty(zoneUuid))
            return;

        NuvoApplication app = NuvoApplication.getInstance();
        Zone tempZone = app.findZone(zoneUuid);

        // While the zone is incomplete or has not told its group yet, this retries every 500 ms as
        // long as retryCount is at most 20. Starting from 0 that is 21 retries, after which it
        // stops without notice.
        if (!Zone.isComplete(tempZone) || tempZone.getMemberGroup() == null) {
            String msg = "receivedUuid is not yet a usable zone or group : " + zoneUuid;
            if (retryCount <= 20) {
                retryCount++;
                msg = "Retrying in 500ms.  Retry #" + retryCount;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectZoneByUuid(zoneUuid);
                    }
                }, 500);
            }
            return;
        }

        String groupId = tempZone.getMemberGroup().getId();
        // An empty group id means the zone has no usable group yet, so one is created after 1 s.
        if (TextUtils.isEmpty(groupId)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    createGroup(zoneUuid);
                }
            }, 1000);
        } else {
            // Tablets stop after selecting, or when the group is already selected; phones go on to
            // open the library in both cases.
            if (app.getSelectedGroupId() != null && app.getSelectedGroupId().compareTo(groupId) == 0) {
                String.format("Currently Selected Group %s already contains Zone %s, Starting Library if on phone.",
                        app.getSelectedGroupId(), tempZone.getTitle());
                if (NuvoApplication.getInstance().isTablet()) {
                    return;
                }
            } else {
                app.selectGroup(groupId);
                if (NuvoApplication.getInstance().isTablet()) {
                    return;
                }
            }

            LibraryActivity.start(getActivity(), 0, null);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getActivity().getIntent();
        Uri data = intent.getData();
        if (data != null) {
            String msg = "Resuming App with uri " + data;
            // Only the zone query parameter is used; clearing the data keeps a later resume from
            // handling the same link again.
            String receivedUuid = data.getQueryParameter("zone");
            // clear the Intent, set data to null
            intent.setData(null);

            if (!TextUtils.isEmpty(receivedUuid)) {
                msg = "Using UUID " + receivedUuid;
                // Each new link gets the full retry budget.
                retryCount = 0;
                selectZoneByUuid(receivedUuid);
            }
        }
    }
}

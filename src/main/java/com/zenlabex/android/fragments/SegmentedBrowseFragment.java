/*
 * Browses one container whose children appear as tabs of a segmented radio control. Each tab is
 * backed by a fragment that the activity's content provider creates for that child.
 * onActivityCreated redraws the control from mSegments and, when none are held yet, sends a browse
 * request for the container on the resolved zone. handleResponse then fills mSegments from the
 * response cursor and redraws. Checking a radio button calls selectSegment, which swaps that tab's
 * fragment into segment_content. Only the container and browse context go into saved state, so a
 * recreated fragment fetches its segments again.
 */
package com.zenlabex.android.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient.ResponseCallback.DefaultResponseCallback;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.widgets.Segment;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;

import us.bridanix.android.R;

public class SegmentedBrowseFragment extends BaseZoneFragment {

    private static final String LOG_TAG =
            LogUtils.tagFor(SegmentedBrowseFragment.class);

    /**
     * Properties of the container itself from the last response; its title names the control bar.
     */
    private QueryResponseEntry mContainerProperties;

    /**
     * One pair per child row, in response order: the child's entry and the fragment shown for it.
     * The list index is also the radio button's position in the control.
     */
    private ArrayList<Pair<QueryResponseEntry, Fragment>> mSegments =
            new ArrayList<Pair<QueryResponseEntry, Fragment>>();

    /**
     * Kept on the instance, so a rebuilt view checks the same tab again.
     */
    private int mSelectedSegmentIndex = 0;

    private QueryResponseEntry mContainer;
    private BrowseContext mBrowseContext;

    private Segment mSegmentControl;

    public SegmentedBrowseFragment() {
    }

    /**
     * Uses a new BrowseContext when none is given, then derives this level's context by adding the
     * container at indexInParent.
     */
    public SegmentedBrowseFragment(BrowseContext browseContext, QueryResponseEntry container,
            int indexInParent) {
        mContainer = container;
        browseContext = (browseContext == null ? new BrowseContext() : browseContext);
        mBrowseContext = browseContext.withEntry(container, indexInParent);
    }

    /**
     * Titles the control bar from the container properties, falling back to the container's own
     * title when that title is empty. It then adds one button per segment and checks the selected
     * one. It does not clear mSegmentControl, so callers need a fresh view or handleResponse's
     * removeAllViews first.
     */
    private void updateSegments() {
        final ControlBar controls = getControlBar();
        if (controls != null) {
            if (mContainerProperties != null) {
                String name = mContainerProperties.getTitle();
                if (TextUtils.isEmpty(name)) {
                    if (mContainer != null) {
                        name = mContainer.getTitle();
                    }
                }
                controls.setTitle(name);
            }
        }

        for (int index = 0; index < mSegments.size(); index++) {
            final Pair<QueryResponseEntry, Fragment> segment = mSegments.get(index);

            QueryResponseEntry segmentProperties = segment.first;
            Fragment segmentFragment = segment.second;

            // A single segment is FIRST; with two, index 1 is LAST; with four, indexes 1 and 2 are
            // MIDDLE.
            Segment.SegmentPosition position;
            if (index == 0) {
                position = Segment.SegmentPosition.FIRST;
            } else if (index == mSegments.size() - 1) {
                position = Segment.SegmentPosition.LAST;
            } else {
                position = Segment.SegmentPosition.MIDDLE;
            }

            mSegmentControl.addSegment(segmentProperties.getTitle(), segmentFragment, position);
        }
        mSegmentControl.distributeWidth();
        if (mSegmentControl.getChildCount() > 0) {
            // Checking the button fires the change listener. That listener passes the checked id
            // to selectSegment as a child index, so button ids must match their positions.
            RadioButton rb = (RadioButton) mSegmentControl.getChildAt(mSelectedSegmentIndex);
            rb.setChecked(true);
        }
    }

    /**
     * Rebuilds the segments from a browse response. It reads the container properties, clears the
     * control and the list, pairs each row with a fragment from the content provider, then
     * redraws.
     */
    private void handleResponse(Response response) {
        // A response that comes after the fragment has left its activity finds no segments to fill.
        if (!isAdded()) {
            return;
        }
        // A response of any other type leaves the existing segments untouched.
        if (!(response instanceof BrowseResponse)) {
            String message = "Invalid response: " + response;
            return;
        }
        if (LogUtils.isLoggable(LOG_TAG, Log.DEBUG)) {
            String message = "Response for segment data: " + response;
        }

        final BrowseResponse mBrowseResponse = (BrowseResponse) response;
        final Cursor cursor = mBrowseResponse.queryCursor(getActivity());

        mContainerProperties = new QueryResponseEntry(mBrowseResponse.getContainerProperties());

        // Cleared before the cursor is read, so a null or empty cursor leaves no tabs rather than
        // the old ones.
        mSegmentControl.removeAllViews();
        mSegments.clear();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.getCount();

                do {
                    final QueryResponseEntry properties =
                            new QueryResponseEntry(cursor);
                    // The host must be a NavigationActivity; in any other activity this cast
                    // throws.
                    NavigationActivity activity = (NavigationActivity) getActivity();
                    Fragment fragment =
                            activity.getContentProvider().createFragmentForEntry(getActivity(), mBrowseContext, properties,
                                    0);
                    if (fragment instanceof LibraryFragment) {
                        LibraryFragment browseFragment = (LibraryFragment) fragment;
                        // Tabs leave the control bar title alone, because updateSegments sets it
                        // for the whole container.
                        browseFragment.setShouldUpdateTitle(false);
                    }

                    if (LogUtils.isLoggable(LOG_TAG, Log.DEBUG)) {
                        String message = "Segment data: " + properties;
                    }

                    mSegments.add(new Pair<QueryResponseEntry, Fragment>(properties, fragment));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        updateSegments();
    }

    private void selectSegment(int index) {
        if (LogUtils.isLoggable(LOG_TAG, Log.DEBUG)) {
            String message = "Changing segment to index " + index;
        }
        // Recorded before the transaction so that updateSegments checks this tab again after the
        // view is rebuilt.
        mSelectedSegmentIndex = index;
        RadioButton rb = (RadioButton) mSegmentControl.getChildAt(index);

        // The fragment is read back from the button's tag, where it must have been stored when the
        // segment was added.
        final Fragment fragment = (Fragment) rb.getTag();

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Combines this instance's hash and the index: hash 1234 and index 2 give
        // segment_fragment_1234_2.
        String tag = String.format("segment_fragment_%d_%d", this.hashCode(), index);

        // Each switch is recorded on the child back stack under that tag.
        ft.addToBackStack(tag);
        ft.replace(R.id.segment_content, fragment);
        ft.setTransition(4099);
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the system recreates gets its container and context back.
        if (savedInstanceState != null) {
            mContainer = (QueryResponseEntry) savedInstanceState.getSerializable("segmented.container");
            mBrowseContext = savedInstanceState.getParcelable("segmented.browseContext");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("segmented.container", mContainer);
        outState.putParcelable("segmented.browseContext", mBrowseContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.library_list_fragment_segmented,
                container, false);

        mSegmentControl = (Segment) rootView.findViewById(R.id.segment_control);
        mSegmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is used directly as the segment index.
                selectSegment(checkedId);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (LogUtils.isLoggable(LOG_TAG, Log.DEBUG)) {
            String containerMessage = "mContainer=" + mContainer;
            String propertiesMessage = "mContainerProperties=" + mContainerProperties;
            String contextMessage = "mBrowseContext=" + mBrowseContext;
            String countMessage = "Segment count = " + mSegments.size();
            String indexMessage = "mSelectedSegmentIndex = " + mSelectedSegmentIndex;
        }

        // Draws any segments the instance still holds, for example when its view is recreated,
        // before deciding whether to fetch.
        updateSegments();

        if (mSegments.isEmpty()) {
            if (LogUtils.isLoggable(LOG_TAG, Log.DEBUG)) {
                String message = "Fetching segment data for " + mContainer;
            }

            Zone appZone = resolveZone();
            // Without a complete zone nothing is fetched, and the control stays empty.
            if (Zone.isComplete(appZone)) {
                NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
                Request browseRequest;
                browseRequest = client.getRequestFactory().createBrowseRequest(appZone.getConfig().zoneId,
                                mContainer.getObjectId(),
                                0, 0, false, mBrowseContext);
                client.addCallback(browseRequest,
                        new DefaultResponseCallback() {

                            @Override
                            public void onResponse(Response response) {
                                handleResponse(response);
                            }
                        }
                );
                client.sendRequest(browseRequest);
            }

        } else if (LogUtils.isLoggable(LOG_TAG, Log.DEBUG)) {
            String message = "Re-using segment data for " + mContainer;
        }
    }

    /**
     * On tablets, returns the ControlBar in the activity's library_control_bar_container when one
     * is there; otherwise it returns the base class's control bar.
     */
    @Override
    public ControlBar getControlBar() {
        ControlBar m = null;
        if (NuvoApplication.getInstance().isTablet()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment f = fm.findFragmentById(R.id.library_control_bar_container);
            if (f instanceof ControlBar) {
                m = (ControlBar) f;
                return m;
            }
        }
        m = super.getControlBar();
        return m;
    }
}

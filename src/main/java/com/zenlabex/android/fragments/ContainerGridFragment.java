/*
 * Shows the child entries of one content container as a grid and keeps it in step with content
 * events. openContainer stores the browse context and container entry as arguments, onCreate reads
 * them back, and onCreateView builds the views and calls loadGridData, which sends a browse
 * request for the container in the resolved zone. The response callback either fills the shared
 * entries list and installs a new GridAdapter over it, or shows the error state and empties the
 * grid. Content events, listened for from onResume until onRelease, either hand the fragment to
 * the navigation activity or reload the grid.
 */
package com.zenlabex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.notify.ContentEventRequest;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.ModalDialogActivity;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.transition.ContextMenuActions;
import com.zenlabex.android.ui.widgets.ContainerGridItemView;
import com.zenlabex.android.ui.widgets.HeaderGridView;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import java.util.ArrayList;

import us.bridanix.android.R;

public class ContainerGridFragment extends BaseZoneFragment {

    private static final String TAG = LogUtils.tagFor( ContainerGridFragment.class );

    private static final String EXT_BROWSE_CONTEXT = "BrowseContext";  // Parcelable
    private static final String EXT_CONTAINER = "Container";    // Serializable

    /**
     * Backing list read live by GridAdapter; cleared at the start of every load and on error, and
     * filled only by applyResponse.
     */
    private final ArrayList<QueryResponseEntry> entries = new ArrayList<QueryResponseEntry>();
    private GridView gridView;
    private TextView headerView;
    private ViewGroup emptyView;
    /**
     * Container properties from the latest browse response; null until one arrives, and preferred
     * over containerEntry for the title and for event matching.
     */
    private QueryResponseEntry resultEntry;
    /**
     * The entry passed in through the arguments; its object id is what loadGridData browses.
     */
    private QueryResponseEntry containerEntry;
    private BrowseContext browseContext;

    /**
     * Lets ListState draw loading, empty and error states into emptyView, with retry running a
     * fresh load.
     */
    private ListState.ListStateHost stateListener = new ListState.ListStateHost() {
        @Override
        public boolean shouldShow( ListState state ) {
            return true;
        }

        @Override
        public void retry() {
            loadGridData();
        }

        @Override
        public AdapterView getAdapterView() {
            return gridView;
        }

        @Override
        public View getContentView() {
            return emptyView;
        }

        @Override
        public Context getHostContext() {
            return getActivity();
        }

        @Override
        public int getLoadingText() {
            // Hosts other than NavigationActivity supply 0, meaning no loading title resource.
            if( getActivity() instanceof NavigationActivity ) {
                return ((NavigationActivity)getActivity()).getLoadingTitleResId();
            }
            else {
                return 0;
            }
        }
    };

    private ServiceClient.ResponseCallback.DefaultResponseCallback responseListener =
        new ServiceClient.ResponseCallback.DefaultResponseCallback()
    {
        private void applyResponse( BrowseResponse response) {
            // A response can arrive after the view has been destroyed; there is then nothing to
            // update.
            if( getView() == null ) {
                return;
            }
            resultEntry = new QueryResponseEntry( response.getContainerProperties() );

            // prime title and buttons
            updateControlBar();

            // The empty state is set before filling, so the grid's empty view shows it only if no
            // entry passes the filter below.
            ListState.EMPTY_STATE.updateView(stateListener, null);
            entries.clear();

            Cursor cursor = response.queryCursor(getActivity());
            String headerText = null;
            if( cursor != null ) {
                while( cursor.moveToNext() ) {
                    QueryResponseEntry entry = new QueryResponseEntry( cursor );
                    String.format("%s", entry.getDescription());
                    // The first titled container with no resource URI becomes the header; once
                    // headerText is set later matches are skipped. Such an entry also fails the
                    // guard below, so it appears as the header and not as a grid cell.
                    if( entry.isContainer() &&
                        !TextUtils.isEmpty(entry.getTitle()) &&
                        TextUtils.isEmpty(entry.getResourceUri()) &&
                        TextUtils.isEmpty(headerText)
                    ) {
                        headerText = ContainerGridItemView.displayName(entry);
                    }

                    // guard against invalid entries
                    if( !TextUtils.isEmpty(ContainerGridItemView.displayName(entry)) &&
                        !TextUtils.isEmpty(entry.getResourceUri()) )
                    {
                        entries.add( entry );
                    }
                }
                cursor.close();
            }

            // apply appropriate container entry margins
            Rect spaceRect = ContextMenuActions.getSpacingRect(getActivity(), resultEntry);
            getView().setPadding(spaceRect.left, spaceRect.top, spaceRect.right, spaceRect.bottom);

            // add header view if necessary
            if( gridView instanceof HeaderGridView ) {
                HeaderGridView headerGrid = (HeaderGridView) gridView;
                headerView.setText(headerText);
                if( !TextUtils.isEmpty(headerText) ) {
                    headerGrid.addHeader(headerView, null, false);
                }
                else {
                    headerGrid.removeHeader(headerView);
                }
            }

            // A new adapter per response; updateColumns runs after it so the item count reflects
            // the new entries.
            gridView.setAdapter( new GridAdapter() );
            updateColumns(gridView);
        }

        // Shows the error message and clears the grid so no stale entries remain visible.
        private void handleError( ErrorEvent error ) {
            ListState.ERROR_STATE.updateView(stateListener, error.getErrorMessage());
            entries.clear();
            gridView.setAdapter( null );
        }

        @Override
        public void onResponse( Response response ) {
            if( response instanceof ErrorEvent ) {
                handleError( (ErrorEvent)response );
            }
            else if( response instanceof BrowseResponse ) {
                applyResponse( (BrowseResponse)response );
            }
            else {
                String.format("Unknown response type: %s", response);
            }
        }
    };

    private ServiceClient.CommandListener eventListener = new ServiceClient.CommandListener() {

        @Override
        public void onEvent(Event event)
        {
            if( !(event instanceof ContentEventRequest) ) {
                return;
            }
            ContentEventRequest events = (ContentEventRequest) event;

            // Before the first response only the container passed in is known, so events are
            // matched against it.
            QueryResponseEntry shownEntry = resultEntry != null ? resultEntry : containerEntry;
            if( !events.matchesAnyPath(resolveZone(), shownEntry.getObjectId(), containerEntry.getObjectId()) ) {
                return;
            }

            String.format("%s: event: %s", events.getPath(), events);

            ContentEventRequest.ChangeType type = events.getChangeType();
            // REMOVE passes this fragment to the NavigationActivity's trackFragment; RESET and any
            // other change type reload the grid.
            switch( type ){
                case REMOVE: {
                    if( getActivity() instanceof NavigationActivity ) {
                        ((NavigationActivity)getActivity()).trackFragment(ContainerGridFragment.this);
                    }
                    break;
                }
                case RESET: {
                    loadGridData();
                    break;
                }
                default: {
                    String.format("Unknown event type: %s", type);
                    // unknown changes reload the grid as well
                    loadGridData();
                    break;
                }
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

            // The item comes from the adapter at the clicked position, and that same position is
            // passed to the action dispatcher.
            QueryResponseEntry entry = (QueryResponseEntry) parent.getAdapter().getItem(position);

            // handle action
            ContextMenuActions.ActionCallback callback = new ContextMenuActions.ActionCallback() {
                @Override
                public void onBusyChanged( boolean isBusy ) {
                    // ignore
                }

                @Override
                public void onResult( Response result ) {
                    // ignore
                }
            };
            ContextMenuActions.dispatchAction(TAG, getActivity(), resolveZone(),
                    browseContext, position, entry, containerEntry, view, callback);
        }
    };

    /**
     * Sets the title from the loaded container, falling back to the one passed in, and adds a
     * cancel button only inside a ModalDialogActivity.
     */
    private void updateControlBar() {
        ControlBar bar = getControlBar();
        if( bar == null ) {
            return;
        }

        QueryResponseEntry titleSource = resultEntry != null ? resultEntry : containerEntry;
        bar.setTitle(titleSource != null ? titleSource.getTitle() : null);

        bar.clearButtons();
        if( getActivity() instanceof ModalDialogActivity ) {

            bar.setButtonDrawable(ControlBar.ButtonSlot.RIGHT, 0, 0, R.string.control_bar_cancel, new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    Activity activity = getActivity();
                    // The fragment may be detached or the activity already closing when the button
                    // is tapped.
                    if( activity != null && !activity.isFinishing() ) {
                        activity.setResult(Activity.RESULT_CANCELED);
                        activity.finish();
                    }
                }
            });
        }
    }

    /**
     * Reuses convertView when it is already a grid item view, then binds the entry and sets full
     * width with the height from the dimension resource.
     */
    public static View createItemView( Context context, View convertView, QueryResponseEntry entry ) {
        ContainerGridItemView itemView;
        if( convertView instanceof ContainerGridItemView ) {
            itemView = (ContainerGridItemView)convertView;
        }
        else {
            itemView = new ContainerGridItemView( context );
        }
        itemView.bind(entry);
        itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            context.getResources().getDimensionPixelSize(R.dimen.container_grid_item_height)));
        return itemView;
    }

    public static void updateColumns( GridView gridView ) {
        if( gridView == null ) {
            return;
        }

        // Header rows are subtracted so only real items are counted.
        int numElements = gridView.getCount();
        if( gridView instanceof HeaderGridView ) {
            numElements -= ((HeaderGridView)gridView).getHeaderViewCount();
        }

        int numColumns = gridView.getContext().getResources().getInteger(R.integer.container_grid_num_columns);
        // Fewer items than the configured column count shrink the columns to fit. Example: the
        // resource gives 4 and 2 items remain, so 2 columns are used; with 0 items the resource
        // value is kept.
        int cols = numElements > 0 && numElements < numColumns ? numElements : numColumns;
        gridView.setNumColumns(cols);

        // Existing children are asked to lay out again so they take the new column width, and the
        // adapter is notified to rebind.
        for( int i = 0; i < gridView.getChildCount(); i++ ) {
            View child = gridView.getChildAt( i );
            child.requestLayout();
        }

        ListAdapter adapter = gridView.getAdapter();
        if( adapter instanceof BaseAdapter ) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Uses the zone named in the activity's intent, or the application's default zone when the
     * intent has none.
     */
    @Override
    public Zone resolveZone() {

        Intent intent = getActivity().getIntent();
        return ZoneUtils.hasZoneId(intent) ?
            ZoneUtils.getZoneFromIntent(intent) : NuvoApplication.getInstance().getDefaultZone();
    }

    /**
     * Shows the loading state and empties the grid before requesting, so old items are not shown
     * while waiting.
     */
    protected void loadGridData() {
        ListState.LOADING_STATE.updateView(stateListener, null );

        entries.clear();
        gridView.setAdapter( null );

        Zone zone = resolveZone();
        // With an incomplete zone no request is sent and the loading state stays until the next
        // load.
        if( Zone.isComplete(zone) ) {
            NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
            Request request = serviceClient.getRequestFactory().createBrowseRequest(
                zone.getConfig().zoneId,
                containerEntry.getObjectId(),
                0, 0, true,
                browseContext);
            // The callback is registered before sending so the response is routed to
            // responseListener.
            serviceClient.addCallback(request, responseListener);
            serviceClient.sendRequest(request);
        }
        else {
            String.format("Cannot use zone to pull grid data: %s", zone);
        }

        // prime title and buttons
        updateControlBar();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        ViewGroup view = (ViewGroup)inflater.inflate( R.layout.container_grid, container, false );

        emptyView = (ViewGroup)view.findViewById(android.R.id.empty);
        // Cleared so ListState alone fills it.
        emptyView.removeAllViews();

        gridView = (GridView)view.findViewById( R.id.grid );
        gridView.setEmptyView(emptyView);
        gridView.setOnItemClickListener(itemClickListener);

        headerView = (TextView)view.findViewById(R.id.header);
        headerView.setText("");
        // Taken out of the layout so applyResponse can attach it as a grid header when there is
        // header text.
        view.removeView(headerView);

        // Relies on onCreate having already read containerEntry and browseContext from the
        // arguments.
        loadGridData();
        return view;
    }

    /**
     * Must be called before the fragment is attached, because onCreate reads these arguments. A
     * null context is replaced by a new BrowseContext, which is then extended with the entry and
     * its index.
     */
    public void openContainer(
        BrowseContext context,
        QueryResponseEntry entry,
        int indexPath)
    {
        context = context != null ? context : new BrowseContext();
        context = context.withEntry( entry, indexPath );

        Bundle data = new Bundle();
        data.putParcelable( EXT_BROWSE_CONTEXT, context );
        data.putSerializable( EXT_CONTAINER, entry );
        setArguments(data);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The arguments must exist, which means openContainer was called first.
        browseContext = getArguments().getParcelable( EXT_BROWSE_CONTEXT );
        containerEntry = (QueryResponseEntry)getArguments().getSerializable( EXT_CONTAINER );
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener stays registered past onPause and is removed only in onRelease.
        NuvoApplication.getInstance().getServiceHub().addListener(eventListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column resource may differ by configuration, so the count is recomputed.
        updateColumns(gridView);
    }

    @Override
    protected void onRelease() {
        super.onRelease();

        ServiceClient client = NuvoApplication.getInstance().getServiceHub();
        client.removeListener(eventListener);
        // Drops callbacks for browse requests still pending, so responses no longer reach this
        // fragment.
        client.removeCallbacksFor(responseListener);
    }

    /**
     * Reads entries directly, so it must be replaced or notified whenever that list changes; item
     * ids are positions.
     */
    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public QueryResponseEntry getItem( int position ) {
            return entries.get(position);
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            QueryResponseEntry entry = getItem( position );
            return createItemView(getActivity(), convertView, entry);
        }
    }
}

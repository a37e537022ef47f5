/*
 * Library list that gives two item ids special handling. The instructions row is drawn as a static
 * instructions view and ignores clicks. The open-app row launches the service's app, or opens its
 * store page when launching fails. Every section of the list uses SpotifyAdapter, which produces
 * the instructions view. When the browse context's root is /nuvo/musicAddService, the fragment
 * reports itself as a remote zone and sets up the control bar through MusicSelectionList.
 */
package com.zenlabex.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.widgets.library.LibraryListAdapter;
import com.zenlabex.android.ui.widgets.library.LibraryItemSpotifyInstructions;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.SeparatedListAdapter;

import us.bridanix.android.R;

public class SpotifyFragment extends LibraryFragment {

    public SpotifyFragment() {
    }

    public SpotifyFragment(BrowseContext browseContext, String objectId, int indexInParent) {
        super(browseContext, objectId, indexInParent);
    }

    /**
     * True when the browse context's root has the add-service id.
     */
    private boolean isAddServiceRoot() {
        return "/nuvo/musicAddService".equals(getBrowseContext().getRoot().getId());
    }

    @Override
    public void setupBackButton() {
        super.setupBackButton();
        // Runs after the base setup and only when a control bar exists, which on tablets may not
        // be the case.
        if (isAddServiceRoot() && (getControlBar() != null)) {
            MusicSelectionList.configureControlBar(getControlBar(), getContainerEntry(), getActivity());
        }
    }

    @Override
    public boolean isRemoteZone() {
        return isAddServiceRoot();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.spotify_fragment, container, false);

        restoreInstanceState(savedInstanceState);

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        QueryResponseEntry combinedEntry = (QueryResponseEntry) l.getAdapter().getItem(position);
        // the instructions row is static text
        if ("spotify:instructions".equals(combinedEntry.getItemId())) return;
        // Base handling runs for every row except the instructions row, including the open-app
        // row.
        super.onListItemClick(l, v, position, id);

        if ("spotify:openApp".equals(combinedEntry.getItemId())) {
            // The launch is skipped when the fragment has no activity or the activity is
            // finishing.
            if ((getActivity() != null) && !getActivity().isFinishing()) {
                // When the package can't be launched, the store page opens through an ACTION_VIEW
                // intent.
                if (!NuvoApplication.launchPackage(getActivity(), "com.spotify.music")) {
                    Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music");
                    Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(googlePlayIntent);
                }
            }
        }
    }

    /**
     * Per-section adapter that draws the instructions row as its own view. Row ids are simply
     * positions.
     */
    private class SpotifyAdapter extends ValidatedAdapter {

        public SpotifyAdapter(FragmentActivity activity,
                                BrowseContext browseContext,
                                QueryResponseEntry containerEntry,
                                BrowseCallback callback) {
            super(activity, browseContext, containerEntry, callback);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if ("spotify:instructions".equals(getItem(position).getItemId())) {
                // A new view is built on each call for this row, and convertView is not used.
                return new LibraryItemSpotifyInstructions(getActivity());
            }

            return super.getView(position, convertView, parent);
        }

    }

    @Override
    protected void addSection(SeparatedListAdapter listAdapter, int index,
                              QueryResponseEntry section) {
        // Each section gets its own BrowseCallback and adapter, inserted at index in the combined
        // adapter.
        final BrowseCallback callback = new BrowseCallback();
        LibraryListAdapter adapter =
                new SpotifyAdapter(
                        getActivity(),
                        getBrowseContext(),
                        section,
                        callback);
        adapter.setItemEditKeyboardListener(this);
        listAdapter.addSectionAt(adapter, index);
    }

    /**
     * On tablets this returns null when the container holds no ControlBar, and only phones use the
     * base lookup. setupBackButton checks for that null.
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
            } else {
                return m;
            }
        } else {
            m = super.getControlBar();
            return m;
        }
    }
}

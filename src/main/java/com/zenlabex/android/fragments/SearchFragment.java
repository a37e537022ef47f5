/*
 * Hosts a search screen in which a SearchHeader child fragment reports typed text. Each change of
 * text swaps a SearchResultsFragment for that text into search_list, or removes it when the text
 * is empty. setSearchArguments must be called before the fragment is attached, because
 * onActivityCreated reads the browse context and the packed search modes from those arguments. The
 * static search method browses one mode on the default zone and turns each returned entry into a
 * SearchMode. parseSearchModes and packSearchModes convert SearchMode arrays to and from the flat
 * string array that a Bundle can hold.
 */
package com.zenlabex.android.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient.ResponseCallback;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.KeyboardUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;

import java.util.Collection;

import us.bridanix.android.R;

public class SearchFragment extends BaseZoneFragment {

    private static final String LOG_TAG = LogUtils.tagFor(SearchFragment.class);

    /**
     * True once any search mode carries non-empty search text. Each new results fragment receives
     * it as closeOnPlay.
     */
    private boolean hasSearchText = false;

    /**
     * Immutable description of one search mode: its id, display name and the autocomplete id used
     * as its search text.
     */
    public static class SearchMode {

        public final String modeId;
        public final String modeName;
        public final String searchText;

        public SearchMode(String modeId, String modeName, String searchText) {
            super();

            this.modeId = modeId;
            this.modeName = modeName;
            this.searchText = searchText;
        }
    }

    /**
     * Receives the outcome of search. onResults gets the built modes, and onError runs when the
     * request fails, the response is not a BrowseResponse, or no cursor comes back.
     */
    public interface SearchCallback {

        void onError();

        void onResults(SearchMode[] results);
    }

    /**
     * Browses mode on the default zone and reports the rows to callback as SearchMode values. When
     * the default zone is incomplete it returns without calling back, and when the cursor has no
     * rows neither callback method runs.
     */
    public static void search(Context context, BrowseContext browseContext, String mode,
                                    final SearchCallback callback) {

        Zone appZone = NuvoApplication.getInstance().getDefaultZone();
        if (!Zone.isComplete(appZone)) {
            return;
        }

        NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
        Request browseRequest =
                client.getRequestFactory().createBrowseRequest(
                        appZone.getConfig().zoneId,
                        mode,
                        0, 0,
                        true,
                        new BrowseContext(mode));
        client.addCallback(browseRequest,
                new ResponseCallback() {

                    @Override
                    public void onError() {
                        String tag = LOG_TAG;
                        if (callback != null) {
                            callback.onError();
                        }
                    }

                    @Override
                    public void onResponse(Response response) {
                        if (!(response instanceof BrowseResponse)) {
                            onError();
                            return;
                        }

                        final BrowseResponse browseResponse = (BrowseResponse) response;
                        final Cursor cursor = browseResponse.queryCursor(context);

                        if (cursor != null) {
                            if (callback != null) {
                                // The array is sized to the row count and filled by row position,
                                // so the results keep the cursor's order; three rows fill indices
                                // 0, 1 and 2.
                                SearchMode[] searchModes = new SearchMode[cursor.getCount()];
                                if (cursor.moveToFirst()) {
                                    do {
                                        final QueryResponseEntry container =
                                                new QueryResponseEntry(cursor);

                                        // The entry's autocomplete id becomes the mode's search
                                        // text.
                                        String searchText = DIDLUtils.getAutoCompleteId(container);

                                        SearchMode mode = new SearchMode(
                                                container.getObjectId(),
                                                container.getTitle(),
                                                searchText);

                                        searchModes[cursor.getPosition()] = mode;
                                    } while (cursor.moveToNext());
                                    callback.onResults(searchModes);
                                }
                            }
                            // The cursor is closed whether or not a callback was given.
                            cursor.close();
                        } else {
                            onError();
                        }
                    }
                });
        client.sendRequest(browseRequest);
    }

    /**
     * Non-empty text replaces the results child with a new fragment for that text, and empty text
     * removes any existing one. Changes that arrive while the fragment is not resumed are dropped,
     * so no transaction is committed outside the resumed state.
     */
    private SearchHeader.SearchListener searchListener = new SearchHeader.SearchListener() {

        @Override
        public void onSearchTextChanged(String text) {
            if (!isResumed()) {
                return;
            }
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (!TextUtils.isEmpty(text)) {
                BrowseContext browseContext = (BrowseContext)
                        getArguments().getParcelable(
                                "param.browseContext");

                SearchResultsFragment fragment = new SearchResultsFragment(
                        browseContext,
                        text,
                        0);
                // Results close the screen after play only when some search mode had search text.
                fragment.closeOnPlay = hasSearchText;
                fragment.setShouldUpdateTitle(false);

                transaction.replace(R.id.search_list, fragment);
                transaction.setTransition(4099);
            } else {
                Fragment searchResults = fragmentManager.findFragmentById(R.id.search_list);

                if (searchResults != null) {
                    transaction.remove(searchResults);
                }
            }

            transaction.commit();
        }
    };

    // Each search mode is packed as three consecutive strings: id, name and search text.
    public static SearchMode[] parseSearchModes(String[] packedSearchModes) {
        // Integer division drops an incomplete trailing group: 7 strings give 2 modes, and the
        // seventh string is ignored.
        int modeCount = packedSearchModes.length / 3;
        SearchMode[] modes = new SearchMode[modeCount];
        for (int modeIndex = 0; modeIndex < modes.length; modeIndex++) {
                modes[modeIndex] = new SearchMode(packedSearchModes[modeIndex * 3],
                        packedSearchModes[modeIndex * 3 + 1],
                        packedSearchModes[modeIndex * 3 + 2]);
        }
        return modes;
    }

    /**
     * Reverses parseSearchModes: mode i fills slots 3i, 3i+1 and 3i+2, so 2 modes give a 6-element
     * array.
     */
    public static String[] packSearchModes(SearchMode[] searchModes) {
        String[] packedSearchModes = new String[searchModes.length * 3];
        for (int modeIndex = 0; modeIndex < searchModes.length; modeIndex++) {
            packedSearchModes[modeIndex * 3] = searchModes[modeIndex].modeId;
            packedSearchModes[modeIndex * 3 + 1] = searchModes[modeIndex].modeName;
            packedSearchModes[modeIndex * 3 + 2] = searchModes[modeIndex].searchText;
        }
        return packedSearchModes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.searchable_fragment, container, false);

        return rootView;
    }

    /**
     * Stores the browse context, packed modes, hint and selected mode id as the fragment's
     * arguments. These survive recreation, and onActivityCreated hands the same bundle to
     * SearchHeader.
     */
    public void setSearchArguments(Zone zone, BrowseContext context,
                                    SearchMode[] searchModes,
                                    final String labelSearchByText,
                                    final String modeId) {
        Bundle args = new Bundle();
        args.putParcelable("param.browseContext", context);
        args.putStringArray("param.searchModes", packSearchModes(searchModes));
        args.putString("param.search.hint", labelSearchByText);
        args.putString("param.search.id", modeId);
        setArguments(args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fragmentManager = getChildFragmentManager();

        // After recreation the child manager already holds the header, so a new one is added only
        // when none exists. The listener is set on both paths so that a restored header reports to
        // this instance.
        Fragment searchHeader = fragmentManager.findFragmentById(R.id.search_header);

        if (searchHeader == null)
        {
            searchHeader = new SearchHeader();
            searchHeader.setArguments(getArguments());
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.search_header, searchHeader);
            transaction.commit();
        }
        ((SearchHeader) searchHeader).setSearchListener(searchListener);

        Fragment controlBar = getControlBar();

        // On tablets the library control bar is hidden while the search screen is shown.
        if ((controlBar != null) && NuvoApplication.getInstance().isTablet()) {
            controlBar.getView().setVisibility(View.GONE);
        }

        // Scans the modes until the first one with non-empty search text. For texts null and
        // "abc", the loop stops after index 1 with hasSearchText true.
        hasSearchText = false;
        SearchMode[] searchModes = parseSearchModes(
                getArguments().getStringArray("param.searchModes"));

        for (int modeIndex = 0; (!hasSearchText) && (modeIndex < searchModes.length); modeIndex++) {
            hasSearchText = !TextUtils.isEmpty(searchModes[modeIndex].searchText);
        }
    }

    /**
     * On tablets, prefers a ControlBar in the activity's library_control_bar_container. Otherwise,
     * or when that slot holds something else, it falls back to the base class lookup.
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

    /**
     * Results list shown under the header. It hides the keyboard on item clicks and on scroll
     * changes, and can navigate back when onStopped is called.
     */
    public static class SearchResultsFragment extends MusicSelectionList {

        /**
         * Saved in onSaveInstanceState and read back in onActivityCreated, since a recreated
         * fragment comes only from the empty constructor.
         */
        public boolean closeOnPlay = false;

        /**
         * The empty constructor lets the system recreate the fragment.
         */
        public SearchResultsFragment() {
        }

        public SearchResultsFragment(BrowseContext browseContext, String searchText,
                                        int indexInParent) {
            super(browseContext, searchText, indexInParent);
        }

        /**
         * Left empty so the embedded results list installs no back button of its own.
         */
        @Override
        public void setupBackButton() {
            // do nothing
        }

        @Override
        protected boolean handleItemClick(int position, QueryResponseEntry combinedEntry,
                                          QueryResponseEntry entry, Collection<String> resources,
                                          View v) {
            // The keyboard is hidden after the base click handling, and the base result is
            // returned unchanged.
            boolean result = super.handleItemClick(position, combinedEntry, entry, resources, v);
            KeyboardUtils.hideKeyboard(getActivity());
            return result;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            if (savedInstanceState != null) {
                closeOnPlay = savedInstanceState.getBoolean("closeOnPlay", false);
            }
        }

        @Override
        protected void onScrollStateChange(int scrollState) {
            super.onScrollStateChange(scrollState);
            KeyboardUtils.hideKeyboard(getActivity());
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            savedInstanceState.putBoolean("closeOnPlay", closeOnPlay);
        }

        @Override
        public void onStopped() {
            super.onStopped();
            // The screen is closed only when the host is a NavigationActivity; in other hosts
            // closeOnPlay has no effect.
            if (closeOnPlay && getActivity() instanceof NavigationActivity) {
                ((NavigationActivity) getActivity()).navigateBack();
            }
        }
    }
}

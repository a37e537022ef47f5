/*
 * Runs searches for a search field with a row of mode segments. Typing schedules a delayed search
 * on a shared Handler. The keyboard's search key and a change of mode each run a search at once.
 * Each search reads the trimmed text, the default zone and the SearchMode tagged on the checked
 * segment, then sends a query request through the application's service client. A UpnpSearchEvent
 * reply passes its result id to the listener, while empty text sends "" and reopens the keyboard.
 * onActivityCreated must run before any search because performSearch reads the views it sets up.
 */
package com.zenlabex.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.UpnpSearchEvent;
import com.zenlabex.android.ui.BaseFragment;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.widgets.ClearableEditText;
import com.zenlabex.android.ui.widgets.Segment;
import com.zenlabex.android.utils.KeyboardUtils;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

public class SearchHeader
    extends BaseFragment
{
    /**
     * Receives the result id from each search response, or "" when the field is cleared.
     */
    public interface SearchListener 
    {
        public void onSearchTextChanged(String searchText);
    }
    
    /**
     * May stay null; dispatchSearchText checks it before each call, so searches still run without
     * a listener.
     */
    private SearchListener searchListener;
    private ClearableEditText searchEditText;
    private View cancelButton;
    private Segment segmentControl;
    /**
     * Every scheduled search and every cancellation goes through this one Handler with the same
     * searchRunnable, so removeCallbacks always drops the single pending search.
     */
    private Handler searchHandler = new Handler();
    private ServiceClient.ResponseCallback serviceCallback = new ServiceClient.ResponseCallback() 
    {
        
        @Override
        public void onResponse(Response response)
        {
            // Any other response type goes to onError, which is empty, so the listener hears
            // nothing for that request.
            if (!(response instanceof UpnpSearchEvent))
            {
                onError();
                return;
            }
            
            String response_searchText = ((UpnpSearchEvent)response).getResultId();
            // The listener receives the result container id from the event.
            dispatchSearchText(response_searchText);
        }

        @Override
        public void onError()
        {
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.searchable_header, container, false);
        View searchView = view.findViewById(R.id.search_text);
        if (searchView != null)
        {
            // Clears the inflated background of the field; onActivityCreated then sets the editor
            // background explicitly.
            searchView.setBackgroundResource(0);
        }
        return view;
    }
    
    public void setSearchListener(SearchListener sl)
    {
        this.searchListener = sl;
    }
   
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        String hint = getArguments().getString("param.search.hint");
        
        searchEditText = (ClearableEditText)getView().findViewById(R.id.search_text);
        searchEditText.setHint(hint);
        // IME_ACTION_SEARCH gives the keyboard a search key, which the editor action listener
        // below handles; IME_FLAG_NO_EXTRACT_UI keeps the full-screen extract editor from opening
        // in landscape.
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.setMaxLines(1);
        searchEditText.addTextChangedListener(searchTextWatcher);
        // When isLyriqBuild is true the search_area drawable is used; otherwise 0 sets no
        // background.
        searchEditText.setEditorBackground(NuvoApplication.getInstance().isLyriqBuild() ? R.drawable.search_area : 0);
        searchEditText.setCompoundDrawablesIntrinsic(getResources().getDrawable(R.drawable.icon_search), null, null);
        searchEditText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.nuvo_spacing));
        searchEditText.requestFocus();
        
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {   
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean consumed = false;
                if (EditorInfo.IME_ACTION_SEARCH == actionId) 
                {
                    // Drops the pending typing search so the same text is not sent twice;
                    // performSearch(false) uses the mode's modeId as criteria, never its
                    // searchText.
                    searchHandler.removeCallbacks(searchRunnable);
                    performSearch(false); // Perform "immediate" search
                    
                    KeyboardUtils.hideKeyboard(getActivity());
                    consumed = true;
                }
                return consumed;
            }
        });
        
        cancelButton = getView().findViewById(R.id.search_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                ((NavigationActivity)getActivity()).navigateBack();
            }
        });
        
        segmentControl = (Segment)getView().findViewById(R.id.segment_control);
        segmentControl.setOnCheckedChangeListener(segmentCheckListener);
        
        initSearchModes();
        
        KeyboardUtils.showKeyboard(searchEditText);
    }
    
    private int getSearchDelay()
    {
        // If no segment is checked, the id is -1, findViewById returns null and the longer delay
        // applies. A checked mode with a non-empty searchText gives 500 ms.
        int checkedButtonId = segmentControl.getCheckedRadioButtonId();
        View view = segmentControl.findViewById(checkedButtonId);
        SearchFragment.SearchMode sm = view == null ? null : (SearchFragment.SearchMode)view.getTag();
        if (sm != null && !TextUtils.isEmpty(sm.searchText))
        {
            // If 'Search Text' is used then use a small delay
            return 500;
        }
        else
        {
            // Otherwise use a bigger delay
            return 1000;
        }
    }
    
    private void initSearchModes()
    {
        Bundle arguments = getArguments();
        // Segments are built in the order given in the "param.searchModes" string array of the
        // fragment arguments.
        SearchFragment.SearchMode[] searchModes = SearchFragment.parseSearchModes(arguments.getStringArray("param.searchModes"));
        Segment.SegmentPosition position;
        for(int i = 0; i < searchModes.length; i++)
        {
            String name = searchModes[i].modeName;
            // With three modes the positions are FIRST, MIDDLE, LAST; with one mode it is FIRST,
            // because i == 0 is tested first.
            if (i == 0)
                position = Segment.SegmentPosition.FIRST;
            else if (i == searchModes.length - 1)
                position = Segment.SegmentPosition.LAST;
            else
                position = Segment.SegmentPosition.MIDDLE;
            segmentControl.addSegment(name, searchModes[i], position);
        }
        
        // Checking the first segment fires segmentCheckListener, which runs a search right away.
        // With the field still empty, that only dispatches "". A single segment is checked even
        // though the control is hidden, so performSearch still finds a mode.
        if (segmentControl.getChildCount() > 1)
        {
            // We have more than one segment
            segmentControl.setVisibility(View.VISIBLE);
            ((RadioButton)segmentControl.getChildAt(0)).setChecked(true);
        }
        else if (segmentControl.getChildCount() <= 0)
        {
            // No segments, hide segment control
            segmentControl.setVisibility(View.GONE);
        }
        else
        {
            // Have only one segment - hide control
            segmentControl.setVisibility(View.GONE);
            ((RadioButton)segmentControl.getChildAt(0)).setChecked(true);
        }
        segmentControl.distributeWidth();
    }
    
    private void dispatchSearchText(String text)
    {
        if (searchListener != null)
            searchListener.onSearchTextChanged(text);
        // Covers both a cleared field and an empty result id from a response, so the user can type
        // again.
        if (TextUtils.isEmpty(text))
            KeyboardUtils.showKeyboard(searchEditText);
    }
    
    private void performSearch(boolean isDelayed)
    {
        // Sanity checks
        final Activity activity = getActivity();
        // A search posted on the Handler can fire after the activity is gone, so it stops here.
        if (activity == null || activity.isFinishing())
        {
            return;
        }
       
        // Check search text
        String searchText = searchEditText.getText().toString();
        // Trimming makes whitespace-only input such as "   " count as empty, which clears the
        // listener instead of searching.
        if (searchText != null)
            searchText = searchText.trim();
        if (TextUtils.isEmpty(searchText))
        {
            dispatchSearchText("");
            return;
        }
        
        // Check Zone
        final Zone zone = NuvoApplication.getInstance().getDefaultZone();
        // With no complete default zone the search is skipped silently, and the listener is not
        // told.
        if (Zone.isComplete(zone) == false)
        {
            return;
        }
        
        int checkedButtonId = segmentControl.getCheckedRadioButtonId();
        View checkedView = segmentControl.findViewById(checkedButtonId);
        if (checkedView == null)
        {
            // No search mode selected
            return;
        }
        SearchFragment.SearchMode searchMode = (SearchFragment.SearchMode)checkedView.getTag();
        // For example, a typing search on a mode whose searchText is "title" sends "title". The
        // search key, or a mode with an empty searchText, sends modeId.
        String criteria = isDelayed && !TextUtils.isEmpty(searchMode.searchText) ?
                searchMode.searchText : searchMode.modeId;  
        
        // Extract embedded client and perform search
        NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
        Request rq = client.getRequestFactory().queryIdRequest(zone.getConfig().zoneId, criteria , searchText);
        // The callback is registered before sending so the reply for this request reaches
        // serviceCallback.
        client.addCallback(rq, serviceCallback);
        client.sendRequest(rq);
    }
    
    private TextWatcher searchTextWatcher = new TextWatcher() 
    {
        private String previousText;
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {    
        }
    
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // The snapshot lets afterTextChanged skip edits that leave the text the same, such as
            // replacing "a" with "a".
            previousText = new String(s.toString());
        }
    
        @Override
        public void afterTextChanged(Editable s)
        {
            if (!TextUtils.equals(previousText, s)) 
            {
                searchHandler.removeCallbacks(searchRunnable);
                // Each change restarts the timer. Typing "abc" with less than 500 ms between keys
                // gives one search, for "abc".
                searchHandler.postDelayed(searchRunnable, getSearchDelay());
            }
            // Reset so a later afterTextChanged without a matching beforeTextChanged compares
            // against null.
            previousText = null;
        }
    };
    
    private RadioGroup.OnCheckedChangeListener segmentCheckListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            searchHandler.removeCallbacks(searchRunnable);
            // Runs the search on the spot rather than posting it. Because it goes through
            // searchRunnable, isDelayed is true and the mode's searchText is used as criteria when
            // it is set.
            searchRunnable.run();
        }
    };
    
    private Runnable searchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            performSearch(true);
        }
    };
    
    @Override
    protected void onRelease()
    {
        super.onRelease();
        // Cancels any search still pending so none starts after the fragment is released.
        searchHandler.removeCallbacks(searchRunnable);
    }
}

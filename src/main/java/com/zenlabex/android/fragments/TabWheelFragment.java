/*
 * Shows a horizontally scrolling wheel of music-service tabs and opens the chosen service in the
 * hosting NavigationActivity. reloadTabs inflates one tab view per BrowseTab from
 * MusicServiceCatalog and pads both ends with blank spacers so any tab can sit in the centre slot.
 * TabWheelScrollView sizes itself to an odd number of visible slots, tracks touches, and reports
 * taps or the index it comes to rest on through its Listener. The fragment's selectTab then
 * re-tints the tabs, may store the selection in NuvoApplication, and posts a delayed EntryAction
 * to the host. Tabs are rebuilt on resume, when the zone arrives, on layout changes and on two
 * local broadcasts, and only once the zone is received and the fragment is resumed.
 */
package com.zenlabex.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlabex.android.MusicServiceCatalog;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.debug.check.Assertions;
import com.zenlabex.android.navigation.EntryAction;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.widgets.dragndrop.DragAndDropSource;
import com.zenlabex.android.ui.widgets.library.BrowseTab;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.LogUtils;

import us.bridanix.android.R;

import java.io.Serializable;
import java.util.ArrayList;

public class TabWheelFragment extends BaseZoneFragment {
    private static final String logTag = LogUtils.tagFor(TabWheelFragment.class);

    private View shadowOverlay;
    private View selectionOverlay;
    private TabWheelScrollView scrollView;
    private ViewGroup tabsContainer;
    /**
     * Number of blank spacer views placed on each side of the tabs; tab index i lives at child
     * index i + spacerCount in tabsContainer.
     */
    private int spacerCount;
    private RelativeLayout tabWheelContainer;

    private final Handler handler = new Handler();

    /**
     * Rebuilds the tabs whenever the set of active services changes.
     */
    private BroadcastReceiver activeServicesReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    reloadTabs();
	}
    };

    /**
     * Copies the redirect target into the activity's own intent so that reloadTabs can read it
     * and, if it matches a service, consume it.
     */
    private BroadcastReceiver redirectReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Add redirect parameters to current activity
	    Serializable redirectTo = intent.getSerializableExtra("redirect.to");
	    if (redirectTo != null) {
		getActivity().getIntent().putExtra("redirect.to", redirectTo);
	    }

	    reloadTabs();
	}
    };

    /**
     * Sizes the selection overlay to one tab wide and as tall as the tabs (one pixel shorter in
     * tablet portrait), and gives the shadow the same height; the assertions require that the
     * scroll view has already been sized, so this runs only from onLayoutChanged.
     */
    private void updateLayoutSizes() {
	Assertions.assertTrue(scrollView.getWidth() > 0);
	Assertions.assertTrue(scrollView.getTabWidth() > 0);

	int tabsHeight = tabsContainer.getMeasuredHeight();

	ViewGroup.LayoutParams selectionLayoutParams = selectionOverlay.getLayoutParams();
	selectionLayoutParams.width = scrollView.getTabWidth();

	if (NuvoApplication.getInstance().isTabletPortrait()) {
	    selectionLayoutParams.height = tabsHeight - 1;
	} else {
	    selectionLayoutParams.height = tabsHeight;
	}

	ViewGroup.LayoutParams shadowLayoutParams = shadowOverlay.getLayoutParams();
	shadowLayoutParams.height = tabsHeight;

	tabWheelContainer.requestLayout();
    }

    private TabWheelScrollView.Listener scrollListener = new TabWheelScrollView.Listener() {
	@Override
	public void onLayoutChanged() {
	    updateLayoutSizes();
	    reloadTabs();
	}

	@Override
	public void onTabTapped(TabWheelScrollView parent, int selectedIndex) {
	    // -1 means the tap hit no tab, for example a spacer; re-applying the current index scrolls
	    // the wheel back onto it without navigating.
	    if (selectedIndex != -1) {
		selectTab(selectedIndex, true, true);
	    } else {
		// Reset tab list to selected index
		selectTab(parent.getSelectedIndex(), false, false);
	    }
	}

	@Override
	public void onScrollSettled(TabWheelScrollView parent, int currentIndex) {
	    // A settled scroll stores the choice but never clears the back stack; only a tap does
	    // that.
	    selectTab(currentIndex, false, true);
	}
    };

    /**
     * Moves the wheel to selectedIndex, swaps the highlight from the old tab to the new one and,
     * if the tab changed, navigates to it after 75 ms. exit clears the host's back stack when the
     * same tab is chosen again; persist stores the new title as the selected tab.
     */
    private void selectTab(int selectedIndex, boolean exit, boolean persist) {
	// Check if any tabs available
	if (MusicServiceCatalog.getServices().isEmpty()) {
	    return;
	}

	// Deselect previous tab
	int previousIndex = scrollView.getSelectedIndex();
	BrowseTab previousItem = scrollView.getSelectedItem();

	// New selection
	scrollView.setSelectedIndex(selectedIndex);
	// setSelectedIndex ignores indices outside the list, so for an index past the end currentItem
	// stays the previous item and the title check below returns early.
	BrowseTab currentItem = scrollView.getSelectedItem();

	// Check for selected item
	if (currentItem == null) {
	    return;
	}

	if (previousItem != null) {
	    // Offset by spacerCount because the leading spacers come before the tabs in the container.
	    View selectedChild = tabsContainer.getChildAt(previousIndex + spacerCount);
	    if (selectedChild instanceof LinearLayout) {
		ImageView imageView = (ImageView) selectedChild.findViewById(R.id.tabImage);
		// A white multiply filter leaves the icon colours unchanged, undoing the highlight tint.
		imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

		TextView textView = (TextView) selectedChild.findViewById(R.id.tabText);
		textView.setTextColor(Color.WHITE);
	    }
	}

	if (currentItem != null) {
	    View selectedChild = tabsContainer.getChildAt(selectedIndex + spacerCount);
	    if (selectedChild instanceof LinearLayout) {
		// Don't highlight selected tab in tablet portrait
		if (!NuvoApplication.getInstance().isTabletPortrait()) {
		    ImageView imageView = (ImageView) selectedChild.findViewById(R.id.tabImage);
		    imageView.setColorFilter(0xFF8ADCE5, PorterDuff.Mode.MULTIPLY);

		    TextView textView = (TextView) selectedChild.findViewById(R.id.tabText);
		    textView.setTextColor(getResources().getColor(R.color.nuvo_action_highlight));
		}
	    }
	}

	// Find navigation host
	NavigationActivity activity = null;
	if (getActivity() instanceof NavigationActivity) {
	    activity = (NavigationActivity) getActivity();
	}

	// Tabs are compared by title; choosing the current tab again never navigates, and a tap on it
	// only pops back to the tab's root.
	if (previousItem != null && previousItem.getTitle().equals(currentItem.getTitle())) {
	    if (exit && activity != null) {
		activity.clearBackStack();
	    }
	    return;
	}

	// Selection has changed
	if (persist) {
	    NuvoApplication.getInstance().setSelectedTab(currentItem.getTitle());
	}

	if (activity != null) {
	    final NavigationActivity host = activity;
	    final BrowseTab selected = currentItem;
	    // The fragment is built only when the host asks for it, from the BrowseTab captured here.
	    final EntryAction action = new EntryAction(currentItem.toEntry()) {
		@Override
		public Fragment createFragment() {
		    BrowseContext serviceContext = selected.getBrowseContext();
		    // The index comes from the top of the tab's browse context, and withoutTop gives the
		    // context one level above it.
		    int selectedId = selected.getBrowseContext().currentItem().getIndex();

		    BrowseContext musicServiceContext = serviceContext.withoutTop();

		    // Chooses SpotifyFragment when the tab title is a prefix of "spotify" (for example
		    // "spotify" itself); every other tab gets a MusicSelectionList.
		    if ("spotify".startsWith(selected.getTitle())) {
			return new SpotifyFragment(musicServiceContext, name, selectedId);
		    } else {
			return new MusicSelectionList(musicServiceContext, name, selectedId);
		    }
		}

		@Override
		public Fragment createBrowseFragment(BrowseContext browseContext, QueryResponseEntry entry, int id) {
		    return new MusicSelectionList(browseContext, entry, id);
		}
	    };

	    // Navigate after a short delay
	    handler.postDelayed(new Runnable() {
		@Override
		public void run() {
		    // The delay can outlast the fragment, so navigation happens only if it is still
		    // resumed when the runnable fires.
		    if (isResumed()) {
			host.setContentProvider(action);
		    }
		}
	    }, 75);
	}
    }

    /**
     * Inflates one sample tab, measures the container without constraints and keeps that height as
     * its minimum, so the wheel keeps its height while it is empty between rebuilds; the sample is
     * then removed.
     */
    @SuppressWarnings({"ConstantConditions"})
    private void sizeTabHeight(LayoutInflater inflater) {
	LinearLayout tabView = (LinearLayout) inflater.inflate(R.layout.tabwheel_item, null);
	tabsContainer.addView(tabView);
	tabsContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

	int tabHeight = tabsContainer.getMeasuredHeight();
	tabsContainer.setMinimumHeight(tabHeight);
	tabsContainer.removeAllViews();
    }

    @Override
    protected void markZoneReceived() {
	super.markZoneReceived();
	// reloadTabs does nothing until the zone is known, so the tabs are built here once it arrives.
	reloadTabs();
    }

    /**
     * Rebuilds every tab view and then posts a selection; returns false without changing anything
     * when the zone is missing or the fragment is not resumed.
     */
    public boolean reloadTabs() {
	// Wait for zone to be set and make sure fragment is ready
	if (!isZoneReceived() || !isResumed()) {
	    return false;
	}

	tabsContainer.removeAllViews();

	// See if redirect has been requested
	Serializable redirectTo = getActivity().getIntent().getSerializableExtra("redirect.to");
	if (redirectTo instanceof QueryResponseEntry) {
	    // Find tab from redirection object
	    QueryResponseEntry entry = (QueryResponseEntry) redirectTo;

	    // The entry's creator is used as the service identifier; the extra is removed only when a
	    // matching service exists, otherwise it stays and is checked again on the next reload.
	    String tabIdentifier = DIDLUtils.getCreator(entry);
	    if (MusicServiceCatalog.findService(tabIdentifier) != null) {
		NuvoApplication.getInstance().setSelectedTab(tabIdentifier);

		// Consume parameter
		getActivity().getIntent().removeExtra("redirect.to");
	    }
	}

	String currentSelection = NuvoApplication.getInstance().getSelectedTab();
	if (TextUtils.isEmpty(currentSelection)) {
	    // With no stored selection the tab titled "top10" is treated as selected.
	    currentSelection = "top10";
	}

	int index;
	int selectedIndex = -1;
	ArrayList<BrowseTab> tabs = MusicServiceCatalog.getServices();

	// Create child tabs
	LayoutInflater inflater = getActivity().getLayoutInflater();

	for (BrowseTab tab : tabs) {
	    View tabView = inflater.inflate(R.layout.tabwheel_item, null);
	    ImageView imageView = (ImageView) tabView.findViewById(R.id.tabImage);
	    TextView textView = (TextView) tabView.findViewById(R.id.tabText);

	    int iconResource = tab.getTabId();
	    if (iconResource != 0) {
		imageView.setImageDrawable(getActivity().getResources().getDrawable(iconResource));
	    } else {
		imageView.setImageBitmap(null);
	    }

	    textView.setText(tab.getTitle());

	    // Highlight selected tab
	    if (!NuvoApplication.getInstance().isTabletPortrait()) {
		if (currentSelection.equals(tab.getTitle())) {
		    imageView.setColorFilter(0xFF8ADCE5, PorterDuff.Mode.MULTIPLY);
		    textView.setTextColor(getResources().getColor(R.color.nuvo_action_highlight));
		} else {
		    imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		    textView.setTextColor(Color.WHITE);
		}
	    }

	    tabView.setTag(tab);
	    // The view id is the tab's position in the list, which refreshSelectedState and the tap
	    // hit test use to map a view back to an index; indexOf uses equals, so equal tabs share
	    // the first one's index.
	    tabView.setId(tabs.indexOf(tab));

	    ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(scrollView.getTabWidth(),
									  ViewGroup.LayoutParams.WRAP_CONTENT);
	    tabsContainer.addView(tabView, params);

	    // Reload index if needed
	    if (currentSelection != null && currentSelection.equals(tab.getTitle())) {
		selectedIndex = tabs.indexOf(tab);
	    }
	}

	// Update selection - posted to the view
	final int finalSelectedIndex = selectedIndex == -1 ? 0 : selectedIndex;
	getView().post(new Runnable() {
	    @Override
	    public void run() {
		selectTab(finalSelectedIndex, false, false);
	    }
	});

	// One spacer per side for each half of the visible slots, e.g. 5 slots gives 2 spacers each
	// side, so the first and last tabs can reach the centre slot.
	spacerCount = (scrollView.tabCount / 2);
	for (index = 0; index < spacerCount; index++) {
	    // Add 'padding' tabs for centering purposes
	    View spacerView = new View(getActivity());
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(scrollView.getTabWidth(), 1);
	    // Inserted at position 0 so these spacers come before the tabs.
	    tabsContainer.addView(spacerView, 0, lp);
	}

	for (index = 0; index < spacerCount; index++) {
	    // Add 'padding' tabs for centering purposes
	    View spacerView = new View(getActivity());
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(scrollView.getTabWidth(), 1);
	    tabsContainer.addView(spacerView, lp);
	}

	return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View parent = inflater.inflate(R.layout.tabwheel_fragment, container, false);

	// Configure container view
	tabWheelContainer = (RelativeLayout) parent.findViewById(R.id.tabwheel);
	// Only phones get the tab bar background colour.
	if (!NuvoApplication.getInstance().isTablet() && !NuvoApplication.getInstance().isTabletPortrait()) {
	    tabWheelContainer.setBackgroundColor(getResources().getColor(R.color.nuvo_section_tabbar_background));
	}

	// Configure scroll view
	scrollView = (TabWheelScrollView) parent.findViewById(R.id.scrollview);
	scrollView.setListener(scrollListener);

	// Configure child tabs container
	tabsContainer = (ViewGroup) parent.findViewById(R.id.tabs);

	// Configure overlays
	shadowOverlay = parent.findViewById(R.id.shadow_overlay);
	selectionOverlay = parent.findViewById(R.id.selection_overlay);

	// Adjust layout for tablet portrait mode
	if (NuvoApplication.getInstance().isTabletPortrait()) {
	    shadowOverlay.setVisibility(View.GONE);
	    // Places the scroll view above the overlays in the RelativeLayout.
	    scrollView.bringToFront();
	}

	// Size tab height
	sizeTabHeight(inflater);

	return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	IntentFilter filter = new IntentFilter();
	filter.addAction("nuvo.active_services.changed");

	// Both receivers stay registered until onRelease unregisters them.
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(activeServicesReceiver, filter);

	IntentFilter filter2 = new IntentFilter();
	filter2.addAction("NavigationActivity.redirect_to");

	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(redirectReceiver, filter2);
    }

    @Override
    public void onResume() {
	super.onResume();
	// reloadTabs needs the fragment to be resumed, so this is the first point where a rebuild can
	// succeed.
	reloadTabs();
    }

    @Override
    protected void onRelease() {
	super.onRelease();

	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(activeServicesReceiver);
	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(redirectReceiver);
    }

    /**
     * Scroll view for tab selection
     */
    public static class TabWheelScrollView extends HorizontalScrollView {
	/**
	 * Payload type for the drag that the wheel starts on touch down and drops on release or tap.
	 */
	public class TabWheelDragAndDropIntent extends DragAndDropSource.DragAndDropIntent {}

	public interface Listener {
	    void onLayoutChanged();

	    void onTabTapped(TabWheelScrollView parent, int selectedIndex);

	    void onScrollSettled(TabWheelScrollView parent, int currentIndex);
	}

	private ViewGroup tabsContainer;
	private int tabWidth;
	/**
	 * Odd number of tab-wide slots that fit across the view, set in onSizeChanged.
	 */
	private int tabCount;
	/**
	 * Horizontal pixels scrolled since the last touch down.
	 */
	private int scrollDistance;
	private Listener listener;
	/**
	 * True between touch down and a tap, or until the finger has scrolled more than 3 pixels.
	 */
	private boolean pressed = false;
	private BrowseTab selectedItem = null;
	private int selectedIndex = -1;
	/**
	 * True while the view waits for scrolling to stop before reporting the index it landed on.
	 */
	private boolean settling = false;
	private Handler handler = new Handler();
	private DragAndDropSource<TabWheelDragAndDropIntent> dragSource =
		new DragAndDropSource<TabWheelDragAndDropIntent>("TabWheel.dragSource") {};

	public TabWheelScrollView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    if (!isInEditMode()) gestureDetector = new GestureDetector(context, gestureListener);
	}

	public TabWheelScrollView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    if (!isInEditMode()) gestureDetector = new GestureDetector(context, gestureListener);
	}

	public TabWheelScrollView(Context context) {
	    super(context);
	    if (!isInEditMode()) gestureDetector = new GestureDetector(context, gestureListener);
	}

	private void clearTabSelection() {
	    pressed = false;

	    ViewGroup parent = getTabsContainer();
	    for (int index = 0; index < parent.getChildCount(); index++) {
		View child = parent.getChildAt(index);
		if (child.getTag() instanceof BrowseTab) {
		    child.setSelected(false);
		}
	    }
	}

	/**
	 * Each call restarts the 100 ms timer, so while settling every scroll event postpones the
	 * report until scrolling has paused for 100 ms.
	 */
	private void setSettling(boolean settling) {
	    this.settling = settling;
	    handler.removeCallbacks(settleRunnable);
	    if (this.settling) {
		handler.postDelayed(settleRunnable, 100);
	    }
	}

	private void refreshSelectedState() {
	    ViewGroup parent = getTabsContainer();
	    for (int index = 0; index < parent.getChildCount(); index++) {
		View child = parent.getChildAt(index);
		if (child.getTag() instanceof BrowseTab) {
		    // Tab ids equal their list index, so exactly the tab at the selected index is marked
		    // selected.
		    child.setSelected(child.getId() == getSelectedIndex());
		}
	    }
	}

	/**
	 * Reports the slot nearest the scroll offset: scrollX 250 with tabWidth 100 gives 2.5, which
	 * rounds to index 3; because of the spacers, scrolling by i * tabWidth centres tab i.
	 */
	private Runnable settleRunnable = new Runnable() {
	    @Override
	    public void run() {
		if (listener != null) {
		    int currentIndex = Math.round((float) getScrollX() / getTabWidth());
		    listener.onScrollSettled(TabWheelScrollView.this, currentIndex);
		}
	    }
	};

	private void cancelSettle() {
	    this.settling = false;
	    handler.removeCallbacks(settleRunnable);
	}

	private int getTabWidth() {
	    return tabWidth;
	}

	private ViewGroup getTabsContainer() {
	    if (tabsContainer == null) {
		// The first child of the scroll view is taken to be the tabs container and is cached after
		// the first lookup.
		tabsContainer = (ViewGroup) getChildAt(0);
	    }

	    return tabsContainer;
	}

	/**
	 * Uses xdpi unless it differs from densityDpi by more than 15%, then allows one slot per
	 * 0.4375 inch and forces the count odd: 1440 px at 480 dpi is 3 in, 6.86 slots, truncated to 6
	 * and reduced to 5. A count of 0 becomes -1 and is raised to 1.
	 */
	public int computeTabCount(int tabWheelWidth) {
	    // Determine dpi to be used
	    int densityDpi = getResources().getDisplayMetrics().densityDpi;
	    int xdpi = (int) getResources().getDisplayMetrics().xdpi;

	    double deviation = Math.abs(densityDpi - xdpi) / (double) densityDpi;
	    int dpi = (deviation > 0.15) ? densityDpi : xdpi;

	    // Compute number of tabs
	    int numTabs = (int) ((tabWheelWidth / (double) dpi) / 0.4375);
	    numTabs = numTabs - 1 + numTabs % 2;
	    numTabs = Math.max(numTabs, 1);

	    if (LogUtils.isLoggable(logTag, Log.VERBOSE)) {
		String widthMessage = "tabWheelWidth=" + tabWheelWidth;

		String deviationMessage = "deviation=" + deviation;
		String dpiMessage = "dpi=" + dpi;
		String densityDpiMessage = "densityDpi=" + densityDpi;
		String xdpiMessage = "xdpi=" + xdpi;

		String numTabsMessage = "numTabs=" + numTabs;
	    }

	    return numTabs;
	}

	public int getSelectedIndex() {
	    return selectedIndex;
	}

	public BrowseTab getSelectedItem() {
	    return selectedItem;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	    super.onScrollChanged(l, t, oldl, oldt);

	    // Restart settle timer while settling
	    setSettling(this.settling);
	    if (pressed) {
		scrollDistance += Math.abs(l - oldl);
		// More than 3 pixels of movement turns the press into a scroll, so no tab stays shown as
		// pressed.
		if (scrollDistance > 3) {
		    clearTabSelection();
		}
	    }
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);

	    // Determine number of tabs to be displayed
	    tabCount = computeTabCount(w);
	    // Integer division leaves any remainder unused: 1080 px over 5 slots gives 216 px tabs.
	    setTabWidth(w / tabCount);

	    if (listener != null) {
		listener.onLayoutChanged();
	    }
	}

	private GestureDetector gestureDetector;
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
		pressed = false;
		cancelSettle();

		// Adjust for current scroll position
		float x = getScrollX() + e.getX();

		// Find tab click was on
		int selectedIndex = -1;

		ViewGroup childContainer = (ViewGroup) getChildAt(0);
		for (int index = 0; index < childContainer.getChildCount(); index++) {
		    View childView = childContainer.getChildAt(index);
		    if (childView.getTag() instanceof BrowseTab) {
			// Hit detection
			Rect child = new Rect();
			childView.getHitRect(child);

			// Check if this is the right tab
			if (child.contains((int) x, child.centerY())) {
			    selectedIndex = childView.getId();
			    break;
			}
		    }
		}

		if (listener != null) {
		    listener.onTabTapped(TabWheelScrollView.this, selectedIndex);
		}

		// End drag
		dragSource.dropIntent(getContext(), new Point(), new TabWheelDragAndDropIntent());

		return true;
	    }
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // A recognised tap stops any pending settle report, so the tap's selection is not
	    // overridden by the scroll position.
	    if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
		cancelSettle();

		return true;
	    }

	    switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		    // Begin drag
		    dragSource.startDrag(getContext(), new Point(), new TabWheelDragAndDropIntent());

		    scrollDistance = 0;
		    pressed = true;
		    cancelSettle();
		    break;

		// Scrolling may continue after release as a fling; each scroll event pushes the settle
		// report back until movement stops.
		case MotionEvent.ACTION_UP:
		    // End drag
		    dragSource.dropIntent(getContext(), new Point(), new TabWheelDragAndDropIntent());

		    setSettling(true);
		    break;
	    }

	    return super.onTouchEvent(event);
	}

	public void setListener(Listener listener) {
	    this.listener = listener;
	}

	public void setSelectedIndex(int selectedIndex) {
	    // Adjust selection
	    ArrayList<BrowseTab> tabs = MusicServiceCatalog.getServices();

	    // Indices past the end, and any negative index other than -1, are ignored and leave the
	    // selection unchanged.
	    if (selectedIndex != -1 && selectedIndex < tabs.size()) {
		this.selectedIndex = selectedIndex;
		this.selectedItem = tabs.get(selectedIndex);

		// Update state
		refreshSelectedState();

		// Specify new scroll position (instant)
		scrollTo(selectedIndex * getTabWidth(), 0);

	    } else if (selectedIndex == -1) {
		// Selected index -1 - clear state
		this.selectedIndex = selectedIndex;
		this.selectedItem = null;

		refreshSelectedState();
	    }
	}

	/**
	 * Resizes every existing child to the new width, then posts twice: first to request layout,
	 * then, on the following pass, to re-apply the selection so the scroll offset is computed with
	 * the new width after the layout.
	 */
	public void setTabWidth(int tabWidth) {
	    if (tabWidth != this.tabWidth) {
		this.tabWidth = tabWidth;

		final ViewGroup container = getTabsContainer();
		for (int index = 0; index < container.getChildCount(); index++) {
		    ViewGroup.LayoutParams lp = container.getChildAt(index).getLayoutParams();
		    lp.width = tabWidth;
		}

		container.post(new Runnable() {
		    @Override
		    public void run() {
			container.requestLayout();
			container.post(new Runnable() {
			    @Override
			    public void run() {
				// Reselect tab to position container
				setSelectedIndex(getSelectedIndex());
			    }
			});
		    }
		});
	    }
	}
    }

}

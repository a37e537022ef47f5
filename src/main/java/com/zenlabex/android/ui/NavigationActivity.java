/*
 * Base activity for drill-down navigation between fragments. New fragments replace the next
 * container in a rotation over the child views of R.id.content, so initContainers must run before
 * anything is shown. Root content comes from an EntryAction through setContentProvider, and deeper
 * fragments come from openEntry through createFragment. Back presses pop the fragment back stack
 * or finish the activity. Every show, replace or back stack change calls the onNavigationChanged
 * hook. Fragments passed to trackFragment are remembered and popped later, and finishing uses the
 * theme's activity-close animations.
 */
package com.zenlabex.android.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.navigation.EntryAction;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.ControlBarProvider;
import com.zenlabex.android.utils.KeyboardUtils;
import com.zenlabex.android.utils.Refreshable;
import com.zenlabex.android.utils.ToastUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import java.util.HashSet;

import us.bridanix.android.R;

public class NavigationActivity extends AlertReceiverActivity implements ControlBarProvider, FragmentManager.OnBackStackChangedListener {
      
    /**
     * Index into containerIds. It starts at the last slot, so the first nextContainerId() call
     * returns slot 0.
     */
    private int currentIndex;
    private int[] containerIds;
    /**
     * Fragments recorded by trackFragment. One is removed, with a further navigateBack, once it is
     * found in content1.
     */
    private HashSet<Fragment> pendingFragments = new HashSet<Fragment>();
    /**
     * Resolved from the theme in onCreate; a value of 0 means the theme gives none.
     */
    protected int closeEnterAnimation;
    protected int closeExitAnimation;

    private EntryAction contentProvider;
    
    private String getContentLoadedAction() {
    	// The instance hash code makes the action unique per activity, for example
    	// "NavigationActivity.content_loaded.1234", so receivers hear only their own activity.
    	return String.format("%s.%d", "NavigationActivity.content_loaded", hashCode());
    }
    
    private void removeDetachedFragment() {
        // Only the content1 container is inspected. Each tracked fragment found there triggers
        // another navigateBack, which pops one more level and checks again.
        Fragment v = getSupportFragmentManager().findFragmentById(R.id.content1);
        if (pendingFragments.contains(v)) {
            pendingFragments.remove(v);
            navigateBack();
        }    	
    }    
    
    public void navigateBack()
    {
        KeyboardUtils.hideKeyboard(NavigationActivity.this);
    	
    	// Pops one level when possible; at the root it finishes the activity unless it is already
    	// finishing.
    	if (!isBackStackEmpty()) {
            popBackStack();          
            removeDetachedFragment();
        } else {
            if (!isFinishing()) {
                finish();
            }
        }    	
    }
    
    public void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping to the first entry inclusively removes every back stack entry. Executing the
        // pending transactions applies this before the caller continues.
        fragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.executePendingTransactions();        
    }    
    
    protected void onNavigationChanged()
    {
    }
    
    protected Fragment createFragment(BrowseContext context, QueryResponseEntry entry, int index) {
    	return (contentProvider != null) ? contentProvider.createFragmentForEntry(this, context, entry, index) : null;
    }   
    
    void registerContentReceiver(BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getContentLoadedAction());
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);    	
    }    
    
    public void showFragment(Fragment fragment, String title, boolean canBack, 
            NavigationActivity.FragmentTransition transition) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Each call advances the rotation, so with two containers the new fragment alternates
        // between them.
        int containerId = nextContainerId();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // This breadcrumb is later read back as the control bar title.
        transaction.setBreadCrumbTitle((CharSequence) title);
        transition.applyTo(transaction);
        transaction.replace(containerId, fragment); 
        // Without this the replacement cannot be undone with back.
        if (canBack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();    
        // Runs the transaction now, so onNavigationChanged already sees the new fragment.
        fragmentManager.executePendingTransactions(); 
        onNavigationChanged();    	
    }    
    
    /**
     * entryAction must be non-null, since createFragment is called on it directly. The root
     * fragment never goes on the back stack.
     */
    public void setContentProvider(EntryAction entryAction) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        contentProvider = entryAction;
        // Emptying the back stack first means the new root fragment ends up with no entries
        // beneath it.
        clearBackStack();
        KeyboardUtils.hideKeyboard(NavigationActivity.this);
        Fragment fragment = contentProvider.createFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        FragmentTransition.CONTENT_CHANGE.applyTo(transaction);
        transaction.replace(nextContainerId(), fragment);
        transaction.commit();    
        fragmentManager.executePendingTransactions(); 
        onNavigationChanged();    	
    }
    
    public void openEntry(BrowseContext context, QueryResponseEntry entry, int index, boolean canBack, 
    		FragmentTransition transition) {

		// check if zone is offline
		if (!Zone.isComplete(getZone())) {
			ToastUtils.showToast(this, R.string.zone_offline_error, Toast.LENGTH_LONG);
			return;
		}

		if (!canOpenEntry(entry)) {return;}
        Fragment fragment = createFragment(context, entry, index);
        if (fragment == null) return;
        showFragment(fragment, entry.getTitle(), canBack, transition);
    }    
    
    /**
     * While progress is shown, the left and right buttons are disabled. When progress is false the
     * title is ignored and the buttons are enabled again.
     */
    public void updateControlBar(boolean progress, String title)
    {
		ControlBar controlBar = getControlBar();
		if (controlBar != null)
		{
			if (progress)
			{
				controlBar.setProgressText(title);
			}
			controlBar.setProgressShown(progress);
			controlBar.setButtonEnabled(ControlBar.ButtonSlot.LEFT, !progress);
			controlBar.setButtonEnabled(ControlBar.ButtonSlot.RIGHT, !progress);
		}    	
    }

    protected boolean canOpenEntry(QueryResponseEntry entry)
    {
    	return contentProvider != null;
    }
	    
	/**
	 * v is kept in pendingFragments and refreshed if Refreshable. The one exception is when v is
	 * the content1 fragment and isResumed() is true; then navigation goes back immediately.
	 */
	public void trackFragment(Fragment v){ 
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    
		if (fragmentManager.findFragmentById(R.id.content1) == v)
		{
			if (v.isResumed())
			{
				// v is not added to pendingFragments in this case.
				navigateBack();
			}
			else
			{
				pendingFragments.add(v);
				if (v instanceof Refreshable)
				{
					((Refreshable)v).onRefresh();
				}
			}
		}
		else
		{
			pendingFragments.add(v);
			if (v instanceof Refreshable)
			{
				((Refreshable)v).onRefresh();
			}
		}
	}
	    
	@Override
	public void onBackStackChanged() {
		onNavigationChanged();
	}
	
    /**
     * OPEN slides forward and CLOSE uses the mirror of OPEN's animations. CONTENT_CHANGE only
     * fades and sets no pop animations.
     */
    public enum FragmentTransition {
        OPEN {
			@Override
			public void applyTo(FragmentTransaction transaction) {
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			}
		},
        CLOSE {
			@Override
			public void applyTo(FragmentTransaction transaction) {
				transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
			}},
		CONTENT_CHANGE {
			@Override
			public void applyTo(FragmentTransaction transaction) {
				transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
			} };

        public abstract void applyTo(FragmentTransaction transaction);
    }	    
	
	  public interface TitleProvider {
	        public abstract String getFragmentTitle(); 
	        
	    }    
	
	@Override
	public void finish() {
		super.finish();
		// Replaces the default transition with the close animations read from the theme.
		overridePendingTransition(closeEnterAnimation, closeExitAnimation);
	}
	
	@Override
	public void finishActivity(int requestCode) {
		super.finishActivity(requestCode);
		overridePendingTransition(closeEnterAnimation, closeExitAnimation);
	}	
	
	@Override
	public ControlBar getControlBar()
	{
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = null;
        // On tablets the dashboard control bar container is tried first, then the regular one.
        // Returns null when neither holds a ControlBar.
        if (NuvoApplication.getInstance().isTablet())
        {
            fragment = fragmentManager.findFragmentById(R.id.dashboard_control_bar_container);
        }
        if (fragment == null)
        {   
        	fragment = fragmentManager.findFragmentById(R.id.control_bar_container);
        }
        return (fragment instanceof ControlBar) ? (ControlBar) fragment : null;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        // Registering here makes pops, including the one in popBackStack, also reach
        // onNavigationChanged.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        
        // The window animation style resource is resolved first, and the close animations are then
        // read from that style.
        int[] attrs1 = {android.R.attr.windowAnimationStyle};
        TypedArray a1 = getTheme().obtainStyledAttributes(attrs1);
        int windowAnimStyle = a1.getResourceId(0, 0);
        a1.recycle();
        int[] attrs2 = {android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation};
        TypedArray a2 = getTheme().obtainStyledAttributes(windowAnimStyle, attrs2);
        closeEnterAnimation = a2.getResourceId(0, 0);
        closeExitAnimation = a2.getResourceId(1, 0);
        a2.recycle();    
    }	
	    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here and routed through navigateBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	protected void onResume() {
		super.onResume();
		if (!pendingFragments.isEmpty())
		{
			removeDetachedFragment();
		}
	}

	public EntryAction getContentProvider() {
		return contentProvider;
	}        

    protected Fragment getCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.findFragmentById(getCurrentContainerId());
    }
    
    protected int getCurrentContainerId() {
        // Returns 0 before initContainers has filled containerIds.
        return containerIds == null ? 0 : containerIds[currentIndex];
    }    

	public int getLoadingTitleResId() {
		return R.string.library_loading;
	}
	
    public Zone getZone() {
        Zone zone = ZoneUtils.getZoneFromIntent(getIntent());
        if (null == zone) {
            zone = NuvoApplication.getInstance().getDefaultZone();
        }
        return zone;
    }
    protected int nextContainerId() {
        // containerIds must already be set. With three containers the index goes 2 → 0 → 1 → 2.
        currentIndex = (currentIndex + 1) % containerIds.length;
        return containerIds == null ? 0 : containerIds[currentIndex];
    }
    
    protected void initContainers() {
        ViewGroup group = (ViewGroup)findViewById(R.id.content);
        // Without a content group no ids are stored and no content-loaded broadcast is sent.
        if (null == group) return;
        containerIds = new int[group.getChildCount()];
        currentIndex = containerIds.length - 1;
        for (int i = 0; i < containerIds.length; i++) {
            containerIds[i] = group.getChildAt(i).getId();
        }
        
        // Tells receivers registered through registerContentReceiver that the containers are
        // ready.
        Intent intent = new Intent();
        intent.setAction(getContentLoadedAction());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }    
    
    public boolean isBackStackEmpty() {
        return getSupportFragmentManager().getBackStackEntryCount() == 0;
    }
    
    public void popBackStack() {
        if (isBackStackEmpty()) {
            return;
        }
        KeyboardUtils.hideKeyboard(NavigationActivity.this);
        // Clears any progress state and re-enables the control bar buttons before popping.
        updateControlBar(false, null);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
        fragmentManager.executePendingTransactions();         
    }    	
}

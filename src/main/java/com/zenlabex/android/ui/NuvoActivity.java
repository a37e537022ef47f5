/*
 * Base FragmentActivity that records itself with the application as resumed in onResume and
 * removes itself in onPause. When it finishes, it calls InputMethodManager.windowDismissed through
 * reflection with the window's token. That call is made from finish(), from onPause while
 * finishing, and from the final onDestroy, so a single finishing activity may make it more than
 * once. Any reflection failure is only logged.
 */
package com.zenlabex.android.ui;

import android.app.Activity;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NuvoActivity extends FragmentActivity{
	public static final String TAG = LogUtils.tagFor(NuvoActivity.class);
	
    @Override
    public void finish()
    {
        super.finish();
    	dismissInputWindow();
    }
    
    protected void dismissInputWindow()
    {
        // Calls the hidden InputMethodManager.windowDismissed for this window's token via reflection.
        try
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
            Class<?> _Activity = Class.forName("android.view.inputmethod.InputMethodManager");
            Method closeCurrentInput = _Activity.getMethod("windowDismissed", IBinder.class); // $NON-NLS-1$
    
            // The token comes from the decor view of this activity's window.
            View root = getWindow().getDecorView();
            IBinder windowToken = root.getWindowToken();
            closeCurrentInput.invoke(imm, new Object[] { windowToken });
        }
        catch (ClassNotFoundException e)
        {
        	// Each of the four reflection failures is logged as a warning and the method returns
        	// normally.
        	Log.w(TAG, "Could not dismiss window of InputMethodManager", e); // $NON-NLS-1$
        }
        catch (NoSuchMethodException e)
        {
        	Log.w(TAG, "Could not dismiss window of InputMethodManager", e); // $NON-NLS-1$
        }
        catch (InvocationTargetException e)
        {
        	Log.w(TAG, "Could not dismiss window of InputMethodManager", e); // $NON-NLS-1$
        }
        catch (IllegalAccessException e)
        {
        	Log.w(TAG, "Could not dismiss window of InputMethodManager", e); // $NON-NLS-1$
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
    	dismissInputWindow();    	
    }   
    
    @Override
    protected void onPause(){
        super.onPause();
        NuvoApplication.getInstance().removeResumedActivity(this);
        // While finishing, this runs before onDestroy and repeats the call made from finish().
        if (isFinishing())
        {
        	dismissInputWindow();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        NuvoApplication.getInstance().addResumedActivity(this);
    }        
}

/*
 * Hides the soft keyboard for an activity's window, and shows it for a given view after a 100 ms
 * delay unless the host activity is finishing.
 */
package com.zenlabex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenlabex.android.ui.widgets.ClearableEditText;

public class KeyboardUtils {

	public static void hideKeyboard(Activity activity) {
		//hide the keyboard
        InputMethodManager inputMGR = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        View view = activity.getWindow().getDecorView();
        
        if (view != null) {
            // The decor view's token stands for the whole window, so this hides the keyboard
            // whichever view has focus; HIDE_NOT_ALWAYS leaves a keyboard open if it was shown
            // with SHOW_FORCED.
            inputMGR.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}

	public static void showKeyboard(View view) {
		if (view instanceof ClearableEditText) {
			// The wrapper is not the text field itself, so the keyboard is requested for its inner
			// EditText.
			view = ((ClearableEditText)view).getWrappedEditText();
		}
		
		Context context = view.getContext();
		Activity activity = null;
		
		if (context instanceof Activity) {
			activity = (Activity)context;
		}
		
		final Activity hostActivity = activity;
		final View editTextView = view;
		
		// The Handler binds to the calling thread's Looper, so this must be called on a thread
		// that has one, normally the UI thread.
		Handler handler = new Handler();
		
		//show the keyboard after a short delay unless the activity is finishing
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// When the view's context is not an Activity, hostActivity is null and the
				// keyboard is always requested.
				if (hostActivity == null || !hostActivity.isFinishing()) {
					InputMethodManager IMM = (InputMethodManager)editTextView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					IMM.showSoftInput(editTextView, 0);
				}
			}
		
		}, 100);
	}
	
}

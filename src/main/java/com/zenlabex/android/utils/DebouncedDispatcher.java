package com.zenlabex.android.utils;

import android.os.Handler;

/**
 * Dispatches submitted values at most once per debounce period, keeping only the latest,
 * and reports idle after a delay.
 */
public abstract class DebouncedDispatcher
{
	
	public static class Value 
	{
		private int value;
		
		public Value(int value)
		{
			setValue(value);
		}
		
		public int getValue()
		{
			return value;
		}
		
		public void setValue(int value)
		{
			this.value = value;
		}
	}
	
	/**
	 * Only the latest submission is kept. A value replaced before the flush is never applied.
	 */
	private Value pending;
	
	/**
	 * True while a flush is posted. Submissions in this window wait for the flush instead of
	 * dispatching at once.
	 */
	private boolean scheduled = false;
	
	// Handler used to schedule debounce executions 
	private Handler handler = new Handler();
	
	// Runnable to flush pending events on the handler
	private Runnable flushRunnable = new Runnable() {
		
		@Override
		public void run() 
		{
			scheduled = false;
			dispatch();
		}
	};
	
	private Runnable idleRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			onIdle();
		}
	};
	
	public abstract void apply(Value value);
	
	/**
	 * Schedule the next debounce event
	 * @param scheduled specify true to also cancel a pending idle callback
	 */
	public void schedule( boolean scheduled )
	{
		// Removing first leaves a single pending flush, so repeated calls restart the 1000 ms
		// window instead of stacking flushes.
		handler.removeCallbacks(flushRunnable);
		if (scheduled)
			handler.removeCallbacks(idleRunnable);
		this.scheduled = true;
		handler.postDelayed(flushRunnable, 1000);		
	}
	
	public void cancelIdle()
	{
		handler.removeCallbacks(idleRunnable);
	}
	
	public void scheduleIdle()
	{
		handler.postDelayed(idleRunnable, 2000);
	}
	
	/**
	 * Submit a value for immediate dispatch or keep it until the 
	 * next scheduled update
	 */
	public void submit( Value value )
	{
		pending = value;
		
		// Any new submission cancels a pending idle report.
		handler.removeCallbacks( idleRunnable);
		
		if(!scheduled)
			dispatch();
	}
	
	/**
	 * Apply the pending value, if any, and start a new debounce period
	 */
	protected void dispatch()
	{
		// When nothing is pending, no new period starts and scheduled stays false, so the next
		// submit dispatches immediately.
		if (pending != null)
		{
			apply( pending );
			pending = null;
			schedule( false );
		}
	}
	
	/**
	 * Called when the idle delay has elapsed
	 */
	public abstract void onIdle();

	/**
	 * Ends the current period and applies any pending value now.
	 */
	public void reset()
	{
		scheduled = false;
		handler.removeCallbacks( flushRunnable );
		dispatch();
	}

	public void finish()
	{
		cancelIdle();
		if (!scheduled)
			dispatch();
	}
	
}

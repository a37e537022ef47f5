/*
 * Tracks one pending service action for its listeners: a 30-second timer starts at construction,
 * and whichever comes first, the timer or a completion or error response passed to onServiceEvent,
 * is broadcast to the listeners in registration order. Each broadcast then clears the listeners
 * and cancels the timer, so a listener registered at that point hears at most one outcome.
 */
package com.zenlabex.android.utils;

import android.os.Handler;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.events.upnp.ActionCompleteEvent;
import com.zenlabex.android.service.events.upnp.ErrorEvent;

import java.util.LinkedHashSet;
import java.util.Set;

public class NuvoTimeoutMonitor
{
	private static final int TIMEOUT_DURATION = 30000;

	public interface Listener
	{
		void onTimeout();

		void onComplete(String errorMessage);
		
		void onStopped();
	}

	private final String name;
	private final Set<Listener> listeners = new LinkedHashSet<Listener>();
	/**
	 * Created with no Looper argument, so it posts to the constructing thread's Looper;
	 * construction must happen on such a thread.
	 */
	private Handler handler = new Handler();
	private Runnable timeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			timeout();
		}
	};
	

	public NuvoTimeoutMonitor(String name)
	{
		this.name = name;
		handler.postDelayed( timeoutRunnable, TIMEOUT_DURATION);
	}

	/**
	 * Public, so callers can force the timeout path early; it also clears listeners and the timer.
	 */
	public void timeout()
	{
		notifyTimeout();
	}

	public void onServiceEvent(final Response response)
	{
		// ActionCompleteEvent maps to onStopped. Only ErrorEvent reaches onComplete, with its
		// message. Any other response is ignored.
		if (response instanceof ActionCompleteEvent)
		{
			notifyStopped();
		}
		else if (response instanceof ErrorEvent)
			{
				final ErrorEvent errorEvent = (ErrorEvent) response;
				notifyComplete(errorEvent.getErrorMessage());
			}
	}

	public void addListener(Listener listener)
	{
		listeners.add(listener);
	}

	private void notifyComplete(String message)
	{
		for (Listener listener : listeners)
		{
			listener.onComplete(message);
		}
		reset();
	}
	
	private void reset()
	{
		listeners.clear();
		handler.removeCallbacks(timeoutRunnable);
	}

	private void notifyTimeout()
	{
		for (Listener listener : listeners)
		{
			listener.onTimeout();
		}
		reset();
	}

	private void notifyStopped()
	{
		for (Listener listener : listeners)
		{
			listener.onStopped();
		}
		reset();
	}

	public String getName()
	{
		return name;
	}

	public void removeListener(Listener listener)
	{
		listeners.remove(listener);
	}

}

/*
 * Base for setup steps that poll on a Handler until they get a result or time out. Each PollTask
 * run reports elapsed seconds and calls poll. It then passes a non-null result or a timeout to the
 * step state's TaskListener, or reposts itself after the interval.
 */
package com.zenlabex.android.setup.fragments;

import android.os.Handler;

import com.zenlabex.android.setup.SetupActivity;

public abstract class TimedTaskFragment extends SetupStepFragment {
	
	public interface TaskListener {
		public void onTimedOut();
		public void onResult(Object res);
	}
	
	protected class PollTask implements Runnable {
		
		final long timeoutMs;
		final long intervalMs;
		final long startTimeMs;
		
		PollTask(long timeoutMs, long intervalMs) {
			this.timeoutMs = timeoutMs;
			this.intervalMs = intervalMs;
			startTimeMs = System.currentTimeMillis();
		}
		
		@Override
		public void run() {
			long dt = System.currentTimeMillis() - startTimeMs;
			int elapsed = (int) (dt/1000);
			onElapsed(elapsed);
				
			Object result = poll(PollTask.this);
			TaskListener statusListener = (TaskListener) getStepState();
			if (result != null) {
				statusListener.onResult(result);
				pollTask = null;
				return;
			}
			
			// The timeout is checked only after a poll, so one last poll runs past the limit, and
			// a run at exactly the limit reposts again.
			if (dt > timeoutMs){
				statusListener.onTimedOut();
				pollTask = null;
				return;
			}
			
			handler.postDelayed(this, intervalMs);
		}
		
	}
	
	protected TimedTaskFragment(SetupActivity.SetupFragmentArgs stepId) {
		super(stepId);
	}

	private Handler handler = new Handler();
	private PollTask pollTask;
		
	public abstract Object poll(PollTask task);
	
	// Runs the pending poll again right away
	protected void pollNow(){
		if (pollTask != null){
			handler.removeCallbacks(pollTask);
			handler.post(pollTask);
		}
	}
	
	public void schedule(long timeoutMs, long intervalMs) {
		// An existing task is reused with its original start time, timeout and interval, so the
		// new arguments are ignored and only the pending post is replaced.
		if (pollTask == null) {
			pollTask = new PollTask(timeoutMs, intervalMs);
		}else{
			handler.removeCallbacks(pollTask);
		}
		
		handler.post(pollTask);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The task is kept, not cleared, so a later schedule call resumes it and the paused time
		// still counts toward its timeout.
		if (pollTask != null){
			handler.removeCallbacks(pollTask);
		}
	}
	
	public void onElapsed(int seconds) {
		
	}
}

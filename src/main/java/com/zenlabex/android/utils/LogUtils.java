/*
 * Builds log tags capped at 23 characters and lets chosen tags pass isLoggable whatever the
 * platform log level is. Also installs a default uncaught-exception handler that chains to the one
 * it replaced. forceTag and tagFor truncate the same way, so a forced tag matches the tag a class
 * derives for itself.
 */
package com.zenlabex.android.utils;

import android.util.Log;

import java.util.HashSet;

public class LogUtils {

	/**
	 * Guarded by synchronizing on the set itself, both in forceTag and in isForced.
	 */
	private static HashSet<String> forcedTags = new HashSet<String>();
	private static boolean enabled = false;
	private static LogSink logSink = null;
	private static Thread.UncaughtExceptionHandler previousHandler = null;
	private static Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			// The stack trace is written only when a sink has been assigned.
			if (logSink != null) {
				logSink.write(Log.ERROR, "LOG", Log.getStackTraceString(throwable));
			}
			
			//we still want to forward on to the previous handler
			if (previousHandler != null) {
				previousHandler.uncaughtException(thread, throwable);
			}
		}
	};
	
	private static class LogSink extends Thread {
		public void write(int level, String tag, String message) {
			throw null;
		}
	}

	public static String tagFor(Class<?> clazz) {
		String simpleName = clazz.getSimpleName();
		return truncateTag(simpleName);
	}
	
	public static String truncateTag(String tag) {
		// Concatenating with an empty string turns a null tag into "null" instead of throwing.
		tag = "" + tag;
		// Example: a 30-character class name keeps only its first 23 characters.
		int trim = 23;
		
		if (tag.length() > trim) {
			tag = tag.substring(0, trim);
		}
		
		return tag;
	}
	
	public static boolean isLoggable(String tag, int level) {
		return isForced(tag) || Log.isLoggable(tag, level);
	}
	
	private static boolean isForced(String tag) {
		boolean forced = false;
		
		synchronized (forcedTags) {
			forced = forcedTags.contains(tag);
		}
		
		return forced;
	}
	
	public static void installUncaughtHandler() {
		//only hook up once
		if (Thread.getDefaultUncaughtExceptionHandler() != exceptionHandler) {
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		}
	}
	
	public static void forceTag(String tag) {
		synchronized (forcedTags) {
			forcedTags.add(truncateTag(tag));
		}
	}

}

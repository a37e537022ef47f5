/*
 * Single callback for components that can be told to refresh.
 */
package com.zenlabex.android.utils;

public interface Refreshable
{
	public void onRefresh();
}

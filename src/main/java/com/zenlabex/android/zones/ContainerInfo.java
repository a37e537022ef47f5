/*
 * Holds a container's id and title, set at construction and read through getters; the context and
 * parent id passed in are not stored on the instance.
 */
package com.zenlabex.android.zones;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

public class ContainerInfo {
	private final String id;
	private final String title;

	public ContainerInfo(BrowseContext context, String id, String title, String parentId) {
		this.id = id;
		this.title = title;
		new BrowseContext(context, new QueryResponseEntry(parentId, id, "object.container"),0);
	}

	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
}

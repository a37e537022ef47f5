/*
 * Browse result kept in the bundle: counts, update id, container properties, an index list, a
 * table name and the name of a ContentCache class. To read rows, the class name is resolved by
 * reflection and instantiated, the cache is opened on the stored table, and getEntries walks its
 * cursor into QueryResponseEntry objects. getEntries therefore depends on setDbClass and
 * setTableName having stored their values first.
 */
package com.zenlabex.android.service.events.upnp;

import android.content.Context;
import android.database.Cursor;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.requests.content.ContentCache;

import java.util.ArrayList;

public class BrowseResponse extends Response {

	/**
	 * Looks up the class stored by setDbClass by name; a name no loadable class matches gives null
	 * instead of an exception.
	 */
	private Class<?> resolveDbClass() {
		String dbClassName = getBundle().getString("cms.response.DBClass");
		try {
			return Class.forName(dbClassName);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Gives null when the class is unknown or when instantiation fails with IllegalAccessException
	 * or InstantiationException, both swallowed; the class needs an accessible no-argument
	 * constructor, and a class that is not a ContentCache makes the cast throw.
	 */
	public ContentCache createContentRequest(Context context) {
		ContentCache browseCache = null;
		try {
			Class<?> cursorHandler = resolveDbClass();
			if (cursorHandler != null) {
				browseCache = (ContentCache) cursorHandler.newInstance();
			}
			if (browseCache != null) {
				browseCache.open(context, getTableName());
			}
		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		}
		return browseCache;
	}

	public void setNumberReturned(long numberReturned) {
		getBundle().putLong("cms.response.NumberReturned", numberReturned);
	}

	public void setDbClass(Class<?> dbClassValue) {
		getBundle().putString("cms.response.DBClass", dbClassValue.getName());
	}

	public String getContainerProperties() {
		return getBundle().getString("cms.response.ContainerProperties");
	}

	public void setContainerProperties(String containerProperties) {
		getBundle().putString("cms.response.ContainerProperties",
				containerProperties);
	}

	public ArrayList<Integer> getDatabaseIndexes() {
		return getBundle().getIntegerArrayList("cms.response.DatabaseIndexes");
	}

	public void setDatabaseIndexes(ArrayList<Integer> databaseIndexes) {
		getBundle().putIntegerArrayList("cms.response.DatabaseIndexes",
				databaseIndexes);
	}

	public long getNumberReturned() {
		return getBundle().getLong("cms.response.NumberReturned");
	}

	/**
	 * Each call builds and opens a new cache; null when createContentRequest gives none.
	 */
	public Cursor queryCursor(Context context) {
		Cursor c = null;
		ContentCache cache = createContentRequest(context);
		if (cache != null) {
			c = cache.getCursor();
		}
		return c;
	}

	public void setUpdateId(int updateId) {
		getBundle().putInt("cms.response.UpdateId", updateId);
	}

	public void setTotalMatches(long totalMatches) {
		getBundle().putLong("cms.response.total_matches", totalMatches);
	}

	public String getTableName() {
		return getBundle().getString("cms.response.table_name");
	}

	public void setTableName(String tableName) {
		getBundle().putString("cms.response.table_name", tableName);
	}

	/**
	 * Tells an explicit zero apart from a count never set, since getNumberReturned reads 0 in both
	 * cases.
	 */
	public boolean hasNumberReturned() {
		return getBundle().containsKey("cms.response.NumberReturned");
	}

	public long getTotalMatches() {
		return getBundle().getLong("cms.response.total_matches");
	}

	public int getUpdateId() {
		return getBundle().getInt("cms.response.UpdateId");
	}

	/**
	 * Copies every cursor row into an entry in cursor order, then closes the cursor; an empty
	 * cursor or a missing cache both give an empty array, not null.
	 */
	public QueryResponseEntry[] getEntries(Context context) {
		ArrayList<QueryResponseEntry> entryList = new ArrayList<QueryResponseEntry>();
		Cursor c = queryCursor(context);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					entryList.add(new QueryResponseEntry(c));
				} while (c.moveToNext());
			}
			// Closed here because queryCursor hands back a fresh cursor on every call.
			c.close();
		}
		return entryList.toArray(new QueryResponseEntry[entryList.size()]);
	}

	@Override
	public void onComplete() {
		// NOP
	}

}

package com.zenlabex.android.service.events.upnp;

import android.os.Bundle;

import com.zenlabex.android.service.request.ZoneRequest;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.upnp.subscriptions.Subscription;

/**
 * Keeps all query arguments in the bundle so the request can be passed on and read back with the
 * static readers.
 */
public abstract class QueryRequestBase extends ZoneRequest {

    private void setBaseArgs(String udn, String objectId, int type, String groupId, BrowseContext browseContext) {
        super.setUdn(udn);
        getBundle2().putString("cms.query.object.id", objectId);
        getBundle2().putInt("query.type", type);
        getBundle2().putParcelable("cms.query.browse_context", browseContext);
        getBundle2().putString("cms.query.group_id", groupId);
    }

    public void setRowsQuery(String udn, String objectId, int first, int maxResult, String tableName, boolean subscribe, String groupId, BrowseContext browseContext) {
        // rows query
        int type = 0;
        setBaseArgs(udn, objectId, type, groupId, browseContext);
        getBundle2().putInt("cms.query.first", first);
        getBundle2().putInt("cms.query.max_result", maxResult);
        getBundle2().putString("table.name", tableName);
        getBundle2().putBoolean("cms.query.subscribe", subscribe);
        getBundle2().putString("subscription.type", Subscription.SubscriptionType.Rows.name());
    }

    public void setItemQuery(String udn, String objectId, boolean subscribe, String groupId, BrowseContext browseContext) {
        // item query
        int type = 1;
        setBaseArgs(udn, objectId, type, groupId, browseContext);
        // Item queries store first and max 0 and no table, so getQueryKey falls back to the object
        // id.
        getBundle2().putInt("cms.query.first", 0);
        getBundle2().putInt("cms.query.max_result", 0);
        getBundle2().putString("table.name", null);
        getBundle2().putBoolean("cms.query.subscribe", subscribe);
        getBundle2().putString("subscription.type", Subscription.SubscriptionType.Item.name());
    }

    /**
     * Rows queries use their table name as the key. Item queries use objectId + "_" + getId3().
     */
    public String getQueryKey() {
        String queryKey = getTableName();
        if (queryKey == null) {
            queryKey = getObjectId() + "_" + getId3();
        }
        return queryKey;
    }

    public int getQueryType() {
        return getBundle2().getInt("query.type");
    }

    public String getSubscriptionType() {
        return getBundle2().getString("subscription.type");
    }

    public String getGroupId() {
       return getBundle2().getString("cms.query.group_id");
    }

    public BrowseContext getBrowseContext() {
        return (BrowseContext)getBundle2().getParcelable("cms.query.browse_context");
    }

    public int getFirst() {
        return readFirst(getBundle2());
    }

    public static int readFirst(Bundle data) {
        return data.getInt("cms.query.first");
    }

    public int getMaxResult() {
        return readMaxResult(getBundle2());
    }


    /**
     * Gives -1 when never set, unlike readFirst, which gives 0.
     */
    public static int readMaxResult(Bundle data) {
        return data.getInt("cms.query.max_result", -1);
    }

    public String getObjectId() {
        return readObjectId(getBundle2());
    }

    public static String readObjectId(Bundle data) {
        return data.getString("cms.query.object.id");
    }

    public String getTableName() {
        return getBundle2().getString("table.name");
    }

    public boolean isSubscribe() {
        return getBundle2().getBoolean("cms.query.subscribe");
    }


}

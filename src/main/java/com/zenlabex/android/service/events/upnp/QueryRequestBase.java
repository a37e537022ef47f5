/*
 * Base for zone requests that query content either as a page of rows or as a single item, keeping
 * every argument in the request bundle under fixed keys. Callers pick one of the two setters. The
 * getters and static readers read those same keys back, so the readers also work on a bundle taken
 * from elsewhere.
 */
package com.zenlabex.android.service.events.upnp;

import android.os.Bundle;

import com.zenlabex.android.service.request.ZoneRequest;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.upnp.subscriptions.Subscription;

public abstract class QueryRequestBase extends ZoneRequest {

    /**
     * Shared by both setters so the udn, object id, query type, group and browse context are
     * stored the same way.
     */
    private void setBaseArgs(String udn, String objectId, int type, String groupId, BrowseContext browseContext) {
        super.setUdn(udn);
        getBundle().putString("cms.query.object.id", objectId);
        getBundle().putInt("query.type", type);
        getBundle().putParcelable("cms.query.browse_context", browseContext);
        getBundle().putString("cms.query.group_id", groupId);
    }

    public void setRowsQuery(String udn, String objectId, int first, int maxResult, String tableName, boolean subscribe, String groupId, BrowseContext browseContext) {
        // rows query
        int type = 0;
        setBaseArgs(udn, objectId, type, groupId, browseContext);
        getBundle().putInt("cms.query.first", first);
        getBundle().putInt("cms.query.max_result", maxResult);
        getBundle().putString("table.name", tableName);
        getBundle().putBoolean("cms.query.subscribe", subscribe);
        getBundle().putString("subscription.type", Subscription.SubscriptionType.Rows.name());
    }

    public void setItemQuery(String udn, String objectId, boolean subscribe, String groupId, BrowseContext browseContext) {
        // item query
        int type = 1;
        setBaseArgs(udn, objectId, type, groupId, browseContext);
        getBundle().putInt("cms.query.first", 0);
        getBundle().putInt("cms.query.max_result", 0);
        // A null table name is what makes getQueryKey fall back to the object id form for item
        // queries.
        getBundle().putString("table.name", null);
        getBundle().putBoolean("cms.query.subscribe", subscribe);
        getBundle().putString("subscription.type", Subscription.SubscriptionType.Item.name());
    }

    /**
     * Rows queries use their table name as the key. Item queries use objectId + "_" + getId().
     */
    public String getQueryKey() {
        // A rows query for table "tracks" has key "tracks", and an item query for object "a1" with
        // id 7 has key "a1_7"; a rows query set with a null table name also takes the object id
        // form.
        String queryKey = getTableName();
        if (queryKey == null) {
            queryKey = getObjectId() + "_" + getId();
        }
        return queryKey;
    }

    public int getQueryType() {
        return getBundle().getInt("query.type");
    }

    public String getSubscriptionType() {
        return getBundle().getString("subscription.type");
    }

    public String getGroupId() {
       return getBundle().getString("cms.query.group_id");
    }

    public BrowseContext getBrowseContext() {
        return (BrowseContext)getBundle().getParcelable("cms.query.browse_context");
    }

    public int getFirst() {
        return readFirst(getBundle());
    }

    /**
     * A missing key gives 0.
     */
    public static int readFirst(Bundle data) {
        return data.getInt("cms.query.first");
    }

    public int getMaxResult() {
        return readMaxResult(getBundle());
    }


    /**
     * The -1 default applies only when the key is absent; both setters always store a value, and
     * item queries store 0.
     */
    public static int readMaxResult(Bundle data) {
        return data.getInt("cms.query.max_result", -1);
    }

    public String getObjectId() {
        return readObjectId(getBundle());
    }

    public static String readObjectId(Bundle data) {
        return data.getString("cms.query.object.id");
    }

    public String getTableName() {
        return getBundle().getString("table.name");
    }

    public boolean isSubscribe() {
        return getBundle().getBoolean("cms.query.subscribe");
    }


}

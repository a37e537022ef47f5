/*
 * Response that keeps a query's result strings in its bundle and turns them into a single
 * QueryResponseEntry; onComplete does nothing.
 */
package com.zenlabex.android.service.events.upnp;

import android.text.TextUtils;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;

public class QueryRequest extends Response {

    @Override
    public void onComplete() {
        // do nothing
    }

    public void setQueryResult(Request request, String objectId, String resultId, String result) {
        super.initializeFromRequest(request);
        getBundle().putString("ResultID", resultId);
        getBundle().putString("ObjectID", objectId);
        getBundle().putString("Result", result);
    }

    /**
     * Prefers the Result XML. With no Result but a ResultID it builds a container entry with an
     * empty title, and with neither it returns null.
     */
    public QueryResponseEntry getEntry() {
        String result = getBundle().getString("Result");
        if (!TextUtils.isEmpty(result)) {
            return new QueryResponseEntry(result);
        } else {
            String resultID = getBundle().getString("ResultID");
            if (!TextUtils.isEmpty(resultID)) {
                return new QueryResponseEntry(resultID, "", "object.container");
            }
        }
        return null;
    }

}

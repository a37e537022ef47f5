/*
 * Runs a paged ContentDirectory browse on a media server, stores each returned DIDL object as a
 * row in a content cache, and sends the requester one BrowseResponse that points at that cache.
 * process can set up an event subscription first, browse decides whether the whole container is
 * wanted and calls sendAction, and each reply passes from the listener made by
 * createBrowseListener into handleResult. handleResult parses the page into the cache through
 * parseResponse, then either requests the next page or calls sendResult. queryId, isContainer,
 * rowIds and returnedCount are instance state that builds up across all pages of one request and
 * is never reset here.
 */
package com.zenlabex.android.upnp.requests.content;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Messenger;
import android.text.TextUtils;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryRequestBase;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.requests.content.ContentCache;
import com.zenlabex.android.service.requests.content.MemoryContentCache;
import com.zenlabex.android.upnp.ActionUtility.ActionListener;
import com.zenlabex.android.upnp.ActionUtility.ActionWrapper;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.upnp.NuvoServiceHelper;
import com.zenlabex.android.upnp.requests.notifications.CLSubscription;
import com.zenlabex.android.upnp.subscriptions.OnSubscriptionQueueListener;
import com.zenlabex.android.upnp.subscriptions.Subscription;
import com.zenlabex.android.upnp.subscriptions.SubscriptionQueue;
import com.zenlabex.android.utils.AesHelper;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.xml.XmlParseException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.android.R;

public class CLQueryRequest extends QueryRequestBase {
    private static final String TAG16 = LogUtils.tagFor(QueryRequestBase.class);
    /**
     * The cache class that parseResponse instantiates by reflection and that is reported as the
     * response's dbClass; onSuccess also checks it to decide which thread runs handleResult.
     */
    private static final Class<?> helperClass = MemoryContentCache.class;

    /**
     * Name of the cache table: taken from getTableName in browse, or set from the cache key when
     * the first page opens a new cache, then reused to reopen that table for later pages.
     */
    private String queryId;
    /**
     * True once the request is known to want the whole container, which makes handleResult keep
     * fetching pages until TotalMatches is reached.
     */
    private boolean isContainer;
    /**
     * Cache row ids of every stored object, in arrival order across all pages, handed to the
     * response as its database indexes.
     */
    private ArrayList<Integer> rowIds = new ArrayList<Integer>();

    /**
     * Running total of NumberReturned over all pages, reported in place of the last page's count.
     */
    int returnedCount = 0;

    /**
     * Builds the listener for one page request; startIndex and requestedCount are the page bounds
     * sent to the server, and queueId is sent as SubscribeQueueID.
     */
    private ActionListener createBrowseListener(final int startIndex, final int requestedCount,
                                                final ServiceHelper service, final Messenger dest,
                                                final String queueId) {
        return new ActionListener() {
            private void handleResult(String decryptedResult, final int totalMatches, final String containerProperties, final int numberReturned, final int updateId) {
                // The total is updated before parsing, so it already includes a page even when
                // that page then fails to parse.
                returnedCount = returnedCount + numberReturned;
                try {
                    // A parse error ends the chain: an ErrorEvent is sent and neither another page
                    // nor a BrowseResponse follows.
                    CLQueryRequest.this.parseResponse(decryptedResult, startIndex, service.getService(), dest);
                } catch (final SQLiteException e) {
                    ErrorEvent error = new ErrorEvent();
                    error.setError(CLQueryRequest.this, -1, "Could not parse response from server: " + e.getMessage());
                    service.sendEvent(error, dest);
                    return;
                } catch (final XmlParseException e) {
                    ErrorEvent error = new ErrorEvent();
                    error.setError(CLQueryRequest.this, -1, "Could not parse response from server: " + e.getMessage());
                    service.sendEvent(error, dest);
                    return;
                }

                // Note: only figure out whether the query is container based on the first response
                if (!isContainer) {
                    final QueryResponseEntry entry = new QueryResponseEntry(containerProperties);
                    // Detecting a container here needs ContainerProperties that mark fill-parent
                    // and a page that starts at 0, so a later page cannot set the flag by itself.
                    isContainer = entry.isFillParent() && startIndex == 0;
                }

                // Example: with TotalMatches 250 and 100 rows per reply, the pages start at 0, 100
                // and 200; after the third reply 200+50 is not below 250, so sendResult reports
                // returnedCount 250. Follow-up pages send requestedCount 0 and an empty queue id.
                if (isContainer && startIndex+numberReturned < totalMatches) {
                    sendAction(service, createBrowseListener(startIndex+numberReturned, 0, service, dest, ""));
                } else {
                    sendResult(service, dest, totalMatches, returnedCount, containerProperties, updateId);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                final ErrorEvent errorEvent = new ErrorEvent();
                errorEvent.setError(CLQueryRequest.this, errorCode, errorMessage);
                service.sendEvent(errorEvent, dest);
            }

            @Override
            public void onSuccess(ActionWrapper action) {
                final String result = action.getArgumentValue("Result");
                String decryptedResult = result;
                // The result is decrypted only when the server sets ResultEncrypted above zero.
                if (action.getIntArgument("ResultEncrypted") > 0) {
                    try {
                        decryptedResult = AesHelper.decrypt(result);
                    }
                    catch (Exception e) {
                        // the result is used as received
                    }
                }
                final int totalMatches = action.getIntArgument("TotalMatches");
                final String containerProperties = action.getArgumentValue("ContainerProperties");
                final int numberReturned = action.getIntArgument("NumberReturned");
                final int updateId = action.getIntArgument("UpdateID");

                // With helperClass set to MemoryContentCache this test is false, so handleResult
                // runs directly on the thread that delivers the reply; for any other cache class,
                // a reply that arrives off the service handler's thread is posted to that thread.
                if (helperClass != MemoryContentCache.class && Thread.currentThread() != service.getHandler().getLooper().getThread()) {
                    final String decryptedResultLocal = decryptedResult;

                    service.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            handleResult(decryptedResultLocal, totalMatches, containerProperties, numberReturned, updateId);
                        }
                    });
                } else {
                    handleResult(decryptedResult, totalMatches, containerProperties, numberReturned, updateId);
                }
            }

            @Override
            public void onSetParameters(ActionWrapper action) {
                final int queryType = getQueryType();
                String browseFlag = null;
                // Query type 0 browses the children and type 1 fetches the object's own metadata;
                // any other type leaves BrowseFlag null.
                switch (queryType) {
                case 0:
                    browseFlag = "BrowseDirectChildren";
                    break;
                case 1:
                    browseFlag = "BrowseMetadata";
                    break;
                default:
                    break;
                }
                //will use new type of browse only if query request contain BrowseContext
                action.setArgumentValue("ObjectID", getObjectId());
                action.setArgumentValue("BrowseFlag", browseFlag);
                action.setArgumentValue("Filter", "*");
                action.setIntArgument("StartingIndex", startIndex);
                action.setIntArgument("RequestedCount", requestedCount);
                action.setArgumentValue("SubscribeQueueID", queueId);

                // The extra arguments below are sent only with a BrowseContext, which matches
                // sendAction choosing X_NUVO_Browse2 over X_NUVO_Browse.
                final BrowseContext context = getBrowseContext();
                if (context != null) {
                String groupId = getGroupId();
                    action.setArgumentValue("GroupID", groupId);

                    // The innermost context item supplies this object's DIDL metadata, its
                    // parent's metadata and its position; when the context is empty, these are
                    // sent as empty strings.
                    BrowseContext.Item item = context.currentItem();
                    if (item != null) {
                        action.setArgumentValue("MetaData", item.getMetaData());
                        action.setArgumentValue("ParentMetaData", item.getParentMetaData());
                        action.setIntArgument("Index", item.getIndex());
                    }
                    else {
                        action.setArgumentValue("MetaData", "");
                        action.setArgumentValue("ParentMetaData", "");
                        action.setArgumentValue("Index", "");
                    }
                    String arguments = null;
                    // When the local media server is enabled, Arguments holds a JSON object whose
                    // "dms" member carries "id" (the Android id) and "title" (the localized
                    // this-tablet or this-phone label); if the JSON cannot be built, Arguments is
                    // not set.
                    if (NuvoApplication.getInstance().isMediaServerEnabled()) {
                        try {
                            JSONObject dmsArguments = new JSONObject();
                            dmsArguments.put("id", NuvoApplication.getInstance().getAndroidId());

                            String name = NuvoApplication.getInstance().isTablet() ?
                                    NuvoApplication.getInstance().getString(R.string.this_tablet_tab_label) :
                                    NuvoApplication.getInstance().getString(R.string.this_phone_tab_label);
                            dmsArguments.put("title", name);
                            JSONObject mainArgs = new JSONObject();
                            mainArgs.put("dms", dmsArguments);
                            arguments = mainArgs.toString();
                            action.setArgumentValue("Arguments", arguments);
                        }
                        catch (JSONException e) {
                        }
                    }
                }
            }
        };
    }

    /**
     * Sends one BrowseResponse for the whole request; returnedCount here is the total built up by
     * handleResult, and rowIds plus queryId let the receiver find the stored rows in a cache of
     * class helperClass.
     */
    private void sendResult(final ServiceHelper service, final Messenger dest, final int totalMatches, final int returnedCount, final String containerProperties, final int updateId) {
        final BrowseResponse response = new BrowseResponse();
        response.initializeFromRequest(CLQueryRequest.this);
        response.setTableName(queryId);
        response.setTotalMatches((long) totalMatches);
        response.setNumberReturned((long) returnedCount);
        response.setContainerProperties(containerProperties);
        response.setDatabaseIndexes(rowIds);
        response.setUpdateId(updateId);
        response.setDbClass(helperClass);
        service.sendEvent(response, dest);
    }

    /**
     * Registers a subscription for this object on the device's queue and then browses with that
     * queue id; browsing happens only when the queue exists and its id is non-empty.
     */
    private void subscribeAndBrowse(final ServiceHelper service, Messenger dest,
            SubscriptionQueue sq) {

        String queueId = null;
        if (sq != null)
        {
            queueId = sq.getQueueId();
            if (!TextUtils.isEmpty(queueId)) {
                // Any subscription type other than the Rows name, null included, becomes an Item
                // subscription.
                Subscription.SubscriptionType st;
                if (Subscription.SubscriptionType.Rows.name().equals(getSubscriptionType()))
                    st = Subscription.SubscriptionType.Rows;
                else
                    st = Subscription.SubscriptionType.Item;
                CLSubscription sub = new CLSubscription(sq, getObjectId(), st);
                sq.addSubscription(sub);
                sub.setSubscribed(true);
                browse(service, dest, queueId);
            }
        }
    }

    private void browse(final ServiceHelper service, final Messenger dest, String queueId) {
        final int startIndex = getFirst();
        final int requestedCount = getMaxResult();

        if (!isContainer) {
            //a request starting at index 0 with a count of 0 asks for the whole container
           isContainer = (startIndex == 0) && (requestedCount == 0);
        }

        // When getTableName returns null, parseResponse opens a new cache for the first page and
        // stores its key in queryId.
        queryId = getTableName();
        sendAction(service, createBrowseListener(startIndex, requestedCount, service, dest,
                TextUtils.isEmpty(queueId) ? "" : queueId));

    }

    /**
     * The first page and every follow-up page go through here, so all of them use the same device
     * UDN and the same action choice.
     */
    private void sendAction(ServiceHelper serviceHelper, final ActionListener actionListener) {
        NuvoService nuvoService = (NuvoService) serviceHelper.getService();
        final String action = (getBrowseContext() != null) ? "X_NUVO_Browse2" : "X_NUVO_Browse";

        nuvoService.getActionUtility().invokeActionSafely(TAG16, serviceHelper, getUdn(),
                "urn:upnp-org:serviceId:ContentDirectory", action, actionListener, this);
    }

    /**
     * Opens the cache, appends one row per DIDL object in the page and records the row ids; an
     * XmlParseException from parsing reaches handleResult after the finally block has run.
     */
    private void parseResponse(final String decryptedResult, final int startIndex, final Context context, final Messenger dest) throws XmlParseException {
        ContentCache res = null;
        boolean parsed = false;
        try {
            // If instantiation fails, res stays null, no rows are stored and the method returns
            // normally.
            res = (ContentCache) helperClass.newInstance();

            if (queryId != null) {
                res.reopen(context, queryId, QueryResponseEntry.COLUMNS);
            } else {
                res.openWithFilters(context, getQueryKey(), QueryResponseEntry.COLUMNS);
                queryId = res.getKey();
            }
            // reset runs on every page before rows are added, whether the cache was just opened or
            // reopened.
            res.reset();

            final ContentCache finalRes = res;

            DIDLUtils.forEachObject(decryptedResult, startIndex, new DIDLUtils.OnObjectListener() {
                @Override
                public void onObject(QueryResponseEntry obj, int index) {
                    // Each object is converted according to the cache's shared flag, and its new
                    // row id is added to rowIds.
                    Object[] vals = obj.toSerializable(finalRes.isShared());
                    int id = finalRes.add(vals);
                    rowIds.add(id);
                }
            });
            parsed = true;

        } catch (IllegalAccessException e) {
        } catch (InstantiationException e) {
        } finally {
            if (res != null) {
                // the cache is only enabled when the whole response was stored
                res.setEnabled(parsed);
                // Once a cache was created, it is released on every path, whether or not the page
                // parsed.
                res.release(false);
            }
        }
    }

    @Override
    public void process(final ServiceHelper service, final Messenger dest) {
        // A subscribing request waits for the device's subscription queue and browses from its
        // callback; any other request browses at once with no queue id, which is sent as an empty
        // SubscribeQueueID.
        if (isSubscribe()) {
            final NuvoServiceHelper nuvoServiceHelper = (NuvoServiceHelper) service;
            nuvoServiceHelper.ensureSubscriptionQueue(getUdn(),
                    new OnSubscriptionQueueListener() {

                        @Override
                        public void onError(String udn, int errorCode, String errorMessage) {
                            final ErrorEvent errorEvent = new ErrorEvent();
                            errorEvent.setError(CLQueryRequest.this, errorCode, errorMessage);
                            service.sendEvent(errorEvent, dest);
                        }

                        @Override
                        public void onSuccess(String queueId) {
                            // The queue is looked up again by UDN; the queueId passed to this
                            // callback is not used.
                            SubscriptionQueue sq = nuvoServiceHelper.getSubscriptionQueue(getUdn());
                            subscribeAndBrowse(service, dest, sq);
                        }
                    });
        } else {
            browse(service, dest, null);
        }
    }

}

/*
 * Builds the concrete request object for each operation the service layer asks for, by overriding
 * the factory methods of RequestFactory. Most methods construct one request class, pass the
 * caller's arguments to a single setter and return it without sending anything. Some methods
 * branch on the highest API version the target zone reports, read through getZoneValue from the
 * application's zone manager. Newer zones get a newer request form or extra arguments, and older
 * or unknown zones get a legacy one. Query and browse requests also read the currently selected
 * group id from the application as they are built.
 */
package com.zenlabex.android.upnp.requests;

import com.zenlabex.android.ApiVersions;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.events.upnp.RequestFactory;
import com.zenlabex.android.service.events.upnp.BundleEvent;
import com.zenlabex.android.service.events.upnp.PlaybackOrder;
import com.zenlabex.android.service.events.upnp.BrowseQuery;
import com.zenlabex.android.service.events.upnp.QueryRequestBase;
import com.zenlabex.android.service.events.upnp.SeekRequest;
import com.zenlabex.android.service.events.upnp.SetPlayModeRequest;
import com.zenlabex.android.service.events.upnp.SetPlayURIRequest;
import com.zenlabex.android.service.events.upnp.SetVolumeRequest;
import com.zenlabex.android.service.events.upnp.TriggerRequest;
import com.zenlabex.android.service.request.BrowseRequest;
import com.zenlabex.android.service.request.ContainerSetRequest;
import com.zenlabex.android.service.request.DeviceUdnRequest;
import com.zenlabex.android.service.request.IndexUpdateRequest;
import com.zenlabex.android.service.request.IndexedUpdateRequest;
import com.zenlabex.android.service.request.MetadataUpdateRequest;
import com.zenlabex.android.service.request.ObjectIdRequest;
import com.zenlabex.android.service.request.ZoneOnlyRequest;
import com.zenlabex.android.service.request.ZoneRequest;
import com.zenlabex.android.service.request.ZoneUdnRequest;
import com.zenlabex.android.service.request.group.GroupRequest;
import com.zenlabex.android.service.notify.SubscriptionRequest;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.PropertyChangeEvent;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.upnp.requests.content.CLGetQueryIDRequest;
import com.zenlabex.android.upnp.requests.content.CLQueryRequest;
import com.zenlabex.android.upnp.requests.content.CLUpdateObjectRequest;
import com.zenlabex.android.upnp.requests.groups.CLGroupCreateRequest;
import com.zenlabex.android.upnp.requests.groups.CLGroupDisbandRequest;
import com.zenlabex.android.upnp.requests.groups.CLGroupUpdateRequest;
import com.zenlabex.android.upnp.requests.media.CLMediaActionRequest;
import com.zenlabex.android.upnp.requests.media.CLMediaPositionRequest;
import com.zenlabex.android.upnp.requests.media.CLMediaSeekRequest;
import com.zenlabex.android.upnp.requests.media.CLMediaSetPlayURIRequest;
import com.zenlabex.android.upnp.requests.media.CLMediaSetVolumeRequest;
import com.zenlabex.android.upnp.requests.media.CLSetPlayModeRequest;
import com.zenlabex.android.upnp.requests.media.CLTriggerPlayerEvents;
import com.zenlabex.android.upnp.requests.notifications.CLNotificationUnsubscribe;
import com.zenlabex.android.upnp.requests.notifications.CLParseEventsRequest;
import com.zenlabex.android.upnp.requests.system.CLSystemConfigureGwsRequest;
import com.zenlabex.android.upnp.requests.system.CLSystemCreateRequest;
import com.zenlabex.android.upnp.requests.system.CLSystemJoinRequest;
import com.zenlabex.android.upnp.requests.system.UserDoubleTapRequest;
import com.zenlabex.android.upnp.requests.system.UserTapRequest;
import com.zenlabex.android.upnp.subscriptions.Subscription;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;

import org.json.JSONException;

import us.bridanix.android.adm1.LyriqPathUtil;

public class CLRequestFactory extends RequestFactory {
    
    private static final String logTag = LogUtils.tagFor(CLRequestFactory.class);
    
    /**
     * Returns the max of the API range that the zone with this udn reports, parsed by ApiVersions
     * from the zone's version string. If no zone has that udn, or the string cannot be parsed as
     * JSON, defaultVal is returned. Every caller here passes -1, so an unknown or unparsable zone
     * falls below each version threshold and takes the legacy branch.
     */
    private int getZoneValue(String udn, int defaultVal) {
        Zone zone = NuvoApplication.getInstance().getServiceHub().getZoneManager().getZoneByUdn(udn);
        if (zone != null) {
            try {
                ApiVersions versions = new ApiVersions(zone.getApiVersion());
                return versions.getApi().max;
            } catch (JSONException e) { }
        }
        return defaultVal;
    }
    
    @Override
    public Request deviceSearchRequest() {
        // Takes no udn or other arguments; initializeWithNextId is its only setup before it is
        // returned.
        CLDeviceSearchRequest request = new CLDeviceSearchRequest();
        request.initializeWithNextId();
        return request;
    }

    @Override
    public Request updateStateRequest(String udn) {
        ZoneUdnRequest request = new CLGetUpdateStateRequest();
        request.setUdn(udn);
        return request;
    }

    @Override
    public Request createInstallFirmwareUpdateRequest() {
        // Sent to the default (master) zone, which installs the update on its whole system.
        ZoneUdnRequest request = new CLInstallFirmwareUpdateRequest();
        request.setUdn(NuvoApplication.getInstance().getDefaultZone().getId());
        return request;
    }

    @Override
    public Request dislikeRequest(String udn, int sid) {
        // Zones reporting API max 4 or higher send a dislike as an action on the object id
        // nuvoApi:gav/dislike. Others, including unknown zones at -1, get the X_NUVO_Dislike media
        // action on player instance sid. For example, a zone with max 3 takes the X_NUVO_Dislike
        // path.
        boolean isGavZone = getZoneValue(udn, -1) >= 4;
        Request request;
        if (isGavZone) {
            ObjectIdRequest idRequest = new CLActionRequest();
            idRequest.setObjectId(udn, "nuvoApi:gav/dislike");    
            request = idRequest;
        } else {
            CLMediaActionRequest actionRequest = new CLMediaActionRequest();
            actionRequest.setActionName(udn, sid, "X_NUVO_Dislike");
            request = actionRequest;
        }
        return request;
    }

    @Override
    public Request setVolumeRequest(String udn, int sid, int volume) {
        SetVolumeRequest request = new CLMediaSetVolumeRequest();
        request.setVolume(udn, sid, volume);
        return request;
    }

    @Override
    public Request setPlayModeRequest(String udn, int sid, PlaybackOrder playMode) {
        SetPlayModeRequest request = new CLSetPlayModeRequest();
        request.setPlayingMode(udn, sid, playMode);
        return request;
    }

    @Override
    public Request seekRequest(String udn, int sid, SeekRequest.SeekUnit unit, int target) {
        SeekRequest request = new CLMediaSeekRequest();
        request.setSeekTarget(udn, sid, unit, target);
        return request;
    }

    @Override
    public Request setPlayUriRequest(String udn, int sid, String uri, String uriMetaData) {
        SetPlayURIRequest request = new CLMediaSetPlayURIRequest();
        request.setTrack(udn, sid, uri, uriMetaData);
        return request;
    }

    @Override
    public Request setPlayUriExtendedRequest(String udn, int sid, String uri,
            String uriMetaData,String objectId, String metadataURL, int tracksNr) {
        // Uses the same request class as setPlayUriRequest, but setContainerTrack also carries the
        // container objectId, a metadataURL and the track count tracksNr along with the track uri
        // and its metadata.
        SetPlayURIRequest request = new CLMediaSetPlayURIRequest();
        request.setContainerTrack(udn, sid, uri,
                uriMetaData, objectId, metadataURL, tracksNr);
        return request;       
    }    
    
    @Override
    public Request setMuteRequest(String udn, int sid, boolean isMute) {
        // Mute is built on the same CLMediaSetVolumeRequest as volume; only the setter differs,
        // setMuting instead of setVolume.
        SetVolumeRequest request = new CLMediaSetVolumeRequest();
        request.setMuting(udn, sid, isMute);
        return request;
    }

    @Override
    public Request clearChildrenRequest(String udn, String id) {
        ContainerSetRequest request = new CLClearChildrenRequest();
        request.setContainerId(udn, id);
        return request;
    }

    @Override
    public Request queryRequest(String udn, String userId, int group, int item,
            String query, boolean recurse, BrowseContext ctx) {
        // Browse context is only sent to zones whose API max is at least 3. For older or unknown
        // zones, context is set to null before the request is filled in, so the query goes out
        // without it; with max 2, for instance, useNuvoApi is false and null is passed.
        boolean useNuvoApi = getZoneValue(udn, -1) >= 3;
        
        // The request gets a new BrowseContext built from ctx, not the caller's object itself.
        BrowseContext context = new BrowseContext(ctx);
        String logMessage = "Browse: " + context;
        if (!useNuvoApi) {
            context = null;
        }
        
        QueryRequestBase request = new CLQueryRequest();
        // The selected group id is read when the request is built and is passed into the request
        // along with the paging arguments.
        String selectedGroupId = NuvoApplication.getInstance().getSelectedGroupId();

        request.setRowsQuery(udn, userId, group, item, query, recurse, selectedGroupId, context);
        return request;
    }

    @Override
    public Request removeChildRequest(String udn, String containerId, int updateId,
            String friendlyName, int index) {
        IndexUpdateRequest request = new CLRemoveChildRequest();
        request.setIndexParams(udn, containerId, updateId, friendlyName, index);
        return request;
    }

    @Override
    public Request moveChildRequest(String udn, String containerId, int updateId,
            String oldITem, int oldIndex, String newItem, int newIndex) {
        IndexedUpdateRequest request = new CLMoveChildRequest();
        request.setIndexedParams(udn, containerId, updateId, oldITem, oldIndex, newItem, newIndex);
        return request;
    }

    @Override
    public Request updateObjectRequest(String udn, String containerId, Property<?> newValue, Property<?> currentValue) {
        // CLUpdateObjectRequest receives both the new and the current property, so the update
        // carries the old value alongside the new one for containerId.
        PropertyChangeEvent request = new CLUpdateObjectRequest();
        request.update(udn, containerId, newValue, currentValue);
        
        if (!newValue.getClass().equals(currentValue.getClass())) {
            String errorMsg = "New value [" + newValue 
                    + "] is not of the same type as the current value [" 
                    + currentValue + "]";
        }
        
        return request;
    }

    @Override
    public Request unsubscribeRequest(String udn, String id, Subscription.SubscriptionType type) {
        SubscriptionRequest request = new CLNotificationUnsubscribe();
        request.setSubscription(udn, id, type);
        return request;
    }

    @Override
    public Request queryIdRequest(String udn, String containerId, String criteria) {
        BrowseQuery request = new CLGetQueryIDRequest();
        request.setObjectAndQuery(udn, containerId, criteria);
        return request;
    }

    @Override
    public Request addChildRequest(String udn, String containerId, String friendlyName, 
            int resourceType, String resourceLabel, int index) {
        MetadataUpdateRequest request = new CLAddChildRequest();
        request.setUpdateParams(udn, containerId, friendlyName, resourceType, resourceLabel, index);
        return request;
    }

    @Override
    public Request actionRequest(String udn, String id, String action, BrowseContext ctx) {
        // actionRequest uses a lower threshold than browse. API max 2 or higher selects
        // CLAction2Request, which carries the action name and context. Below that, or for an
        // unknown zone, CLActionRequest sends only the object id, and action and ctx are not used.
        boolean useNuvoApi = getZoneValue(udn, -1) >= 2;
        
        
        // On Lyriq builds, ids that LyriqPathUtil recognises as Lyriq paths take the legacy
        // CLActionRequest whatever the zone's API version is.
        if (NuvoApplication.getInstance().isLyriqBuild() && LyriqPathUtil.isLyriqPath(id)) {
        	useNuvoApi = false;
        }
     
        
        BrowseContext context = new BrowseContext(ctx);
        String logMessage = "action: " + context;
        if (useNuvoApi) {
            BrowseRequest request = new CLAction2Request();
            request.setBrowseParams(udn, id, action, context);
            return request;
        } else {
            ObjectIdRequest request = new CLActionRequest();
            request.setObjectId(udn, id);
            return request;
        }
    }

    @Override
    public Request groupUpdateRequest(String itemUdn, String groupId,
            ArrayList<String> fullZoneList) {
        // Unlike groupCreateRequest, this names an existing groupId along with the member list.
        GroupRequest request = new CLGroupUpdateRequest();
        request.setGroupAndMembers(itemUdn, groupId, fullZoneList);
        return request;
    }

    @Override
    public Request browseRequest(String udn, String userId, boolean recurse, BrowseContext ctx) {
        // Follows the same version rule as queryRequest, keeping context only for API max 3 or
        // higher. It differs in calling setItemQuery, which takes no group, item or query
        // arguments.
        boolean useNuvoApi = getZoneValue(udn, -1) >= 3;
        
        BrowseContext context = new BrowseContext(ctx);
        String logMessage = "Browse: " + context;
        if (!useNuvoApi) {
            context = null;
        }
        
        QueryRequestBase request = new CLQueryRequest();
        String selectedGroupId = NuvoApplication.getInstance().getSelectedGroupId();

        request.setItemQuery(udn, userId, recurse, selectedGroupId, context);
        return request;
    }

    @Override
    public Request groupCreateRequest(String udn, ArrayList<String> fullZoneList) {
        GroupRequest request = new CLGroupCreateRequest();
        request.setGroupMembers(udn, fullZoneList);
        return request;
    }

    @Override
    public Request restartServiceRequest() {
        CLRestartServiceRequest request = new CLRestartServiceRequest();
        request.initializeWithNextId();
        return request;
    }

    @Override
    public Request restoreDefaultsRequest(String udn) {
        DeviceUdnRequest request = new CLRestoreFactoryDefaultsRequest();
        request.setUdn(udn);
        return request;
    }

    @Override
    public Request likeRequest(String udn, int sid) {
        // Mirrors dislikeRequest. API max 4 or higher sends the nuvoApi:gav/like object action,
        // and anything lower sends the X_NUVO_Like media action on instance sid.
        boolean isGavZone = getZoneValue(udn, -1) >= 4;
        Request request;
        if (isGavZone) {
            ObjectIdRequest idRequest = new CLActionRequest();
            idRequest.setObjectId(udn, "nuvoApi:gav/like");    
            request = idRequest;
        } else {
            CLMediaActionRequest actionRequest = new CLMediaActionRequest();
            actionRequest.setActionName(udn, sid, "X_NUVO_Like");
            request = actionRequest;
        }
        return request;
    }

    @Override
    public Request groupDisbandRequest(String itemUdn, String groupId) {
        GroupRequest request = new CLGroupDisbandRequest();
        request.setGroupId(itemUdn, groupId);
        return request;
    }

    @Override
    public Request wpsPbcRequest(String udn) {
        ZoneOnlyRequest request = new CLStartWpsPbcRequest();
        request.setUdn(udn);
        return request;
    }

    @Override
    public Request nextRequest(String udn, int sid) {
        CLMediaActionRequest request = new CLMediaActionRequest();
        // The transport actions Next, Pause, Play, Previous and Stop all reuse
        // CLMediaActionRequest. They differ only in the action name string sent for instance sid.
        request.setActionName(udn, sid, "Next");
        return request;
    }

    @Override
    public Request parseEventsRequest(final String callbackId, String events) {
        // Carries the event text together with the callbackId it belongs to; no udn or instance id
        // is involved.
        CLParseEventsRequest request = new CLParseEventsRequest();
        request.setEvents(callbackId, events);
        return request;
    }

    @Override
    public Request doubleTapRequest(String udn) {
        ZoneRequest request = new UserDoubleTapRequest();
        request.setUdn(udn);
        return request;
    }

    @Override
    public Request pauseRequest(String udn, int sid) {
        CLMediaActionRequest request = new CLMediaActionRequest();
        request.setActionName(udn, sid, "Pause");
        return request;
    }

    @Override
    public Request configureGwsRequest(String udn, String gatwayMac) { 
        CLSystemConfigureGwsRequest request = new CLSystemConfigureGwsRequest();
        request.setGateways(udn, gatwayMac);
        return request;
    }

    @Override
    public Request tapRequest(String udn) {
        ZoneRequest request = new UserTapRequest();
        request.setUdn(udn);
        return request;
    }

    @Override
    public Request playRequest(String udn, int sid) {
        CLMediaActionRequest request = new CLMediaActionRequest();
        request.setActionName(udn, sid, "Play");
        return request;
    }

    @Override
    public Request systemCreateRequest(String systemName, String macProhex) {
        CLSystemCreateRequest request = new CLSystemCreateRequest();
        // systemName and macProhex are handed to setGatewayMac unchanged.
        request.setGatewayMac(systemName, macProhex);
        return request;
    }

    @Override
    public Request positionRequest(String udn, int sid) {
        BundleEvent request = new CLMediaPositionRequest();
        request.setInstance(udn, sid);
        return request;
    }

    @Override
    public Request systemJoinRequest(String logicUnitId, String systemId) {
        CLSystemJoinRequest request = new CLSystemJoinRequest();
        request.setSystemId(logicUnitId, systemId);
        return request;
    }

    @Override
    public Request previousRequest(String udn, int sid) {
        CLMediaActionRequest request = new CLMediaActionRequest();
        request.setActionName(udn, sid, "Previous");
        return request;
    }

    @Override
    public Request stopRequest(String udn, int sid) {
        CLMediaActionRequest request = new CLMediaActionRequest();
        request.setActionName(udn, sid, "Stop");
        return request;
    }

    @Override
    public Request togglePauseRequest(String udn, int sid) {
        CLMediaActionRequest request = new CLMediaActionRequest();
        // Action names with the X_NUVO_ prefix follow the UPnP convention for vendor-defined
        // actions and are sent like the standard transport actions.
        request.setActionName(udn, sid,"X_NUVO_TogglePause");
        return request;
    }

    @Override
    public Request pauseOrStopRequest(String udn, int sid) {
        CLMediaActionRequest request = new CLMediaActionRequest();
        request.setActionName(udn, sid,"X_NUVO_PauseOrStop");
        return request;
    }

    /**
     * This is the only factory method here declared to return TriggerRequest rather than Request,
     * so callers get the narrower type.
     */
    @Override
    public TriggerRequest triggerPlayerEventsRequest(String udn, int sid) {
        CLTriggerPlayerEvents request = new CLTriggerPlayerEvents();
        request.setInstance(udn, sid);
        return request;
    }
}

/*
 * Models one zone as a Bundle of UPnP state variables, each keyed by service id joined to variable
 * name, plus separately attached transport, device and zone-info service objects. Most getters
 * read a string through getStringProperty, which turns a missing value into an empty string, and
 * then parse it into booleans, numbers, JSON or enums. Member and master group JSON is parsed
 * lazily and cached, and updateProperties drops a cache whenever a batch carries that group key so
 * the next get reparses. Zones compare equal by class and id, and ZoneComparator orders them by
 * member group sort key, then title.
 */
package com.zenlabex.android.zones;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenlabex.android.ApiVersionChecker;
import com.zenlabex.android.ApiVersions;
import com.zenlabex.android.ApiVersions.VersionRange;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.service.events.upnp.DidlMetadata;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.utils.BoolParser;
import com.zenlabex.android.utils.LogUtils;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.android.R;

public class Zone {

    public static final String TAG = LogUtils.tagFor(Zone.class);

    /**
     * parseUpdateState matches each label against the "id" field of the UpdateState JSON.
     */
    public enum UpdateState {
        UNKNOWN("unknown"),
        NONE("none"),
        DOWNLOAD("download"),
        INSTALL("install");

        String label;
        private UpdateState(String label){
            this.label = label;
        }
    }

    public static class UpdateStatus{
        public final UpdateState state;
        public final String version;

        /**
         * Private, so instances come only from parseUpdateState.
         */
        private UpdateStatus(UpdateState state, String version){
            this.state = state;
            this.version = version;
        }
    }

    public enum PowerState {
        Unknown,
        Standby, 
        Active, 
        Learning;

        /**
         * Case-insensitive name match: "STANDBY" gives Standby, while null or an unknown name
         * gives Unknown.
         */
        public static PowerState parse( String name )
        {

            for (PowerState r : PowerState.values())
            {
                if (r.name().equalsIgnoreCase( name ))
                    return r;
            }

            return Unknown;
        }
    }

    /**
     * Comparator used to sort zones by their member group sort keys
     *
     */
    public static class ZoneComparator implements Comparator<Zone>
    {
        private final int direction;

        public ZoneComparator( boolean descending )
        {
            // Multiplying the key ordering by -1 reverses it for descending sorts.
            direction = descending? -1: 1;
        }

        @Override
        public int compare(Zone lhs, Zone rhs)
        {
            long lhs_key = sortKey( lhs );
            long rhs_key = sortKey( rhs );

            // Equal keys fall through to the title comparison below, which direction does not
            // reverse; getTitle never returns null.
            if (lhs_key < rhs_key)
                return direction * -1;
            else if (lhs_key > rhs_key )
                return direction*1;

            // if same sortKey then resort by name
            return lhs.getTitle().compareToIgnoreCase( rhs.getTitle() );
        }

        /**
         * Zones with no parsable member group get Long.MAX_VALUE, placing them last when ascending
         * and first when descending.
         */
        protected long sortKey(Zone zone) {
            final Zone.GroupInfo groupInfo = zone.getMemberGroup();
            return groupInfo!=null? groupInfo.getSortKey():Long.MAX_VALUE;
        }
    }

    /**
     * Parsed from JSON carrying "id" and "sortKey"; setId and restore keep a single step of
     * history, and a sort key of Long.MAX_VALUE means hidden.
     */
    public static class GroupInfo
    {
        private long sortKey;
        private String id;
        private String previousId;
        private long previousSortKey;


        /**
         * A missing "id" or "sortKey" throws JSONException; the previous sort key starts equal to
         * the parsed one.
         */
        private GroupInfo(String jsonString) throws JSONException {
            final JSONObject json = new JSONObject(jsonString);
            id = json.getString("id");
            previousSortKey = sortKey = json.getLong("sortKey");
        }

        public String getId()
        {
            return this.id;
        }

        /**
         * Remembers the old id and key, then sets the key to Long.MAX_VALUE, which makes isHidden
         * true until restore.
         */
        public void setId(final String id)
        {
            this.previousId = this.id;
            this.id = id;
            
            this.previousSortKey = this.sortKey;
            this.sortKey = Long.MAX_VALUE;
        }

        public long getSortKey()
        {
            return this.sortKey;
        }

        public boolean hasId()
        {
            return !TextUtils.isEmpty( getId() );
        }

        public boolean isHidden()
        {
            return ( this.sortKey == Long.MAX_VALUE );
        }

        /**
         * Only one level is kept, so restoring twice gives the same values, and restoring before
         * any setId sets the id to null because previousId starts null.
         */
        public void restore()
        {
            this.id = this.previousId;
            this.sortKey = this.previousSortKey;
        }
    }
    
    /**
     * Attached after construction through the setters; hasStatus and hasConfig test these fields,
     * and isComplete needs both.
     */
    protected AvTransportService status = null;
    protected ZoneInfoService updateStatus = null;
    protected ZoneDevice config = null;
    
    /**
     * Holds every state variable under composeKey(serviceId, name).
     */
    protected Bundle properties = null;
    protected String id;
   
    /**
     * Lazily parsed caches of the MemberGroup and MasterGroup properties; null means not parsed
     * yet or unparsable.
     */
    protected GroupInfo memberGroup = null;
    protected GroupInfo masterGroup = null;
    protected String   udn;
    protected String	host;

    public Zone(final String zoneId)
    {
        this.id = zoneId;
        this.properties = new Bundle();
    }

    /**
     * The UDN serves as both id and udn; the event's service variables are copied into a new
     * Bundle.
     */
    public Zone( final UpnpEvent event )
    {
        this( event.getUdn() );
        host = event.getHost();
        udn  = event.getUdn();
        this.properties = new Bundle( event.getServiceVariables() );
    }

    /**
     * Group caches are not copied; the copy reparses them from its properties when first asked.
     */
    public Zone( final Zone zone )
    {
        this( zone.id );
        this.udn  = zone.udn;
        this.config = new ZoneDevice( zone.config );
        this.status = new AvTransportService( zone.status );
        this.updateStatus = new ZoneInfoService( zone.updateStatus );
        this.properties = new Bundle( zone.properties );
    }

    public static boolean isComplete(final Zone z) {
        return ((z!=null) && z.hasStatus() && z.hasConfig());
    }

    /**
     * Plain concatenation with no separator: ("urn:upnp-org:serviceId:ZoneService", "Title") gives
     * "urn:upnp-org:serviceId:ZoneServiceTitle".
     */
    public static String composeKey( final String serviceId, final String key )
    {
        return String.format( "%s%s", serviceId, key );
    }

    public UpdateStatus fetchUpdateState(){
        return parseUpdateState(getStringProperty("urn:upnp-org:serviceId:ZoneService", "UpdateState"));
    }

    /**
     * The same for an UpdateState value as a zone or a gateway reports it.
     */
    public static UpdateStatus parseUpdateState(final String state){
        // For {"id":"download","version":"x"} the result is DOWNLOAD with "x"; an id matching no
        // label gives UNKNOWN with the version, and empty input, bad JSON or a missing key gives
        // UNKNOWN with an empty version.
        if(!TextUtils.isEmpty(state)){
            try{
                JSONObject json = new JSONObject(state);
                String id = json.getString("id");
                UpdateState updateState = UpdateState.UNKNOWN;
                // The loop does not stop early, but the labels are distinct, so at most one
                // matches.
                for(UpdateState value : UpdateState.values()){
                    if(value.label.equals(id)){
                        updateState = value;
                    }
                }
                String version = json.getString("version");
                return new UpdateStatus(updateState, version);
            } catch(JSONException e){
                String msg = "Can't parse Zone update status: "+state;
            }
        }
        return new UpdateStatus(UpdateState.UNKNOWN, "");
    }

    /**
     * Null when the UpdateURL property is absent or empty.
     */
    public Uri getUpdateUrl(){
        Uri result = null;
        String urlString = getStringProperty("urn:upnp-org:serviceId:ZoneService", "UpdateURL");
        if(!TextUtils.isEmpty(urlString)){
            result = Uri.parse(urlString);
        }
        return result;
    }

    public String getUdn()  { return this.udn; }
    /**
     * The hardware address that ends a zone's UDN ("00000000-0000-0000-0000-0011aabbccdd" gives
     * "0011aabbccdd"); null while the zone has no UDN.
     */
    public String getMac()  { return (this.udn != null) ? this.udn.substring(this.udn.lastIndexOf('-') + 1) : null; }
    
    public ZoneInfoService getUpdateStatus(){
        return updateStatus;
    }
    
    public boolean hasStatus()
    {
        return ( this.status != null );
    }

    public boolean hasConfig()
    {
        return ( this.config != null );
    }

    public boolean hasUpdateStatus()
    {
        return ( this.updateStatus != null );
    }

    public boolean isActive()
    {
        // BoolParser decides how the string is read; an absent property reaches it as an empty
        // string.
        return BoolParser.parseBoolean(getStringProperty( "urn:upnp-org:serviceId:ZoneService", "Active" ));
    }

    /**
     * A zone is selectable only with a service hub and while active; with no member group id it is
     * selectable, otherwise only when the group manager has no node named by that id.
     */
    public boolean isSelectable()
    {
        if ( !NuvoApplication.getInstance().hasServiceHub() )
            return false;
        
        if ( !isActive() )
            return false;

        final GroupInfo memberGroup = getMemberGroup();
        if ((memberGroup == null) || TextUtils.isEmpty( memberGroup.getId() ))
            return true;

        return (NuvoApplication.getInstance().getServiceHub().getGroupManager().findNodeByName( memberGroup.getId()) == null );
    }

    public boolean isConnecting()
    {
        return BoolParser.parseBoolean(getStringProperty( "urn:upnp-org:serviceId:ZoneService", "Connecting" ));
    }

    /**
     * Usable when active, or when inactive but reporting no pending update.
     */
    public boolean isUsable(){
        return (isActive() || !hasPendingUpdate());
    }

    public boolean isAmpModel()
    {
        boolean result = false;

        // Accepts any five-character model starting with "p5", plus three exact model names.
        result |= (getModel().length() == 5) && TextUtils.equals( "p5", getModel().substring( 0, 2 ) );
        result |= TextUtils.equals( "p4300", getModel() );
        result |= TextUtils.equals( "p3500", getModel() );
        result |= TextUtils.equals( "p3100", getModel() );

        return result;
    }

    public boolean isP500()
    {
        return TextUtils.equals( "p500", getModel() );
    }

    public boolean isCurrentZone()
    {
        // The app's active command is compared against this zone's SystemID; an empty command
        // means no current zone.
        final String currentZoneUdn = NuvoApplication.getInstance().getActiveCommand();
        
        if ( TextUtils.isEmpty( currentZoneUdn ) )
            return false;

        return currentZoneUdn.equals( getSystemId() );
    }

    public boolean isP400()
    {
        return TextUtils.equals( "p400", getModel() );
    }
    
    public boolean hasPendingUpdate(){
        // Anything but NONE counts as pending, including UNKNOWN from a missing or unparsable
        // UpdateState.
        UpdateState state = fetchUpdateState().state;
        return (state != UpdateState.NONE);
    }

    public boolean supportsWireless()
    {
        return BoolParser.parseBoolean(getStringProperty( "urn:upnp-org:serviceId:ZoneService", "WirelessSupported" ));
    }
    
    public String getModel()
    {
        return getProperties().getString( ZoneInfoService.MODEL );
    }

    public PowerState getPowerState()
    {
        // Only p500 and p400 report a power state; every other model is treated as always Active.
        if (!isP500() && !isP400())
            return PowerState.Active;

        return PowerState.parse(getProperties().getString( ZoneInfoService.POWER_STATE ));
    }

    public boolean hasTapActionUpdate(){
        boolean result = false;
        try {
            ApiVersions currentVersions = new ApiVersions(getApiVersion());
            VersionRange currentTapAction = currentVersions.getVersions().get("userTapAction");
            VersionRange appTapAction = ApiVersionChecker.buildVersion().getVersions().get("userTapAction");
            // An update exists when the zone's highest userTapAction version exceeds the app's
            // lowest; a JSON error leaves the result false.
            if(currentTapAction != null && currentTapAction.max > appTapAction.min){
                result = true;
            }
        } catch (JSONException e) {}
        return result;
    }

    public int resolveIconRes(boolean isTablet)
    {
        final String iconKey = getIcon();
        // Skin keys go through the skin icon map with the tablet flag; anything else gets the
        // generic zone source icon.
        int iconRes = SkinIconMap.isSkinKey( iconKey )?NuvoApplication.getSkinIconMap().
                getIconId( iconKey, isTablet):R.drawable.icon_zones_source;

        if ( iconRes == R.drawable.icon_missing)
        {
        	String.format( "UX_MISSING: Cannot find icon for zone '%s'", iconKey );

        	// In release mode a missing-icon result is replaced by 0.
        	if (NuvoApplication.getInstance().isReleaseMode())
        		iconRes = 0;
        }
        
        return iconRes;
    }

    public String getStringProperty( final String serviceId, final String property )
    {
        final String propKey = composeKey(serviceId, property);

        final String value = getProperties().getString(propKey);
        // Never returns null: an absent key gives an empty string.
        return (value == null) ? "" : value;
    }

    /**
     * Incoming keys overwrite existing ones and other keys are kept; a batch carrying MemberGroup
     * or MasterGroup clears that cache so the next getter reparses the new JSON.
     */
    public void updateProperties( final Bundle properties )
    {
        if (properties.containsKey( composeKey( "urn:upnp-org:serviceId:ZoneService", "MemberGroup" ))) {
            this.memberGroup = null; // Force reload
        }

        if (properties.containsKey( composeKey( "urn:upnp-org:serviceId:ZoneService", "MasterGroup" ))) {
            this.masterGroup = null; // Force reload
        }

        this.properties.putAll( properties );
    }

    public void setStatus( final AvTransportService status )
    {
        this.status = status;
    }

    public void setConfig( final ZoneDevice config )
    {
        this.config = config;
    }

    public void setUpdateStatus( final ZoneInfoService updateStatus ){
        this.updateStatus = updateStatus;
    }

    public boolean isEncryptionSupported() {
        boolean result = false;

        try {
            ApiVersions currentVersions = new ApiVersions(getApiVersion());
            VersionRange currentTapAction = currentVersions.getApi();
            // The zone must report an API range whose max is at least 15; a JSON error gives
            // false.
            if(currentTapAction != null && currentTapAction.max >= 15){
                result = true;
            }
        } catch (JSONException e) {
            String msg = "JSON parsing error when checking if encryption is supported by the zone: " + e.getMessage();
        }

        return result;
    }

    public String      getApiVersion()  { return getStringProperty("urn:upnp-org:serviceId:ZoneService", "APIVersion"); }
	/**
	 * getIconRes and getLargeIconRes resolve with the tablet flag set, getFallbackIconRes without
	 * it.
	 */
	public int         getIconRes()     { return resolveIconRes( true ); }
	public String      getIcon()        { return getStringProperty("urn:upnp-org:serviceId:ZoneService", "Icon"); }
    public String      getFirmwareVersion() { return getStringProperty("urn:upnp-org:serviceId:ZoneService", "FirmwareVersion"); }
    public String      getHost()        { return host; }

    @Override
    public boolean equals( Object obj )
    {
    	// equal by type and id
    	if (obj == null) 
    		return false;
    	
    	// Exact class match, so a subclass instance never equals a plain Zone even with the same
    	// id.
    	if (!this.getClass().equals(obj.getClass()))
    		return false;
    	
    	// A null id is treated as empty, so two zones with null ids are equal; hashCode does the
    	// same to stay consistent.
    	final String thisId = getId() == null? "": getId();
    	final String thatId = ((Zone) obj).getId() == null? "": ((Zone) obj).getId();
    	
    	return thisId.equals( thatId );
    }
	
	public int         getFallbackIconRes() { return resolveIconRes(false); }
	public String      getId()          { return id; }
	
	@Override
	public int hashCode()
	{
		final String id = getId() == null? "": getId();
    	return id.hashCode();
	}
	
	public String      getMemberId()    { return getStringProperty("urn:upnp-org:serviceId:ZoneService", "MemberID"); }

	public String      getTitle()       { return getStringProperty("urn:upnp-org:serviceId:ZoneService", "Title"); }
	public int         getLargeIconRes() { return resolveIconRes(true); }
	public String      getPlayMode()    { return getStringProperty("urn:upnp-org:serviceId:AVTransport", "CurrentPlayMode"); }
	public Bundle      getProperties()  { return properties; }
	public AvTransportService getStatus()     { return status; }
	public ZoneDevice getConfig()     { return config; }
	public String      getSystemId()    { return getStringProperty("urn:upnp-org:serviceId:ZoneService", "SystemID"); }
	
	public GroupInfo getMemberGroup() {

        // Parses once and caches; an empty or unparsable property leaves the cache null, so
        // parsing is retried on every call.
        if (this.memberGroup == null) {
            final String groupInfo = getStringProperty( "urn:upnp-org:serviceId:ZoneService", "MemberGroup" );
    
            try {
                if (!TextUtils.isEmpty( groupInfo ))
                    this.memberGroup = new GroupInfo( groupInfo);
            } catch (JSONException ex) {
                String msg = "Could not parse member group information: "+groupInfo;
            }   
        }
        
        return this.memberGroup;
    }

	public GroupInfo getMasterGroup() {

        // Same lazy caching as getMemberGroup, for the MasterGroup property.
        if (this.masterGroup == null) {
            final String groupInfo = getStringProperty( "urn:upnp-org:serviceId:ZoneService", "MasterGroup" );
    
            try {
                if (!TextUtils.isEmpty( groupInfo ))
                    this.masterGroup = new GroupInfo( groupInfo);
            } catch (JSONException ex) {
                String msg = "Could not parse member group information: "+groupInfo;
            }   
        }
        
        return this.masterGroup;
    }

    public String      getTransportActions() { return getStringProperty("urn:upnp-org:serviceId:AVTransport", "CurrentTransportActions"); }
    /**
     * Empty gives 0; a non-numeric value throws NumberFormatException from Integer.parseInt.
     */
    public int         getCurrentTrack() { final String val = getStringProperty("urn:upnp-org:serviceId:AVTransport", "CurrentTrack" ); return !TextUtils.isEmpty(val)?Integer.parseInt(val):0; }
    /**
     * The literal "NOT_IMPLEMENTED" maps to null; other values, including empty, are returned as
     * is.
     */
    public String      getTrackDuration() { final String duration = getStringProperty("urn:upnp-org:serviceId:AVTransport", "CurrentTrackDuration" ); return ("NOT_IMPLEMENTED".equals(duration))? null:
        duration; }
    /**
     * Null when the property is empty; otherwise the raw string is wrapped in DidlMetadata.
     */
    public DidlMetadata getInfo()	    { final String didl = getStringProperty("urn:upnp-org:serviceId:AVTransport", "X_NUVO_Info") ; return !TextUtils.isEmpty(didl)?new DidlMetadata(didl):null; }
    public DidlMetadata getExtraInfo()	    { final String didl = getStringProperty("urn:upnp-org:serviceId:AVTransport", "X_NUVO_ExtraInfo") ; return !TextUtils.isEmpty(didl)?new DidlMetadata(didl):null; }
	public PlaybackState getTransportState() { return PlaybackState.fromName( getStringProperty("urn:upnp-org:serviceId:AVTransport", "TransportState")) ; }
	public String      getTransportStatus() { return getStringProperty("urn:upnp-org:serviceId:AVTransport", "TransportStatus") ; }
	/**
	 * Same parsing as getCurrentTrack: empty gives 0.
	 */
	public int 		   getTrackCount() { final String val = getStringProperty("urn:upnp-org:serviceId:AVTransport", "NumberOfTracks" ); return !TextUtils.isEmpty(val)?Integer.parseInt(val):0; }

	@Override
	public String toString()
	{
		// Built from getters, so each call rereads the properties.
		return String.format( "%s (model=%s, id=%s, name=%s, systemId=%s, active=%b, connecting=%b, host=%s, version=%s)",
				this.getClass().getSimpleName(),
				getModel(),
				getId(),
				getTitle(),
				getSystemId(),
				isActive(),
				isConnecting(),				
				getHost(),
				getFirmwareVersion() );
	}
}

package com.zenlabex.android.upnp.platinum;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.request.ZoneRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.DeviceData;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.upnp.NuvoServiceHelper;
import com.zenlabex.android.upnp.subscriptions.SubscriptionQueue;
import com.zenlabex.android.utils.BoolParser;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ObjectFileUtils;
import com.zenlabex.android.xml.XmlParseException;
import com.zenlabex.android.xml.XmlParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmResponseListener;
import us.bridanix.android.adm1.AuthKeyRequestEvent;
import us.bridanix.android.adm1.ConnectionStateHolder;
import us.bridanix.android.adm1.JsonEventCache;

public class PlatinumService extends Service implements NuvoService
{
    private static final String
        logTag =
        LogUtils.tagFor(NuvoService.class);

    /**
     * The five groupings form the browse tree. The argument stored as parent is the grouping a
     * container opens into: an artist or a genre opens albums, an album or a playlist opens
     * tracks, and tracks open nothing. The boolean is idQuery: when true a child id filters on
     * idColumn with the row id, when false on column with the row's title (see buildObjectUri).
     */
    private static MediaGrouping tracksGrouping = new MediaGrouping(NuvoApplication.getInstance().getString(R.string.media_server_grouping_tracks),
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID, true, null, "skin:iconSongs");
    private static MediaGrouping albumsGrouping = new MediaGrouping(NuvoApplication.getInstance().getString(R.string.media_server_grouping_albums),
            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM, false, tracksGrouping, "skin:iconAlbums");

    private static MediaGrouping artistsGrouping = new MediaGrouping(NuvoApplication.getInstance().getString(R.string.media_server_grouping_artists),
            MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.ARTIST, false, albumsGrouping, "skin:iconArtists");
    private static MediaGrouping genresGrouping = new MediaGrouping(NuvoApplication.getInstance().getString(R.string.media_server_grouping_genres),
            MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres.Members.GENRE_ID, true, albumsGrouping, "skin:iconGenres");
    private static MediaGrouping playlistsGrouping = new MediaGrouping(NuvoApplication.getInstance().getString(R.string.media_server_grouping_playlists),
            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.Members.PLAYLIST_ID, true, tracksGrouping, "skin:iconPlaylists");

    /**
     * Array order is the order of the root listing and the index range browseRootGroupings pages
     * over: position 0 is artists, 2 is tracks, 4 is playlists.
     */
    private static final MediaGrouping[] groupings = new MediaGrouping[] {artistsGrouping, albumsGrouping, tracksGrouping, genresGrouping, playlistsGrouping};
    private static final HashMap<String, MediaGrouping> groupingsById = new HashMap<String, MediaGrouping>();

    private final PlatinumOperationThread operationThread = new PlatinumOperationThread();

    static { 
        try {
            System.loadLibrary("tesla-jni");
        } catch (UnsatisfiedLinkError e) {
        }

        if (groupingsById.isEmpty()) {
            for (MediaGrouping grouping : groupings) {
                groupingsById.put(grouping.name, grouping);
            }
        }
    }

    /**
     * Every native method takes as its first argument the handle returned by createUpnp, which the
     * Java side keeps in upnpHandle.
     */
    private native void search(long instance, String type);
    private native long createUpnp();
    private native void destroyUpnp(long instance);
    private native void errorOnDevice(long instance, String udn);
    private native void injectDevice(long instance, String url, String udn);
    private native void invokeAction(long instance, String udn, String opId, String actionType, Object in);
    private native void admDiscover(long instance);
    private native void admDisconnect(long instance);
    private native void setMediaServerEnabled(long instance, boolean enabled, String friendlyServerName, String folder);
    private native void subscribeToService(long instance, String udn, String serviceId);
    private native void sendRawAdmCommand(long instance, String rawData, AdmResponseListener callback);
    private native void accessPointChanged(long instance, String bssid);

    /**
     * Set to STARTING or STOPPING in operation prepare steps and to STARTED or STOPPED by
     * startUpnp and stopUpnp; initConnection, uninitConnection and restartConnection decide what
     * to do from isEnabled() on it.
     */
    private NuvoService.ServiceState serviceState = NuvoService.ServiceState.STOPPED;
    /**
     * Zero means no native instance. startUpnp creates one only while this is zero, stopUpnp
     * zeroes it, and PlatinumCallbackOperation refuses any callback whose instance no longer
     * equals it.
     */
    private long upnpHandle = 0;

    private ActionUtility actionUtility = new PlatinumUtility();
    
    /**
     * Every access in this class and in DeviceUpdateOperation is made inside
     * synchronized(devicesByUdn), because operations write it on the operation thread while public
     * methods such as hasDevice and isDeviceReady read it from whatever thread calls them.
     */
    HashMap<String, PlatinumDeviceWrapper> devicesByUdn = new HashMap<String, PlatinumDeviceWrapper>();
    
    /**
     * Millisecond time of the last search per search type, used by searchDevices to allow one
     * search per type every 10 seconds; emptied when the stack starts, stops or the access point
     * changes.
     */
    private HashMap<String, Long> lastSearchTimes = new HashMap<String, Long>();
    
    /**
     * Seconds from System.nanoTime when restartWiFiLockTimer last acted; zero until then.
     */
    private long lastWifiLockTime = 0;      
    private WifiManager.WifiLock wifiLock;
    private WifiManager.MulticastLock multicastLock;
    private WifiManager wifiManager;

    /**
     * Last auth key handed out by onKeyRequest; starts empty so the first non-empty stored key is
     * returned at once.
     */
    private String lastKey = "";

    /**
     * Must stay declared after operationThread: instance fields initialize in textual order and
     * CursorsCache takes its cleanup handler from operationThread, which would still be null if
     * this line came first.
     */
    private CursorsCache cursorsCache = new CursorsCache();

    
    NuvoServiceHelper serviceHelper = new NuvoServiceHelper() {

        @Override
		public Service getService() 
        {
            return PlatinumService.this;
        }

		// Calls the base sendResponse directly; the delayed Runnable needs this because calling
		// sendResponse there would re-enter the override, see the same timeout event and re-post
		// it again.
		private void sendResponseDirect(final Response response, final Messenger client) {
			super.sendResponse(response, client);
		}

		@Override
	    public void sendResponse(final Response response, final Messenger client) {
			boolean doDelay = false;
			// An ErrorEvent with code -20014 is flagged as a timeout and delivered 50 ms later on
			// the handler from getHandler(); if the request behind it was a ZoneRequest, that
			// zone's udn is also passed to reportDeviceError, which queues a native errorOnDevice
			// call. Every other response goes out at once.
			if (response instanceof ErrorEvent) {
				ErrorEvent event = (ErrorEvent)response;
				if (event.getErrorCode() == -20014) {
					event.setTimeout(true);
					doDelay = true;
					Request request = response.getOriginalRequest();
					if (request instanceof ZoneRequest) {
						ZoneRequest zoneRequest = (ZoneRequest)request;
						String message = "Got timeout invoking action on device " + zoneRequest.getUdn() + ", removing it... , request=" + request;
						PlatinumService.this.reportDeviceError(zoneRequest.getUdn());
					}
				}
			}
			
		    if (doDelay) {
		    	getHandler().postDelayed(new Runnable () {
					@Override
					public void run() {
						sendResponseDirect(response, client);
					}
		    	}, 50);
		    } else {
		    	super.sendResponse(response, client);
		    }
	    }
	};

    /**
     * Registered in onCreate and removed in onDestroy; when the application clears its caches,
     * both the UPnP description files and the device data files are deleted under cacheLock.
     */
    private final NuvoApplication.CacheClearListener cacheClearListener = new NuvoApplication.CacheClearListener() {
        @Override
        public void onCacheCleared(Context context)
        {
            PlatinumService.clearUpnpXmlCache();
            PlatinumService.clearDeviceCache();
        }
    };
    
    
    /**
     * Returns a clamped item count, not an end index. Both zero means everything: (0, 0, 5) gives
     * 5. A window past the end shrinks: (3, 10, 5) gives 2 and (7, 1, 5) gives 0. A window inside
     * the range keeps its count. Every result is capped at 100, so (0, 0, 250) gives 100 and
     * callers must page for the rest.
     */
    private int computeRangeEnd(int position, int count, int max)
    {
        if (position == 0 && count == 0)
        {
            count = max;
        }
        else if (position + count > max)
        {
            count = Math.max(0, max - position);
        }

        // cap ranges
        return Math.min(100, count);
    }

    /**
     * Runs the provider query for one grouping. Albums filtered by genre use a subquery and ignore
     * selection; other album lists get a GROUP BY clause appended; all other groupings query
     * containerUri when set (playlist or genre members) or else the grouping's own content URI,
     * with the selection built by queryCursor.
     */
    private Cursor queryGrouping(ContentResolver resolver,
                                 MediaGrouping grouping,
                                 Uri groupingUri,
                                 Uri containerUri,
                                 String orderByColumn,
                                 StringBuilder selection)
    {
        Cursor queryCursor = null;
        // queryCursor leaves genre_id out of the selection, so it is applied here as a bound
        // argument to a subquery over the provider's audio_meta and audio_genres_map tables,
        // picking albums that hold at least one track of that genre.
        if (grouping == albumsGrouping && groupingUri.getQueryParameter(genresGrouping.idColumn) != null) {
            String genreId = groupingUri.getQueryParameter(genresGrouping.idColumn);
            String[] arguments = new String[] {genreId};
            queryCursor = resolver.query(grouping.contentUri,
                                         null,
                                         "album_info._id IN (SELECT (audio_meta.album_id) album_id FROM audio_meta, audio_genres_map WHERE audio_genres_map.audio_id=audio_meta._id AND audio_genres_map.genre_id=?)",
                                         arguments,
                                         orderByColumn);
        } else if (grouping == albumsGrouping) {
            {
                // Appended after the filters so they join with AND ahead of the clause:
                // "\"artist\"='Foo'" becomes "\"artist\"='Foo' AND 1=1 ) GROUP by (album". With no
                // filters the selection is just "1=1 ) GROUP by (album".
                if (selection.toString().length() > 0) {
                    selection.append(" AND ");
                }

                // closes the provider's WHERE clause so albums are grouped by name
                selection.append("1=1 ) GROUP by (" + MediaStore.Audio.Albums.ALBUM);
            }

            queryCursor = resolver.query((containerUri != null) ? containerUri :
                                         grouping.contentUri,
                                         null,
                                         selection.toString(),
                                         null,
                                         orderByColumn);
        } else {
            queryCursor = resolver.query((containerUri != null) ? containerUri :
                                         grouping.contentUri,
                                         null,
                                         selection.toString(),
                                         null,
                                         orderByColumn);            
        }
        return queryCursor;
    }

    /**
     * Types for the "all tracks" entry put first in an artist's or a genre's album list; the
     * artist type filters tracks on the artist column, the genre type on genre_id.
     */
    private static AllTracksType artistAllTracks;
    private static AllTracksType genreAllTracks;
    static {
        artistAllTracks = new AllTracksType(PlatinumService.artistsGrouping.idColumn, "skin:iconArtist");
        genreAllTracks = new AllTracksType(PlatinumService.genresGrouping.idColumn, "skin:iconGenre");
    }

    /**
     * Builds the "all tracks" container from the first row of that tracks query. The idColumn
     * argument carries the filter value itself, the artist name or genre id passed by
     * browseGrouping, so for artist Foo the object id is the tracks URI with artist=Foo and
     * is_music=1, and its parent is the album list being browsed.
     */
    private MediaContainer createAllTracksContainer(
                                    AllTracksType allTracksType,
                                    Cursor cursor,
                                    Uri parentUri,
                                    String idColumn,
                                    PlatinumBrowseRequest request)
    {
        MediaContainer container = request.createContainer();
        String title = cursor.getString(cursor.getColumnIndex(PlatinumService.tracksGrouping.column));
        String artist = "NuVoTesla";
        int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        if (artistIndex > 0)
        {
            artist = cursor.getString(artistIndex);
            container.setArtist(artist);
        }


        container.setObjectClass("object.container.playlistContainer");


        container.setIconUri(allTracksType.iconUri);

        String containerUri = allTracksType.buildUri(idColumn);
        // Counting runs the container's full child query through queryCursor, which caches the
        // cursor under that same object id, so a later browse of this container reuses it.
        Cursor countCursor = queryCursor(containerUri);
        if (countCursor != null)
        {
            container.setChildrenCount(countCursor.getCount());
        }

        container.setTitle(allTracksType.allTracksName);
        container.setParentId(parentUri.toString());
        container.setObjectId(containerUri);
        container.setCreator(artist);

        return container;
    }

    /**
     * Builds one container for a row: the UPnP object class follows the grouping, the object id
     * comes from buildObjectUri, and the child count comes from running that child query now.
     */
    private MediaContainer createGroupingContainer(
                                    MediaGrouping grouping,
                                    Cursor cursor,
                                    Uri parentUri,
                                    PlatinumBrowseRequest request)
    {
        String title, id, artist;
        int titleColumn, idColumn, artistColumn;
        MediaContainer container = request.createContainer();
        titleColumn = cursor.getColumnIndex(grouping.column);
        // The row's _ID is the id used for genre and playlist children and for album art; artist
        // and album children filter by title instead, since their idQuery is false.
        idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);


        title = cursor.getString(titleColumn);
        id = cursor.getString(idColumn);
        artist = "NuVoTesla";
        artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        if (artistColumn > 0) {
            artist = cursor.getString(artistColumn);
            container.setArtist(artist);
        }

        container.setObjectClass(
            grouping == PlatinumService.tracksGrouping ? "object.item.audioItem.musicTrack" :
            (grouping == PlatinumService.albumsGrouping ? "object.container.album.musicAlbum" :
            (grouping == PlatinumService.artistsGrouping ? "object.container.person.musicArtist" :
            (grouping == PlatinumService.genresGrouping ? "object.container.genre.musicGenre" :
             grouping == PlatinumService.playlistsGrouping ? "object.container.playlistContainer" : "object.container"))));
        // Only rows carrying an album_art column, such as album rows, get an icon; it points at
        // this service's /albumArt URL for the row id.
        String artUri = buildAlbumArtUri(cursor, request, id);
        if (!TextUtils.isEmpty(artUri)) {
            container.setIconUri(artUri);
        }

        
        String containerUri = buildObjectUri(grouping, parentUri, title, id);

        // One extra provider query per container: a page of 50 albums runs 50 track queries, each
        // kept in cursorsCache until the idle cleanup.
        Cursor countCursor = queryCursor(containerUri);
        if (countCursor != null)
        {
            container.setChildrenCount(countCursor.getCount());
        }

        container.setTitle(title);
        container.setParentId(parentUri.toString());
        container.setObjectId(containerUri);
        container.setCreator(artist);

        return container;    
   }

   private String getAlbumArtUri(Cursor cursor, PlatinumBrowseRequest request)
   {
       String albumArtUri = null;
       int albumColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
       if (albumColumnIndex != -1) 
       {
           String albumId = cursor.getString(albumColumnIndex);
           Uri.Builder builder = new Uri.Builder();
           builder.scheme("nuvoController");
           builder.authority(albumsGrouping.name);
           builder.appendQueryParameter(MediaStore.Audio.Albums._ID, albumId);
           String albumUri = builder.toString();
           Cursor albumCursor = queryCursor(albumUri);
           if (albumCursor != null && albumCursor.moveToFirst()) 
           { 
               albumArtUri = buildAlbumArtUri(albumCursor, request, albumId);      
           }
       }

       return albumArtUri;
   }    


   /**
    * Builds the URL handed out for art: http, the request's local address as authority, path
    * /albumArt and _id set to the given id, the form getFileForObjectId recognizes. Returns null
    * when the cursor has no album_art column.
    */
   private String buildAlbumArtUri(Cursor cursor, PlatinumBrowseRequest request, String id)
   {
       String albumArtUri = null;
       int albumArtColumn = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
       if (albumArtColumn != -1) 
       {
           Uri.Builder builder = new Uri.Builder();
           builder.scheme("http");
           builder.encodedAuthority(request.getLocalAddress());
           builder.path("/albumArt");
           builder.appendQueryParameter(MediaStore.Audio.Media._ID, id);
           albumArtUri = builder.toString();
       }
       return albumArtUri;
   }

   private String queryColumnValue(Uri uri, MediaGrouping grouping, String column)
   {
       String value = null;
       Uri.Builder builder = new Uri.Builder();
       builder.scheme("nuvoController");
       builder.authority(grouping.name);
       builder.encodedQuery(uri.getEncodedQuery());
       String objectUri = builder.toString();
       Cursor cursor = queryCursor(objectUri);
       if (cursor != null) 
       { 
           if (cursor.moveToFirst())
           {
               int index = cursor.getColumnIndex(column);
               if (index > 0) 
               {
                   value = cursor.getString(index);
               }
               else 
               {
                   String message = "Could not extract media/album art for " + uri;
               }
           } else 
           {   
               String message = "Could not extract media/album art for " + uri;
           }
       } else 
       {   
          String message = "Could not extract media/album art for " + uri;

       }
       // cursor is cached, do not close

       return value;
   }
   
   private String buildObjectUri(MediaGrouping sourceGrouping, Uri parentUri, String name, String id)
   {
        Uri.Builder builder;
        if (sourceGrouping == PlatinumService.tracksGrouping) 
        {
            builder = new Uri.Builder(); 
            builder.scheme("nuvoController");
            builder.authority(sourceGrouping.name);
            builder.appendQueryParameter(sourceGrouping.idColumn, id);
        } else 
        {
            builder = parentUri.buildUpon();
            builder.authority(sourceGrouping.parent.name);
            if (sourceGrouping.parent == PlatinumService.tracksGrouping) {
                builder.appendQueryParameter(MediaStore.Audio.Media.IS_MUSIC, "1");
            }

            if (!sourceGrouping.idQuery) 
            {
                builder.appendQueryParameter(sourceGrouping.column, name);
            } else 
            {
                builder.appendQueryParameter(sourceGrouping.idColumn, id);
            }
        }
        return builder.toString();
    }

    /**
     * Lists the root level: one container per grouping in the requested slice, each with the row
     * count of its own query as child count, parent id "0" and the grouping's skin icon. Total
     * matches is the number of groupings (5), whatever slice was asked.
     */
    private void browseRootGroupings(int position,
                                     int count,
                                     PlatinumBrowseRequest request)
    {

        for (int index = position, end = position + computeRangeEnd(position, count, groupings.length); 
             index < end;
             index++)
        {
            MediaGrouping currentGrouping = groupings[index];
            String objectId;
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("nuvoController");
            builder.authority(currentGrouping.name);

            // The tracks root is filtered to is_music=1, matching the ids that AllTracksType and
            // buildObjectUri build for track lists.
            if (currentGrouping == PlatinumService.tracksGrouping)
            {
                builder.appendQueryParameter(MediaStore.Audio.Media.IS_MUSIC, "1");
            }

            objectId = builder.toString();
            int count2 = 0;
            Cursor cursor = queryCursor(objectId);
            if (cursor != null) 
            {
                count2 = cursor.getCount();           
            }
        
            MediaContainer container = request.createContainer();
            container.setTitle(currentGrouping.name);
            container.setParentId("0");
            container.setObjectId(objectId);
            container.setChildrenCount(count2);
            container.setCreator("NuVoTesla");
            // Only the tracks root carries the x_nuvo_allTracks class extension; the other roots
            // are plain containers.
            container.setObjectClass(currentGrouping == PlatinumService.tracksGrouping ? "object.container.playlistContainer.x_nuvo_allTracks" : "object.container");
            container.setIconUri(currentGrouping.iconUri);
            // Each object is added to the request and then released, the same pairing used
            // wherever this class creates media objects.
            request.addMediaObject(container);

            request.releaseMediaObject(container);
        }

        request.setTotalMatches(groupings.length);
    }

    private void logMessage(int priority, String msg) 
    {
        logMessage(priority, msg, null);
    }
    /**
     * Appends ", Thread=<id>, PlatinumThread=<true when on the operation thread>" and the
     * throwable's stack trace to the message, and logs only when LogUtils allows that priority for
     * logTag.
     */
    private void logMessage(int priority, String msg, Throwable throwable)
    {
        if (msg == null)
        {
            msg = "";
        }
        else msg += ", ";

        if (LogUtils.isLoggable(logTag, priority))
        {
            Log.println(priority, logTag, String.format("%sThread=%d, PlatinumThread=%b", msg, Thread.currentThread().getId(), Thread.currentThread() == operationThread) + Log.getStackTraceString(throwable));
        }
    }

    private void runOperation(PlatinumOperation operation) {
        this.operationThread.dispatch(operation);
    }

    /**
     * Browses one page of a container. A request starting at 0 for more than one item drops the
     * cached cursor first, so a new listing sees fresh MediaStore data while later pages reuse one
     * cursor and stay consistent. Returns false when the id yields no cursor or grouping, or an
     * object cannot be built.
     */
    private boolean browseGrouping(String objectId,
                                   int position,
                                   int count,
                                   PlatinumBrowseRequest request) 
    {
        if (position == 0 && count > 1) 
        {
            cursorsCache.removeCursor(objectId);
        }
        
        Cursor cursor = queryCursor(objectId);
        if (cursor == null) 
        {
            return false;
        }

        MediaGrouping currentGrouping = groupingForObjectId(objectId);
        if (currentGrouping == null) 
        {
            return false;
        }

        Uri uri = Uri.parse(objectId);
        // count becomes the clamped number of rows to emit: position 40, count 20 on a 50-row
        // cursor gives 10.
        count = computeRangeEnd(position, count, cursor.getCount());

        // see if we need to add a special entry for all tracks
        AllTracksType allTracksType = null;
        String allTracksGroupingValue = null;
        int allTracksCount = 0;
        // Only the first page of an album list filtered by artist or genre gets the extra "all
        // tracks" container in front; with both filters the artist wins. It is added only when the
        // matching tracks query has a row, and then total matches grows by one: an artist with 3
        // albums browsed at (0, 10) yields 4 objects and total 4.
        if (currentGrouping == albumsGrouping && uri.getEncodedQuery() != null && position == 0) {
            String artistName = uri.getQueryParameter(PlatinumService.artistsGrouping.column);
            String genreId = uri.getQueryParameter(PlatinumService.genresGrouping.idColumn);
            if (artistName != null) {
                allTracksType = PlatinumService.artistAllTracks;
                allTracksGroupingValue = artistName;
            }
            else if (genreId != null) {
                allTracksType = PlatinumService.genreAllTracks;
                allTracksGroupingValue = genreId;
            }

            if (allTracksGroupingValue != null) {
                Cursor allCursor = queryCursor(allTracksType.buildUri(allTracksGroupingValue));
                if (allCursor != null && allCursor.moveToFirst()) {
                    MediaContainer allTracksContainer = createAllTracksContainer(allTracksType, allCursor, uri, allTracksGroupingValue, request);                
                    request.addMediaObject(allTracksContainer);
                    request.releaseMediaObject(allTracksContainer);
                    allTracksCount = 1;
                }
            }
        }

        int end = position + count;
        // When position is at or past the row count nothing is added, yet the method still reports
        // success with the full total. The loop emits the row at position, then advances while the
        // next row is below end: position 10 with count 5 emits rows 10 to 14.
        if (cursor.moveToPosition(position))
        {
            do
            {
                MediaObject mediaObject = null;
                if (currentGrouping == PlatinumService.tracksGrouping)
                {
                    mediaObject = createTrackItem(currentGrouping, cursor, uri, request);
                }
                else 
                {
                    mediaObject = createGroupingContainer(currentGrouping, cursor, uri, request);
                }

                // Objects added before the failure stay in the request; the caller only sees
                // false.
                if (mediaObject == null) 
                {
                    logMessage(Log.ERROR, "Could not generate object for " + objectId);
                    
                    return false;
                }
                
                request.addMediaObject(mediaObject);

                // release Object
                request.releaseMediaObject(mediaObject);
            } while (cursor.moveToNext() && cursor.getPosition() < end);
        }
        // Counts every row of the cursor, not only this page, plus the all-tracks entry when one
        // was added.
        request.setTotalMatches(cursor.getCount() + allTracksCount);
        return true;
    }
    /**
     * Builds a track item from the current row. Its id is the row _id, except under a playlist,
     * where member rows carry the track in audio_id; the item's resource is this service's /media
     * URL for that id, which getFileForObjectId resolves to the file.
     */
    private MediaItem createTrackItem(MediaGrouping sourceGrouping, Cursor cursor, Uri parentUri, PlatinumBrowseRequest request)
    {

        String title, id;
        int titleColumn, idColumn;
        MediaItem item = request.createItem();
        int columnIndex;

        titleColumn = cursor.getColumnIndex(sourceGrouping.column);
        title = cursor.getString(titleColumn);

        item.setTitle(title);
        String parentUriString = parentUri.getEncodedQuery();
        idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID); 


        if (!TextUtils.isEmpty(parentUriString)) 
        {
            String[] parentUriParms = parentUriString.split("&");
            // A playlist parent is recognized by any query pair whose text contains "playlist_id",
            // which buildObjectUri adds for tracks opened from a playlist.
            for (int indx = 0; parentUriParms != null && indx < parentUriParms.length; indx++) { 
                if (parentUriParms[indx].contains(PlatinumService.playlistsGrouping.idColumn)) 
                {
                    idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                }
            }
    }

        id = cursor.getString(idColumn);

        String artist = "NuVoTesla";
        columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        if (columnIndex != -1)
        {
            artist = cursor.getString(columnIndex);
            item.setCreator(artist);
            item.setArtist(artist);
        }

        String path = buildObjectUri(sourceGrouping, parentUri, title, id);
        item.setObjectId(path);

        item.setObjectClass("object.item.audioItem.musicTrack");
        item.setParentId(parentUri.toString());

        columnIndex = cursor.getColumnIndex("is_drm"); 
        if (columnIndex != -1) {
            item.setEnabled(cursor.getInt(columnIndex) != 0);
        }

        columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
        if (columnIndex != -1)
        {
            item.setComposer(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
        if (columnIndex != -1) {
            // MediaStore's track column holds disc * 1000 + track, so the remainder is the track
            // on its disc: 2005 becomes 5.
            item.setTrackNumber(cursor.getInt(columnIndex) % 1000);
        }

        columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
        if (columnIndex != -1)
        {
            item.setYear(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        if (columnIndex != -1) {
            item.setAlbum(cursor.getString(columnIndex));
        }


        String albumArtUri = getAlbumArtUri(cursor, request);
        if (!TextUtils.isEmpty(albumArtUri)) {
            item.setIconUri(albumArtUri);
        }

        columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
        if (columnIndex != -1) 
        {
            String mimeType = cursor.getString(columnIndex);

            // The third setResource argument gets the duration converted from milliseconds to
            // whole seconds, 245300 becoming 245, and stays 0 without a duration column; rows
            // lacking a mime type column get no resource at all.
            int size = 0;
            columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            if (columnIndex != -1) 
            {
                size = cursor.getInt(columnIndex) / 1000;
            }

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("http");
            builder.encodedAuthority(request.getLocalAddress());
            builder.path("/media");
            builder.appendQueryParameter(MediaStore.Audio.Media._ID, id);
            String resourcePath = builder.toString();
            item.setResource(mimeType, resourcePath, size);
        }

        return item;
    }


    /**
     * Copies a Bundle into a string map; Bundle.getString yields null for values that are not
     * strings, and a null bundle gives an empty map.
     */
    private static HashMap<String, String> bundleToMap(Bundle bundle)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        if (bundle != null) {
            for (String key: bundle.keySet()) {
                map.put(key, bundle.getString(key));
            }
        }
        return map;
    }

    /**
     * Returns the cursor for an object id, running and caching the query on a miss. A hit returns
     * the very cursor earlier callers used, so its position is shared and callers move it before
     * reading. Returns null for an empty or foreign id, a non-numeric playlist or genre id, a
     * SQLite error or a null provider result; only non-null cursors are cached.
     */
    private Cursor queryCursor(String objectId)
    {
        if (cursorsCache.hasCursor(objectId))
        {
            return cursorsCache.getCursor(objectId);
        }

        String message = null;
        if (TextUtils.isEmpty(objectId)) 
        {
            message = "Invalid browse objectId: " + objectId;
        } else 
        {
            MediaGrouping grouping = groupingForObjectId(objectId);
            if (grouping != null) 
            {
                Cursor query = null;
                Uri uri = Uri.parse(objectId);
                String orderByColumn;
                String parentUriString = uri.getEncodedQuery();

                // Default sort on the display column that ignores a leading "The ", "A " or "An ":
                // prefixing the '<BEGIN>' marker means only an article at the very start matches,
                // so "The Beatles" sorts as "Beatles" while "Over The Top" is untouched. The match
                // is case-sensitive; the comparison afterwards is NOCASE.
                orderByColumn = 
                    "REPLACE ( REPLACE ( REPLACE ('<BEGIN>' || " + grouping.column
                    + ", '<BEGIN>The ', '<BEGIN>'), '<BEGIN>A ', '<BEGIN>'), '<BEGIN>An ', '<BEGIN>') COLLATE NOCASE ASC";

                ContentResolver resolver = getContentResolver();
                StringBuilder selectionBuilder = new StringBuilder();

                Uri containerUri = null;         
                // The query string is split by hand so every key=value pair is seen in order; each
                // decoded pair either selects a members URI, changes the sort, is skipped, or
                // becomes a quoted equality term.
                if (!TextUtils.isEmpty(parentUriString))
                {
                    // parseUri
                    String[] parentUriParms = parentUriString.split("&");
                    for (int index = 0; parentUriParms != null && index < parentUriParms.length; index++) 
                {
                        int valueStart = parentUriParms[index].indexOf('=');
                        if (valueStart == -1) 
                        {
                            continue;
                        }

                        String key = urlDecode(parentUriParms[index].substring(0, valueStart));
                        String value = urlDecode(parentUriParms[index].substring(valueStart+1));
                        // A playlist_id on a tracks query switches to that playlist's members URI
                        // and drops the custom sort, so members come back in the provider's
                        // default order; a non-numeric id returns null without caching.
                        if (grouping == PlatinumService.tracksGrouping && key.equalsIgnoreCase(PlatinumService.playlistsGrouping.idColumn)) {
                            try {
                                containerUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(value));
                            } catch (NumberFormatException e) {
                                logMessage(Log.WARN, "Invalid playlist id in objectId: " + objectId);
                                return null;
                            }
                            orderByColumn = null;
                        } else {
                            // An album filter sorts tracks by track number instead of title;
                            // genre_id never enters the selection because genres are applied
                            // through a members URI or the albums subquery.
                            if (key.equalsIgnoreCase(PlatinumService.albumsGrouping.column)) {
                                orderByColumn = MediaStore.Audio.Media.TRACK;              
                            } else if (key.equalsIgnoreCase(PlatinumService.genresGrouping.idColumn)) {
                                // do not use in query - we have a container query for genres
                                continue;
                            }

                            // Values go through sqlEscapeString and keys through quoteIdentifier,
                            // so artist=O'Neil becomes "artist"='O''Neil' and is_music=1 becomes
                            // "is_music"='1'; terms join with AND.
                            value = DatabaseUtils.sqlEscapeString(value);
                            if (selectionBuilder.toString().length() > 0) {
                                selectionBuilder.append(" AND ");
                            }

                            selectionBuilder.append(quoteIdentifier(key));
                            selectionBuilder.append("=");
                            selectionBuilder.append(value);
                        }
                    }
                }

                // Tracks filtered by genre are read from that genre's members URI, with the id
                // read again through getQueryParameter.
                if (grouping == PlatinumService.tracksGrouping && uri.getQueryParameter(PlatinumService.genresGrouping.idColumn) != null) {
                    try {
                        containerUri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.valueOf(uri.getQueryParameter(PlatinumService.genresGrouping.idColumn)));
                    } catch (NumberFormatException e) {
                        logMessage(Log.WARN, "Invalid genre id in objectId: " + objectId);
                        return null;
                    }
                }

                try 
                {
                    query = queryGrouping(resolver,
                                          grouping,
                                          uri,
                                          containerUri,
                                          orderByColumn,
                                          selectionBuilder);

                    if (query != null) {
                        cursorsCache.putCursor(objectId, query);
                    }
                } catch (SQLiteException e) {
                    // On a SQLite error no cursor is returned, and any cached entry under this id
                    // is closed and removed.
                    String.format("Error querying music database for objectId \"%s\"", objectId);
                    cursorsCache.removeCursor(objectId);    

                    if (query != null) 
                    {
                        query.close();
                        query = null;
                    }
                }
                return query;
            }
            else
            {
                message = "Invalid browse objectId (cannot find proper grouping): " + objectId;
            }
        }
        
        logMessage(Log.WARN, message);

        return null;
    }

    /**
     * Wraps a column name in double quotes, doubling any quote inside it: a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name)
    {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns the input unchanged when decoding fails; URLDecoder also turns '+' into a space.
     */
    private String urlDecode(String value)
    {
        try {
            value = URLDecoder.decode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            String message = "Could not url decode: " + value;
        }
        return value;
    }

    /**
     * Resolves an object id to its grouping by the host of a "nuvoController" URI. Empty ids and
     * other schemes log a warning and give null; a known scheme with an unknown host gives null
     * without a log.
     */
    private MediaGrouping groupingForObjectId(String objectId)
    {
        String message = null;
        if (TextUtils.isEmpty(objectId)) 
        {
            message = "Invalid browse objectId: " + objectId;
        } else 
        {
            Uri uri = Uri.parse(objectId);
            if (uri != null && "nuvoController".equals(uri.getScheme()))
            {
                String host = uri.getHost();
                return groupingsById.get(host);
            }
            else message = "Invalid browse objectId: " + objectId;
        }
        logMessage(Log.WARN, message);
        return null;
    }

    /**
     * Immutable description of one browse level; instances are compared by identity throughout
     * this class.
     */
    private static class MediaGrouping 
    {
        MediaGrouping(String name, Uri contentUri, String column, String idColumn, boolean idQuery, MediaGrouping parent, String icon)
        {
            this.name = name;
            this.contentUri = contentUri;
            this.column = column;
            this.idColumn = idColumn;
            this.idQuery = idQuery;
            this.parent = parent;
            this.iconUri = icon;
        }

        public final String name;
        public final Uri contentUri;
        public final String column;
        public final String idColumn;
        public final String iconUri;
        public final MediaGrouping parent;
        public final boolean idQuery;
    }

    private static class AllTracksType 
    {
        public AllTracksType(String column, String icon)
        {
            this.storageColumn = column;
            this.iconUri = icon;
        }

        public final String storageColumn;
        public final String iconUri;
        /**
         * Read from string resources when each AllTracksType is built, during class initialization
         * of PlatinumService.
         */
        public final String allTracksName = 
                                   NuvoApplication.getInstance().getString(R.string.media_server_grouping_all_tracks);

        public String buildUri(String value)
        {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("nuvoController");
            builder.authority(PlatinumService.tracksGrouping.name);
            builder.appendQueryParameter(storageColumn, value);
            builder.appendQueryParameter(MediaStore.Audio.Media.IS_MUSIC, "1");
            return builder.toString();
        }

    }

    /**
     * Caches provider cursors by object id. Each put or get restarts a two-minute idle timer on
     * the operation thread's handler; when it fires every cached cursor is closed and dropped, so
     * a cursor a caller still holds becomes unusable after two idle minutes. hasCursor and
     * removeCursor leave the timer alone.
     */
    private class CursorsCache 
    {
        private HashMap<String, Cursor> cursors = new HashMap<String, Cursor>();

        private Handler cleanupHandler = PlatinumService.this.operationThread.getHandler();

        private Runnable cleanupRunnable = new Runnable() {
            @Override
            public void run() 
            {
                clearCursors();
            }
        };

        private void cancelCleanup()
        {
            cleanupHandler.removeCallbacks(cleanupRunnable);
        }

        private void scheduleCleanup()
        {
            // 2 * 60 * 1000 = 120000 ms of idleness.
            cleanupHandler.postDelayed(cleanupRunnable, 2 * 60 * 1000); 
        }

        private void resetCleanup()
        {
            cancelCleanup();
            scheduleCleanup();
        }

        /**
         * Also runs from startUpnp and stopUpnp, so starting or stopping the stack closes every
         * cursor callers may still hold.
         */
        public synchronized void clearCursors()
        {
            logMessage(Log.VERBOSE, "Removing cached cursors");

            for (Cursor cursor : cursors.values()) 
            {
                cursor.close();
            }
            cursors.clear();
            cancelCleanup();
        }

        public synchronized void putCursor(String uri, Cursor cursor)
        {
            logMessage(Log.VERBOSE, "Adding cached cursor for " + uri);
            resetCleanup();
            cursors.put(uri, cursor);
        }

        public synchronized boolean hasCursor(String uri)
        {
            return cursors.containsKey(uri);
        }

        public synchronized Cursor getCursor(String uri)
        {
            resetCleanup();
            return cursors.get(uri);
        }

        /**
         * Closes the cursor before dropping it; unknown ids are ignored.
         */
        public synchronized void removeCursor(String uri) 
        {
            if (cursors.containsKey(uri))
            {
                logMessage(Log.VERBOSE, "Removing cached cursor for " + uri);

                Cursor cursor = cursors.get(uri);
                cursor.close();

                cursors.remove(uri);
            }
        }
    }

    /**
     * Does nothing while the helper is inactive. prepare records the current state and marks
     * STOPPING; execute stops the stack only if that recorded state was enabled, then starts a new
     * instance, so a restart from STOPPED just starts.
     */
    @Override
    public void restartConnection()
    {
        if (!this.serviceHelper.isActive()) { return; }
        
        runOperation(new PlatinumOperation(){

            private ServiceState previousState;

            @Override
            public boolean canRun()
            {
                return true;
            }

            @Override
            public void prepare()
            {
                previousState = serviceState;
                serviceState = ServiceState.STOPPING;
            }

            @Override
            public void execute()
            {
                if (previousState.isEnabled()) 
                {
                    stopUpnp();                
                }

                serviceState = ServiceState.STARTING;

                startUpnp();
            }

            @Override
            public String getName()
            {
                return "restartConnection";
            }

        });
    }

    /**
     * The callback runs on the operation thread for every stored wrapper while the map lock is
     * held, so hasDevice and isDeviceReady callers wait until it returns.
     */
    @Override
    public void forEachDevice(final DeviceOperation operation) {
        runOperation(new PlatinumOperation() {
            @Override
            public void execute() 
            {
                synchronized(PlatinumService.this.devicesByUdn) {
                    for(String udn : PlatinumService.this.devicesByUdn.keySet()) {
                        DeviceWrapper wrapper = PlatinumService.this.devicesByUdn.get(udn);
                        operation.apply(wrapper);
                    }
                }
            }

            @Override
            public String getName()
            {
                return "executeOnDevices";
            }
        });
    }

    /**
     * As in the other PlatinumOperationStarted operations below, upnpHandle is read when execute
     * runs, not when the call is made, so the native call goes to whichever instance is current
     * then.
     */
    @Override
    public void reportDeviceError(final String udn) {
        runOperation(new PlatinumOperationStarted(this) {
            @Override
            public void execute()
            {

                errorOnDevice(upnpHandle, udn);
            }

            @Override
            public String getName() {
                return "errorOnDevice";
            }
        });
    }
    
    @Override
    public void injectDevice(final String url, final String udn) {
        runOperation(new PlatinumOperationStarted(this) {
            @Override
            public void execute()
            {

                injectDevice(upnpHandle, url, udn);
            }

            @Override
            public String getName() {
                return "injectDevice";
            }
        });
    }
    public void queueAction(final String udn, final String serviceId, final String name, final Object data) {
        runOperation(new PlatinumOperationStarted(this) {
            @Override
            public void execute()
            {

                invokeAction(upnpHandle, udn, serviceId, name, data);
            }

            @Override
            public String getName() {
                return "invokeAction";
            }
        });
    }

    /**
     * Calls native code on the caller's thread with the current handle, without queueing an
     * operation.
     */
    public void sendAdmCommand(final String rawData, final AdmResponseListener callback)
    {
        String message = "Sending Raw ADM Command: " + rawData;
        sendRawAdmCommand(upnpHandle, rawData, callback);
    }

    /**
     * Uses the device model as the server's friendly name and the application's media folder;
     * startUpnp queues this only after assigning the new handle.
     */
    @Override
    public void enableMediaServer(final boolean enabled) {
        runOperation(new PlatinumOperation() {
            @Override
            public void execute()
            {
                setMediaServerEnabled(upnpHandle, enabled, Build.MODEL, NuvoApplication.getInstance().getMediaServerFolder());
            }

            @Override
            public String getName() {
                return "setMediaServerEnabled";
            }
        });
    }
    
    @Override
    public NuvoService.ServiceState getServiceState() {
        return serviceState;
    }
    
    /**
     * After notifying native code, the per-type search timestamps are cleared so the next search
     * of any type is not throttled, then all devices are refreshed.
     */
    @Override
    public void onAccessPointChanged(final String bssid) {
        String msg = "Access point change detected! BSSID=" + bssid;
        runOperation(new PlatinumOperationStarted(this) {
            @Override
            public void execute()
            {

                accessPointChanged(upnpHandle, bssid);
                lastSearchTimes.clear();
                serviceHelper.refreshAllDevices();           

            }

            @Override
            public String getName() {
                return "onAccessPointChanged";
            }
        });

    }
    
    @Override
    public void subscribeToService(final String udn, final String serviceId) {
        runOperation(new PlatinumOperationStarted(this) {
            @Override
            public void execute()
            {
                subscribeToService(upnpHandle, udn, serviceId);
            }

            @Override
            public String getName() {
                return "subscribeToService";
            }
        });
    }
    
    @Override
    public ActionUtility getActionUtility() {
        return actionUtility;
    }

    /**
     * canRun allows one search per type every 10 seconds. A type never searched counts as 10000 ms
     * old and passes; a second search of the same type 4 s after the first is refused. The
     * timestamp is stored only after the native search is issued.
     */
    @Override
    public void searchDevices(final String type) {
        runOperation(new PlatinumOperationStarted(this) {
            @Override
		    public boolean canRun()
            {
                boolean result = super.canRun();

                if (result)
                {
                    Long lastTime = lastSearchTimes.get(type);
                    long age = (lastTime != null ? 
                                System.currentTimeMillis() - lastTime
                                : 10000L);
                    result = age >= 10000L;
                    if (!result)
                    {
                        String
                            message =
                            String
                                .format("Cannot run operation \"%s\" on \"%s\" because it is too close to last one.",
                                        getName(), type);
                    }
                }
                return result;
            }

            @Override
            public void execute()
            {
                search(upnpHandle, type);
                lastSearchTimes.put(type, System.currentTimeMillis());
            }

            @Override
            public String getName() {
                return "search";
            }
        });
    }
    
    @Override
    public void startAdmDiscovery() {
        runOperation(new PlatinumOperationStarted(this) {
            @Override
            public void execute()
            {
                admDiscover(upnpHandle);
            }

            @Override
            public String getName() {
                return "admDiscover";
            }
        });
    }
    
    /**
     * Matches the exact key string; the map lock makes this callable from any thread.
     */
    @Override
    public boolean hasDevice(String udn) {
        synchronized(devicesByUdn) {
            return devicesByUdn.containsKey(udn);
        }
    }
    
    @Override
    public void disconnectAdm() {
        runOperation(new PlatinumOperationStarted(this) {
            @Override
            public void execute()
            {
                admDisconnect(upnpHandle);
            }

            @Override
            public String getName() {
                return "admDisconnect";
            }
        });
    }

    /**
     * Ready only for a stored gateway wrapper whose ZoneService "Active" state variable parses as
     * true; wrappers restored by loadDeviceCache report isGateway false and so are never ready.
     */
    @Override
    public boolean isDeviceReady(String udn) {
        boolean rv = false;

        synchronized(devicesByUdn) {
            PlatinumDeviceWrapper wrapper = devicesByUdn.get(udn);
            if (wrapper != null && wrapper.isGateway()) {
                DeviceData data = this.serviceHelper.getOrCreateDeviceData(udn);
                if (data != null) {
                    String activeValue = data.getStateVariable("urn:upnp-org:serviceId:ZoneService", "Active");
                    if (BoolParser.parseBoolean(activeValue)) {
                        rv = true;
                    }
                }
            }            
        }

        return rv;
    }

    /**
     * Refused unless the state is enabled; otherwise marks STOPPING before stopUpnp runs.
     */
    @Override
    public void uninitConnection() {
        runOperation(new PlatinumOperation() {

            @Override
            public boolean canRun()
            {
                boolean result = false;

                if (getServiceState().isEnabled())
                {
                    result = true;
                }

                return result;
            }

            @Override
            public void prepare()
            {
                serviceState = NuvoService.ServiceState.STOPPING;
            }

            @Override
            public void execute()
            {
                stopUpnp();    
            }

            @Override
            public String getName() {
                return "uninitConnection";
            }
        });
    }

    /**
     * Refused while the state is enabled, so a second call before stopping does nothing; otherwise
     * marks STARTING, then starts the stack.
     */
    @Override
    public void initConnection() {
        runOperation(new PlatinumOperation() {

            @Override
            public boolean canRun()
            {
                boolean result = true;

                if (getServiceState().isEnabled()) 
                {
                    result = false;
                }

                return result;
            }

            @Override
            public void prepare()
            {
                serviceState = NuvoService.ServiceState.STARTING;
            }

            @Override
            public void execute()
            {
                startUpnp();
            }

            @Override
            public String getName() {
                return "initConnection";
            }
        });
    }

    /**
     * Entry point for the native media server. The lookup is queued and the calling thread blocks
     * until the operation thread sets a result; a callback from a stale instance yields null. It
     * must not be called on the operation thread itself, which would then wait on work it can
     * never run.
     */
    public String getFileForObjectId(long instance, final String uri)
    {
        logMessage(Log.VERBOSE, "getFileForObjectId(upnp): start, uriStr=" + uri);
        PlatinumMediaServerOperation<String> operation = new PlatinumMediaServerOperation<String>(this, instance) {
            @Override
            public void execute() 
            {
                setResult(PlatinumService.this.getFileForObjectId(uri));
            }

            @Override
            public String getName()
            {
                return "getFileForObjectId";
            }
        };

        runOperation(operation);
        String rv = operation.awaitResult();
        logMessage(Log.VERBOSE, "getFileForObjectId(upnp): end, uriStr=" + uri + ", rv=" + rv);
        return rv;
    }

    /**
     * Resolves "/media" URLs to the track's data column (its file path) and "/albumArt" URLs to
     * the album's art path; any other path returns null. Each call may restart the sleep check
     * timer.
     */
    public String getFileForObjectId(String uriStr)
    {
        logMessage(Log.VERBOSE, "getFileForObjectId=start, uriStr=" + uriStr);
        restartWiFiLockTimer();

        String rv = null;
        Uri uri = Uri.parse(uriStr);
        if (uri != null)
        {
            String path = uri.getPath();
            if ("/media".equals(path)) 
            {
                rv = queryColumnValue(uri, tracksGrouping, MediaStore.Audio.Media.DATA);
            } else if ("/albumArt".equals(path)) 
            {
                rv = queryColumnValue(uri, albumsGrouping, MediaStore.Audio.AlbumColumns.ALBUM_ART);
            } else 
            {
                String message = "getFileForObjectId: Invalid uri: " + uriStr;
            }
        } else 
        {
            String message = "getFileForObjectId: Invalid uri: " + uriStr;
        }

        logMessage(Log.VERBOSE, "getFileForObjectId=end, uriStr=" + uriStr);
        return rv;
    }

    /**
     * Restores a device from its cached file when nothing is stored under this udn. The five
     * descriptive entries written by updateDeviceCache are removed, the rest becomes the device's
     * data, and a wrapper that never reports as gateway is stored and announced as added. A
     * missing directory or file, or an unreadable object, leaves everything unchanged.
     */
    public void loadDeviceCache(final String udn)
    {
        runOperation(new PlatinumOperation() {

            @Override
            public void execute() 
            {
                if (hasDevice(udn))
                {
                    String message = "loadDeviceCache: already have device with udn=" + udn;
                    return;
                }

                synchronized (cacheLock) {
                    String message = "loadDeviceCache: udn=" + udn;

                    File dataDir = deviceDataDir();
                    if (!dataDir.exists() || !dataDir.isDirectory())
                    {
                        message = "Cache directory for device data does not exist: " + dataDir;
                    }
                    else 
                    {
                        File cachedFile = new File(dataDir, udn);
                        if (cachedFile.exists()) 
                        {
                            HashMap<String, String> deviceDataMap = (HashMap<String, String>) ObjectFileUtils.readObject(cachedFile, HashMap.class);
                            if (deviceDataMap != null)
                            {
                                String deviceType = deviceDataMap.remove("deviceType");
                                String friendlyName = deviceDataMap.remove("friendlyName");
                                String serialNumber = deviceDataMap.remove("modelName");
                                String modelName = deviceDataMap.remove("host");
                                String host = deviceDataMap.remove("manufacturer");
                                serviceHelper.getOrCreateDeviceData(udn).setAll(deviceDataMap);
                                PlatinumDeviceWrapper dummyDevice = new PlatinumDeviceWrapper(udn, deviceType, friendlyName, serialNumber, modelName, host) {
                                    @Override
                                    public boolean isGateway()
                                    {
                                        return false;
                                    }
                                };
                                synchronized (devicesByUdn)
                                {
                                    devicesByUdn.put(dummyDevice.getSerialNumber(), dummyDevice);
                                }

                                serviceHelper.deviceAdded(dummyDevice);
                            }
                        }
                    }
                }
            }

            @Override
            public String getName()
            {
                return "loadDeviceCache";
            }
        });
    }

    /**
     * Does nothing without an ADM client; otherwise sends it an AdmClearFlashEvent with a fresh
     * id.
     */
    public void onAdmClearFlash()
    {
        Messenger client = this.serviceHelper.getAdmClient();
        if (client == null) 
        {
            return;
        }

        AdmClearFlashEvent event = new AdmClearFlashEvent();
        event.initializeWithNextId();
        this.serviceHelper.sendEvent(event, client);
    }

    /**
     * Forwards the new ADM connection state to the ADM client, if one is registered.
     */
    public void onAdmClientStateChanged(String newState)
    {
         String message = "ADM client changed to " + newState;

        Messenger client = this.serviceHelper.getAdmClient();
        if (client == null) 
        {
            return;
        }

        ConnectionStateHolder event = new ConnectionStateHolder();
        event.setState(newState);
        serviceHelper.sendEvent(event, client);
    }

    /**
     * Wraps the repository JSON and its packet in a JsonEventCache event for the ADM client;
     * dropped when no client is registered.
     */
    public void onAdmRepoChanged(String repoJson, String pkt)
    {
        Messenger client = this.serviceHelper.getAdmClient();
        if (client == null) 
        {
            return;
        }

        String message = "onAdmRepoChanged: got updated repo json: " + repoJson;
        JsonEventCache event = new JsonEventCache();
        event.storeJson(repoJson, pkt);

        this.serviceHelper.sendEvent(event, client);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (LogUtils.isLoggable(logTag, Log.VERBOSE))
        {
        }

        return this.serviceHelper.onBind(intent);
    }

    /**
     * Native-thread entry for browsing children: queues the browse, blocks for its result, and
     * maps a null result from a refused stale callback to false.
     */
    public boolean onBrowseDirectChildren(long instance, final String objectId, final int position, final int count, final PlatinumBrowseRequest request)
    {
        logMessage(Log.VERBOSE, "onBrowseDirectChildren(upnp): start, objectId=" + objectId);
        PlatinumService.PlatinumMediaServerOperation<Boolean> operation = new PlatinumService.PlatinumMediaServerOperation<Boolean>(this, instance) {
            @Override
            public void execute() 
            {
                setResult(PlatinumService.this.onBrowseDirectChildren(objectId, position, count, request));
            }

            @Override
            public String getName()
            {
                return "onBrowseDirectChildren";
            }
        };

        runOperation(operation);
        Boolean rv = operation.awaitResult();
        logMessage(Log.VERBOSE, "onBrowseDirectChildren(upnp): end, objectId=" + objectId + ", rv=" + rv);
        return (rv != null) ? rv.booleanValue() : false;
    }


    /**
     * Id "0" is the root, ids beginning with "nuvoController" are grouping queries, and anything
     * else fails with false.
     */
    public boolean onBrowseDirectChildren(String objectId, int position, int count, final PlatinumBrowseRequest request)
    {
        logMessage(Log.VERBOSE, "onBrowseDirectChildren: start, objectId=" + objectId);
        restartWiFiLockTimer();

        boolean rv = false;
        if (TextUtils.isEmpty(objectId)) {
            logMessage(Log.ERROR, "onBrowseDirectChildren: invalid objectId: " + objectId);
        } else if ("0".equals(objectId)) 
        {
            browseRootGroupings(position, count, request);
            rv = true;
        } else if (objectId.startsWith("nuvoController"))
        {
            rv = browseGrouping(objectId, position, count, request);
        } else 
        {
            logMessage(Log.ERROR, "onBrowseDirectChildren: invalid objectId: " + objectId);        
        }

        logMessage(Log.VERBOSE, "onBrowseDirectChildren: end, objectId=" + objectId);
        return rv;
    }

    public boolean onBrowseMetadata(long instance, final String objectId, final PlatinumBrowseRequest request)
    {
        logMessage(Log.VERBOSE, "onBrowseMetada(upnp): start, objectId=" + objectId);
        PlatinumService.PlatinumMediaServerOperation<Boolean> operation = new PlatinumService.PlatinumMediaServerOperation<Boolean>(this, instance) {
            @Override
            public void execute() 
            {
                
        
                setResult(PlatinumService.this.onBrowseMetadata(objectId, request));
            }
            @Override
            public String getName()
            {
                return "onBrowseMetadata";
            }
        };

        runOperation(operation);

        Boolean rv = operation.awaitResult();
        logMessage(Log.VERBOSE, "onBrowseMetada(upnp): end, objectId=" + objectId + ", rv=" + rv);
        return (rv != null) ? rv.booleanValue() : false;
    }

    /**
     * Only track ids have metadata here: the id's first row becomes one item with total matches 1;
     * container ids, unknown ids, empty results and query failures return false.
     */
    public boolean onBrowseMetadata(String objectId, PlatinumBrowseRequest request)
    {
        logMessage(Log.VERBOSE, "onBrowseMetadata: start, objectId=" + objectId);
        restartWiFiLockTimer();
        boolean rv = false;
        MediaGrouping currentGrouping = groupingForObjectId(objectId);
        if (currentGrouping != null && (currentGrouping == PlatinumService.tracksGrouping))
        {
            MediaObject mediaObject = null;
            Cursor cursor = queryCursor(objectId);
            if (cursor != null) 
            {
                if (cursor.moveToFirst())
                { 
                    mediaObject = createTrackItem(currentGrouping, cursor, Uri.parse(objectId), request);
                } else {
                    logMessage(Log.ERROR, "Could not get data for " + objectId);
                    return false;
                }
            } else 
            {
                return false;
            }
            if (mediaObject != null) 
            {
                request.addMediaObject(mediaObject);
                request.releaseMediaObject(mediaObject);
                request.setTotalMatches(1);
            } else 
            {
                logMessage(Log.ERROR, "Could not generate object for " + objectId);
            }

            logMessage(Log.VERBOSE, "onBrowseMetadata: end, objectId=" + objectId);

            rv = mediaObject != null;
        }
        return rv;
    }

    /**
     * Registers receivers and connectivity monitoring and deletes cache files older than
     * DEFAULT_CACHE_MAX_AGE; the native stack is not started here but by initConnection.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        
        serviceHelper.registerReceivers();
        serviceHelper.setConnectivityMonitoring(true);
        removeExpiredUpnpXml();

        removeExpiredDeviceData();

        NuvoApplication.getInstance().addCacheClearListener(this.cacheClearListener);

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        NuvoApplication.getInstance().removeCacheClearListener(this.cacheClearListener);

        serviceHelper.unregisterReceivers();
        serviceHelper.stopConnectivityMonitoring(true);
    }


    /**
     * Native callback: the wrapper is built and stored on the operation thread, keyed by its
     * getSerialNumber() value, then announced; callbacks from a stale instance are dropped by
     * canRun.
     */
    public void onDeviceAdded(long instance, String udn, String deviceType, String friendlyName, String serialNumber, String modelName, String hostName)
    {
        runOperation(new PlatinumCallbackOperation(this, instance) {

            @Override
            public void execute() 
            {
                PlatinumDeviceWrapper device = new PlatinumDeviceWrapper(udn, deviceType, friendlyName, serialNumber, modelName, hostName);
                synchronized (devicesByUdn)
                {
                    devicesByUdn.put(device.getSerialNumber(), device);
                }

                serviceHelper.deviceAdded(device);
            }

            @Override
            public String getName()
            {
                return "onDeviceAdded";
            }
        });
    }


    /**
     * A null udn is ignored before queueing. A fresh wrapper is built from the callback fields
     * only to compute the map key and to pass to deviceRemoved.
     */
    public void onDeviceRemoved(long instance, String udn, String deviceType, String friendlyName, String serialNumber, String modelName, String hostName)
    {
        if (udn == null) {
            return;
        }
        runOperation(new PlatinumCallbackOperation(this, instance) {

            @Override
            public void execute() 
            {
                PlatinumDeviceWrapper device = new PlatinumDeviceWrapper(udn, deviceType, friendlyName, serialNumber, modelName, hostName);
                synchronized (devicesByUdn)
                {
                    devicesByUdn.remove(device.getSerialNumber());
                }

                serviceHelper.deviceRemoved(device);
            }

            @Override
            public String getName()
            {
                return "onDeviceRemoved";
            }
        });
    }

    /**
     * device is null when nothing is stored under udn; handleEvent receives it as is.
     */
    public void onEvent(long instance, final String udn, final String serviceId, final String varName, final String value)
    {
        runOperation(new PlatinumCallbackOperation(this, instance) {

            @Override
            public void execute() 
            {
                PlatinumDeviceWrapper device = null;
                synchronized (devicesByUdn) 
                {
                    device = devicesByUdn.get(udn);
                }
                serviceHelper.handleEvent(device ,serviceId, varName, value);
            }

            @Override
            public String getName()
            {
                return "onEvent";
            }
        });
    }

    /**
     * Returns the stored auth key and remembers the last one handed out. With stored key K and
     * lastKey empty, the call returns K and sets lastKey to K. A repeat call with a non-empty MAC
     * also sends an AuthKeyRequestEvent for that MAC to the ADM client, if any, then returns K; an
     * empty MAC returns the key without the event.
     */
    public String onKeyRequest(String macAddr)
    {
         String message = "ADM client requested a key with mac: " + macAddr;

        String rv = NuvoApplication.getInstance().getSettings().getAuthKey();

        if (!rv.equals(this.lastKey) && !rv.equals("")) {
            this.lastKey = rv;
            return rv;
        }
        else if (macAddr.equals(""))
        {
            return rv;
        }
        String message2 = "Sending local broadcast event for key with mac: " + macAddr;

        Messenger client = this.serviceHelper.getAdmClient();
        if (client != null) 
        {
            AuthKeyRequestEvent event = new AuthKeyRequestEvent();
            event.setMacAddress(macAddr);

            this.serviceHelper.sendEvent(event, client);
        }
        this.lastKey = rv;
        return rv;
    }

    /**
     * Dispatches queued subscription events for this udn while holding the device map lock, so
     * device lookups wait until the dispatch ends.
     */
    public void onPathUpdated(long instance, final String udn)
    {
        runOperation(new PlatinumCallbackOperation(this, instance) {

            @Override
            public void execute() 
            {
                synchronized (devicesByUdn) {
                SubscriptionQueue.dispatchEvents("", udn, serviceHelper);
                }
            }

            @Override
            public String getName()
            {
                return "onPathUpdated";
            }
        });
    }

    /**
     * Base for native callbacks: canRun refuses a callback whose instance differs from the current
     * upnpHandle, as after a restart, and otherwise defers to the base class check.
     */
    abstract class PlatinumCallbackOperation extends PlatinumOperationStarted {

        public PlatinumCallbackOperation(PlatinumService serviceArg, long instanceArg)
        {
            super(serviceArg);
            instance = instanceArg;
        }

        @Override
	    public boolean canRun()
        {
            boolean result = instance == upnpHandle;
            if (!result) 
            {
                String
                    message =
                    String
                        .format("%s: jni callback from unknown uPnP instance. Got %x,  expecting %x",
                                getName(), instance, upnpHandle);
            } else
            {
                result = super.canRun();
            }

            return result;
        }

        private final long instance;
    }

    /**
     * Carries a result from the operation thread to a blocked native thread. The semaphore starts
     * with no permits, so awaitResult waits without timeout until setResult releases one; execute
     * must therefore call setResult on every path.
     */
    abstract class PlatinumMediaServerOperation<ResultType> extends PlatinumCallbackOperation {
        
        public PlatinumMediaServerOperation(PlatinumService serviceArg, long instanceArg)
        {
            super(serviceArg, instanceArg);
        }

        /**
         * A refused operation never runs, so its waiting caller gets the null result at once.
         */
        @Override
        public boolean canRun()
        {
            boolean result = super.canRun();
            if (!result)
            {
                setResult(null);
            }
            return result;
        }

        public void setResult(ResultType resultArg)
        {
            logMessage(Log.VERBOSE, "Setting result: " + resultArg);
            result = resultArg;
            resultSemaphore.release();
        }

        public ResultType awaitResult()
        {
            resultSemaphore.acquireUninterruptibly();
            return result;
        }

        private ResultType result = null;
        private final Semaphore resultSemaphore = new Semaphore(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    /**
     * The method lock only covers queueing; the file is deleted later on the operation thread
     * under cacheLock, and a missing directory or file is left as is.
     */
    public synchronized void removeDeviceCache(final String udn)
    {
        runOperation(new PlatinumOperation() {
            @Override
            public void execute() 
            {

                synchronized (cacheLock) {
                    String message = "removeDeviceCache: udn=" + udn;

                    File dataDir = deviceDataDir();
                    if (!dataDir.exists() || !dataDir.isDirectory())
                    {
                        message = "Cache directory for device data does not exist: " + dataDir;
                    }
                    else 
                    {
                        File cachedFile = new File(dataDir, udn);
                        if (cachedFile.exists()) 
                        {
                            cachedFile.delete();
                        }
                    }
                }
            }

            @Override
            public String getName()
            {
                return "removeDeviceCache";
            }
        });
    }

    /**
     * Acts at most once per 10 seconds of the monotonic clock: a call at 100 s records 100, calls
     * up to 110 s do nothing, one at 111 s acts again. While the application is in the background
     * it then starts the helper's sleep check timer.
     */
    public void restartWiFiLockTimer() {
        long currentTime = TimeUnit.SECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        if (currentTime - lastWifiLockTime > 10) {
            lastWifiLockTime = currentTime;
            if (NuvoApplication.getInstance().isInBackground()) {
                serviceHelper.startSleepCheckTimer();
            }
        }
    }

    /**
     * Shared by instance operations and the static cache helpers; every cache directory access in
     * this class holds it, so the device data and XML directories are not read, written and
     * deleted at once.
     */
    private static final Object
        cacheLock =
        new Object();

    /**
     * Rewrites the device's cache file: creates the directory if needed, deletes the old file, and
     * saves the device data bundle as a string map plus five descriptive entries when a wrapper is
     * stored under this udn. loadDeviceCache reads those five keys back.
     */
    public void updateDeviceCache(final String udn)
    {
        runOperation(new PlatinumOperation() {

            @Override
            public void execute() 
            {
                synchronized (cacheLock) {
                    String message = "updateDeviceCache: udn=" + udn;

                    File dataDir = deviceDataDir();
                    if (!dataDir.exists()) 
                    {    
                        if (!dataDir.mkdirs()) 
                        {
                            message = "Cannot create cache directory for device data: " + dataDir;
                            return;
                        }
                        message = "Created cache directory for device data: " + dataDir;
                    }

                    if (!dataDir.exists() || !dataDir.isDirectory())
                    {
                        message = "Cache directory for device data does not exist: " + dataDir;
                    }
                    else 
                    {
                        File cachedFile = new File(dataDir, udn);

                        if (cachedFile.exists()) 
                        {
                            cachedFile.delete();
                        }

                        DeviceData data = serviceHelper.getOrCreateDeviceData(udn);
                        if (data != null)
                        {
                            HashMap<String, String> deviceDataMap = bundleToMap(data.getBundle());
                            synchronized (devicesByUdn) 
                            {
                                DeviceWrapper deviceWrapper = devicesByUdn.get(udn);
                                if (deviceWrapper != null) 
                                {
                                    deviceDataMap.put("deviceType", deviceWrapper.getFriendlyName());
                                    deviceDataMap.put("friendlyName", deviceWrapper.getRoomName());
                                    deviceDataMap.put("modelName", deviceWrapper.getIpAddress());
                                    deviceDataMap.put("host", deviceWrapper.getModelName());
                                    deviceDataMap.put("manufacturer", deviceWrapper.getUdn());
                                }
                            }
                            ObjectFileUtils.writeObject(cachedFile, deviceDataMap);
                        } else 
                        {
                            message = "Not data to cache for device " + udn;
                        }
                    }
                }
            } 

            @Override
            public String getName()
            {
                return "updateDeviceCache";
            }
        });
    }

    private static File deviceDataDir()
    {
        return new File(NuvoApplication.getInstance().getCacheDir(), "device.data");
    }

    private static File upnpXmlDir()
    {
        return new File(NuvoApplication.getInstance().getCacheDir(), "upnp.descriptors");
    }

    /**
     * 1000 * 60 * 60 * 24 * 7 = 604800000 ms, one week.
     */
    private static final long 
        DEFAULT_CACHE_MAX_AGE = 1000 *  // millis
                                60 * // seconds
                                60 * // minutes
                                24 * // hours
                                7; // days

    /**
     * Reads the cached description for a udn from a file named by its URL-encoded udn, e.g.
     * "uuid:abc" becomes "uuid%3Aabc". Bytes become text in the platform default charset. Returns
     * null when the file is missing or unreadable, or when XmlParser rejects the text.
     */
    public static String loadXmlFromCache(String udn)
    {
        String xml = null;

        synchronized (cacheLock) {
            String message = "loadXmlFromCache: " + udn;

            String filename = null;
            try {
                filename = URLEncoder.encode(udn, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                message = "Cannot load cache for upnp xml for " + udn;
                return null;
            }

            File xmlDir = upnpXmlDir();

            InputStream cacheReader = null;

            if (!xmlDir.exists() || !xmlDir.isDirectory()) 
            {
                message = "Cache directory for xml files does not exist: " + xmlDir;
            } else 
            {
                File cacheFile = new File(xmlDir, filename);
                if (!cacheFile.exists())
                {
                } else 
                {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try 
                    {
                        cacheReader = new BufferedInputStream(new FileInputStream(cacheFile));
                        byte[] readerBuffer = new byte[1024];
                        int charsRead;

                        // Copies 1024-byte chunks until read returns -1 at end of file.
                        while ((charsRead = cacheReader.read(readerBuffer)) >= 0)
                        {
                            buffer.write(readerBuffer, 0, charsRead);
                        }
                        xml = buffer.toString();
                    } catch (Exception ex)
                    {
                        message = "Cannot load cache for upnp xml for " + filename;
                    
                    } finally 
                    {
                        if (cacheReader != null)
                        {
                            try {
                                cacheReader.close();
                            }
                            catch (IOException e) { }
                        }                
                    }
                }
            }

            if (!TextUtils.isEmpty(xml)) 
            {
                try {
                    if (XmlParser.parse(xml) == null) 
                    {
                        message = "Could not parse cached xml file: " + filename;
                        xml = null;
                    }
                }
                catch(XmlParseException ex)
                {
                    message = "Could not parse cached xml file: " + filename;
                    xml = null;            
                }
            }
        }
        return xml;
    }

    /**
     * Overwrites the file for the URL-encoded udn with the text's bytes in the platform default
     * charset and returns true only after a successful flush; any exception while writing,
     * including one from a null xml, gives false.
     */
    public static boolean saveXmlToCache(String udn, String xml)
    {
        boolean result = false;

        synchronized (cacheLock) {
            String message = "saveXmlToCache: " + udn + "=" + xml;

            String filename = null;
            try {
                filename = URLEncoder.encode(udn, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                message = "Cannot cache upnp xml for " + udn;
                return false;
            }

            File xmlDir = upnpXmlDir();
            if (!xmlDir.exists())
            {
                if (!xmlDir.mkdirs())
                {
                    message = "Cannot create cache directory for upnp xml files: " + xmlDir;
                    return false;
                }
                message = "Created cache directory for upnp xml files: " + xmlDir;
            }

            if (!xmlDir.exists() || !xmlDir.isDirectory())
            {
                message = "Cache directory for xml files does not exist: " + xmlDir;
            } else
            {
                File cacheFile = new File(xmlDir, filename);
                OutputStream cacheWriter = null;
                try
                {
                    cacheWriter = new BufferedOutputStream(new FileOutputStream(cacheFile, false));
                    cacheWriter.write(xml.getBytes());
                    cacheWriter.flush();
                    result = true;
                } catch (Exception ex)
                {
                    message = "Cannot cache upnp xml for " + filename;
                } finally
                {
                    if (cacheWriter != null)
                    {
                        try {
                            cacheWriter.close();
                        }
                        catch (IOException e) { }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Deletes the whole directory under cacheLock; the next updateDeviceCache recreates it with
     * mkdirs.
     */
    public static void clearDeviceCache()
    {
        synchronized (cacheLock) {
            File dataDir = deviceDataDir();
            ObjectFileUtils.deleteRecursively(dataDir);
            String message = "Deleted cache directory for device data files: " + dataDir;
        }
    }

    public static void clearUpnpXmlCache()
    {
        synchronized (cacheLock) {
            File xmlDir = upnpXmlDir();
            ObjectFileUtils.deleteRecursively(xmlDir);
            String message = "Deleted cache directory for upnp xml files: " + xmlDir;
        }
    }

    /**
     * Clears device, search and cursor state and pauses 250 ms; only when no instance exists does
     * it create one, queue enableMediaServer, take a high-performance Wi-Fi lock and a multicast
     * lock, mark STARTED and refresh all devices. The multicast lock lets the device receive the
     * multicast packets UPnP discovery uses.
     */
    private void startUpnp()
    {
        synchronized (devicesByUdn)
        {
            devicesByUdn.clear();
        }
        lastSearchTimes.clear();
        cursorsCache.clearCursors();
        try
        {
            Thread.sleep(250);
        } catch (InterruptedException e2)
        {
        }
        if (upnpHandle == 0)
        {
            serviceHelper.refreshClient((Messenger) null);
            upnpHandle = createUpnp();
            enableMediaServer(NuvoApplication.getInstance().isMediaServerEnabled());
            wifiManager =
                    (WifiManager) getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null)
            {

                // Initialize wifi lock
                try
                {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, this
                            .getClass().getSimpleName());
                    wifiLock.acquire();
                } catch (java.lang.Exception e1)
                {
                    // Failing to create or acquire the Wi-Fi lock is tolerated; the stack runs
                    // without it.
                    wifiLock = null;
                }

                // Initialize multicast lock
                multicastLock =
                        wifiManager.createMulticastLock(PlatinumService.class
                                .getSimpleName());
                multicastLock.acquire();

            }
            serviceState = ServiceState.STARTED;
            serviceHelper.refreshAllDevices();
        }
    }

    /**
     * Acts only when an instance exists. The handle is copied and destroyed on a separate thread
     * so this operation does not wait for native teardown, and upnpHandle is zeroed at once, so
     * callbacks still arriving from the old instance fail canRun. Locks are released only if held,
     * device state is cleared and the state becomes STOPPED.
     */
    private void stopUpnp()
    {
        if (upnpHandle != 0)
        {
            synchronized (devicesByUdn)
            {
                devicesByUdn.clear();
            }
            cursorsCache.clearCursors();
            serviceHelper.refreshClient((Messenger) null);
            final long handle = upnpHandle;
            new Thread()
            {
                @Override
                public void run()
                {
                    destroyUpnp(handle);
                }
            }.start();

            upnpHandle = 0;
            lastSearchTimes.clear();
            serviceHelper.clearSubscriptionQueues();
            serviceHelper.clearDeviceData();
            if (multicastLock != null
                            && multicastLock.isHeld())
            {
                multicastLock.release();
            }
            if (wifiLock != null
                            && wifiLock.isHeld())
            {
                wifiLock.release();
            }
            multicastLock = null;
            wifiLock = null;
            wifiManager = null;

            serviceState = ServiceState.STOPPED;
        }
    }

    /**
     * Deletes device data files older than one week; run from onCreate, as is
     * removeExpiredUpnpXml.
     */
    public static void removeExpiredDeviceData() {
        synchronized (cacheLock) {
            File dataDir = deviceDataDir();
            ObjectFileUtils.deleteOlderThan(dataDir, DEFAULT_CACHE_MAX_AGE);
            String message = "Removing expired device data files in " + dataDir;
        }
    }

    public static void removeExpiredUpnpXml() {
        synchronized (cacheLock) {
            File xmlDir = upnpXmlDir();
            ObjectFileUtils.deleteOlderThan(xmlDir, DEFAULT_CACHE_MAX_AGE);
            String message = "Removing expired upnp xml files in " + xmlDir;
        }
    }

    /**
     * Event whose handleEvent sends the "clearFlashSuccessful" action as a local broadcast inside
     * the application.
     */
    public static class AdmClearFlashEvent extends Event
    {
        @Override
        public void handleEvent() 
        { 
            Intent flashIntent = new Intent("us.bridanix.android.adm1.clearFlashSuccessful");    
            LocalBroadcastManager.getInstance(NuvoApplication.getInstance()).sendBroadcast(flashIntent);
        }
    }
}

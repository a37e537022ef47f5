package standin.tesla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for one zone (player or soundbar): its ZoneService variables and system/group actions,
 * an AVTransport playing the rows of /nuvo/nowPlaying (with /nuvo/upNext played next) on a clock,
 * a RenderingControl with volume and mute, and its ContentDirectory (Content).
 */
final class ZonePlayer extends Device {
    static final String TYPE = "urn:schemas-nuvotechnologies-com:device:Zone:1";
    private static final String[] MODES = {"NORMAL", "SHUFFLE", "REPEAT_ALL", "X_NUVO_SHUFFLE_REPEAT_ALL"};

    private final JSONObject initial;
    final Content content;
    final Firmware firmware;
    private String state = "NO_MEDIA_PRESENT";
    /** Index of the current row of /nuvo/nowPlaying, -1 without one. */
    private int current = -1;
    /** Position in the current track at startedAt (ms). */
    private long position;
    private long startedAt;
    private String playMode = "NORMAL";
    private String transportUri = "";
    private int volume;
    private boolean mute;
    private final Random random = new Random();

    ZonePlayer(Home home, JSONObject z) throws JSONException {
        super(home, z.getString("udn"), TYPE, z.getString("friendlyName"), z.getString("model"), z.getString("host"),
                home.data.getString("manufacturer"));
        initial = z.getJSONObject("ZoneService");
        content = new Content(this);

        action(AV_TRANSPORT, "Play", "InstanceID Speed", c -> { c.instance(); play(); });
        action(AV_TRANSPORT, "Pause", "InstanceID", c -> { c.instance(); pause(); });
        action(AV_TRANSPORT, "Stop", "InstanceID", c -> { c.instance(); stop(); });
        action(AV_TRANSPORT, "Next", "InstanceID", c -> { c.instance(); next(); });
        action(AV_TRANSPORT, "Previous", "InstanceID", c -> { c.instance(); previous(); });
        action(AV_TRANSPORT, "X_NUVO_Like", "InstanceID", c -> { c.instance(); rate(true); });
        action(AV_TRANSPORT, "X_NUVO_Dislike", "InstanceID", c -> { c.instance(); rate(false); });
        action(AV_TRANSPORT, "X_NUVO_TogglePause", "InstanceID", c -> {
            c.instance();
            tick();
            if ("PLAYING".equals(state)) {
                pause();
            } else {
                play();
            }
        });
        action(AV_TRANSPORT, "X_NUVO_PauseOrStop", "InstanceID", c -> {
            c.instance();
            tick();
            Node t = currentTrack();
            if (t != null && t.durationMs() > 0) {
                pause();
            } else {
                stop();
            }
        });
        action(AV_TRANSPORT, "GetPositionInfo", "InstanceID", this::positionInfo);
        action(AV_TRANSPORT, "Seek", "InstanceID Unit Target", this::seek);
        action(AV_TRANSPORT, "SetPlayMode", "InstanceID NewPlayMode", c -> {
            c.instance();
            String mode = c.need("NewPlayMode");
            if (!Arrays.asList(MODES).contains(mode)) {
                throw new UpnpError(712, "Play mode not supported: " + mode);
            }
            tick();
            playMode = mode;
            publishTransport();
        });
        action(AV_TRANSPORT, "X_NUVO_PlayURI", "InstanceID CurrentURI CurrentURIMetaData", c -> {
            c.instance();
            Node n = object(c.need("CurrentURI"), c.opt("CurrentURIMetaData"));
            play(content.tracksOf(n), 0, content.resUri(n));
        });
        action(AV_TRANSPORT, "X_NUVO_PlayContainerURI",
                "InstanceID CurrentURI CurrentURIMetaData TrackURI TrackURIMetaData StartingIndex", c -> {
            c.instance();
            tick();
            Node n;
            try {
                n = object(c.need("CurrentURI"), c.opt("CurrentURIMetaData"));
            } catch (UpnpError e) {
                // a container known by its id only: the one the track belongs to
                Node t = object(c.opt("TrackURI"), c.opt("TrackURIMetaData"));
                n = t.parent != null ? t.parent : t.p.has("parentID") ? content.resolve(t.p.optString("parentID")) : t;
            }
            List<Node> tracks = content.tracksOf(n);
            int start = Math.max(0, Math.min(tracks.size() - 1, c.optInt("StartingIndex", 1) - 1));
            for (int i = 0; i < tracks.size(); i++) {
                if (content.resUri(tracks.get(i)).equals(c.opt("TrackURI"))) {
                    start = i;
                }
            }
            if (n == list(Content.UP_NEXT) && !tracks.isEmpty()) {
                // a row of Up Next plays now: it moves to just after the current row of Now Playing
                takeFromUpNext(n.children.indexOf(tracks.get(start)));
                state = "PLAYING";
                publishTransport();
                return;
            }
            play(tracks, start, content.resUri(n));
        });

        action(RENDERING, "SetVolume", "InstanceID Channel DesiredVolume", c -> {
            master(c);
            int v = c.needInt("DesiredVolume");
            if (v < 0 || v > 100) {
                throw UpnpError.invalidArgs("DesiredVolume");
            }
            volume = v;
            publishRendering();
        });
        action(RENDERING, "SetMute", "InstanceID Channel DesiredMute", c -> {
            master(c);
            String m = c.need("DesiredMute");
            if (!m.matches("true|false|1|0")) {
                throw UpnpError.invalidArgs("DesiredMute");
            }
            mute = "true".equals(m) || "1".equals(m);
            publishRendering();
        });
        action(RENDERING, "X_NUVO_AdjustVolume", "InstanceID Channel VolumeAdjustment", c -> {
            master(c);
            volume = Math.max(0, Math.min(100, volume + c.needInt("VolumeAdjustment")));
            publishRendering();
        });

        action(ZONE_SERVICE, "GetUpdateState", "", c -> c.put("UpdateState", var(ZONE_SERVICE, "UpdateState")));
        action(ZONE_SERVICE, "InstallFirmwareUpdate", "", c -> Firmware.installSystem(this));
        action(ZONE_SERVICE, "RestoreFactoryDefaults", "", c -> restoreDefaults());
        action(ZONE_SERVICE, "GroupCreate", "memberIDs", c -> c.put("groupID", home.groupCreate(this, c.need("memberIDs"))));
        action(ZONE_SERVICE, "GroupMemberSetGroup", "groupID memberIDs", c -> home.groupSet(c.opt("groupID"), c.need("memberIDs")));
        action(ZONE_SERVICE, "GroupDisband", "groupID", c -> home.groupDisband(c.need("groupID")));
        action(ZONE_SERVICE, "SystemCreate", "primaryGwMac", c -> c.put("newSystemID", home.systemCreate(this, c.opt("primaryGwMac"))));
        action(ZONE_SERVICE, "SystemJoin", "systemID", c -> {
            String id = c.need("systemID");
            if (id.isEmpty()) {
                throw UpnpError.invalidArgs("systemID");
            }
            home.systemJoin(this, id);
            c.put("newSystemID", id);
        });
        action(ZONE_SERVICE, "SystemConfigureGWs", "gateways", c -> home.configureGateways(this, c.need("gateways")));
        // a tap on the device pauses or resumes, a double tap skips; both name the zone's group,
        // and a tap on a zone in no group first makes it a group of its own
        action(ZONE_SERVICE, "UserTap", "", c -> {
            tick();
            if ("PLAYING".equals(state)) {
                pause();
            } else if (currentTrack() != null) {
                play();
            }
            if (home.groupId(this, "MemberGroup").isEmpty()) {
                home.groupCreate(this, "[\"" + udn + "\"]");
            }
            c.put("groupID", home.groupId(this, "MemberGroup"));
        });
        action(ZONE_SERVICE, "UserDoubleTap", "", c -> {
            tick();
            if (currentTrack() != null) {
                next();
            }
            c.put("groupID", home.groupId(this, "MemberGroup"));
        });

        action(CONTENT, "X_NUVO_Browse", "ObjectID BrowseFlag Filter StartingIndex RequestedCount SubscribeQueueID", content::browse);
        action(CONTENT, "X_NUVO_Browse2", "ObjectID BrowseFlag Filter StartingIndex RequestedCount SubscribeQueueID"
                + " GroupID MetaData ParentMetaData Index Arguments", content::browse);
        action(CONTENT, "X_NUVO_Action", "ObjectID", c -> content.action(c, false));
        action(CONTENT, "X_NUVO_Action2", "ObjectID GroupID MetaData ParentMetaData Index ContextMetaData"
                + " ContextParentMetaData ContextIndex", c -> content.action(c, true));
        action(CONTENT, "X_NUVO_GetQueryID", "ObjectID Query", content::getQueryId);
        action(CONTENT, "UpdateObject", "ObjectID CurrentTagValue NewTagValue", content::updateObject);
        action(CONTENT, "X_NUVO_AddChild", "ContainerID MetaData TargetIndex TargetMetaData UpdateID", content::addChild);
        action(CONTENT, "X_NUVO_RemoveChild", "ContainerID UpdateID Index MetaData", content::removeChild);
        action(CONTENT, "X_NUVO_MoveChild", "ContainerID UpdateID Index MetaData TargetIndex TargetMetaData", content::moveChild);
        action(CONTENT, "X_NUVO_ClearChildren", "ContainerID", content::clearChildren);
        action(CONTENT, "X_NUVO_CreateSubscribeQueue", "", content::createQueue);
        action(CONTENT, "X_NUVO_ReadSubscribeQueue", "QueueID", content::readQueue, false);
        action(CONTENT, "X_NUVO_Unsubscribe", "QueueID ObjectID Type", content::unsubscribe);

        publishZoneService(initial.optString("SystemID"));
        firmware = new Firmware(this, ZONE_SERVICE, initial);
        publishTransport();
        volume = z.optInt("volume", 30);
        publishRendering();
    }

    /** The ZoneService variables of the data file; MemberID follows the UDN, Active comes last. */
    private void publishZoneService(String systemId) throws JSONException {
        List<String> nv = new ArrayList<>();
        for (Iterator<String> it = initial.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!"Active".equals(k)) {
                Object v = initial.get(k);
                nv.add(k);
                nv.add("SystemID".equals(k) ? systemId : String.valueOf(v));
            }
        }
        String group = new JSONObject().put("id", "").put("sortKey", 0).toString();
        String[] rest = {"Model", model, "MemberID", memberId(),
                "MemberGroup", group, "MasterGroup", group, "Active", initial.optString("Active", "1")};
        for (String s : rest) {
            nv.add(s);
        }
        publish(ZONE_SERVICE, nv.toArray(new String[0]));
    }

    String memberId() {
        return "memberId-" + udn.substring(udn.length() - 12);
    }

    private static void master(Call c) throws UpnpError {
        c.instance();
        String ch = c.opt("Channel");
        if (!ch.isEmpty() && !"Master".equals(ch)) {
            throw UpnpError.invalidArgs("Channel");
        }
    }

    private Node list(String id) {
        return content.index.get(id);
    }

    Node currentTrack() {
        List<Node> rows = list(Content.NOW_PLAYING).children;
        return current >= 0 && current < rows.size() ? rows.get(current) : null;
    }

    /** The object a play URI names: from its metadata, else from our own "x-nuvo-item:" URI. */
    private Node object(String uri, String metadata) throws UpnpError {
        List<Node> meta = Didl.parse(metadata);
        if (!meta.isEmpty()) {
            return content.fromMetadata(meta.get(0));
        }
        if (uri.startsWith(Content.ITEM_URI)) {
            return content.resolve(uri.substring(Content.ITEM_URI.length()));
        }
        throw new UpnpError(714, "No such source resource: " + uri);
    }

    // ---------------------------------------------------------------- transport

    private long elapsed() {
        return "PLAYING".equals(state) ? position + System.currentTimeMillis() - startedAt : position;
    }

    /** Lets the clock run: a track that has played to its end gives way to the next one. */
    private void tick() {
        if ("PLAYING".equals(state)) {
            long pos = elapsed();
            Node t = currentTrack();
            while (t != null && t.durationMs() > 0 && pos >= t.durationMs()) {
                pos -= t.durationMs();
                if (!advance()) {
                    state = "STOPPED";
                    current = 0;
                    pos = 0;
                }
                t = "PLAYING".equals(state) ? currentTrack() : null;
            }
            position = pos;
            startedAt = System.currentTimeMillis();
        }
        publishTransport();
    }

    /** Moves to the next track: the first of Up Next, else by play mode. False at the end. */
    private boolean advance() {
        Node upNext = list(Content.UP_NEXT);
        List<Node> rows = list(Content.NOW_PLAYING).children;
        if (!upNext.children.isEmpty()) {
            takeFromUpNext(0);
        } else if (playMode.contains("SHUFFLE") && rows.size() > 1) {
            int n = random.nextInt(rows.size() - 1);
            current = n >= current ? n + 1 : n;
        } else if (current + 1 < rows.size()) {
            current++;
        } else if (playMode.contains("REPEAT_ALL") && !rows.isEmpty()) {
            current = 0;
        } else {
            return false;
        }
        position = 0;
        startedAt = System.currentTimeMillis();
        return true;
    }

    /** Moves row i of Up Next to just after the current row of Now Playing and makes it current. */
    private void takeFromUpNext(int i) {
        Node upNext = list(Content.UP_NEXT);
        List<Node> one = new ArrayList<>();
        one.add(upNext.children.remove(i));
        content.rows(upNext, "remove", i);
        content.insert(list(Content.NOW_PLAYING), one, current + 1);
        current++;
        position = 0;
        startedAt = System.currentTimeMillis();
    }

    private void needMedia() throws UpnpError {
        if (currentTrack() == null) {
            throw new UpnpError(701, "Transition not available: no media");
        }
    }

    private void play() throws UpnpError {
        tick();
        needMedia();
        if (!"PLAYING".equals(state)) {
            state = "PLAYING";
            startedAt = System.currentTimeMillis();
        }
        publishTransport();
    }

    void play(List<Node> tracks, int start, String uri) {
        content.replace(list(Content.NOW_PLAYING), tracks);
        current = start;
        position = 0;
        state = "PLAYING";
        startedAt = System.currentTimeMillis();
        transportUri = uri;
        publishTransport();
    }

    private void pause() throws UpnpError {
        tick();
        if (!"PLAYING".equals(state)) {
            throw new UpnpError(701, "Transition not available: not playing");
        }
        position = elapsed();
        state = "PAUSED_PLAYBACK";
        publishTransport();
    }

    private void stop() throws UpnpError {
        tick();
        needMedia();
        state = "STOPPED";
        position = 0;
        publishTransport();
    }

    private void next() throws UpnpError {
        tick();
        needMedia();
        if (!advance()) {
            throw new UpnpError(701, "Transition not available: last track");
        }
        publishTransport();
    }

    private void previous() throws UpnpError {
        tick();
        needMedia();
        if (elapsed() < 3000 && current > 0) {
            current--;
        }
        position = 0;
        startedAt = System.currentTimeMillis();
        publishTransport();
    }

    /** Like or dislike of the track being played; a dislike skips it when there is a next one. */
    void rate(boolean like) throws UpnpError {
        tick();
        needMedia();
        currentTrack().set("rating", like ? 1 : -1);
        if (!like) {
            advance();
        }
        publishTransport();
    }

    private void seek(Call c) throws UpnpError {
        c.instance();
        String unit = c.need("Unit");
        String target = c.need("Target");
        tick();
        needMedia();
        if ("REL_TIME".equals(unit)) {
            long ms = Didl.parseTime(target);
            if (ms < 0 || currentTrack().durationMs() <= 0 || ms > currentTrack().durationMs()) {
                throw new UpnpError(711, "Illegal seek target: " + target);
            }
            position = ms;
        } else if ("TRACK_NR".equals(unit)) {
            int n;
            try {
                n = Integer.parseInt(target.trim());
            } catch (NumberFormatException e) {
                throw new UpnpError(711, "Illegal seek target: " + target);
            }
            if (n < 1 || n > list(Content.NOW_PLAYING).children.size()) {
                throw new UpnpError(711, "Illegal seek target: " + target);
            }
            current = n - 1;
            position = 0;
        } else {
            throw new UpnpError(710, "Seek mode not supported: " + unit);
        }
        startedAt = System.currentTimeMillis();
        publishTransport();
    }

    private void positionInfo(Call c) throws UpnpError {
        c.instance();
        tick();
        Node t = currentTrack();
        c.put("Track", current + 1);
        c.put("TrackDuration", Didl.time(t == null ? 0 : t.durationMs()));
        c.put("TrackMetaData", t == null ? "" : content.didl(t));
        c.put("TrackURI", t == null ? "" : content.resUri(t));
        c.put("RelTime", Didl.time(t == null ? 0 : elapsed()));
        c.put("AbsTime", "NOT_IMPLEMENTED");
        c.put("RelCount", Integer.MAX_VALUE);
        c.put("AbsCount", Integer.MAX_VALUE);
    }

    void inserted(int at, int count) {
        if (current >= at) {
            current += count;
        }
    }

    void removed(int at) {
        if (at < current) {
            current--;
        } else if (at == current) {
            position = 0;
            startedAt = System.currentTimeMillis();
            if (current >= list(Content.NOW_PLAYING).children.size()) {
                current = 0;
                state = "STOPPED";
            }
        }
    }

    void moved(int from, int to) {
        if (from == current) {
            current = to;
        } else if (from < current && to >= current) {
            current--;
        } else if (from > current && to <= current) {
            current++;
        }
    }

    void cleared() {
        current = -1;
        position = 0;
        transportUri = "";
    }

    /** The AVTransport variables as they follow from the state. */
    void publishTransport() {
        List<Node> rows = list(Content.NOW_PLAYING).children;
        if (rows.isEmpty()) {
            state = "NO_MEDIA_PRESENT";
            current = -1;
        } else if ("NO_MEDIA_PRESENT".equals(state) || current < 0) {
            state = "NO_MEDIA_PRESENT".equals(state) ? "STOPPED" : state;
            current = Math.max(0, current);
        }
        Node t = currentTrack();
        String info = "";
        String context = "";
        String rating = "";
        if (t != null) {
            Node shown = t.copy(t.id, t.parent);
            shown.set("res", content.resUri(t));
            if (!shown.p.has("dc:description")) {
                shown.set("dc:description", t.p.optString("upnp:album"));
            }
            info = content.didl(shown);
            Node ctx = content.index.get(Content.MEDIA_CONTEXT);
            if (ctx != null) {
                Node c = ctx.copy(ctx.id, null);
                c.set("title", t.title());
                context = content.didl(c);
            }
            // the track's rating as a value object: 1 liked, -1 disliked, 0 none
            Node r = new Node(t.id, new JSONObject(), false);
            r.set("title", t.title());
            r.set("x:x_nuvo_value", "{\"i32_\":" + t.p.optInt("rating") + ",\"type\":\"i32_\"}");
            rating = content.didl(r);
        }
        publish(AV_TRANSPORT, "TransportState", state, "TransportStatus", "OK", "CurrentPlayMode", playMode,
                "NumberOfTracks", String.valueOf(rows.size()), "CurrentTrack", String.valueOf(current + 1),
                "CurrentTrackDuration", t != null && t.durationMs() > 0 ? Didl.time(t.durationMs()) : "NOT_IMPLEMENTED",
                "CurrentTrackURI", t == null ? "" : content.resUri(t), "AVTransportURI", transportUri,
                "CurrentTransportActions", transportActions(t, rows.size()), "X_NUVO_Info", info, "X_NUVO_Context", context,
                "X_NUVO_Rating", rating);
        // the zones of a group this zone masters (and plays in) play in step with it
        String group = home.groupId(this, "MasterGroup");
        if (!group.isEmpty() && group.equals(home.groupId(this, "MemberGroup"))) {
            for (ZonePlayer z : home.zones) {
                if (z != this && group.equals(home.groupId(z, "MemberGroup"))) {
                    z.follow(this);
                }
            }
        }
    }

    private String transportActions(Node t, int tracks) {
        if (t == null) {
            return "";
        }
        List<String> a = new ArrayList<>();
        if (!"PLAYING".equals(state)) {
            a.add("Play");
        } else if (t.durationMs() > 0) {
            // a live station (no duration) can't be paused, only stopped
            a.add("Pause");
        }
        if (!"STOPPED".equals(state)) {
            a.add("Stop");
        }
        if (!list(Content.UP_NEXT).children.isEmpty() || current + 1 < tracks || playMode.contains("REPEAT_ALL")
                || (playMode.contains("SHUFFLE") && tracks > 1)) {
            a.add("Next");
        }
        a.add("Previous");
        if (t.durationMs() > 0 && !"STOPPED".equals(state)) {
            a.add("Seek");
            a.add("X_NUVO_SeekRelTime");
        }
        a.add("X_NUVO_SeekTrackNr");
        a.add("X_NUVO_Like");
        a.add("X_NUVO_Dislike");
        a.add("X_NUVO_Repeat");
        a.add("X_NUVO_Shuffle");
        return String.join(",", a);
    }

    private void publishRendering() {
        publish(RENDERING, "Volume", String.valueOf(volume), "Mute", mute ? "1" : "0");
    }

    /** In another zone's group: this zone plays what that group's master plays, where it plays it. */
    void follow(ZonePlayer master) {
        List<Node> rows = master.list(Content.NOW_PLAYING).children;
        if (!resUris(rows).equals(resUris(list(Content.NOW_PLAYING).children))) {
            content.replace(list(Content.NOW_PLAYING), rows);
        }
        current = master.current;
        position = master.position;
        startedAt = master.startedAt;
        state = master.state;
        playMode = master.playMode;
        transportUri = master.transportUri;
        publishTransport();
    }

    private List<String> resUris(List<Node> rows) {
        List<String> uris = new ArrayList<>();
        for (Node r : rows) {
            uris.add(content.resUri(r));
        }
        return uris;
    }

    /** Back to the data file's state, out of any system and group, with nothing to play. */
    void restoreDefaults() throws UpnpError {
        String master = home.groupId(this, "MasterGroup");
        if (!master.isEmpty()) {
            home.groupDisband(master);
        }
        state = "NO_MEDIA_PRESENT";
        playMode = "NORMAL";
        cleared();
        content.load();
        for (String id : new String[] {Content.NOW_PLAYING, Content.UP_NEXT, "/nuvo/settings", Content.ALERTS}) {
            if (content.index.containsKey(id)) {
                content.reset(content.index.get(id));
            }
        }
        try {
            publishZoneService("");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        publishTransport();
        home.systemChanged();
    }
}

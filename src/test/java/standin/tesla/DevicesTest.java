package standin.tesla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlabex.android.Host;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.service.Command;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.RequestFactory;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.notify.ContentEventRequest;
import com.zenlabex.android.upnp.requests.media.CLMediaActionRequest;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs' path to the devices: requests go through the app's NuvoServiceClient to the
 * PlatinumService that the app binds, then through the native stand-in to the stand-in devices
 * (stubs/data/standin/tesla/home.json); answers and events come back the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private static final String LIVING_ROOM = "00000000-0000-0000-0000-0050c2a10001";
    private static final String DEN = "00000000-0000-0000-0000-0050c2a10002";

    private NuvoServiceClient client;
    private RequestFactory factory;

    @Before
    public void connect() {
        client = NuvoApplication.getInstance().getServiceHub();
        factory = client.getRequestFactory();
        Host.runUntil("both zones to be found and active", () -> zone(LIVING_ROOM) != null
                && zone(LIVING_ROOM).isActive() && zone(DEN) != null && zone(DEN).isActive());
    }

    private Zone zone(String udn) {
        return client.getZoneManager().getZoneByUdn(udn);
    }

    @Test
    public void searchBringsBothZonesWithTheirVariables() {
        assertEquals("Living Room", zone(LIVING_ROOM).getTitle());
        assertEquals("p500", zone(DEN).getModel());
        assertEquals(zone(LIVING_ROOM).getSystemId(), zone(DEN).getSystemId());
    }

    @Test
    public void playAndPauseChangeTheTransportStateThroughLastChange() {
        Host.send(factory.setPlayUriRequest(LIVING_ROOM, 0, "x-nuvo-item:/music/library/albums/0/0", ""));
        Host.runUntil("PLAYING", () -> zone(LIVING_ROOM).getTransportState() == PlaybackState.PLAYING);
        assertEquals("Low Tide", zone(LIVING_ROOM).getInfo().getTitle());
        Host.send(factory.pauseRequest(LIVING_ROOM, 0));
        Host.runUntil("PAUSED_PLAYBACK", () -> zone(LIVING_ROOM).getTransportState() == PlaybackState.PAUSED_PLAYBACK);
        Host.send(factory.playRequest(LIVING_ROOM, 0));
        Host.runUntil("PLAYING again", () -> zone(LIVING_ROOM).getTransportState() == PlaybackState.PLAYING);
    }

    @Test
    public void setVolumeChangesTheZoneVolume() {
        Host.send(factory.setVolumeRequest(DEN, 0, 42));
        Host.runUntil("volume 42", () -> "42".equals(
                zone(DEN).getStringProperty("urn:upnp-org:serviceId:RenderingControl", "Volume")));
    }

    @Test
    public void browseAnswersTheRowsOfTheDataFile() {
        Response response = Host.send(factory.queryRequest(LIVING_ROOM, "/nuvo/musicAddService", 0, 0, null, false, null));
        List<String> titles = new ArrayList<>();
        for (QueryResponseEntry entry : ((BrowseResponse) response).getEntries(NuvoApplication.getInstance())) {
            titles.add(entry.getTitle());
        }
        // The phone's own media server is shared (on by default), so the zone lists it too.
        assertEquals(Arrays.asList("Music Library", "TuneIn", "Amazon Music", "Spotify", "This phone"), titles);
    }

    @Test
    public void aQueueEditRaisesAContentEvent() {
        final List<ContentEventRequest> events = new ArrayList<>();
        client.addListener(new ServiceClient.CommandListener() {
            @Override
            public void onEvent(Event event) {
                if (event instanceof ContentEventRequest && "/nuvo/upNext".equals(((ContentEventRequest) event).getPath())) {
                    events.add((ContentEventRequest) event);
                }
            }
        });
        Host.send(factory.queryRequest(LIVING_ROOM, "/nuvo/upNext", 0, 0, "upNext", true, null));
        Host.send(factory.clearChildrenRequest(LIVING_ROOM, "/nuvo/upNext"));
        Host.runUntil("a content event for /nuvo/upNext", () -> !events.isEmpty());
    }

    @Test
    public void groupCreateMakesAGroupInGroupManager() {
        // Groups are shown for the system the app is set up with; the master's election binds it.
        NuvoApplication.getInstance().setSetupCompleted(true);
        client.getZoneManager().updateMaster();
        ArrayList<String> members = new ArrayList<>(Arrays.asList(zone(LIVING_ROOM).getMemberId(), zone(DEN).getMemberId()));
        Host.send(factory.groupCreateRequest(LIVING_ROOM, members));
        Host.runUntil("a group of both zones", () -> {
            for (ZoneGroup group : client.getGroupManager().getNodes()) {
                if (group.getZones().size() == 2) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void anUnknownActionComesBackAsAnErrorEvent() {
        // Built as the factory builds Play, with an action name the AVTransport service lacks.
        CLMediaActionRequest request = new CLMediaActionRequest();
        request.setActionName(LIVING_ROOM, 0, "Rewind");
        Command answer = Host.send(request);
        assertTrue(answer instanceof ErrorEvent);
        assertEquals(401, ((ErrorEvent) answer).getErrorCode());
    }
}

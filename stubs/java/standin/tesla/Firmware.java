package standin.tesla;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the firmware updater of a device (zone or gateway). The newer firmware it is offered
 * is the one its UpdateState (version, title, size) and UpdateURL name in standin/tesla/home.json.
 * A download from that URL moves UpdateState to "download" with the bytes received growing to the
 * size; from any other URL no byte ever arrives. An install of the downloaded firmware moves it to
 * "install", then back to "none" with FirmwareVersion the new version (and a zone's APIVersion the
 * one home.json's "firmware" gives that version). Each step is evented on the device's service.
 */
final class Firmware {
    /** The zone setting its update channel is read from, as the app reads it. */
    static final String CHANNEL = "settings:/system/firmwareUpdateLocal/effectiveChannelUrl";
    static final String LATEST = "/latest/tlvupdate";
    private static final long STEP_MS = 200;
    private static final int STEPS = 5;
    private static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "tesla-firmware");
        t.setDaemon(true);
        return t;
    });

    final Device device;
    private final String serviceId;
    private final String url;
    private final JSONObject offer;
    private String state = "none";
    private long received;
    private boolean installRequested;

    Firmware(Device device, String serviceId, JSONObject data) throws JSONException {
        this.device = device;
        this.serviceId = serviceId;
        this.url = data.getString("UpdateURL");
        this.offer = new JSONObject(data.get("UpdateState").toString());
        device.publish(serviceId, "FirmwareVersion", data.getString("FirmwareVersion"), "UpdateURL", url,
                "UpdateState", offer.toString());
        if (device instanceof ZonePlayer) {
            MasterApi.register(this);
        }
    }

    /** The devices of the zone's system: the zones sharing its SystemID and that system's gateways. */
    private static List<Firmware> system(ZonePlayer zone) {
        String id = zone.var(Device.ZONE_SERVICE, "SystemID");
        List<Firmware> list = new ArrayList<>();
        for (ZonePlayer z : zone.home.zones) {
            if (z == zone || (!id.isEmpty() && id.equals(z.var(Device.ZONE_SERVICE, "SystemID")))) {
                list.add(z.firmware);
            }
        }
        for (Gateway g : zone.home.gateways) {
            if (!id.isEmpty() && id.equals(g.systemId)) {
                list.add(g.firmware);
            }
        }
        return list;
    }

    /** The system's update item: every device of the zone's system downloads from its own source. */
    static void downloadSystem(ZonePlayer zone) {
        for (Firmware f : system(zone)) {
            f.download(f.source());
        }
    }

    /** The master's InstallFirmwareUpdate: every device of its system installs. */
    static void installSystem(ZonePlayer master) {
        for (Firmware f : system(master)) {
            f.install();
        }
    }

    /** A zone downloads from its update channel setting, a gateway from the URL it was offered. */
    private String source() {
        if (device instanceof ZonePlayer) {
            Node channel = ((ZonePlayer) device).content.index.get(CHANNEL);
            JSONObject value = channel == null ? null : channel.p.optJSONObject("x:x_nuvo_value");
            return value == null ? "" : value.optString("string_") + LATEST;
        }
        return url;
    }

    /** Starts a download; false when the device is already updating. Call holding the home lock. */
    boolean download(String from) {
        if (!"none".equals(state)) {
            return false;
        }
        state = "download";
        received = 0;
        publish();
        if (url.equals(from)) {
            later(this::receive);
        }
        return true;
    }

    /** Installs once the download is complete (one is started when none is running). */
    void install() {
        installRequested = true;
        if ("none".equals(state)) {
            download(source());
        } else if ("download".equals(state) && received >= offer.optLong("size")) {
            state = "install";
            publish();
            later(this::installed);
        }
    }

    private void receive() {
        long size = offer.optLong("size");
        received = Math.min(size, received + Math.max(1, size / STEPS));
        publish();
        if (received < size) {
            later(this::receive);
        } else if (installRequested) {
            install();
        }
    }

    private void installed() {
        state = "none";
        received = 0;
        installRequested = false;
        device.publish(serviceId, "FirmwareVersion", offer.optString("version"));
        JSONObject runs = device.home.data.optJSONObject("firmware").optJSONObject(offer.optString("version"));
        if (device instanceof ZonePlayer && runs != null) {
            device.publish(serviceId, "APIVersion", runs.optJSONObject("APIVersion").toString());
        }
        publish();
    }

    private void publish() {
        try {
            device.publish(serviceId, "UpdateState", new JSONObject(offer.toString()).put("id", state)
                    .put("received", received).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next step, taken holding the home lock while the control point lives. */
    private void later(final Runnable step) {
        clock.schedule(() -> {
            synchronized (device.home) {
                if (device.home.cp.alive) {
                    step.run();
                }
            }
        }, STEP_MS, TimeUnit.MILLISECONDS);
    }
}

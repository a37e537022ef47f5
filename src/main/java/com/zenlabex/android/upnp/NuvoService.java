/*
 * Declares the UPnP control service used by the app: its lifecycle (init, restart and uninit of
 * the connection), device discovery and injection, service subscriptions, and per-device readiness
 * and error reporting. Devices are exposed as read-only DeviceWrapper views and visited through
 * forEachDevice with a DeviceOperation. Actions are invoked through the ActionUtility that the
 * service returns.
 */
package com.zenlabex.android.upnp;

public interface NuvoService {

    /**
     * isEnabled is true for STARTING and STARTED and false for STOPPING and STOPPED.
     */
    enum ServiceState
    {
        STARTING    (true),
        STARTED    (true),
        STOPPING (false),
        STOPPED    (false);
        
        private final boolean enabled;

        ServiceState(boolean enabled)
        {
            this.enabled = enabled;
        }
        
        public final boolean isEnabled()
        {
            return enabled;
        }
    }

    /**
     * Applied to each device that forEachDevice visits.
     */
    interface DeviceOperation {
        void apply(final DeviceWrapper device);
    }

    void reportDeviceError(String udn);

    void forEachDevice(DeviceOperation operation);

    boolean hasDevice(String id);

    boolean isDeviceReady(final String id);

    void onAccessPointChanged(String bssid);

    void searchDevices(String type);

    void enableMediaServer(boolean enabled);

    void injectDevice(String url, String udn);

    void subscribeToService(String udn, String serviceId);

    void disconnectAdm();

    void uninitConnection();

    void startAdmDiscovery();
    
    void restartConnection();
    
    void initConnection();

    /**
     * A read-only view of a device's descriptive fields and its gateway flag.
     */
    interface DeviceWrapper {

        String getFriendlyName();

        String getIpAddress();

        String getModelName();

        String getRoomName();

        String getSerialNumber();

        String getUdn();

        boolean isGateway();
    }

    ActionUtility getActionUtility();

    ServiceState getServiceState();
    
}

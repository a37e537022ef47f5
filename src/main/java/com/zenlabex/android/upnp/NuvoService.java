package com.zenlabex.android.upnp;

public interface NuvoService {

    /**
     * enabled is true for STARTING and STARTED, and false for STOPPING and STOPPED.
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
     * Called by forEachDevice with one device at a time.
     */
    interface DeviceOperation {
        void apply(final DeviceWrapper device);
    }

    void addDevice(String id);

    void forEachDevice(DeviceOperation operation);

    boolean hasDevice(String id);

    boolean isDeviceReady(final String id);

    void removeDevice(String id);

    void selectDevice(String id);

    void setActive(boolean active);

    void subscribeEvents(String id, String event);

    void unsubscribeEvents(String id, String event);

    void pause();

    void resume();

    void stop();
    
    void start2();
    
    void release();

    /**
     * Read-only view of a known device's identity and role.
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

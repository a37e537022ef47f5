/*
 * Handles a device-updated callback: builds a PlatinumDeviceWrapper from the six descriptive
 * fields, stores it in the service's shared device map under that map's own lock, keyed by the
 * wrapper's getSerialNumber() value, then tells the service helper the device was updated.
 */
package com.zenlabex.android.upnp.platinum;

class DeviceUpdateOperation extends PlatinumService.PlatinumCallbackOperation
{

    @Override
    public void execute() 
    {

        PlatinumDeviceWrapper device = new PlatinumDeviceWrapper(udn, deviceType, friendlyName, serialNumber, modelName, hostName);
        synchronized (service.devicesByUdn)
        {
            service.devicesByUdn.put(device.getSerialNumber(), device);
        }

        service.serviceHelper.deviceUpdated(device);
    }

    String udn; String deviceType; String friendlyName; String serialNumber; String modelName; String hostName; PlatinumService service;
    @Override
    public String getName()
    {
        return "onDeviceUpdated";
    }

    protected DeviceUpdateOperation()
    {
        ((PlatinumService) null).super((PlatinumService) null, 0L);
    }
}

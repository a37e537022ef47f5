package us.bridanix.android.adm1;

import com.zenlabex.android.service.Event;

public class AuthKeyRequestEvent extends Event {
    private String macAddress = "";

    /**
     * Takes a fresh id and stores the MAC in the bundle. handleEvent then copies it into the field
     * that getMacAddress returns.
     */
    public void setMacAddress(String macAddress) {
        super.initializeWithNextId();
        getBundle().putString("param.mac", macAddress);
        handleEvent();
    }

    @Override
    public void handleEvent() {
        this.macAddress = getBundle().getString("param.mac");
    }

    public String getMacAddress() {
        return this.macAddress;
    }
}

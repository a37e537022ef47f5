package us.bridanix.android.adm1;

import com.zenlabex.android.service.Event;

public class AuthKeyRequestEvent extends Event {
    private String macAddress = "";

    /**
     * Takes a fresh id and stores the MAC in the bundle. generateId then copies it into the field
     * that getMacAddress returns.
     */
    public void setMacAddress(String macAddress) {
        super.initializeWithNextId();
        getBundle2().putString("param.mac", macAddress);
        generateId();
    }

    @Override
    public void generateId() {
        this.macAddress = getBundle2().getString("param.mac");
    }

    public String getMacAddress() {
        return this.macAddress;
    }
}

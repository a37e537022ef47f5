package com.garnolix.androidsdk.helpers;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Stands in for the GarnoLix SDK's NetworkInfo (outside code, not to be had here): the phone's
 * Wi-Fi address and the gateway's, read from WifiManager's connection and DHCP info, in dotted
 * form; "0.0.0.0" where there is none.
 */
public class NetworkInfo {
    public final String ipAddress;
    public final String gatewayAddress;

    private NetworkInfo(String ipAddress, String gatewayAddress) {
        this.ipAddress = ipAddress;
        this.gatewayAddress = gatewayAddress;
    }

    public static NetworkInfo from(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        return new NetworkInfo(dotted(info == null ? 0 : info.getIpAddress()), dotted(dhcp == null ? 0 : dhcp.gateway));
    }

    // Android keeps IPv4 addresses as ints with the first octet in the low byte.
    private static String dotted(int address) {
        return (address & 0xff) + "." + (address >> 8 & 0xff) + "." + (address >> 16 & 0xff) + "." + (address >>> 24);
    }
}

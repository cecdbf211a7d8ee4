package com.amazon.communication.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiManagerWrapper
{
    private final WifiManager mWifiManager;

    public WifiManagerWrapper(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The BSSID of the current Wi-Fi connection, or null when there is none.
     */
    public String getBssid() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }
}

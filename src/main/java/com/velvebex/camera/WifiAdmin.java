/*
 * Builds WifiConfiguration records for open or WPA-PSK networks and hands them to the system
 * WifiManager, either adding and enabling a new network or enabling an already configured one
 * whose SSID matches.
 */
package com.velvebex.camera;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Adds and enables Wi-Fi networks through WifiManager.
 */
public class WifiAdmin {
    private WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * type 0: an open network; type 1: WPA with the given key.
     */
    public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a plain-text SSID wrapped in double quotes, and enableNetwork
        // compares against this same quoted form.
        config.SSID = "\"" + SSID + "\"";
        if (Type == 1) {
            config.preSharedKey = "\"" + Password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    public boolean addNetwork(WifiConfiguration wcg) {
        int netId = mWifiManager.addNetwork(wcg);
        // The id that addNetwork returned is passed straight on; the second argument true asks the
        // system to disable the other configured networks so this one is chosen.
        return mWifiManager.enableNetwork(netId, true);
    }

    public boolean enableNetwork(String SSID) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Returns on the first configuration whose quoted SSID matches; a null list or no
                // match gives false.
                if (("\"" + SSID + "\"").equals(config.SSID)) {
                    return mWifiManager.enableNetwork(config.networkId, true);
                }
            }
        }
        return false;
    }
}

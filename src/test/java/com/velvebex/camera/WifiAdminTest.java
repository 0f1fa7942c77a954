/*
 * Checks that CreateWifiInfo quotes the SSID and sets key management NONE for type 0, and quotes
 * the key and sets WPA_PSK for type 1.
 */
package com.velvebex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiAdminTest {
    @Test
    public void wifiAdminMakesOpenAndKeyedNetworks() {
        WifiAdmin admin = new WifiAdmin(RuntimeEnvironment.getApplication());
        // Type 0 with an empty password; only the SSID and key management of this config are
        // checked.
        WifiConfiguration open = admin.CreateWifiInfo("JYCAM_01", "", 0);
        WifiConfiguration keyed = admin.CreateWifiInfo("JYCAM_02", "secret", 1);

        assertEquals("\"JYCAM_01\"", open.SSID);
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals("\"JYCAM_02\"", keyed.SSID);
        assertEquals("\"secret\"", keyed.preSharedKey);
        assertTrue(keyed.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }
}

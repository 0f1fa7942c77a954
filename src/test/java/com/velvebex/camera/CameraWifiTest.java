/*
 * Covers how InitCamera reaches the camera's network when the phone starts elsewhere: joining a
 * JYCAM network in range as an open network and streaming once a connectivity broadcast reports
 * the switch, broadcasting an error on a supplicant authentication failure, and searching again
 * when no camera is in range at first.
 */
package com.velvebex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraWifiTest extends CameraHarness {
    private static boolean joined(String ssid) {
        for (WifiConfiguration network : wifi().getConfiguredNetworks()) {
            // Configured SSIDs are stored in quotes, as WifiAdmin writes them.
            if (network.SSID.equals("\"" + ssid + "\"")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initCameraJoinsTheCamerasWifiAndStreamsOnceConnected() {
        joinWifi("HomeNet", "HomeNet", "JYCAM_01");
        camera.InitCamera(GAME_OBJECT);

        assertTrue(ShadowToast.showedToast("Please connect device!!"));
        assertTrue(joined("JYCAM_01"));
        // Key management NONE on the first configured network means it was added as an open
        // network.
        assertTrue(wifi().getConfiguredNetworks().get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(camera.GetImgBuffer());

        // Only the phone state is changed here; the CONNECTIVITY_ACTION broadcast is what the app
        // must react to before frames can arrive.
        joinWifi("JYCAM_01", "HomeNet", "JYCAM_01");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> jpegOf(camera.GetImgBuffer()) >= 0, BOUND));
    }

    @Test
    public void aWrongPasswordWhileJoiningIsBroadcastAsAConnectError() {
        joinWifi("HomeNet", "HomeNet", "JYCAM_01");
        camera.InitCamera(GAME_OBJECT);

        // An ERROR_AUTHENTICATING value in EXTRA_SUPPLICANT_ERROR is how Android reports a failed
        // authentication, such as a wrong password, on a supplicant state change.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        // Passes as soon as any intent the application sent has the action
        // BROADCAST_WIFI_CONNECT_ERROR.
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "BROADCAST_WIFI_CONNECT_ERROR".equals(intent.getAction())), BOUND));
    }

    @Test
    public void withNoCameraInRangeItKeepsLookingUntilOneAppears() {
        joinWifi("HomeNet", "HomeNet");
        camera.InitCamera(GAME_OBJECT);
        assertEquals("JYCAM not found !!", ShadowToast.getTextOfLatestToast());
        // With no camera found, nothing has been configured.
        assertTrue(wifi().getConfiguredNetworks().isEmpty());

        // Only the scan results change; the app must search again by itself and join the camera
        // within BOUND.
        inRange("HomeNet", "JYCAM_01");
        assertTrue(waitFor(() -> joined("JYCAM_01"), BOUND));
    }
}

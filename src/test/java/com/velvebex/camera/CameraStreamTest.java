/*
 * Drives CameraUtil's stream life cycle against the device: starting on the camera's network,
 * refusing off it, pausing and resuming, stopping and restarting, and recovering after the device
 * stops streaming. Progress is read from the frame counter in the 2-byte trailer, from the
 * commands and heartbeats the device records, and from which UDP and heartbeat thread classes are
 * alive.
 */
package com.velvebex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraStreamTest extends CameraHarness {
    /** Frames keep coming until GetImgBuffer shows one at least as new as the camera's latest. */
    private boolean streamsNewest() {
        // The count is taken before waiting, so the buffer must reach a frame sent at or after
        // this moment rather than any earlier one.
        int sent = device.framesSent();
        return waitFor(() -> jpegOf(camera.GetImgBuffer()) >= 0
                && counterOf(camera.GetImgBuffer()) >= sent, BOUND);
    }

    @Test
    public void initCameraOnTheCamerasWifiStreamsTheNewestFrame() {
        joinWifi("JYCAM_01", "JYCAM_01");
        camera.InitCamera(GAME_OBJECT);

        assertTrue(streamsNewest());
        assertTrue(received(device.commands, 0x42, 0x76));
        assertTrue(waitFor(() -> received(device.heartbeats, 0x42, 0x41), BOUND));
        // Checked again after the first heartbeat, so streaming must continue past it.
        assertTrue(streamsNewest());
    }

    @Test
    public void initCameraOffTheCamerasWifiAsksForTheDevice() {
        joinWifi("HomeNet", "HomeNet");
        camera.InitCamera(GAME_OBJECT);

        assertTrue(ShadowToast.showedToast("Please connect device!!"));
        // A full second of looping lets any background start run before asserting that no command
        // arrived and the buffer stayed null.
        waitFor(() -> false, 1000);
        assertTrue(device.commands.isEmpty());
        assertNull(camera.GetImgBuffer());
    }

    @Test
    public void pauseEndsTheStreamAndResumeStartsItAgain() {
        joinWifi("JYCAM_01", "JYCAM_01");
        camera.InitCamera(GAME_OBJECT);
        assertTrue(streamsNewest());
        // Pausing is only issued once no UDPCMDListenThread is alive.
        assertTrue(waitFor(() -> !alive(UDPCMDListenThread.class), BOUND));

        camera.onPause();
        // Heartbeats counted at the pause, so a larger count later shows they restarted after
        // Resume.
        int beats = device.heartbeats.size();
        assertTrue(waitFor(() -> received(device.commands, 0x42, 0x77), BOUND));
        assertFalse(device.isStreaming());
        assertFalse(alive(UDPListenThread.class));

        assertTrue(waitFor(() -> !alive(UDPCMDListenThread.class), BOUND));
        // Counter of the last frame before Resume; a larger one afterwards proves new frames
        // arrived.
        int paused = counterOf(camera.GetImgBuffer());
        camera.Resume();
        assertTrue(waitFor(() -> counterOf(camera.GetImgBuffer()) > paused, BOUND));
        assertTrue(device.isStreaming());
        assertTrue(waitFor(() -> device.heartbeats.size() > beats, BOUND));
    }

    @Test
    public void stopCameraEndsEveryThreadAndASecondInitStreamsAgain() {
        joinWifi("JYCAM_01", "JYCAM_01");
        camera.InitCamera(GAME_OBJECT);
        assertTrue(streamsNewest());

        camera.StopCamera();
        // All four thread classes must end, not only the receiver.
        assertTrue(waitFor(() -> !alive(UDPListenThread.class) && !alive(UDPRecvThread.class)
                && !alive(UDPCMDListenThread.class) && !alive(HeartbeatThread.class), BOUND));

        int stopped = counterOf(camera.GetImgBuffer());
        camera.InitCamera(GAME_OBJECT);
        // A counter above the one at stop shows the second InitCamera delivered fresh frames, not
        // the leftover buffer.
        assertTrue(waitFor(() -> counterOf(camera.GetImgBuffer()) > stopped, BOUND));
        assertTrue(streamsNewest());
    }

    @Test
    public void aStreamThatStopsIsReportedAndTheCameraReconnected() {
        joinWifi("JYCAM_01", "JYCAM_01");
        camera.InitCamera(GAME_OBJECT);
        assertTrue(streamsNewest());
        assertTrue(waitFor(() -> !alive(UDPCMDListenThread.class), BOUND));
        // Commands recorded before the stall; a larger count afterwards shows the app sent
        // commands again to restart.
        int starts = device.commands.size();

        device.stopStreaming();
        int beats = device.heartbeats.size();
        assertTrue(waitFor(() -> ShadowToast.showedToast("Reconnecting....."), BOUND));
        assertTrue(waitFor(device::isStreaming, BOUND));
        assertTrue(waitFor(() -> device.heartbeats.size() > beats, BOUND));
        assertTrue(device.commands.size() > starts);
        // After reconnecting, WifiManager must hold exactly one configured network.
        assertEquals(1, CameraHarness.wifi().getConfiguredNetworks().size());
        assertTrue(streamsNewest());
    }
}

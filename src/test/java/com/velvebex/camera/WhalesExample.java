/*
 * Runs the camera and speech paths end to end under Robolectric, configured by system properties:
 * a ToyCamera serves the given JPEG files, the game is launched and CameraUtil streams for the set
 * number of seconds while each new buffer is collected, the newest frame is written out, then
 * XFSDK is initialised and fed the given words. It prints the UnitySendMessage lines logged under
 * the Unity tag and the frame count, and asserts nothing.
 */
package com.velvebex.camera;

import static com.velvebex.camera.CameraHarness.GAME_OBJECT;
import static com.velvebex.camera.CameraHarness.joinWifi;
import static com.velvebex.camera.CameraHarness.launchGame;
import static com.velvebex.camera.CameraHarness.waitFor;

import com.iflytek.cloud.SpeechRecognizer;
import com.velvebex.games.XFSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import toycamera.ToyCamera;

/**
 * Plays the Unity scripts' part, under Robolectric: mvn -q test -Dtest=WhalesExample
 * -Dframes=a.jpg,b.jpg [-Dwords=...] [-Dappid=...] [-Dout=newest.jpg] [-Dseconds=5]
 */
@RunWith(RobolectricTestRunner.class)
public class WhalesExample {

    @Test
    public void run() throws Exception {
        List<byte[]> jpegs = new ArrayList<>();
        // Each comma-separated path, trimmed, is read whole into the list the device serves.
        for (String name : System.getProperty("frames", "").split(",")) {
            jpegs.add(Files.readAllBytes(new File(name.trim()).toPath()));
        }
        File out = new File(System.getProperty("out", "target/newest-frame.jpg"));
        long seconds = Long.parseLong(System.getProperty("seconds", "5"));

        // try-with-resources closes the device even when a later step throws.
        try (ToyCamera device = new ToyCamera(jpegs)) {
            // The network state is set before the game and camera start, so InitCamera finds the
            // phone on the camera's network.
            joinWifi("JYCAM_01", "JYCAM_01");
            launchGame();
            CameraUtil camera = new CameraUtil();
            camera.InitCamera(GAME_OBJECT);

            List<byte[]> seen = new ArrayList<>();
            waitFor(() -> {
                byte[] frame = camera.GetImgBuffer();
                // A buffer is recorded when its reference differs from the last one recorded, so
                // the same array returned on several polls counts once.
                if (frame != null && (seen.isEmpty() || seen.get(seen.size() - 1) != frame)) {
                    seen.add(frame);
                }
                // Returning false keeps waitFor polling for the full seconds*1000 ms.
                return false;
            }, seconds * 1000);
            if (!seen.isEmpty()) {
                // The newest frame, less the 2-byte trailer that the camera adds to the JPEG.
                byte[] newest = seen.get(seen.size() - 1);
                Files.write(out.toPath(), java.util.Arrays.copyOf(newest, newest.length - 2));
            }

            XFSDK sdk = new XFSDK().I();
            sdk.Init(System.getProperty("appid", "whales"));
            sdk.StartListening();
            // playerSays delivers one result to the session opened by StartListening and then ends
            // that session.
            SpeechRecognizer.playerSays(System.getProperty("words", "swim to the whale"));
            sdk.StopListening();

            // Robolectric's ShadowLog holds what was logged under the Unity tag, one item per
            // UnitySendMessage.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                System.out.println("UnitySendMessage: " + item.msg);
            }
            System.out.println("frames received from the camera: " + seen.size() + " in " + seconds + " s"
                    + (seen.isEmpty() ? "" : "; the newest written to " + out));
            camera.StopCamera();
        }
    }
}

/*
 * Checks that the device's snapshot and record buttons make the app write files under external
 * storage: a snapshot gives one timestamped JPEG equal to a sent frame, and a recording gives an
 * .mjpeg file of sent frames back to back that stops growing after END_RECORD. Before each test
 * the phone is put on the camera's network and the stream must already be running.
 */
package com.velvebex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import toycamera.ToyCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraButtonsTest extends CameraHarness {
    @Before
    public void streamFromTheCamera() {
        joinWifi("JYCAM_01", "JYCAM_01");
        camera.InitCamera(GAME_OBJECT);
        // Button presses only make sense once a sent JPEG is in the image buffer and a
        // UDPRecvThread is alive.
        assertTrue(waitFor(() -> jpegOf(camera.GetImgBuffer()) >= 0 && alive(UDPRecvThread.class), BOUND));
    }

    /** The files under VideoStream/<kind>/<yyyyMMdd>/. */
    private static File[] saved(String kind) {
        File[] days = new File(Environment.getExternalStorageDirectory(), "VideoStream/" + kind).listFiles();
        // A missing folder and more than one day folder both give an empty array, so the tests'
        // length checks keep failing until exactly one day folder exists.
        return days == null || days.length != 1 ? new File[0] : days[0].listFiles();
    }

    @Test
    public void snapshotWritesAFrameThatTheCameraSent() throws Exception {
        device.press(ToyCamera.SNAPSHOT);

        assertTrue(waitFor(() -> saved("Picture").length == 1 && saved("Picture")[0].length() > 0, BOUND));
        File picture = saved("Picture")[0];
        // Four digits, then five two-digit fields, all dash-separated, ending in .jpg, as a
        // yyyy-MM-dd-HH-mm-ss name would be.
        assertTrue(picture.getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        assertTrue(jpegOf(Files.readAllBytes(picture.toPath())) >= 0);
    }

    @Test
    public void recordWritesTheFramesSentUntilItEnds() throws Exception {
        device.press(ToyCamera.RECORD);
        assertTrue(waitFor(() -> saved("Video").length == 1, BOUND));
        int from = device.framesSent();
        // More than ten further frames must be sent before END_RECORD, so the recording has frames
        // to write.
        assertTrue(waitFor(() -> device.framesSent() > from + 10, BOUND));
        device.press(ToyCamera.END_RECORD);
        File video = saved("Video")[0];
        assertTrue(video.getName().endsWith(".mjpeg"));
        long[] size = {-1};
        // The left operand reads the old size[0] before the assignment stores the new length, so
        // this holds only when two successive reads agree and are nonzero, meaning the file
        // stopped growing; a one-element array is used because a lambda cannot assign a local.
        assertTrue(waitFor(() -> size[0] == (size[0] = video.length()) && size[0] > 0, BOUND));

        // The frames back to back, each a JPEG that the camera sent, its trailer dropped.
        byte[] stream = Files.readAllBytes(video.toPath());
        int at = 0;
        int frames = 0;
        while (at < stream.length) {
            int jpeg = -1;
            // The first sent JPEG whose bytes match at offset at wins, so every frame in the file
            // must be a whole JPEG with no trailer bytes between frames.
            for (int i = 0; i < JPEGS.size() && jpeg < 0; i++) {
                byte[] candidate = JPEGS.get(i);
                if (at + candidate.length <= stream.length
                        && Arrays.equals(candidate, Arrays.copyOfRange(stream, at, at + candidate.length))) {
                    jpeg = i;
                }
            }
            assertTrue("no frame at byte " + at, jpeg >= 0);
            at += JPEGS.get(jpeg).length;
            frames++;
        }
        assertTrue(frames > 5);
        int length = stream.length;
        // Another half second of looping, then the length must be unchanged, showing nothing is
        // appended after END_RECORD.
        waitFor(() -> false, 500);
        assertEquals(length, video.length());
    }
}

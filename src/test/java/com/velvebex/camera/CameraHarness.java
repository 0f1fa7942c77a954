/*
 * Shared base for the camera tests: before each test it launches WhalesActivity with DEVICE_IP set
 * to loopback and opens a ToyCamera serving three generated JPEGs, and after each it stops the
 * CameraUtil and closes the device. Static helpers set Robolectric's Wi-Fi and connectivity state,
 * pump the main looper while polling a condition, and recognise frames, trailers, two-byte
 * commands and live thread types. JUnit runs superclass @Before methods first, so the game and
 * device exist when a subclass calls InitCamera.
 */
package com.velvebex.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.velvebex.games.WhalesActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import toycamera.ToyCamera;

/**
 * The host's part in the camera tests: the game launched with the camera stand-in beside it, the
 * phone's Wi-Fi, and waiting; each test stops what it started.
 */
abstract class CameraHarness {
    static final String GAME_OBJECT = "GameRoot";
    /**
     * Three JPEGs with distinct sizes (3000, 5000 and 700 bytes) and seeds, so jpegOf can tell
     * which one a frame carries.
     */
    static final List<byte[]> JPEGS = Arrays.asList(jpeg(1, 3000), jpeg(2, 5000), jpeg(3, 700));
    /**
     * Milliseconds that each waitFor call allows.
     */
    static final long BOUND = 30000;
    final CameraUtil camera = new CameraUtil();
    ToyCamera device;

    @Before
    public void startGameAndCamera() throws Exception {
        launchGame();
        device = new ToyCamera(JPEGS);
    }

    @After
    public void stopCamera() {
        camera.StopCamera();
        device.close();
    }

    static void launchGame() {
        // DEVICE_IP is static and set before the game starts, so every CameraUtil made afterwards
        // addresses loopback.
        CameraUtil.DEVICE_IP = "127.0.0.1";
        Robolectric.buildActivity(WhalesActivity.class).setup().get().Init(GAME_OBJECT);
    }

    /** A JPEG's markers around bytes that tell the frames apart. */
    static byte[] jpeg(int seed, int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is i*seed+seed truncated to a byte, e.g. seed 2 gives 2, 4, 6, ..., so the
            // three JPEGs differ in content as well as length.
            data[i] = (byte) (i * seed + seed);
        }
        // The start marker FF D8 and end marker FF D9 overwrite the ends of the pattern.
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0xD8;
        data[size - 2] = (byte) 0xFF;
        data[size - 1] = (byte) 0xD9;
        return data;
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone on this network, connected, with these networks in range. */
    static void joinWifi(String ssid, String... inRange) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Connection info, Wi-Fi network info marked CONNECTED and scan results are all set
        // together, so code reading any of the three sees the same phone.
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        inRange(inRange);
    }

    static void inRange(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        // Replaces any earlier scan results; each ScanResult carries only its SSID.
        shadowOf(wifi()).setScanResults(results);
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds or time runs out. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        // The deadline is in real time; each pass advances the main looper's clock 20 ms and also
        // sleeps 20 ms, so posted and delayed tasks run while background threads get wall time.
        long end = System.nanoTime() + millis * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is treated as a timeout.
                return false;
            }
        }
        return true;
    }

    /** The JPEG that a frame carries, or -1 when it is none of those sent. */
    static int jpegOf(byte[] frame) {
        for (int i = 0; frame != null && i < JPEGS.size(); i++) {
            byte[] jpeg = JPEGS.get(i);
            // A frame is the JPEG plus two trailer bytes, so it must be exactly two bytes longer
            // and begin with the JPEG's bytes; the 700-byte JPEG arrives as a 702-byte frame.
            if (frame.length == jpeg.length + 2 && Arrays.equals(jpeg, Arrays.copyOf(frame, jpeg.length))) {
                return i;
            }
        }
        return -1;
    }

    /** The camera's frame counter, from a frame's 2-byte trailer. */
    static int counterOf(byte[] frame) {
        // Little-endian: the last byte is high and the one before it low, so a trailer of 2C 01
        // gives 300.
        return frame == null ? -1 : (frame[frame.length - 2] & 0xFF) | (frame[frame.length - 1] & 0xFF) << 8;
    }

    static boolean received(List<byte[]> commands, int first, int second) {
        for (byte[] command : commands) {
            // Only two-byte commands can match, and both sides are compared as signed bytes after
            // the casts, so values above 127 still compare equal.
            if (command.length == 2 && command[0] == (byte) first && command[1] == (byte) second) {
                return true;
            }
        }
        return false;
    }

    static boolean alive(Class<?> type) {
        // Looks through every thread known to the JVM for a live instance of the given Thread
        // subclass.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }
}

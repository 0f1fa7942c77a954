/*
 * Drives a Wi-Fi camera from Unity: it joins an access point whose SSID contains DEFAULT_SSID,
 * starts UDP listener threads that report back as Messages to one Handler, and paces JPEG frames
 * and audio blocks out of bounded queues on a dedicated video thread. The Handler is the hub: it
 * queues frame and audio payloads, tears threads down and posts reconnectRunnable on failures, and
 * runs snapshot or MJPEG recording on control messages. InitCamera must come first, because it
 * creates the Handler before Resume starts anything, and GetImgBuffer returns the newest frame the
 * video thread took. isRunning, video and the queues are shared by the Handler thread, the video
 * thread and the record writer thread.
 */
package com.velvebex.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class CameraUtil {
    private SharedPreferences Info;
    private SharedPreferences gl_pref;
    /**
     * Values of the CtrlType int in MSG_TYPE_CTRL messages: 101 saves a snapshot, 102 starts
     * recording and 103 ends it.
     */
    public static final int CTRL_TYPE_SNAPSHOT = 101;
    public static final int CTRL_TYPE_RECORD = 102;
    public static final int CTRL_TYPE_END_RECORD = 103;
    private String unityObjectname;

    private Context mContext;
    /**
     * Matched as a substring, so any access point whose SSID merely contains it counts as the
     * camera.
     */
    private String DEFAULT_SSID = "JYCAM";
    /**
     * The camera's address, where commands, heartbeats and audio are sent.
     */
    public static String DEVICE_IP = "192.168.123.1";
    private boolean is_SSID = false;
    private Handler mHandler = null;
    private WifiManager mWifiManager;
    /**
     * Message what codes handled by mHandler; each case reads its own Bundle key, such as
     * JPEGBuffer, Status or AudioBuffer.
     */
    public final int MSG_TYPE_ERROR_CODE = 0X0000004;
    public final int MSG_TYPE_JPEG_BUFFER = 0X0000007;
    public final int MSG_TYPE_SHOW_STATUS = 0X00000005;
    public final int MSG_TYPE_SHOW_JPEG = 0X0000000F;
    public final int MSG_TYPE_Q_TABLE = 0X00000006;
    public final int MSG_TYPE_AUDIO_BUFFER = 0x000000C9;
    public final int MSG_TYPE_DEVICE_KEY = 0X00000012;
    final int MSG_TYPE_STATUS_CODE = 0X00000065;
    final int MSG_TYPE_STATUS_SUCCESS = 0X000003E9;
    final int MSG_TYPE_STATUS_FAIL = 0X000003EA;
    private PowerManager.WakeLock mWakeLock;

    public final int MSG_TYPE_CTRL = 0X00000014;
    /**
     * Each audio message must carry 4 header bytes plus this many data bytes, so at least 1028
     * bytes.
     */
    private int AUDIO_DATA_SIZE = 1024;
    private boolean playVideo = false;
    private UDPListenThread mUDPListenThread = null;
    private UDPCMDListenThread mUDPCMDListenThread = null;
    private UDPRecvThread mUDPRecvThread = null;
    private boolean isConnect = false;
    private byte[] tmpBuffer = null;
    private byte[] imgbuffer;
    private byte[] videoBuffer = null;
    private int i=0;
    /**
     * volatile because the Handler thread sets it while the record writer and video threads read
     * it; clearing it lets the writer drain RecordQueue and close the file.
     */
    private volatile boolean video = false;
    private boolean isFirstFrame = true;
    private long start_time;
    private long now_time;
    private int currentOverTime = 0;
    private int recordTimeGap = 33;
    public final int SET_FRAME_RATE = 25;
    private boolean bdisplay = true;
    private boolean bconnect = false;
    private boolean bheartbeat = true;
    private boolean haveQueue = true;
    private byte[] SNC7312_cmd =new byte[] {0x44,0x53,0x4E,0x43,0x37,0x33,0x31,0x32};// DSNC7312
    private boolean is_SNC7312 = false;
    private int sendCMD = 0;
    public static final int RECORD_LENGTH = 8;
    private UDPSendThread mUDPSendThread = null;
    private int icType = 2;
    private byte[] startbuffer = new byte[]{0x42,0x76};
    private byte[] endbuffer = new byte[]{0x42,0x77};
    private int iRetryCount = 0;
    private int getFirstFrameTimeoutCount = 0;
    private boolean firstDevice = false;
    /**
     * Read by the video loop, which runs only while it is true; volatile so the loop sees
     * lifecycle changes made on other threads.
     */
    private volatile boolean isRunning = false;
    /**
     * Each queue holds up to 10000 arrays and add() throws IllegalStateException once full; the
     * video loop keeps FrameQueue and AudioQueue short by dropping entries above queueSize.
     */
    private BlockingQueue<byte[]> FrameQueue = new ArrayBlockingQueue<byte[]>(10000);
    private BlockingQueue<byte[]> RecordQueue = new ArrayBlockingQueue<byte[]>(10000);
    private BlockingQueue<byte[]> AudioQueue = new ArrayBlockingQueue<byte[]>(10000);
    private BlockingQueue<byte[]> RecordAudioQueue = new ArrayBlockingQueue<byte[]>(10000);
    private byte[] tmpAudioBuffer = null;
    private int heartBeatTime = 10000;
    /**
     * Backlog threshold in the video loop: with more than 16 frames or audio blocks queued, one
     * extra entry is dropped on each pass.
     */
    private int queueSize = 16;
    private boolean isDualMode = false;

    private int DUAL_VIEW_ID = 1235;
    private boolean recordmethod = false;
    private String appKeyString = "0";
    private byte[] tmpKey = new byte[8];
    /**
     * Never changed in this class, so recorded frames go to RecordQueue and never to videoBuffer.
     */
    private boolean isRealMode = true;
    private boolean reconnect = false;
    private long gl_startRecordTime = 0;
    private ProgressDialog recordSaveDialog = null;

    private String wifiKeyString = "";

    private int reconnect_times = 5;
    private boolean isTalk = false;
    private int preIndex = -1;
    private boolean bIsFrontCam = true;
    private WifiAdmin wifi;

    /**
     * Never assigned in this class, so it stays 0; reconnect retries are reposted with no delay
     * and the listener gets 0 from setWaitTime.
     */
    private int wait_time;
    private WiFiReceiver gl_WiFiReceiver = null;
    private String sssid;
    private String schannel;
    private int SampleRateInHz = 16000;
    private HeartbeatThread mHeartbeatThread = null;
    public static boolean isTouch = false;

    /**
     * Sends a control command while an image button is pressed.
     */
    private View.OnTouchListener imgBtnSendCommandTouchListener = new View.OnTouchListener() {
        // ACTION_DOWN sends view id plus SNXAPP_CMD_CUSTOMER0, cut to 8 bits, so a view with id 3
        // sends {0x42, 0x73}. ACTION_UP only stops the sender and keeps the reference, so
        // SendControlCmd makes no new sender until the Handler clears it on
        // ERRCODE_CMD_SEND_FINISH or StopCamera runs. Returning true claims the gesture, which is
        // what makes ACTION_UP arrive here.
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int btnId = view.getId();
            int ea = motionEvent.getAction();
            switch (ea) {
                case MotionEvent.ACTION_DOWN:
                    isTouch = true;
                    SendControlCmd(btnId + SNXAPP_CMD_CUSTOMER0);
                    break;
                case MotionEvent.ACTION_UP:
                    isTouch = false;
                    if (mUDPSendThread != null) {
                        mUDPSendThread.setRunning(false);
                    }
                    break;
            }
            return true;
        }
    };

    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on mHandler's thread, so the sleeps in here hold up every other message for
            // that long.
            if (isRunning) {
                // The first pass, marked by reconnect being false, adds the network and waits 3 s
                // before checking. Setting reconnect afterwards is also what makes
                // StartUDPListenThread rebuild the listeners.
                if (reconnect == false) {
                    ConnectToDevice();
                    Toast.makeText(mContext.getApplicationContext(),
                            "Reconnecting.....", Toast.LENGTH_SHORT).show();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    reconnect = true;
                }

                if (isConnectToDevice(DEFAULT_SSID)) {
                    isFirstFrame = true;
                    iRetryCount = 0;
                    // icType is never changed from 2 in this class, so the frame listener starts
                    // with type true.
                    if (icType == 1) {
                        StartUDPListenThread(false);
                    } else if (icType == 2) {
                        StartUDPListenThread(true);
                    }
                    SendHeartBeat(65);
                } else {
                    // On the 5th failed check (reconnect_times) the toast is shown and the
                    // runnable is not reposted. iRetryCount is reset only by a successful check or
                    // an arriving frame.
                    if (++iRetryCount >= reconnect_times) {
                        Toast.makeText(mContext.getApplicationContext(),
                                "WiFi Disconnect !!", Toast.LENGTH_LONG).show();
                    } else {
                        ConnectToDevice();
                        Toast.makeText(mContext.getApplicationContext(),
                                "Reconnecting.....", Toast.LENGTH_SHORT).show();
                        mHandler.postDelayed(reconnectRunnable, wait_time);
                    }
                }
            }
        }
    };

    private long iFrameInterval = 40;
    private int iFrameCount = 0;
    private int iQueueSize = 0;
    private int countervail_time = 0;
    private Thread mVideoThread = null;
    private int iAudioQueueSize = 0;

    /**
     * Reposts itself every second and zeroes iFrameCount, so the count covers frames taken in the
     * current second; start_time takes the video loop's latest timestamp. StopListenThread removes
     * it.
     */
    private Runnable setFPSRunnable = new Runnable() {
        @Override
        public void run() {
            iFrameCount = 0;
            start_time = now_time;
            mHandler.postDelayed(setFPSRunnable, 1000);
        }
    };

    private boolean gl_bStartQueue = false;
    /**
     * Posted 3 s after listening starts; until the flag is set, the video loop skips its sleep and
     * takes frames as fast as it can loop.
     */
    private Runnable setQueueRunnable = new Runnable() {
        @Override
        public void run() {
            gl_bStartQueue = true;
        }
    };

    /**
     * Order matters: isRunning is set first, mContext must exist before the WifiManager and the
     * toasts use it, and CreateMessageHandler must run before Resume, because WiFiReceiver and
     * every thread are given mHandler. Wi-Fi is switched on if it is off.
     */
    public void InitCamera(String name) {
        unityObjectname = name;
        onStart();
        mContext = UnityPlayer.currentActivity.getApplicationContext();
        if(mWifiManager== null)
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager.isWifiEnabled() == false) {
            mWifiManager.setWifiEnabled(true);
        }

        CreateMessageHandler();
        Resume();
    }
    /**
     * Clearing isRunning ends the video loop after its current pass, and nulling mVideoThread lets
     * runVideoThread start a new one later. StopListenThread then blocks while the listeners exit;
     * the remaining threads are only told to stop and are not waited for.
     */
    public void StopCamera() {
        isRunning = false;
        mVideoThread = null;
        StopListenThread();
        if (mUDPSendThread != null) {
            mUDPSendThread.setRunning(false);
            mUDPSendThread= null;
        }
        mHandler.removeCallbacks(reconnectRunnable);
        if (mUDPCMDListenThread != null) {
            mUDPCMDListenThread.setRunning(false);
            mUDPCMDListenThread = null;
        }
        if(gl_WiFiReceiver != null){
            gl_WiFiReceiver.close();
            gl_WiFiReceiver = null;
        }

        if (mHeartbeatThread != null) {
            mHeartbeatThread.setRunning(false);
            mHeartbeatThread = null;
        }
    }
    /**
     * Returns the frame most recently taken for display, with its trailing 2 bytes; null until the
     * video thread has taken one.
     */
    public byte[] GetImgBuffer(){
        return imgbuffer;
    }
    public void onStart() {
        isRunning = true;
    }

    /**
     * Clearing firstDevice makes first-frame timeouts count toward the Device in use toast again.
     */
    protected void onDestroy() {
        firstDevice = false;
    }

    /**
     * Unlike StopCamera, leaves listeners, heartbeat and the receiver running, and keeps the
     * mUDPSendThread reference.
     */
    protected void onStop() {
        isRunning = false;
        mVideoThread = null;
        mHandler.removeCallbacks(reconnectRunnable);
        if (mUDPSendThread != null) {
            mUDPSendThread.setRunning(false);
        }
    }

    /**
     * A new WiFiReceiver is made on each call, and the connect check and thread start run on the
     * Unity activity's UI thread. When not on the camera network, ConnectToDev starts the polling
     * in rConnectDevice.
     */
    public void Resume() {
        isRunning = true;
        gl_WiFiReceiver = new WiFiReceiver(mContext,mHandler);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run() {
                if(is_connect()){
                    StartUDPListenThread(true);
                    SendHeartBeat(65);
                }else {
                    Toast.makeText(mContext.getApplicationContext(),
                            "Please connect device!!", Toast.LENGTH_SHORT).show();
                    ConnectToDev();
                }
            }
        });
    }

    public void onPause() {
        // The command listener is started with endbuffer before the frame listeners are stopped.
        if (mUDPCMDListenThread == null || !mUDPCMDListenThread.isAlive()) {
            mUDPCMDListenThread = new UDPCMDListenThread(mHandler);
            mUDPCMDListenThread.setSending(true, true, endbuffer);
            mUDPCMDListenThread.setRunning(true);
            mUDPCMDListenThread.start();
        }

        if (!playVideo) {
            StopListenThread();
        } else {
            playVideo = false;
            StopListenThread();
        }
        isTalk = false;
        if(gl_WiFiReceiver != null) {
            gl_WiFiReceiver.close();
            gl_WiFiReceiver = null;
        }
        // The heartbeat reference is dropped, so Resume's SendHeartBeat starts a new heartbeat.
        if (mHeartbeatThread != null) {
            mHeartbeatThread.setRunning(false);
            mHeartbeatThread = null;
        }

        // Stops the connection polling that ConnectToDev starts.
        mHandler.removeCallbacks(rConnectDevice);
    }

    private boolean is_connect() {
        return isConnectToDevice(DEFAULT_SSID);
    }

    /**
     * True only when the current SSID, with the quotes Android puts around it removed, contains
     * SSID and the Wi-Fi network reports connected; a quoted JYCAM_01 becomes JYCAM_01, which
     * contains JYCAM.
     */
    private boolean isConnectToDevice(String SSID) {
        WifiManager mWifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        String strSSID = mWifiInfo.getSSID();
        if (strSSID != null && !strSSID.equals("")) {
            // Only the first character is checked; a leading quote cuts one character from each
            // end.
            if (strSSID.substring(0, 1).equals("\""))
                strSSID = strSSID.substring(1, strSSID.length() - 1);
            if (strSSID.contains(SSID)) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager)mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = mConnectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mNetworkInfo.isConnected()) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Takes the first cached scan result whose SSID contains DEFAULT_SSID and adds it through
     * WifiAdmin, with an empty key and 0 when wifiKeyString is empty, or that key and 1 otherwise.
     * It then sleeps 500 ms on the calling thread before is_connect(). is_SSID is never reset
     * here, so once any match was seen the not-found branch is skipped.
     */
    private boolean ConnectToDevice() {
        boolean connected = true;

        List<ScanResult> results = mWifiManager.getScanResults();
        for (ScanResult result : results) {
            if (result.SSID.contains(DEFAULT_SSID)) {

                wifi = new WifiAdmin(mContext.getApplicationContext());
                if (wifiKeyString.equals("")) {
                    wifi.addNetwork(wifi.CreateWifiInfo(result.SSID, "",
                            0));
                } else {
                    wifi.addNetwork(wifi.CreateWifiInfo(result.SSID,
                            wifiKeyString, 1));
                }
                is_SSID = true;
                break;
            }
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (is_SSID == false) {
            Toast.makeText(mContext.getApplicationContext(),
                    DEFAULT_SSID + " not found !!", Toast.LENGTH_SHORT)
                    .show();
            connected = false;
        } else {
            if (!is_connect())
                connected = false;
        }
        return connected;
    }

    /**
     * Hands the payload {0x42, command} and heartBeatTime to a new HeartbeatThread only when none
     * exists; 65 gives {0x42, 0x41}.
     */
    private void SendHeartBeat(int command) {
        byte[] cmd = new byte[] { 0x42, (byte) command };
        if (mHeartbeatThread == null) {
            mHeartbeatThread = new HeartbeatThread(mHandler, cmd, heartBeatTime);
            mHeartbeatThread.setRunning(true);
            mHeartbeatThread.start();
        }
    }

    /**
     * Builds {0x42, command} and starts a UDPSendThread with it only when mUDPSendThread is null;
     * later calls do nothing while a sender is held.
     */
    private void SendControlCmd(int command) {
        byte[] cmd = new byte[] { 0x42, (byte) command };
        if (mUDPSendThread == null) {
            mUDPSendThread = new UDPSendThread(mHandler, cmd, 50);
            mUDPSendThread.setRunning(true);
            mUDPSendThread.start();
        }
    }

    /**
     * Same as SendControlCmd but with a leading 0x88, and it uses the same mUDPSendThread slot, so
     * it does nothing while a control command sender is held.
     */
    private void SendCameraSwitchCmd(int subCmd) {
        byte[] cmd = new byte[] { (byte) 0x88, (byte) subCmd};

        if (mUDPSendThread == null) {
            mUDPSendThread = new UDPSendThread(mHandler, cmd, 50);
            mUDPSendThread.setRunning(true);
            mUDPSendThread.start();
        }
    }

    /**
     * This always replaces mUDPCMDListenThread without stopping the earlier instance.
     */
    private void SendCmd(byte[] cmd) {
        mUDPCMDListenThread = new UDPCMDListenThread(mHandler);
        mUDPCMDListenThread.setRunning(true);
        mUDPCMDListenThread.setSending(true, false, cmd);
        mUDPCMDListenThread.start();
    }

    /**
     * Writes the copy of the last taken frame, trailing bytes included, to a new Picture file;
     * with no frame yet it only shows a toast. Write errors are printed and not reported to the
     * caller.
     */
    private void snapshot() {
        if (tmpBuffer != null) {
            File outFile = mediaFile("Picture", ".jpg");
            try (FileOutputStream osw = new FileOutputStream(outFile)) {
                osw.write(tmpBuffer);
                osw.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext.getApplicationContext(),
                    "Please connect device !!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * <external>/VideoStream/<folder>/yyyyMMdd/yyyy-MM-dd-HH-mm-ss<ending>, its folder made.
     */
    private File mediaFile(String folder, String ending) {
        // Names resolve to whole seconds in the default time zone, so two captures within one
        // second get the same path.
        SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyyMMdd");
        Date curDate = new Date(System.currentTimeMillis());
        SimpleDateFormat timeFormatter = new SimpleDateFormat(
                "yyyy-MM-dd-HH-mm-ss");
        String day = dayFormatter.format(curDate);
        String time = timeFormatter.format(curDate);
        String dayPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/VideoStream/" + folder + "/" + day;
        File mFilePath = new File(dayPath);
        if (!mFilePath.exists()) {
            mFilePath.mkdirs();
        }
        return new File(dayPath + "/" + time + ending);
    }

    /**
     * Starts a thread that appends each frame queued in RecordQueue to
     * <external>/VideoStream/Video/yyyyMMdd/yyyy-MM-dd-HH-mm-ss.mjpeg, and closes the file once
     * recording ends and the queue is drained.
     */
    private void record() {
        final File outFile = mediaFile("Video", ".mjpeg");
        // Clearing first drops anything left from an earlier recording, so the file starts with
        // frames queued after this call.
        RecordQueue.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileOutputStream osw = new FileOutputStream(outFile)) {
                    // The 40 ms poll timeout lets the loop see video turn false even when no
                    // frames arrive; the loop ends only when recording is off and the queue is
                    // empty.
                    while (video || !RecordQueue.isEmpty()) {
                        byte[] frame = RecordQueue.poll(40, TimeUnit.MILLISECONDS);
                        if (frame != null) {
                            osw.write(frame);
                        }
                    }
                    osw.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns free external storage in MiB, rounded down, or 0 when not mounted; 1,000,000
     * available blocks of 4096 bytes give 4,096,000,000 / 1024 / 1024 = 3906.
     */
    private long getSDCardFreeSize() {
        long freeSize = 0;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File pathFile = Environment.getExternalStorageDirectory();
            StatFs statfs = new StatFs(pathFile.getPath());
            long nBlockSize = statfs.getBlockSize();
            long nAvailableBlocks = statfs.getAvailableBlocks();
            freeSize = nAvailableBlocks * nBlockSize / 1024 / 1024;
        }
        return freeSize;
    }

    /**
     * Unlike ConnectToDevice, hands the first matching SSID to gl_WiFiReceiver with an empty key
     * and 0, and does not wait. Any exception in the scan loop is swallowed. If no match has been
     * seen, it shows a toast and arms rConnectDevice polling every 500 ms; otherwise it returns
     * true without checking the link.
     */
    private boolean ConnectToDev() {
        boolean connected = false;
        List<ScanResult> results = mWifiManager.getScanResults();
        try{
            for (ScanResult result : results) {
                if (result.SSID.contains(DEFAULT_SSID)) {
                    gl_WiFiReceiver.connect(result.SSID, "", 0);
                    is_SSID = true;
                    break;
                }
            }
        }catch (Exception e){

        }
        if (is_SSID == false) {
            Toast.makeText(mContext.getApplicationContext(),
                    DEFAULT_SSID + " not found !!", Toast.LENGTH_SHORT)
                    .show();
            mbCheckConnection = true;
            wifi = new WifiAdmin(mContext.getApplicationContext());
            mHandler.postDelayed(rConnectDevice, 500);
        } else {
            connected = true;
        }
        return connected;
    }

    /**
     * type picks the listener mode: true for icType 2 or a 7312 status, false for icType 1 or a
     * 7300 status. appKeyString never changes from "0" in this class, so the first block always
     * runs, but it builds threads only when no frame listener is alive. The command listener is
     * likewise made only when none is alive.
     */
    private boolean StartUDPListenThread(boolean type) {

        if (appKeyString.equals("0") || reconnect) {
            if (mUDPListenThread == null || !mUDPListenThread.isAlive()) {
                mUDPListenThread = new UDPListenThread(mHandler);
                mUDPListenThread.setType(type);
                mUDPListenThread.setWaitTime(wait_time);
                mUDPListenThread.setRunning(true);
                mUDPListenThread.start();
                // The camera's buttons arrive on their own port, listened to alongside the frames.
                mUDPRecvThread = new UDPRecvThread(mHandler);
                mUDPRecvThread.setRunning(true);
                mUDPRecvThread.start();
                // The queue is cleared after start, so frames from an earlier session are dropped.
                // runVideoThread needs mUDPListenThread set first, because it raises that thread's
                // priority.
                FrameQueue.clear();
                runVideoThread();
                mHandler.postDelayed(setFPSRunnable, 1000);
                mHandler.postDelayed(setQueueRunnable, 3000);
                start_time = System.currentTimeMillis();
            }
            // Cleared here, so one reconnect flag covers one restart.
            reconnect = false;
        }

        if (mUDPCMDListenThread == null || !mUDPCMDListenThread.isAlive()) {
            mUDPCMDListenThread = new UDPCMDListenThread(mHandler);

            if (appKeyString.equals("0")) {
                mUDPCMDListenThread.setSending(true, true, startbuffer);
            } else {
                if (reconnect) {
                    mUDPCMDListenThread.setSending(true, true, startbuffer);
                } else {
                    mUDPCMDListenThread.setSending(true, false, startbuffer);
                }
            }

            mUDPCMDListenThread.setRunning(true);
            mUDPCMDListenThread.start();
        }

        return true;
    }

    /**
     * Blocks the caller for up to about 10 s for each listener (frames, buttons) while it exits.
     * FPS and queue timers are cancelled so they do not fire for a dead session.
     */
    private void StopListenThread() {
        if (mUDPListenThread != null) {
            mUDPListenThread.setRunning(false);
            mHandler.removeCallbacks(setFPSRunnable);
            mHandler.removeCallbacks(setQueueRunnable);
            WaitForThreadStop(mUDPListenThread);
            mUDPListenThread = null;
        }
        if (mUDPRecvThread != null) {
            mUDPRecvThread.setRunning(false);
            WaitForThreadStop(mUDPRecvThread);
            mUDPRecvThread = null;
        }
    }

    /**
     * Polls isAlive every 50 ms. WaitCount is compared before it is incremented, so it gives up
     * after the 201st check, about 10 s, then interrupts the thread and returns false. An
     * interrupt during the sleep is printed and polling continues.
     */
    private boolean WaitForThreadStop(Thread mThread) {
        int WaitCount = 0;
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!mThread.isAlive()) {
                return true;
            }
            if (WaitCount++ >= 200) {
                break;
            }
        }
        mThread.interrupt();
        return false;
    }

    /**
     * new Handler() binds to the Looper of the calling thread and throws if there is none, so
     * InitCamera needs a Looper thread. Every case below runs on that thread, including the
     * blocking StopListenThread.
     */
    private void CreateMessageHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TYPE_ERROR_CODE:
                        int iErrorCode = msg.getData().getInt("ErrorCode");
                        switch (iErrorCode) {

                            case ERRCODE_SOCKET_FAIL:
                                Toast.makeText(mContext.getApplicationContext(),
                                        "WiFi Disconnect SOCKET !!",
                                        Toast.LENGTH_SHORT).show();
                                Intent rintent = new Intent();
                                Bundle b = new Bundle();
                                b.putBoolean("Disconnect", true);
                                rintent.putExtras(b);
                                break;
                            case ERRCODE_CONFIG_TIMEOUT:// 16, APP KEY
                                Toast.makeText(mContext.getApplicationContext(),
                                        "APP KEY Timeout !!", Toast.LENGTH_SHORT).show();
                                break;
                            case ERRCODE_GET_FAIL:

                                // Tears down the frame listeners, heartbeat and control sender and
                                // ends any recording, then posts reconnectRunnable with reconnect
                                // false so it begins with a full ConnectToDevice pass.
                                StopListenThread();
                                if (mHeartbeatThread != null) {
                                    mHeartbeatThread.setRunning(false);
                                    mHeartbeatThread = null;
                                }

                                if (mUDPSendThread != null) {
                                    mUDPSendThread.setRunning(false);
                                }

                                video = false;
                                isConnect = false;
                                // Counts only while no frame has ever arrived: the fifth such
                                // timeout in a row shows Device in use, and each arriving frame
                                // resets the count.
                                if (firstDevice == false) {
                                    if (++getFirstFrameTimeoutCount >= 5) {
                                        Toast.makeText(
                                                mContext.getApplicationContext(),
                                                "Device in use !!",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }

                                reconnect = false;
                                mHandler.post(reconnectRunnable);
                                break;
                            default:
                                break;
                        }
                        break;
                    case MSG_TYPE_SHOW_STATUS:
                        int iStatus = msg.getData().getInt("Status");
                        switch (iStatus) {
                            case ERRCODE_SEND_FAIL:
                                if (mUDPSendThread != null) {
                                    mUDPSendThread.setRunning(false);
                                }
                                break;

                            // Status replies choose the listener mode: 7312 starts it with true
                            // and 7300 with false.
                            case ERRCODE_TYPE_7312:
                                is_SNC7312 = true;
                                StartUDPListenThread(is_SNC7312);
                                break;

                            case ERRCODE_TYPE_7300:
                                is_SNC7312 = false;
                                StartUDPListenThread(is_SNC7312);
                                break;

                            // Nulling here is what lets the next button press make a new sender.
                            case ERRCODE_CMD_SEND_FINISH:
                                if (mUDPSendThread != null) {
                                    mUDPSendThread.setRunning(false);
                                    mUDPSendThread = null;
                                }
                                break;

                            // Shows only the first byte of the command, as 0 to 255.
                            case ERRCODE_GET_MESSAGE:
                                byte[] rCmd = msg.getData().getByteArray("CMD");
                                Toast.makeText(
                                        mContext.getApplicationContext(),
                                        "Get Message from device !! "
                                                + (rCmd[0] & 0xFF),
                                        Toast.LENGTH_SHORT).show();
                                break;

                            case RECORD_LENGTH:
                                int length = msg.getData().getInt("Length");
                                Toast.makeText(mContext.getApplicationContext(),
                                        "Get Message from device !! " + length,
                                        Toast.LENGTH_SHORT).show();
                                break;

                            default:
                                break;
                        }
                        break;
                    case MSG_TYPE_SHOW_JPEG:
                        break;
                    // Every frame is queued for the video thread. Any arriving frame resets both
                    // retry counters and marks the device as having answered.
                    case MSG_TYPE_JPEG_BUFFER:// Video Buffer
                        byte[] jpgBuffer = msg.getData()
                                .getByteArray("JPEGBuffer");
                        FrameQueue.add(jpgBuffer);
                        getFirstFrameTimeoutCount = 0;
                        iRetryCount = 0;
                        firstDevice = true;
                        if (isFirstFrame == true) {
                            isFirstFrame = false;
                        }
                        isConnect = true;
                        break;
                    case MSG_TYPE_DEVICE_KEY: // device key
                        byte[] tmpKeyBuffer = msg.getData().getByteArray(
                                "DeviceKey");
                        // Payloads shorter than 10 bytes are ignored; bytes 2 to 9 must equal
                        // tmpKey.
                        if (tmpKeyBuffer == null || tmpKeyBuffer.length < 2 + 8) {
                            break;
                        }
                        byte[] KeyBuffer = new byte[8];
                        System.arraycopy(tmpKeyBuffer, 2, KeyBuffer, 0, 8);

                        if (Arrays.equals(KeyBuffer, tmpKey)) {
                            // A matching key starts a type true frame listener and the video
                            // thread, as StartUDPListenThread does, but without the receive thread
                            // or a wait time.
                            if (mUDPListenThread == null
                                    || !mUDPListenThread.isAlive()) {
                                mUDPListenThread = new UDPListenThread(mHandler);
                                mUDPListenThread.setType(true);
                                mUDPListenThread.setRunning(true);
                                mUDPListenThread.start();
                                FrameQueue.clear();
                                runVideoThread();
                                mHandler.postDelayed(setFPSRunnable, 1000);
                                mHandler.postDelayed(setQueueRunnable, 3000);
                                start_time = System.currentTimeMillis();
                            }
                        } else {
                            Toast.makeText(mContext.getApplicationContext(),
                                    "wrong device !!", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case MSG_TYPE_CTRL:
                        int type = msg.getData().getInt("CtrlType");
                        switch (type) {
                            case CTRL_TYPE_SNAPSHOT:
                                snapshot();
                                break;
                            case CTRL_TYPE_RECORD:
                                // The guard keeps a second record request from opening a second
                                // file. Ending only clears video, and the writer thread finishes
                                // the queue on its own.
                                if (!video) {
                                    video = true;
                                    record();
                                }
                                break;
                            case CTRL_TYPE_END_RECORD:

                                if (video) {
                                  video = false;
                                }
                                break;
                        }
                        break;
                    case MSG_TYPE_STATUS_CODE:
                        int iState = msg.getData().getInt("State");
                        switch (iState) {
                            // Success starts what icType selects; icType is 2 here, so this gives
                            // a type true listener.
                            case MSG_TYPE_STATUS_SUCCESS:
                                if (icType == 0) {
                                    SendCmd(SNC7312_cmd);
                                } else if (icType == 1) {
                                    StartUDPListenThread(false);
                                } else if (icType == 2) {
                                    StartUDPListenThread(true);
                                }
                                break;
                            case MSG_TYPE_STATUS_FAIL:
                                break;
                        }
                        break;
                    case MSG_TYPE_AUDIO_BUFFER: //audio
                        byte[] dataBuff = msg.getData().getByteArray("AudioBuffer");
                        // Needs 1028 bytes. Bytes 2 and 3 are a little-endian index copied into a
                        // zeroed 4-byte array, bytes 4 to 1027 are the audio data, and bytes 0 and
                        // 1 are skipped; index bytes 0x05 0x01 give 261.
                        if (dataBuff == null || dataBuff.length < 4 + AUDIO_DATA_SIZE) {
                            break;
                        }
                        byte[] dataIndex = new byte[4];
                        System.arraycopy(dataBuff, 2, dataIndex, 0, 2);
                        int nowIndex = byteArrayToInt(dataIndex);
                        // A jump of more than one, such as 261 then 263, is logged. A repeat, or a
                        // wrap from 65535 to 0, gives a difference of 1 or less and is not logged.
                        if (preIndex != -1) {
                            if (nowIndex - preIndex > 1) {
                                Log.e("AudioMessage", "Loss audio data");
                            }
                        }
                        preIndex = nowIndex;
                        byte[] audio = new byte[AUDIO_DATA_SIZE];
                        System.arraycopy(dataBuff, 4, audio, 0, AUDIO_DATA_SIZE);
                        AudioQueue.add(audio);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Checking isEmpty before take() keeps this from blocking, since the video thread is its only
     * caller. The frame is copied into tmpBuffer for snapshot; while recording, all but its last 2
     * bytes go to RecordQueue, so a 5000-byte frame records 4998 bytes. Any exception yields null,
     * and iFrameCount counts each frame taken.
     */
    private byte[] takeFrame() {
        boolean queueEmpty = FrameQueue.isEmpty();
        try {
            if (!queueEmpty) {
                byte[] bs = FrameQueue.take();
                tmpBuffer = new byte[bs.length];
                System.arraycopy(bs, 0, tmpBuffer, 0, bs.length);
                if (video) {
                    if (getSDCardFreeSize() > 3) {
                    }
                    if (bs != null) {
                        byte[] recordBitmap = new byte[bs.length - 2];
                        System.arraycopy(bs, 0, recordBitmap, 0, bs.length - 2);
                        if (isRealMode) {
                            RecordQueue.add(recordBitmap);
                        } else {
                            videoBuffer = new byte[recordBitmap.length];
                            System.arraycopy(recordBitmap, 0, videoBuffer, 0,
                                    recordBitmap.length);
                        }
                    }
                }
                iFrameCount++;
                return bs;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Same pattern as takeFrame for AudioQueue: it copies the block into tmpAudioBuffer and, while
     * recording, also adds the unchanged block to RecordAudioQueue.
     */
    private byte[] takeAudioFrame() {
        if (!AudioQueue.isEmpty()) {
            try {
                byte[] bs = AudioQueue.take();
                tmpAudioBuffer = new byte[bs.length];
                System.arraycopy(bs, 0, tmpAudioBuffer, 0, bs.length);

                if (video) {
                    if (bs != null) {
                        RecordAudioQueue.add(bs);
                    }
                }
                return bs;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Runs every 500 ms while mbCheckConnection is set. A scan and connect attempt happens when
     * mRetryCount is 0, 10, 20 and so on, about every 5 s; between them it only checks the link.
     * On success polling stops and, below Lollipop, WifiAdmin enables the network.
     */
    private Runnable rConnectDevice = new Runnable() {
        @Override
        public void run() {
            if(mbCheckConnection){
                if(isConnectToDevice(DEFAULT_SSID)) {
                    mbCheckConnection = false;
                    mRetryCount = 0;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        wifi.enableNetwork(DEFAULT_SSID);
                    }
                } else {
                    if (mRetryCount % 10 == 0) {
                        // scan for ap
                        mWifiManager.startScan();
                        List<ScanResult> results = mWifiManager.getScanResults();
                        try{
                            for (ScanResult result : results) {
                                if( result.SSID.contains(DEFAULT_SSID) ) {
                                    gl_WiFiReceiver.connect(result.SSID, "", 0);
                                    is_SSID = true;
                                    break;
                                }
                            }
                        }catch(Exception e){

                        }
                    }
                    mRetryCount++;
                    if(mbCheckConnection)
                        mHandler.postDelayed(rConnectDevice, 500);
                }

            }
        }
    };
    /**
     * Starts the single pacing thread at most once per mVideoThread reference. mUDPListenThread
     * must be non-null when this is called.
     */
    private void runVideoThread() {
        // Priority is raised on every call, even when the loop thread already exists.
        mUDPListenThread.setPriority(Thread.MAX_PRIORITY);
        if (mVideoThread == null) {
            mVideoThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRunning) {
                        now_time = System.currentTimeMillis();
                        if (mUDPListenThread != null) {
                            iQueueSize = FrameQueue.size();
                            iAudioQueueSize = AudioQueue.size();
                            // haveQueue never changes from true in this class, so this branch
                            // paces: 2 or fewer queued frames give 40 ms, 3 to 16 give 20 ms, and
                            // more than 16 drop one frame and use 40 ms. With 20 frames queued,
                            // one is dropped here and one taken below, which leaves 18.
                            if (haveQueue) {
                                if (iQueueSize <= 2) {
                                    iFrameInterval = 40;
                                } else if (iQueueSize <= queueSize) {
                                    iFrameInterval = 20;
                                } else if (iQueueSize > queueSize) {
                                    takeFrame();
                                    iFrameInterval = 40;
                                }

                                // More than 16 audio blocks lose one extra block per pass.
                                if ((iAudioQueueSize > 2)) {
                                    if (iAudioQueueSize > queueSize) {
                                        takeAudioFrame();
                                    }
                                }
                            } else {
                                if (iQueueSize <= 1) {
                                    iFrameInterval = 20;
                                } else if (iQueueSize > 1) {
                                    takeFrame();
                                    iFrameInterval = 20;
                                }

                                if ((iAudioQueueSize <= 1)) {
                                    iFrameInterval = 20;
                                } else if (iAudioQueueSize > 1) {
                                    takeAudioFrame();
                                    iFrameInterval = 20;
                                }
                            }

                            // One frame per pass becomes the displayed frame, and one audio block
                            // is taken below; the time this pass took is then subtracted from the
                            // interval, so a 40 ms target after 12 ms of work leaves 28.
                            byte[] jpgBuffer = takeFrame();
                            iQueueSize = FrameQueue.size();
                            if (jpgBuffer != null) {
                                byte lastByte = jpgBuffer[jpgBuffer.length - 2];
                                imgbuffer = jpgBuffer;
                            }

                            takeAudioFrame();
                            iFrameInterval -= System.currentTimeMillis() - now_time;

                            // countervail_time stores overrun. A remainder of -10 adds 10; a later
                            // positive remainder no larger than the stored overrun, such as 20
                            // against 30, skips the sleep and leaves 10.
                            if (gl_bStartQueue) {
                                if (iFrameInterval > 0) {
                                    try {
                                        if (iFrameInterval - countervail_time > 0) {
                                            countervail_time = 0;
                                            Thread.sleep(iFrameInterval - countervail_time);
                                        } else {
                                            countervail_time -= iFrameInterval;
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    countervail_time += Math.abs(iFrameInterval);
                                }
                            }
                        } else {
                            // With no listener, the loop idles in 10 ms steps instead of spinning.
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            });
            mVideoThread.start();
        }
    }

    /**
     * Reads the first 4 bytes as a little-endian int; fewer than 4 bytes throw
     * BufferUnderflowException.
     */
    private int ByteToInt(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Same little-endian order by hand: {0x05, 0x01, 0, 0} gives 261. b must have at least 4
     * elements.
     */
    private int byteArrayToInt(byte[] b)  {
        return b[0] & 0xFF |
                (b[1] & 0xFF) << 8 |
                (b[2] & 0xFF) << 16 |
                (b[3] & 0xFF) << 24;
    }

    /**
     * Values carried in the ErrorCode or Status bundle ints and matched in separate switches of
     * the Handler.
     */
    public static final int ERRCODE_OK = 0x0000;
    public static final int ERRCODE_CONNECT_FAIL = 0x0001;
    public static final int ERRCODE_SEND_FAIL = 0x0002;
    public static final int ERRCODE_GET_MESSAGE = 0x0004;
    public static final int ERRCODE_GET_FAIL = 0x0006;
    public static final int ERRCODE_SOCKET_FAIL = 0x000F;
    public static final int ERRCODE_CMD_SEND_FINISH = 0x0010;
    public static final int ERRCODE_CONFIG_TIMEOUT = 0x0010;
    public static final int ERRCODE_SEND_AUDIO_OK = 0x0007;
    public static final int ERRCODE_TYPE_7312 = 0x000C;
    public static final int ERRCODE_TYPE_7300 = 0x000A;

    /**
     * Base added to a view id in the touch listener to form the command byte.
     */
    public static final int SNXAPP_CMD_CUSTOMER0 = 0x0070;
    public static final int SNXAPP_CMD_CUSTOMER1 = 0x0071;
    public static final int SNXAPP_CMD_CUSTOMER2 = 0x0072;
    public static final int SNXAPP_CMD_CUSTOMER3 = 0x0073;
    public static final int SNXAPP_CMD_CUSTOMER4 = 0x0074;
    public static final int SNXAPP_CMD_CUSTOMER5 = 0x0075;

    /**
     * Shared by ConnectToDev and rConnectDevice: the flag keeps polling alive and the count spaces
     * out the scans.
     */
    int mRetryCount = 0;
    boolean mbCheckConnection = false;

}

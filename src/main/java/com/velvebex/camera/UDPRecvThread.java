/*
 * Listens on UDP port 29456 for short control datagrams. Each one that starts with 0x55 followed
 * by a known action byte becomes a handler message carrying a snapshot, record or end-record code.
 * Other datagrams are ignored. The thread keeps listening after each match until setRunning(false)
 * is called. setRunning(true) must be called before start(), since bRunning starts false.
 */
package com.velvebex.camera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UDPRecvThread extends Thread {

    public final int SOURCE_UDP_PORT = 29456;
    public final int TARGET_UDP_PORT = (30864 + 10);
    public final int UDP_MODE_SEND = 0x80;
    public final int UDP_MODE_ACK = 0x81;
    public final int UDP_MODE_IMAGE = 0x40;
    public final int UDP_MODE_MESSAGE = 0x41;
    public final int UDP_MODE_RESPONSE = 0x42;
    public final int MSG_TYPE_RESULT = 1;
    public final int MSG_TYPE_SHOW_IMAGE = 2;
    public final int MSG_TYPE_SHOW_MESSAGE = 3;
    public final int MSG_TYPE_ERROR_CODE = 4;
    public final int MSG_TYPE_SHOW_STATUS = 5;
    public final int MSG_TYPE_GET_DEVICEIP = 6;
    public final int MSG_TYPE_DEVICE_SET = 7;
    public final int MSG_TYPE_DEVICE_KEY = 18;
    public final int MSG_TYPE_CTRL = 20;

    public final int ERRCODE_OK = 0;
    public final int ERRCODE_CONNECT_FAIL = 1;
    public final int ERRCODE_SEND_FAIL = 2;
    public final int ERRCODE_GET_FAIL = 3;
    public final int ERRCODE_GET_MESSAGE = 4;

    public static final int ERRCODE_CONFIG_OK = 1;
    public static final int ERRCODE_CONFIG_FAIL = 0;
    public static final int ERRCODE_CONFIG_TIMEOUT = 16;

    public static final int ERRCODE_SEND_AUDIO_OK = 7;
    public static final int ERRCODE_TYPE_7300 = 10;
    public static final int ERRCODE_TYPE_7312 = 12;
    public static final int ERRCODE_SOCKET_FAIL = 15;

    public static final int CTRL_TYPE_SNAPSHOT = 101;
    public static final int CTRL_TYPE_RECORD = 102;
    public static final int CTRL_TYPE_END_RECORD = 103;

    private DatagramPacket packet = null;
    private DatagramSocket datagramSocket = null;

    private volatile boolean  bRunning =  false;
    private Handler mHandler = null;

    UDPRecvThread(Handler h) {
        mHandler = h;
    }

    /**
     * Posts what 20 with the action code under "CtrlType"; the message is dropped when there is no
     * handler.
     */
    public void PostCtrlStatusMessage(int type) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_TYPE_CTRL);
            Bundle b = new Bundle();
            b.putInt("CtrlType", type);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }

    public void PostErrorMessage(int iErrorCode) {
        Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
        Bundle b = new Bundle();
        b.putInt("ErrorCode", iErrorCode);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    public void setRunning(boolean bRun) {
        bRunning = bRun;
    }

    public void run() {
        // 10 bytes covers the two bytes that are checked; longer datagrams are cut to this size.
        byte[]  buffer =  new byte[10];
        try {
            datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
            // The 500 ms timeout makes receive() return so bRunning is rechecked; each timeout is
            // skipped with continue.
            datagramSocket.setSoTimeout(500);
        } catch (SocketException e1) {
            e1.printStackTrace();
            // Binding failed: the thread ends without posting anything.
            return;
        }

        while (bRunning) {
            packet = new DatagramPacket(buffer, buffer.length);
            if (packet != null) {
                try {
                    datagramSocket.receive(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
                // This is the same array as buffer, reused for every datagram.
                byte[] buff = packet.getData();

                // Control packets: 0x55 followed by the action code
                if ((buff[0] & 0xFF) == 0x55 && (buff[1]&0xFF) == 0x01) {
                    // A datagram starting 0x55 0x01 posts 101; bytes after the second are not
                    // looked at.
                    PostCtrlStatusMessage(CTRL_TYPE_SNAPSHOT);
                } else if ((buff[0] & 0xFF) == 0x55 && (buff[1]&0xFF) == 0x02) {
                    PostCtrlStatusMessage(CTRL_TYPE_RECORD);
                } else if ((buff[0] & 0xFF) == 0x55 && (buff[1]&0xFF) == 0x00) {
                    PostCtrlStatusMessage(CTRL_TYPE_END_RECORD);
                }

            }
        }

        // Reached once setRunning(false) is seen, within about 500 ms of the call.
        if (datagramSocket != null)
            datagramSocket.close();
    }
}

/*
 * Sends one fixed UDP datagram to the address in CameraUtil.DEVICE_IP on port 30864, pausing ms
 * milliseconds after each send, until setRunning(false) is called. The payload is copied once in
 * the constructor, and the same bytes go out every round. When the loop ends, a status message
 * carrying ERRCODE_CMD_SEND_FINISH goes to the handler and the socket is closed. setRunning(true)
 * must be called before start(): bRunning starts false, so otherwise run() skips the loop and
 * reports finish at once.
 */
package com.velvebex.camera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class HeartbeatThread extends Thread {

    public final int SOURCE_UDP_PORT = 13398;
    public final int TARGET_UDP_PORT = 30864;
    public final int UDP_MODE_SEND = 0x80;
    public final int UDP_MODE_ACK = 0x81;
    public final int UDP_MODE_IMAGE = 0x40;
    public final int UDP_MODE_MESSAGE = 0x41;

    public static final int ERRCODE_OK = 0;
    public static final int ERRCODE_CONNECT_FAIL = 1;
    public static final int ERRCODE_SEND_FAIL = 2;
    public static final int ERRCODE_GET_FAIL = 3;
    public static final int ERRCODE_CMD_SEND_FINISH = 16;
    public static final int ERRCODE_CONFIG_FAIL = 0;
    public static final int ERRCODE_CONFIG_OK = 1;

    public final int MSG_TYPE_RESULT = 1;
    public final int MSG_TYPE_SHOW_IMAGE = 2;
    public final int MSG_TYPE_SHOW_MESSAGE = 3;
    public final int MSG_TYPE_ERROR_CODE = 4;
    public final int MSG_TYPE_SHOW_STATUS = 5;

    private DatagramPacket packet = null;
    private DatagramSocket datagramSocket = null;

    /**
     * Only setRunning(false) ends the loop; an interrupt just cuts one sleep short and the loop
     * goes on.
     */
    private volatile boolean bRunning = false;
    private Handler msetHandler = null;

    private InetAddress mReceiverAddress = null;
    private byte[] buffer = null;

    private int ms = 0;

    HeartbeatThread(Handler h, byte[] SendBuffer, int sendTime) {
        msetHandler = h;
        // Copying keeps later changes to the caller's array out of the bytes that are sent.
        buffer =  new byte[SendBuffer.length];
        System.arraycopy(SendBuffer, 0, buffer, 0, buffer.length);
        // Must be zero or more, since sleep rejects a negative value.
        ms = sendTime;
    }

    public void setRunning(boolean bRun) {
        bRunning = bRun;
    }

    public void PostStatusMessage(int iErrorCode) {
        if (msetHandler != null) {
            // Posted as what 5 with the code under "Status"; with no handler the status is
            // dropped.
            Message msg = msetHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
            Bundle b = new Bundle();
            b.putInt("Status", iErrorCode);
            msg.setData(b);
            msetHandler.sendMessage(msg);
        }
    }

    public void run() {
        try {
            mReceiverAddress = InetAddress.getByName(CameraUtil.DEVICE_IP);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        try {
            // Not bound to SOURCE_UDP_PORT; the system picks the local port.
            datagramSocket = new DatagramSocket();
            datagramSocket.setSoTimeout(500);
        } catch (SocketException e) {
            e.printStackTrace();
            return;
        }

        // Resend the heartbeat packet every ms milliseconds until stopped
        while (bRunning) {
            packet = new DatagramPacket(buffer, buffer.length, mReceiverAddress, TARGET_UDP_PORT);
            if (packet != null) {
                try {
                    datagramSocket.send(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                // One round takes ms plus the time of the send, so ms = 1000 gives about one
                // packet per second.
                sleep(ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (datagramSocket != null) {
            PostStatusMessage(ERRCODE_CMD_SEND_FINISH);
            datagramSocket.close();
        }
    }
}

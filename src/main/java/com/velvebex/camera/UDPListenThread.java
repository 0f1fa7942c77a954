/*
 * Receives UDP datagrams on port 30865 and passes each one, with its length, to
 * PacketUtilities.setPacket. Each frame that call returns is posted to the handler as a JPEG
 * buffer message. A one-byte result is posted as an error index instead, and the first frame of a
 * run is preceded by an ERRCODE_CONNECT_SUCCESS message. Receive timeouts and empty datagrams
 * start a no-data clock; once more than waitTime ms pass without data, the thread posts
 * ERRCODE_GET_FAIL and stops. setType only takes effect before start(), and setRunning(true) must
 * precede start().
 */
package com.velvebex.camera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UDPListenThread extends Thread {
    public int SOURCE_UDP_PORT = 30865;
    public final int TARGET_UDP_PORT = 30864;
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
    public final int MSG_TYPE_JPEG_BUFFER = 7;
    public final int MSG_TYPE_WIFI_DISCONNECT = 8;
    public final int MSG_TYPE_ERROR_INDEX = 9;

    public final int ERRCODE_OK = 0;
    public final int ERRCODE_CONNECT_INIT = 1;
    public final int ERRCODE_CONNECT_SUCCESS = 2;
    public final int ERRCODE_CONNECT_FAIL = 3;
    public final int ERRCODE_GET_IMAGE_FAIL = 4;
    public final int ERRCODE_GET_FAIL = 6;

    private DatagramPacket packet = null;
    private DatagramSocket datagramSocket = null;

    private volatile boolean  bRunning =  false;
    private Handler mHandler = null;
    private int ImageCount = 0;

    public static long  FPS_MAX_INTERVAL = 1000000000;///1000MS
    private long start_eTime;
    private long now_eTime;
    private long gap_eTime;

    /**
     * Handed to PacketUtilities.setType once, at the start of run().
     */
    private boolean type =  false;
    private int length = 0;
    /**
     * True while the no-data clock started at start_eTime is running; any non-empty datagram
     * clears it.
     */
    private boolean  eflag = false;
    private int waitTime = 10000;    // ms without data before ERRCODE_GET_FAIL

    UDPListenThread(Handler h) {
        mHandler = h;
    }
    /**
     * Sends later messages to a new handler; the Post methods drop messages while mHandler is
     * null.
     */
    public void setHandler(Handler h) {
        mHandler = h;
    }

    public void PostErrorMessage(int iErrorCode) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
            Bundle b = new Bundle();
            b.putInt("ErrorCode", iErrorCode);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Posts what 9 with the one-byte result under "ErrorIndex".
     */
    public void PostErrorMessage(byte[] index) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_INDEX);
            Bundle b = new Bundle();
            b.putByteArray("ErrorIndex", index);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Posts what 7 with the frame under "JPEGBuffer".
     */
    public void PostJPEGBuffer(byte[] jpegbuffer) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_TYPE_JPEG_BUFFER);
            Bundle b = new Bundle();
            b.putByteArray("JPEGBuffer", jpegbuffer);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }

    public void setRunning(boolean bRun) {
        bRunning = bRun;
    }

    public void setType(boolean ic_type){
        type = ic_type;
    }
    public void setWaitTime(int time){
        waitTime = time;
    }

    /**
     * Creates the shared 1460-byte receive packet and binds the socket. Returns false if binding
     * fails, for example when the port is already in use.
     */
    public boolean Connect() {
        boolean bRet = false;

        byte[] buffer =  new byte[1460];
        try {
            packet = new DatagramPacket(buffer, buffer.length);
            datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
            // The 500 ms timeout makes receive() return, so bRunning and the no-data clock are
            // checked about twice a second.
            datagramSocket.setSoTimeout(500);
            bRet = true;
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
        return bRet;
    }

    public void run() {
        eflag = false;
        PacketUtilities uti =new  PacketUtilities();
        uti.setType(type);

        // Reset so the connect-success message fires once per run.
        ImageCount = 0;

        if (Connect()) {
            while (bRunning) {
                try {
                    datagramSocket.receive(packet);
                    length = packet.getLength();
                    if(length >0) {
                        eflag =false;
                        // getData() is the whole 1460-byte array; length tells setPacket how many
                        // of its bytes are valid.
                        byte[] jpegData = uti.setPacket(packet.getData(),length);
                        // A one-byte result is an error index rather than a frame
                        if (jpegData!=null&&jpegData.length==1){PostErrorMessage(jpegData); continue;}

                        if ( jpegData!=null ) {
                            ImageCount += 1;
                            if (ImageCount == 1)   PostErrorMessage(ERRCODE_CONNECT_SUCCESS);
                            PostJPEGBuffer(jpegData);
                        }
                        continue;
                    }
                    else
                    {
                        // The first empty read starts the clock; later ones measure elapsed time
                        // from it.
                        if(eflag ==false) {
                            eflag = true;
                            start_eTime = System.currentTimeMillis();
                        }
                        else {
                            now_eTime = System.currentTimeMillis();
                            gap_eTime = now_eTime-start_eTime;
                            if(gap_eTime > waitTime) {
                                eflag =false;
                                PostErrorMessage(ERRCODE_GET_FAIL);
                                break;
                            }
                        }
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    if(eflag ==false) {
                        eflag = true;
                        start_eTime = System.currentTimeMillis();
                    }
                    else {
                        now_eTime = System.currentTimeMillis();
                        gap_eTime = now_eTime-start_eTime;
                        // With only 500 ms timeouts and the default 10000, the clock starts 0.5 s
                        // after the last data. The gap first passes 10000 at about 11 s, when code
                        // 6 is posted.
                        if(gap_eTime > waitTime) {
                            eflag =false;
                            PostErrorMessage(ERRCODE_GET_FAIL);
                            break;
                        }
                    }
                }
                catch (Exception e1) {

                }
            }

            // Any other exception in the loop, for example one thrown by setPacket, is swallowed
            // and leaves the clock as it is.
            datagramSocket.close();
        } else {
            // Binding failed: nothing is posted, the flag is cleared and the thread ends.
            bRunning =  false;
        }
    }
}

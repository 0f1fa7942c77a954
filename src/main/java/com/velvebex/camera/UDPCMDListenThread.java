/*
 * Runs a command exchange with the device over UDP. It binds local port SOURCE_UDP_PORT and sends
 * the command stored by setSending() to the device address on port 30863. It then waits for a
 * reply. Each recognised reply becomes a handler message (a status code, device data, a key, or a
 * config result) and ends the thread. The thread also ends after a start/end command has been
 * sent, or after seven failed receives in a row. setRunning(true) must come before start(), since
 * bRunning starts false.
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

public class UDPCMDListenThread extends Thread {
    /**
     * Not final, so a caller may change the bound port before start().
     */
    public int SOURCE_UDP_PORT = 13398;
    public final int TARGET_UDP_PORT = 30863;
    public final int UDP_MODE_SEND = 0x80;
    public final int UDP_MODE_ACK = 0x81;
    public final int UDP_MODE_IMAGE = 0x40;
    public final int UDP_MODE_MESSAGE = 0x41;
    public final int UDP_MODE_RESPONSE = 0x42;

    public static final int ERRCODE_CONFIG_OK = 1;
    public static final int ERRCODE_CONFIG_FAIL = 0;
    public static final int ERRCODE_CONFIG_TIMEOUT = 16;
    public static final int ERRCODE_SEND_AUDIO_OK = 7;
    public static final int ERRCODE_TYPE_7300 = 10;
    public static final int ERRCODE_TYPE_7312 = 12;
    public static final int ERRCODE_SOCKET_FAIL = 15;

    public final int MSG_TYPE_RESULT = 1;
    public final int MSG_TYPE_SHOW_IMAGE = 2;
    public final int MSG_TYPE_SHOW_MESSAGE = 3;
    public final int MSG_TYPE_ERROR_CODE = 4;
    public final int MSG_TYPE_SHOW_STATUS = 5;

    public final int MSG_TYPE_GET_DEVICEIP = 6;
    public final int MSG_TYPE_DEVICE_SET = 7;
    public final int MSG_TYPE_DEVICE_KEY = 18;

    public final int ERRCODE_OK = 0;
    public final int ERRCODE_CONNECT_FAIL = 1;
    public final int ERRCODE_SEND_FAIL = 2;
    public final int ERRCODE_GET_FAIL = 3;
    public final int ERRCODE_GET_MESSAGE = 4;

    private DatagramPacket packet = null;
    private DatagramSocket datagramSocket = null;
    /**
     * Written from other threads; volatile, so the loop sees a change at once.
     */
    public volatile boolean  bRunning = false;
    private Handler mHandler = null;
    /**
     * True while a command waits to be sent. The first send that doesn't throw clears it, which
     * turns the loop back to receiving.
     */
    private boolean mbSending = false;
    /**
     * Chooses the send path: true sends five times and then ends the thread without reading a
     * reply.
     */
    private boolean start_end = false;
    /**
     * Count of receive failures in a row, reset by each packet that arrives.
     */
    private int timeout = 0;

    private byte[] sendbuffer = null;
    private InetAddress mReceiverAddress = null;

    UDPCMDListenThread(Handler h) {
        mHandler = h;
    }

    public void PostStatusMessage(int iErrorCode) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
            Bundle b = new Bundle();
            b.putInt("Status", iErrorCode);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Buffer must be non-null and, on the non-start/end path, at least two bytes long, since run()
     * reads sendbuffer[1]. The copy keeps later changes to the caller's array out of what is sent.
     */
    public void setSending(boolean bSending, boolean startend, byte[] Buffer) {
        mbSending = bSending;
        start_end = startend;
        sendbuffer = new byte[Buffer.length];
        for (int i =0; i < sendbuffer.length; i++)
        {
            sendbuffer[i] = Buffer[i];
        }
    }

    public void setRunning(boolean bRun) {
        bRunning = bRun;
    }

    /**
     * Sets mbSending directly: false drops a pending send, true sends the stored buffer again on
     * the next loop pass.
     */
    public void setStopSend(boolean bRun) {
        mbSending = bRun;
    }

    /**
     * Posts what 4 with the code under "ErrorCode". This method and the two below don't check for
     * a null handler, so mHandler must be set when they run.
     */
    public void PostErrorMessage(int iErrorCode) {
        Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
        Bundle b = new Bundle();
        b.putInt("ErrorCode", iErrorCode);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    /**
     * Posts what 7 with the trimmed reply under "DeviceData".
     */
    public void PostDataMessage(byte[] data) {
        Message msg = mHandler.obtainMessage(MSG_TYPE_DEVICE_SET);
        Bundle b = new Bundle();
        b.putByteArray("DeviceData", data);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    /**
     * Posts what 18 with the bytes under "DeviceKey".
     */
    public void PostKeyMessage(byte[] Key) {
        Message msg = mHandler.obtainMessage(MSG_TYPE_DEVICE_KEY);
        Bundle b = new Bundle();
        b.putByteArray("DeviceKey", Key);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    public void run() {
        // 132 bytes is the most of a reply that is kept; longer datagrams are cut to this size.
        byte[]  buffer =  new byte[132];
        try {
            mReceiverAddress = InetAddress.getByName(CameraUtil.DEVICE_IP);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        try {
            // The fixed port lets device replies reach this socket. The 500 ms timeout makes
            // receive() return, so bRunning and mbSending are rechecked.
            datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
            datagramSocket.setSoTimeout(500);
        } catch (SocketException e1) {
            e1.printStackTrace();
            // Posts code 15 and ends without entering the loop.
            PostErrorMessage(ERRCODE_SOCKET_FAIL);
            return;
        }

        while (bRunning) {
            if (mbSending) {
                packet = new DatagramPacket(sendbuffer, sendbuffer.length, mReceiverAddress,TARGET_UDP_PORT);
                if (!start_end) {
                    // Send the command up to five times; command 100 is sent only once
                    for(int i = 0; i<5; i++)
                    {
                        if (packet != null) {
                            try {
                                datagramSocket.send(packet);
                                // Cleared after the first send that doesn't throw; the later
                                // passes of the loop still resend the same packet.
                                mbSending = false;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {
                                sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Read as unsigned, so a second byte of 100 stops after one send. Any
                        // other value goes through all five sends, 50 ms apart, about 250 ms in
                        // all.
                        if((sendbuffer[1]&0xFF) == 100)
                            break;
                    }
                } else {
                    for(int i = 0; i<5; i++)
                    {
                        if (packet != null) {
                            try {
                                datagramSocket.send(packet);
                                mbSending = false;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A start/end command stops the listener once sent
                    break;
                }
            } else {
                packet = new DatagramPacket(buffer, buffer.length);
                if (packet != null) {
                    try {
                        // Each 500 ms timeout throws here and counts as one failure.
                        datagramSocket.receive(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                        timeout++;
                        // More than 6 means the seventh failure in a row, about 3.5 s with no
                        // packet, and ends the thread with code 16.
                        if(timeout > 6) {
                            PostErrorMessage(ERRCODE_CONFIG_TIMEOUT);
                            break;
                        }
                        continue;
                    }

                    timeout =0;
                    // buff is the whole 132-byte array; tmpbuffer copies only the bytes this
                    // packet filled.
                    byte[] buff = packet.getData();
                    byte[] tmpbuffer = new byte[packet.getLength()];
                    System.arraycopy(buff, 0, tmpbuffer, 0, packet.getLength());

                    // Recognised replies are reported and end the loop; anything else is ignored
                    if ((buff[0] & 0xFF) == 0x43 && (buff[1] & 0xFF) == 200) {
                        PostStatusMessage(ERRCODE_SEND_AUDIO_OK);
                    }
                    else if ((buff[0] & 0xFF) == 0x43 && (buff[1] & 0xFF) == 201) {
                        PostStatusMessage(ERRCODE_TYPE_7312);
                    }
                    else if ((buff[0] & 0xFF) == 0x43 && (buff[1] & 0xFF) == 224) {
                        // Passes the whole 132-byte buffer, not the trimmed copy, so the handler
                        // gets 132 bytes whatever the reply length.
                        PostKeyMessage(buff);
                    }
                    else if( (buff[0] & 0xFF) == 0x20){
                        // Only the first byte is tested for this case, so any packet starting with
                        // 0x20 counts as device data.
                        PostDataMessage(tmpbuffer);
                    }
                    else if ((buff[0] & 0xFF) == 0x43 && (buff[1] & 0xFF) == 0x10) {
                        // Config results go out as error-code messages: 0x10 gives 1 and 0x11
                        // gives 0.
                        PostErrorMessage(ERRCODE_CONFIG_OK);
                    }
                    else if ((buff[0] & 0xFF) == 0x43 && (buff[1] & 0xFF) == 0x11) {
                        PostErrorMessage(ERRCODE_CONFIG_FAIL);
                    }
                    else
                        continue;
                    break;
                }
            }
        }

        // Reached on every way out of the loop: a recognised reply, a start/end send, a timeout,
        // or setRunning(false).
        if (datagramSocket != null)
            datagramSocket.close();
    }
}

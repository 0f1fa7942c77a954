/*
 * Copies audio byte buffers into a queue, and a background loop sends each one as a UDP datagram
 * to the device at TARGET_UDP_PORT, with a 2-byte sequence number in front. Call setIP and
 * setRunning(true) before start(), because run reads both when it begins. setBuffer can then feed
 * the queue from other threads while run drains it. Connect resolves the address and opens the
 * socket once, at the start of run. The loop keeps going until setRunning(false) and then closes
 * the socket.
 */
package com.velvebex.camera;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class UDPSendAudioDataThread extends Thread {
	public final int SOURCE_UDP_PORT = 30866;	//源端口
	public final int TARGET_UDP_PORT = 57301;	//目标端口
	
	public final int UDP_MODE_SEND = 0x80;		//发送模式
	public final int UDP_MODE_ACK = 0x81;		//接收ACK
	public final int UDP_MODE_IMAGE = 0x40;		//图像数据
	public final int UDP_MODE_MESSAGE = 0x41;	//文本消息
	
	private volatile boolean bRunning = false;
	private Handler mHandler = null;
	private DatagramSocket datagramSocket;
	private InetAddress mReceiverAddress = null;
	private DatagramPacket packet;
	private String IP = CameraUtil.DEVICE_IP;
	/**
	 * The queue holds at most 10000 buffers, and ArrayBlockingQueue.add throws
	 * IllegalStateException once it is full.
	 */
	private BlockingQueue<byte[]> DataQueue = new ArrayBlockingQueue<byte[]>(10000);

	UDPSendAudioDataThread(Handler h) {
		mHandler = h;	
	}

	/**
	 * The code is sent as the message's what value, and mHandler must be non-null.
	 */
	public void PostMessage(int iErrorCode) {
		Message mMessage = mHandler.obtainMessage(iErrorCode);
		mHandler.sendMessage(mMessage);
	}

	public void setRunning(boolean bRun) {
		bRunning = bRun;
	}
	public void setIP(String ip) {
		IP = ip;
	}

	public void setBuffer(boolean send,byte[] Buffer){
		// Queuing a copy lets the caller reuse or change its array as soon as this returns.
		byte[] ReverseStreamBuffer = new byte[Buffer.length];
		System.arraycopy(Buffer, 0, ReverseStreamBuffer, 0, Buffer.length);
		DataQueue.add(ReverseStreamBuffer);
	}
	//网络连接动作
	public boolean Connect() {
		// The result only shows whether the socket opened, so a failed lookup still returns true
		// and leaves mReceiverAddress as it was.
		boolean bConnected = false;
		try {
			mReceiverAddress = InetAddress.getByName(IP);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}

		try {
			datagramSocket = new DatagramSocket();
			datagramSocket.setSoTimeout(25);//timeout 25ms
			datagramSocket.setSendBufferSize(32768);//8192*4

			
			bConnected = true;
		} catch (SocketException e) {
			e.printStackTrace();
	        Log.d("UDPSendAudioDataThread", "UDPSendAudioDataThread: "+e.toString());
		}
		return bConnected;
	}

	@Override
	public void run() {
		// 打开网络连接通道
		if (Connect()) {
			byte out2Dev[] = null;
			int sequence = 0;

			while (bRunning) {
				Log.d("ming", "DataQueue: " + DataQueue.size());

				if (DataQueue.isEmpty() == false) {
					try {
						byte[] destData = DataQueue.take();
						// 包头为2字节序号
						out2Dev = new byte[destData.length + 2];
						// The low byte comes first, so sequence 258 is sent as bytes 0x02 then
						// 0x01.
						System.arraycopy(IntTo2Bytes(sequence), 0, out2Dev, 0, 2);
						System.arraycopy(destData, 0, out2Dev, 2,
								destData.length);
						packet = new DatagramPacket(out2Dev, out2Dev.length,
								mReceiverAddress, TARGET_UDP_PORT);// 发送给设备
						if (packet != null) {
							try {
								datagramSocket.send(packet);
								// The counter only goes up after a send succeeds, so a failed
								// send's number is reused for the next buffer.
								sequence++;

							} catch (IOException e1) {

								e1.printStackTrace();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}		
			if (datagramSocket != null) {
				datagramSocket.close();
			}

		}
	}

	/**
	 * Only the low 16 bits are kept, so 65536 gives the same two zero bytes as 0.
	 */
	private byte[] IntTo2Bytes(int value) {
		byte[] result = new byte[2];
		result[1] = (byte) (value >> 8);
		result[0] = (byte) value;
		return result;
	}
}

/*
 * Sends one fixed command buffer over UDP again and again, with broadcast enabled and a pause of
 * sendTime milliseconds between sends, until setRunning(false). When the loop ends it posts
 * ERRCODE_CMD_SEND_FINISH to the handler as a status message and closes the socket.
 * setRunning(true) must come before start(). Otherwise the loop exits at once, and the finish
 * status is still posted.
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

public class UDPSendThread extends Thread
{
	private DatagramSocket datagramSocket;
	private DatagramPacket	packet;
	public final static int ERRCODE_OK = 0;								//无错误
	public final static int ERRCODE_CONNECT_FAIL = 1;				//网络连接失败
	public final static int ERRCODE_SEND_FAIL = 2;							//发送错误
	public final static int ERRCODE_GET_FAIL = 3;						//接收错误
	public final static int ERRCODE_CONFIG_FAIL = 0;
	public final static int ERRCODE_CONFIG_OK = 1;	
	public final static int ERRCODE_CMD_SEND_FINISH = 16;	//指令发送完成
	public final int SOURCE_UDP_PORT = 13398;	//源端口
	public final int TARGET_UDP_PORT = 30864;	//目标端口
	
	public final int UDP_MODE_SEND = 0x80;		//发送模式
	public final int UDP_MODE_ACK = 0x81;		//接收ACK
	public final int UDP_MODE_IMAGE = 0x40;		//图像数据
	public final int UDP_MODE_MESSAGE = 0x41;	//文本消息
	
	public final int MSG_TYPE_RESULT = 1;
	public final int MSG_TYPE_SHOW_IMAGE = 2;
	public final int MSG_TYPE_SHOW_MESSAGE = 3;
	public final int MSG_TYPE_ERROR_CODE = 4;
	public final int MSG_TYPE_SHOW_STATUS = 5;
	
	private volatile boolean bRunning = false;
	private Handler msetHandler = null;
	private InetAddress	mReceiverAddress = null;
	private byte[] buffer = null;
	private int ms;
	
	UDPSendThread(Handler h, byte[] SendBuffer, int sendTime)
	{
		msetHandler = h;
		// Keeping a copy means later changes to the caller's array do not change what is sent.
		buffer = new byte[SendBuffer.length];
		System.arraycopy(SendBuffer, 0, buffer, 0, buffer.length);
		ms = sendTime;
	}
	
	public void setRunning(boolean bRun)
	{
		bRunning = bRun;
	}
	
	
	/**
	 * The code goes into a Bundle under "Status", in a message whose what is MSG_TYPE_SHOW_STATUS
	 * (5). If there is no handler, nothing is posted.
	 */
	public void PostStatusMessage(int iErrorCode) {
		if(msetHandler != null) {
			Message mMessage = msetHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
			Bundle mBundle = new Bundle();	//创建保存数据的对象
			mBundle.putInt("Status", iErrorCode);
			mMessage.setData(mBundle);
			msetHandler.sendMessage(mMessage);
		}
	}
	/**
	 * Same as PostStatusMessage, but the key is "ErrorCode" and the what is MSG_TYPE_ERROR_CODE
	 * (4).
	 */
	public void PostErrorMessage(int iErrorCode) {
		if(msetHandler != null) {
			Message mMessage = msetHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
			Bundle mBundle = new Bundle();	//创建保存数据的对象
			mBundle.putInt("ErrorCode", iErrorCode);
			mMessage.setData(mBundle);
			msetHandler.sendMessage(mMessage);
		}
	}
	
	@Override
	public void run()
	{		
		try {
		    mReceiverAddress = InetAddress.getByName("192.168.123.255");
		} 
		catch (UnknownHostException e) 
		{
		   e.printStackTrace();
		}		
		try 
		{
			datagramSocket = new DatagramSocket();
			datagramSocket.setSoTimeout(500);
			// Sending to a broadcast address needs SO_BROADCAST turned on.
			datagramSocket.setBroadcast(true);
		} 
		catch (SocketException e) 
		{
			e.printStackTrace();
			// If the socket cannot be created, run ends without posting any status.
			return;
		}
		
		while(bRunning) {
			// A new packet is built on each pass, but it wraps the same copied buffer every time.
			packet =new DatagramPacket(buffer, buffer.length, mReceiverAddress, TARGET_UDP_PORT);
			try {
				datagramSocket.send(packet);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try{
				// An interrupt only cuts the pause short; the loop stops only through the bRunning
				// flag.
				sleep(ms);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		
		if(datagramSocket != null) {
			// The finish status is posted before the socket is closed.
			PostStatusMessage(ERRCODE_CMD_SEND_FINISH);
			datagramSocket.close();
		}
	}
	
}

/*
 * Registers a BroadcastReceiver with the Context and uses it to track whether Wi-Fi reaches a
 * target SSID. connect() reports success straight away if the device is already on that SSID.
 * Otherwise it marks an attempt as pending and adds a network configuration through WifiAdmin. On
 * each connectivity change the receiver compares the current SSID with the target and sends
 * app-wide success or fail broadcasts. If a handler was given, it also posts messages with what
 * 101 and a "State" of 1001 or 1002. The receiver is registered in the constructor, and close()
 * must be called to unregister it.
 */
package com.velvebex.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class WiFiReceiver {
	private int MSG_TYPE_STATUS_CODE = 101;
	private int MSG_TYPE_STATUS_SUCCESS = 1001;
	private int MSG_TYPE_STATUS_FAIL = 1002;
	private Context gl_context;
	private Receiver gl_receiver;
	private Handler gl_Handler = null;
	private String gl_strTargetSSID = "";
	/**
	 * Set by connect and cleared only when success is seen, so a reported failure leaves the
	 * attempt pending and a later event can still report success.
	 */
	private boolean gl_bConnecting = false;
	private WifiAdmin gl_WiFiAdmin;
	
	public WiFiReceiver(Context ctx) {
		gl_context = ctx;
		gl_receiver = new Receiver();
		gl_WiFiAdmin = new WifiAdmin(gl_context);
		
		
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		gl_context.registerReceiver(gl_receiver, mFilter);
	}	
	
	public WiFiReceiver(Context ctx, Handler handler) {
		gl_context = ctx;
		gl_Handler = handler;
		gl_receiver = new Receiver();
		gl_WiFiAdmin = new WifiAdmin(gl_context);
		
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		gl_context.registerReceiver(gl_receiver, mFilter);
	}
	
	public void close() {		
		// Android's unregisterReceiver throws IllegalArgumentException if this runs a second time.
		gl_context.unregisterReceiver(gl_receiver);
	}
	
	public void connect(String targetSSID, String targetPWD, int targetAuthType) {
		gl_strTargetSSID = targetSSID;
		
		WifiManager mWifiManager = (WifiManager)gl_context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		
		String strSSID = mWifiInfo.getSSID();
		if ((strSSID != null) && (strSSID.equals("") == false)) {
			// getSSID can return the name in quotes, so the first and last characters are dropped:
			// a 7-character value such as "CAM01" in quotes becomes substring(1, 6), which is
			// CAM01.
			if (strSSID.substring(0, 1).equals("\"")) {
				strSSID = strSSID.substring(1, strSSID.length()-1);
			}
			if (strSSID.equals(gl_strTargetSSID)) {
				//already connected
				Intent mIntent = new Intent("BROADCAST_WIFI_CONNECT_SUCCESS");
				gl_context.sendBroadcast(mIntent);
				if(gl_Handler != null) {
					PostMessage(MSG_TYPE_STATUS_SUCCESS);
				}
				return;
			}
		}
		// The flag is set before addNetwork so connectivity events caused by this attempt are
		// matched against the target.
		gl_bConnecting = true;
		WifiConfiguration mWifiConfiguration = gl_WiFiAdmin.CreateWifiInfo(gl_strTargetSSID, targetPWD, targetAuthType);
		gl_WiFiAdmin.addNetwork(mWifiConfiguration);
	}
	
	class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without this extra fall back to 0, so only those carrying
			// ERROR_AUTHENTICATING send the error broadcast, whatever their action.
			if(intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
				Intent mIntent = new Intent("BROADCAST_WIFI_CONNECT_ERROR");
				gl_context.sendBroadcast(mIntent);
			}
			
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				WifiManager mWifiManager = (WifiManager)gl_context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
				
				String strSSID = mWifiInfo.getSSID();
				if ((strSSID != null) && (strSSID.equals("") == false)) {
					if (strSSID.substring(0, 1).equals("\"")) {
						strSSID = strSSID.substring(1, strSSID.length()-1);
					}
					// Changes while no attempt is pending are ignored, so unrelated network
					// switches post nothing.
					if (gl_bConnecting) {
						if (strSSID.equals(gl_strTargetSSID)) {
							ConnectivityManager mConnectivityManager = (ConnectivityManager)gl_context.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo mNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
							// A matching SSID is not enough; Wi-Fi must also report a connected
							// state, or a fail is sent and the attempt stays pending.
							if (mNetworkInfo.isConnected()) {
								Intent mIntent = new Intent("BROADCAST_WIFI_CONNECT_SUCCESS");
								gl_context.sendBroadcast(mIntent);
								if(gl_Handler != null) {
									PostMessage(MSG_TYPE_STATUS_SUCCESS);
								}
								gl_bConnecting = false;
							}
							else {
								Intent mIntent = new Intent("BROADCAST_WIFI_CONNECT_FAIL");
								gl_context.sendBroadcast(mIntent);
								if(gl_Handler != null) {
									PostMessage(MSG_TYPE_STATUS_FAIL);
								}								
							}	
						}					
					}	
				}
				
			}
		}
	}
	
	/**
	 * gl_Handler must be non-null here, which is why each caller checks it first.
	 */
	public void PostMessage(int status){
		Message mMessage = gl_Handler.obtainMessage(MSG_TYPE_STATUS_CODE);			
		Bundle mBundle = new Bundle();
		mBundle.putInt("State", status);
		mMessage.setData(mBundle);
		
		gl_Handler.sendMessage(mMessage);
	}
}

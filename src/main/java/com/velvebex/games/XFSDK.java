/*
 * Bridges a speech recognizer to Unity. Init creates the speech utility and recognizer on the UI
 * thread, StartListening begins a cloud recognition session, and StopListening ends it. The init
 * code, each result and each error go back as string messages to the Unity object whose name is
 * stored in AppConst. AppConst.CurActivity must already be set by the activity's onCreate, and
 * StartListening needs Init to have created the recognizer first.
 */
package com.velvebex.games;

import android.os.Bundle;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.unity3d.player.UnityPlayer;

public class XFSDK {

	protected SpeechRecognizer speechRecognizer;

	public XFSDK I() {
		if (sharedInstance == null) {
			sharedInstance = new XFSDK();
		}

		return sharedInstance;
	}

	protected XFSDK sharedInstance = null;
	
	protected String TAG = "XFSDK";

	/**
	 * Sends the recognizer's init code to XFSDKInitCB as a decimal string, for example 0 becomes
	 * "0".
	 */
	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			UnityPlayer.UnitySendMessage(AppConst.UnityJavaObjName,"XFSDKInitCB",code+"");
		}
	};

	public void Init(final String id) {
		AppConst.CurActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The utility carrying the app id is created before the recognizer that uses it.
				SpeechUtility.createUtility(AppConst.CurActivity, "appid=" + id);
				speechRecognizer = SpeechRecognizer.createRecognizer(AppConst.CurActivity, mInitListener);
			}
		});

	}

	private RecognizerListener mRecognizerListener = new RecognizerListener() {

		@Override
		public void onVolumeChanged(int volume, byte[] data) {

		}

		@Override
		public void onResult(RecognizerResult result, boolean isLast) {

			// Every result is forwarded, partial ones included, because isLast is never checked.
			String text = JsonParser.parseGrammarResult(result.getResultString());

			UnityPlayer.UnitySendMessage(AppConst.UnityJavaObjName, "XFResultCB", text);
		}

		@Override
		public void onEndOfSpeech() {

		}

		@Override
		public void onBeginOfSpeech() {

		}

		@Override
		public void onError(SpeechError error) {
			// Errors reach the same XFResultCB as results, with the string "-1" in place of text.
			UnityPlayer.UnitySendMessage(AppConst.UnityJavaObjName, "XFResultCB", -1+"");
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

		}
	};

	public void StartListening() {
		AppConst.CurActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// These parameters are set again on every call, so each session starts as a cloud
				// recognition with no grammar or subject.
				speechRecognizer.setParameter("cloud_grammar", null);
				speechRecognizer.setParameter("subject", null);
				speechRecognizer.setParameter("engine_type", "cloud");
				speechRecognizer.startListening(mRecognizerListener);
			}
		});

	}

	public void StopListening() {
		AppConst.CurActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This check lets StopListening run before Init without failing, while
				// StartListening has no such check.
				if (null != speechRecognizer) {
					speechRecognizer.stopListening();
				}
			}
		});

	}

}

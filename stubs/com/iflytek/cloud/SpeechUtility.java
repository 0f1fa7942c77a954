// Stand-in for iFlytek's speech SDK (com.iflytek.cloud), which no registry here serves: it keeps
// the appid that the app registers with, for SpeechRecognizer's stand-in to check.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    static String appid = "";

    /** params: "key=value" pairs separated by commas, as "appid=..." */
    public static SpeechUtility createUtility(Context context, String params) {
        appid = "";
        for (String pair : params.split(",")) {
            if (pair.trim().startsWith("appid=")) {
                appid = pair.trim().substring("appid=".length());
            }
        }
        return new SpeechUtility();
    }
}

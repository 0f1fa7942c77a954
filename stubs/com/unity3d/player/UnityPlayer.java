// Stand-in for the Unity engine's player (com.unity3d.player): the engine is not served here.
// UnitySendMessage writes what the game's scripts would receive to the Android log, tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}

/*
 * Unity activity that stores itself and the Unity callback object name in AppConst, so the speech
 * wrapper can use them later.
 */
package com.velvebex.games;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class WhalesActivity extends UnityPlayerActivity {

    // Remember the running activity for the SDK wrappers
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppConst.CurActivity=WhalesActivity.this;
    }

    public void Init(String name){

        // Every UnitySendMessage in XFSDK targets the object named here.
        AppConst.UnityJavaObjName=name;
    }



}

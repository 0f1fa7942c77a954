/*
 * Static state shared by the activity and the speech wrapper.
 */
package com.velvebex.games;

import android.app.Activity;

public class AppConst {
    public static String UnityJavaObjName="";
    public static Activity CurActivity;
}

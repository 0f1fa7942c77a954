/*
 * Confirms that the package's launch intent resolves to WhalesActivity, and that Init records the
 * activity in AppConst and UnityPlayer and stores the game object name that callbacks are sent to.
 */
package com.velvebex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhalesActivityTest {

    @Test
    public void theLauncherStartsWhalesActivityAndTheGameNamesItsCallbackObject() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velvebex.games");
        // Resolved from the package's launcher entry, so changing the launcher activity makes this
        // fail.
        assertEquals(WhalesActivity.class.getName(), launch.getComponent().getClassName());

        WhalesActivity activity = Robolectric.buildActivity(WhalesActivity.class, launch).setup().get();
        activity.Init("GameRoot");

        assertSame(activity, AppConst.CurActivity);
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("GameRoot", AppConst.UnityJavaObjName);
    }
}

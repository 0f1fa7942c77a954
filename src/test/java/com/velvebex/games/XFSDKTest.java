/*
 * Exercises XFSDK under Robolectric, reading what reached the game from the messages logged under
 * the Unity tag: the init callback code for a given and an empty appid, the recognised words, -1
 * when listening stops with nothing said, silence when stopping before Init, and JsonParser's
 * joining of first candidates.
 */
package com.velvebex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XFSDKTest {

    @Before
    public void launchGame() {
        // Init names GameRoot as the callback object, which shows up as the "GameRoot." prefix of
        // each message.
        Robolectric.buildActivity(WhalesActivity.class).setup().get().Init("GameRoot");
    }

    /** What the game's objects received through UnitySendMessage, in order. */
    private static List<String> received() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void initReportsTheResultToTheGame() {
        new XFSDK().I().Init("5a1b2c3d");
        assertEquals(List.of("GameRoot.XFSDKInitCB(0)"), received());

        // Clears the log so the second Init's message is checked on its own.
        ShadowLog.clear();
        new XFSDK().I().Init("");
        assertEquals(1, received().size());
        assertTrue(received().get(0).startsWith("GameRoot.XFSDKInitCB("));
        // For an empty appid only the code 0 is ruled out; any other code passes.
        assertNotEquals("GameRoot.XFSDKInitCB(0)", received().get(0));
    }

    @Test
    public void thePlayersWordsReachTheGame() throws Exception {
        XFSDK sdk = new XFSDK().I();
        sdk.Init("5a1b2c3d");
        sdk.StartListening();
        SpeechRecognizer.playerSays("swim to the big whale");

        // Only the last message is checked, since the init callback comes first.
        assertEquals("GameRoot.XFResultCB(swim to the big whale)", received().get(received().size() - 1));
    }

    @Test
    public void nothingSaidGivesMinusOne() {
        XFSDK sdk = new XFSDK().I();
        sdk.Init("5a1b2c3d");
        sdk.StartListening();
        sdk.StopListening();

        // Exactly two messages, in this order: the init callback, then -1 for the session stopped
        // with nothing said.
        assertEquals(List.of("GameRoot.XFSDKInitCB(0)", "GameRoot.XFResultCB(-1)"), received());
    }

    @Test
    public void stopListeningBeforeInitDoesNothing() {
        new XFSDK().I().StopListening();
        // With no Init, not even an init callback is logged.
        assertTrue(received().isEmpty());
    }

    @Test
    public void theTextIsTheFirstCandidateOfEachWord() {
        // The first candidates "big", " blue" and " whale" carry their own leading spaces, so
        // plain concatenation gives "big blue whale" while "pig", " wail" and " veil" are ignored.
        String result = "{\"sn\":1,\"ls\":true,\"ws\":["
                + "{\"bg\":0,\"cw\":[{\"w\":\"big\",\"sc\":0},{\"w\":\"pig\",\"sc\":0}]},"
                + "{\"bg\":0,\"cw\":[{\"w\":\" blue\",\"sc\":0}]},"
                + "{\"bg\":0,\"cw\":[{\"w\":\" whale\",\"sc\":0},{\"w\":\" wail\",\"sc\":0},{\"w\":\" veil\",\"sc\":0}]}]}";
        assertEquals("big blue whale", JsonParser.parseGrammarResult(result));
    }
}

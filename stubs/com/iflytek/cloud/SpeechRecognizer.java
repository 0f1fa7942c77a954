// Stand-in for iFlytek's speech SDK (com.iflytek.cloud), which no registry here serves, and for
// the microphone and the cloud behind it: playerSays(words) stands for the player speaking into
// the open listening session, which is answered with the dictation JSON built from those words.
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {
    /** onInit's code when createUtility was given no appid. */
    public static final int ERROR_NO_APPID = 10001;
    /** onError's code when a session is stopped with nothing said. */
    public static final int ERROR_NO_SPEECH = 10002;

    private static SpeechRecognizer listening;
    private RecognizerListener session;

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        if (listener != null) {
            listener.onInit(SpeechUtility.appid.isEmpty() ? ERROR_NO_APPID : 0);
        }
        return new SpeechRecognizer();
    }

    /**
     * This stub ignores every parameter and returns true, whereas iFlytek's recognizer applies
     * them.
     */
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startListening(RecognizerListener listener) {
        session = listener;
        listening = this;
        // Here onBeginOfSpeech fires at once, not when the player starts speaking.
        listener.onBeginOfSpeech();
        return 0;
    }

    public void stopListening() {
        RecognizerListener open = session;
        session = null;
        if (open != null) {
            open.onError(new SpeechError(ERROR_NO_SPEECH));
        }
    }

    /** The player speaks: one "ws" entry a word, each with its text as the only candidate. */
    public static void playerSays(String words) throws JSONException {
        SpeechRecognizer recognizer = listening;
        if (recognizer == null || recognizer.session == null) {
            return;
        }
        RecognizerListener open = recognizer.session;
        recognizer.session = null;
        JSONArray ws = new JSONArray();
        for (String word : words.split("(?=\\s)")) {
            JSONObject candidate = new JSONObject().put("w", word).put("sc", 0);
            ws.put(new JSONObject().put("cw", new JSONArray().put(candidate)));
        }
        JSONObject result = new JSONObject().put("sn", 1).put("ls", true).put("ws", ws);
        open.onResult(new RecognizerResult(result.toString()), true);
        open.onEndOfSpeech();
    }
}

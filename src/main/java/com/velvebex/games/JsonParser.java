package com.velvebex.games;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the recognised text out of a dictation result.
 */
public class JsonParser {

    /**
     * The first candidate "w" of each "ws" entry, in order, joined.
     */
    public static String parseGrammarResult(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                text.append(candidates.getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            // A missing key or malformed JSON stops reading there. The words read so far are still
            // returned, which may be an empty string.
            e.printStackTrace();
        }
        return text.toString();
    }
}

// Stand-in for iFlytek's speech SDK (com.iflytek.cloud), which no registry here serves.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    public SpeechError(int code) {
        super("speech error " + code);
    }
}

/*
 * Stand-in for the Vosk library's SpeechService, which no registry here serves. It opens no
 * microphone and produces no results of its own: it only keeps the listener and the paused state;
 * results reach the listener from whoever calls its methods.
 */
package org.vosk.android;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {

    private RecognitionListener listener;
    private boolean paused;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
    }

    public boolean startListening(RecognitionListener listener) {
        this.listener = listener;
        return true;
    }

    public void setPause(boolean paused) {
        this.paused = paused;
    }

    public void stop() {
        listener = null;
    }

    public void shutdown() {
        listener = null;
    }
}

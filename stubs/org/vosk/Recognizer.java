/*
 * Stand-in for the Vosk library's Recognizer, which no registry here serves: the engine is not
 * rebuilt, so it takes its model, rate and grammar and recognizes nothing by itself.
 */
package org.vosk;

import java.io.IOException;

public class Recognizer {

    public Recognizer(Model model, float sampleRate, String grammar) throws IOException {
    }

    public void close() {
    }
}

/*
 * Stand-in for the Vosk library's Model, which no registry here serves: it only checks that the
 * folder holds a model (a conf subfolder) and holds nothing of its own.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {

    public Model(String path) throws IOException {
        if (!new File(path, "conf").isDirectory()) {
            throw new IOException("No model in " + path);
        }
    }

    public void close() {
    }
}

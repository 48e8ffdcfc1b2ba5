/*
 * The app's own log: lines come from any thread; MainActivity shows them through listener.
 */
package com.landeto.app;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Registro de lo que hace Tipi, con la hora. */
public final class Log {

    // Solo se guardan las últimas líneas.
    private static final int MAX = 200;
    private static final List<String> lines = new ArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    // MainActivity, mientras se ve; se llama en el hilo principal tras cada línea.
    static volatile Runnable listener;

    public static synchronized void add(String line) {
        lines.add(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()) + "  " + line);
        if (lines.size() > MAX) lines.remove(0);
        Runnable l = listener;
        if (l != null) main.post(l);
    }

    public static synchronized String text() {
        return String.join("\n", lines);
    }
}

/*
 * Runs an always-on foreground service that feeds microphone audio to an offline Vosk recognizer
 * limited to a small grammar, and reacts when a result matches the wake phrase. onStartCommand
 * either handles the stop action or goes foreground and starts load, which builds the model on a
 * background thread and hands it to the main-thread handler before listening begins. Results pass
 * through handle, which filters, optionally logs, and checks the pattern and the cooldown; trigger
 * then beeps, pauses listening for a while and asks the accessibility service to call. The "wake"
 * preference and the static running flag are shared with the rest of the app, and onDestroy
 * cancels pending callbacks and releases the recognizer and model.
 */
package com.landeto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

/**
 * Escuchar siempre: reconocimiento de voz local con Vosk.
 * Cuando oye "hola tipi", pide al servicio de accesibilidad que llame a Tipi.
 */
public class WakeWordService extends Service implements RecognitionListener {

    private static final String CHANNEL = "escucha";
    /**
     * handle drops a second match that arrives within 8000 ms of the last accepted one, so
     * repeated matches close together fire only once.
     */
    private static final long COOLDOWN_MS = 8000;        // no rearmar enseguida
    // Tras disparar, el escucha se silencia durante este tiempo en vez de pararse.
    private static final long PAUSE_AFTER_TRIGGER_MS = 20000;
    public static final String ACTION_STOP = "com.landeto.app.STOP_LISTENING";
    // Vocabulario acotado a la frase de activación.
    private static final String GRAMMAR =
            "[\"hola tipi\", \"oye tipi\", \"hola ti pi\", \"oye ti pi\", "
            + "\"hola\", \"oye\", \"[unk]\"]";
    /**
     * Used with find, so the phrase may appear anywhere in the text: "oye ti pi" matches, but a
     * bare "hola", which the grammar also allows, does not.
     */
    private static final Pattern WAKE =
            Pattern.compile("\\b(hola|oye) (tipi|ti pi)\\b");

    private Model model;
    private Recognizer recognizer;
    private SpeechService speech;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 0, so the first match always clears the cooldown because now minus 0 is far above
     * 8000.
     */
    private long lastTrigger;
    /**
     * Keeps a repeated onStartCommand from starting a second load while the model is still being
     * built; it is only read and written on the main thread.
     */
    private boolean loading;
    /**
     * Volatile because isRunning can be called from other threads; it becomes true only once
     * listening has actually started, and false in onDestroy.
     */
    private static volatile boolean running;

    public static boolean isRunning() {
        return running;
    }

    public static File modelDir(Context c) {
        return new File(c.getFilesDir(), "vosk-model");
    }

    public static boolean hasModel(Context c) {
        // The model counts as installed when its conf subdirectory exists; otherwise load logs the
        // problem and stops the service.
        return new File(modelDir(c), "conf").isDirectory();
    }

    public static void start(Context c) {
        Intent i = new Intent(c, WakeWordService.class);
        // startForegroundService requires the service to call startForeground promptly, which
        // onStartCommand does through goForeground.
        c.startForegroundService(i);
    }

    public static void stop(Context c) {
        c.stopService(new Intent(c, WakeWordService.class));
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("tipi", MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // Clearing "wake" also matters to a load still in progress: its main-thread step
            // rechecks this flag and discards the new model.
            prefs().edit().putBoolean("wake", false).apply();
            Log.add("🔇 Escucha desactivada desde la notificación");
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            goForeground();
        } catch (Exception e) {
            // Android puede prohibir pasar a primer plano si la app no está activa.
            Log.add("❌ Android no me deja escuchar ahora ("
                    + e.getClass().getSimpleName()
                    + "). Abre Tipi y activa la escucha.");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (speech == null && !loading) {
            load();
        }
        // Asks the system to recreate the service after it is killed; a redelivered null intent
        // skips the stop branch and goes foreground again.
        return START_STICKY;
    }

    private void goForeground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "Escucha de «Hola Tipi»", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);

        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct even though they
        // share the same flags.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), flags);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, WakeWordService.class).setAction(ACTION_STOP), flags);

        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Tipi te escucha")
                .setContentText("Di «Hola Tipi» para llamar")
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Dejar de escuchar", stop).build())
                .build();
        // From API 29 the microphone foreground type is passed explicitly so the service may keep
        // recording.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(1, n);
        }
    }

    private void load() {
        if (!hasModel(this)) {
            Log.add("❌ Falta el modelo de voz. Descárgalo desde Tipi.");
            stopSelf();
            return;
        }
        loading = true;
        new Thread(() -> {
            Model built = null;
            Recognizer builtRec = null;
            try {
                // Built off the main thread; the recognizer and SpeechService both use 16000 Hz so
                // their sample rates agree.
                Model m = built = new Model(modelDir(this).getAbsolutePath());
                Recognizer rec = builtRec = new Recognizer(m, 16000.0f, GRAMMAR);
                SpeechService s = new SpeechService(rec, 16000.0f);
                // Posting back to the main thread keeps the model and speech fields on the same
                // thread as the callbacks and onDestroy.
                handler.post(() -> {
                    loading = false;
                    // If listening was switched off while loading, the freshly built objects are
                    // released instead of being stored.
                    if (!prefs().getBoolean("wake", false)) {
                        s.shutdown(); // se apagó mientras cargaba
                        rec.close();
                        m.close();
                        stopSelf();
                        return;
                    }
                    model = m;
                    recognizer = rec;
                    speech = s;
                    speech.startListening(this);
                    running = true;
                    Log.add("👂 Escuchando. Di «Hola Tipi»");
                });
            } catch (Exception e) {
                if (builtRec != null) builtRec.close();
                if (built != null) built.close();
                handler.post(() -> {
                    loading = false;
                    Log.add("❌ No he podido arrancar el reconocimiento de voz: "
                            + e.getMessage());
                    stopSelf();
                });
            }
        }).start();
    }

    @Override
    public void onResult(String hypothesis) {
        handle(hypothesis);
    }

    @Override
    public void onFinalResult(String hypothesis) {
        handle(hypothesis);
    }

    @Override
    public void onPartialResult(String hypothesis) {
        // Ignoramos los parciales.
    }

    @Override
    public void onError(Exception e) {
        Log.add("❌ Error del micrófono: " + e.getMessage() + ". Reintento en 5 s");
        restartSoon();
    }

    @Override
    public void onTimeout() {
        restartSoon();
    }

    private void handle(String json) {
        String text;
        try {
            // The recognizer reports JSON whose "text" field holds the words; input that fails to
            // parse is silently ignored.
            text = new JSONObject(json).optString("text", "").trim();
        } catch (Exception e) {
            return;
        }
        if (text.isEmpty() || text.equals("[unk]")) {
            return;
        }
        if (prefs().getBoolean("show_heard", true)) {
            Log.add("👂 He oído: " + text);
        }
        if (!WAKE.matcher(text).find()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example: a match at 10000 ms is accepted; one at 15000 ms gives 5000 < 8000 and is
        // dropped; one at 19000 ms gives 9000 and fires.
        if (now - lastTrigger < COOLDOWN_MS) {
            return;
        }
        lastTrigger = now;
        trigger();
    }

    private void trigger() {
        Log.add("🔔 ¡Hola Tipi! Llamando…");
        try {
            // Any failure in the beep is swallowed so it never blocks the call; release waits 500
            // ms so the 200 ms tone can finish.
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 200);
            handler.postDelayed(tg::release, 500);
        } catch (Exception ignored) {
        }

        // Deja de escuchar mientras llama y vuelve a escuchar solo.
        if (speech != null) speech.setPause(true);
        // Listening resumes by itself after 20000 ms rather than being stopped and rebuilt.
        handler.postDelayed(() -> {
            if (speech != null) speech.setPause(false);
        }, PAUSE_AFTER_TRIGGER_MS);

        // When the accessibility service is unavailable only an error is logged, and the resume
        // scheduled above still runs.
        TipiAccessibilityService svc = TipiAccessibilityService.get();
        if (svc == null) {
            Log.add("❌ Falta el permiso de accesibilidad: no puedo abrir ChatGPT");
            return;
        }
        svc.callTipi();
    }

    private void restartSoon() {
        // After an error or timeout it waits 5000 ms, then stops and restarts listening; it does
        // nothing if the recognizer was never set up.
        handler.postDelayed(() -> {
            if (speech != null) {
                speech.stop();
                speech.startListening(this);
            }
        }, 5000);
    }

    @Override
    public void onDestroy() {
        running = false;
        // Cancels pending resume and restart callbacks so none of them touches the recognizer
        // after it is released below.
        handler.removeCallbacksAndMessages(null);
        if (speech != null) {
            speech.stop();
            speech.shutdown();
            speech = null;
        }
        if (recognizer != null) {
            recognizer.close();
            recognizer = null;
        }
        if (model != null) {
            model.close();
            model = null;
        }
        Log.add("🔇 Ya no escucho");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and stopped, never bound.
        return null;
    }
}

/*
 * The app's start: the listening switch, the "show_heard" check box, the model download and the log.
 */
package com.landeto.app;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Pantalla de Tipi: activar la escucha, descargar el modelo y ver el registro. */
public class MainActivity extends Activity {

    // Modelo pequeño de español de Vosk; se puede cambiar con la preferencia "model_url".
    private static final String MODEL_URL =
            "https://alphacephei.com/vosk/models/vosk-model-small-es-0.42.zip";

    /**
     * Package-private, so MainActivityTest in the same package can click wake and download and
     * read log directly.
     */
    Switch wake;
    Button download;
    TextView log;
    private ScrollView scroll;

    /**
     * Every preference lives in the private file "tipi": "wake", "show_heard" and "model_url"; the
     * tests open the same file by name.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("tipi", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        wake = new Switch(this);
        wake.setText("Escuchar siempre");
        // This is a click listener, not a checked-change one. It fires on taps and performClick
        // but not on setChecked, so restoring the switch in onResume or unchecking it after a
        // refused permission never calls setWake.
        wake.setOnClickListener(v -> setWake(wake.isChecked()));
        root.addView(wake);

        CheckBox heard = new CheckBox(this);
        heard.setText("Mostrar lo que oigo");
        heard.setChecked(prefs().getBoolean("show_heard", true));
        heard.setOnCheckedChangeListener(
                (b, on) -> prefs().edit().putBoolean("show_heard", on).apply());
        root.addView(heard);

        download = new Button(this);
        download.setText("Descargar el modelo de voz");
        download.setOnClickListener(v -> downloadModel());
        root.addView(download);

        log = new TextView(this);
        scroll = new ScrollView(this);
        scroll.addView(log);
        root.addView(scroll);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switch mirrors the saved "wake" value on every resume; setChecked does not reach the
        // click listener, so the service is left as it is.
        wake.setChecked(prefs().getBoolean("wake", false));
        download.setVisibility(WakeWordService.hasModel(this) ? View.GONE : View.VISIBLE);
        // The listener holds this activity only between onResume and onPause; Log.add posts it to
        // the main thread, so showLog runs there.
        Log.listener = this::showLog;
        showLog();
    }

    @Override
    protected void onPause() {
        Log.listener = null;
        super.onPause();
    }

    private void showLog() {
        log.setText(Log.text());
        // Posted so the scroll runs after the new text is laid out; scrolling at once could stop
        // at the old bottom.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Turning off builds no list and goes straight to saving and stopping. Turning on, for example
     * with the microphone granted but notifications not on Android 13, leaves [POST_NOTIFICATIONS]
     * in missing, so the request is made and the method returns without saving "wake".
     */
    private void setWake(boolean on) {
        List<String> missing = new ArrayList<>();
        if (on) {
            missing.add(Manifest.permission.RECORD_AUDIO);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                missing.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            missing.removeIf(p -> checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
        }
        if (!missing.isEmpty()) {
            // La escucha arranca cuando el usuario responde.
            requestPermissions(missing.toArray(new String[0]), 1);
            return;
        }
        prefs().edit().putBoolean("wake", on).apply();
        if (on) {
            WakeWordService.start(this);
        } else {
            WakeWordService.stop(this);
        }
    }

    /**
     * The results array is not read; the microphone grant is checked again, so a refused
     * notification permission still starts listening. Only setWake(true) requests permissions, so
     * reaching here means turning on.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Sin notificaciones se puede escuchar; sin micrófono, no.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.add("❌ Sin permiso de micrófono no puedo escuchar");
            wake.setChecked(false);
            return;
        }
        prefs().edit().putBoolean("wake", true).apply();
        WakeWordService.start(this);
    }

    private void downloadModel() {
        String url = prefs().getString("model_url", MODEL_URL);
        download.setEnabled(false);
        Log.add("⬇️ Descargando el modelo de voz…");
        new Thread(() -> {
            File dir = WakeWordService.modelDir(this);
            try (ZipInputStream zip = new ZipInputStream(new URL(url).openStream())) {
                // Example: the entry "vosk-model-small-es-0.42/conf/model.conf" has its first '/'
                // at index 24, so it becomes conf/model.conf under dir. A name without '/' gets
                // indexOf -1 and is kept whole.
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    // Se quita la carpeta de arriba del zip: el modelo queda en modelDir.
                    File f = new File(dir, e.getName().substring(e.getName().indexOf('/') + 1));
                    if (e.isDirectory()) {
                        f.mkdirs();
                    } else {
                        // Needed because a zip may hold file entries without entries for their
                        // folders, as the test's archive does.
                        f.getParentFile().mkdirs();
                        Files.copy(zip, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                // Success is judged by hasModel after extraction, so an archive that unpacks but
                // lacks the model layout is reported as not a model.
                Log.add(WakeWordService.hasModel(this)
                        ? "✅ Modelo de voz listo"
                        : "❌ El archivo descargado no es un modelo de voz");
            } catch (Exception e) {
                Log.add("❌ No he podido descargar el modelo: " + e.getMessage());
            }
            // Widget changes go back to the main thread; re-enabling the button is the signal
            // MainActivityTest waits for.
            runOnUiThread(() -> {
                download.setEnabled(true);
                download.setVisibility(
                        WakeWordService.hasModel(this) ? View.GONE : View.VISIBLE);
            });
        }).start();
    }
}

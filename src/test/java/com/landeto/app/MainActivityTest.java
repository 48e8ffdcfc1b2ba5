/*
 * Robolectric tests that drive MainActivity through its package-visible widgets. They check that
 * the switch saves "wake" and starts and then stops WakeWordService, that the model download fails
 * from a missing file and succeeds from a small local zip, and that the log view picks up new
 * lines.
 */
package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchStartsAndStopsListening() {
        // Granting both beforehand leaves setWake nothing to request, so the first click saves and
        // starts at once.
        shadowOf(app).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ComponentName wws = new ComponentName(app, WakeWordService.class);
        a.wake.performClick();
        assertTrue(app.getSharedPreferences("tipi", 0).getBoolean("wake", false));
        assertEquals(wws, shadowOf(a).getNextStartedService().getComponent());
        a.wake.performClick();
        assertFalse(app.getSharedPreferences("tipi", 0).getBoolean("wake", true));
        assertEquals(wws, shadowOf(a).getNextStoppedService().getComponent());
    }

    /**
     * The URL goes into "model_url" before the click because downloadModel reads it at that
     * moment. The click disables the button synchronously, so waiting for isEnabled lasts until
     * the worker's final runOnUiThread has run.
     */
    private void download(MainActivity a, String url) throws Exception {
        app.getSharedPreferences("tipi", 0).edit().putString("model_url", url).apply();
        a.download.performClick();
        WakeWordServiceTest.waitFor(a.download::isEnabled);
    }

    @Test
    public void downloadUnpacksModelOrLogsFailure() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        download(a, "file:/no/existe.zip");
        assertTrue(Log.text().contains("No he podido descargar el modelo"));
        assertFalse(WakeWordService.hasModel(app));

        // The zip holds one file entry under a top folder and no folder entries, which exercises
        // both the prefix stripping and the parent mkdirs; the file ends up as conf/model.conf in
        // modelDir.
        File zip = new File(app.getCacheDir(), "modelo.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("vosk-model-small-es-0.42/conf/model.conf"));
            z.write("--sample-frequency=16000\n".getBytes());
        }
        download(a, zip.toURI().toString());
        assertTrue(WakeWordService.hasModel(app));
    }

    @Test
    public void logViewShowsNewLines() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Log.add("una línea nueva");
        // Log.add only posts the listener set in onResume; idling the main looper is what runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.log.getText().toString().contains("una línea nueva"));
    }
}

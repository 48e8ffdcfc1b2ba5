/*
 * Robolectric tests of WakeWordService that feed recognition results straight into its listener
 * methods instead of audio. They then check the log, the launched activity, the tone and the saved
 * "wake" flag. Each test marks the log length first so log() sees only its own lines, and tearDown
 * destroys whichever services the test built.
 */
package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class WakeWordServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<WakeWordService> service;
    private ServiceController<TipiAccessibilityService> access;
    private int mark;

    @Before
    public void setUp() {
        // Log's lines are static, so they carry over from earlier tests unless this offset skips
        // them.
        mark = Log.text().length();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (access != null) access.destroy();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round so posted
     * work runs. On timeout it returns quietly, and the caller's asserts report the failure.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String log() {
        return Log.text().substring(mark);
    }

    private WakeWordService listening(boolean showHeard) throws Exception {
        // org.vosk.Model here only needs a conf folder, so an empty one counts as a model.
        new java.io.File(WakeWordService.modelDir(app), "conf").mkdirs();
        app.getSharedPreferences("tipi", 0).edit()
                .putBoolean("wake", true).putBoolean("show_heard", showHeard).apply();
        service = Robolectric.buildService(WakeWordService.class).create().startCommand(0, 1);
        // The start may complete later, so the test waits for isRunning before asserting it.
        waitFor(WakeWordService::isRunning);
        assertTrue(WakeWordService.isRunning());
        assertTrue(log().contains("Escuchando"));
        return service.get();
    }

    @Test
    public void withoutModelSaysSoAndStops() {
        service = Robolectric.buildService(WakeWordService.class).create().startCommand(0, 1);
        assertTrue(log().contains("Falta el modelo de voz"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(WakeWordService.isRunning());
    }

    @Test
    public void wakePhraseOpensChatGptOnce() throws Exception {
        // A launcher activity registered under com.openai.chatgpt lets getLaunchIntentForPackage
        // find an intent. onServiceConnected is called by hand so that get() returns this
        // instance.
        ComponentName chat = new ComponentName("com.openai.chatgpt", "com.openai.chatgpt.Main");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, main);
        access = Robolectric.buildService(TipiAccessibilityService.class).create();
        access.get().onServiceConnected();
        WakeWordService s = listening(true);

        // Neither "hola" alone nor "[unk]" may launch anything. "hola tipi" launches ChatGPT with
        // one tone, and a later "oye tipi" final result launches nothing more.
        s.onResult("{\"text\": \"hola\"}");
        s.onResult("{\"text\": \"[unk]\"}");
        assertNull(shadowOf(s).getNextStartedActivity());
        s.onResult("{\"text\": \"hola tipi\"}");
        assertEquals(chat, shadowOf(s).getNextStartedActivity().getComponent());
        assertTrue(log().contains("He oído: hola tipi"));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        s.onFinalResult("{\"text\": \"oye tipi\"}");
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void withoutAccessibilityOnlyLogs() throws Exception {
        WakeWordService s = listening(false);
        s.onResult("{\"text\": \"hola tipi\"}");
        assertFalse(log().contains("He oído"));
        assertTrue(log().contains("Falta el permiso de accesibilidad"));
    }

    @Test
    public void stopFromNotification() throws Exception {
        WakeWordService s = listening(true);
        // Sent with flags 0 and start id 2; isRunning is checked only after destroy.
        service.withIntent(new Intent(WakeWordService.ACTION_STOP)).startCommand(0, 2);
        assertFalse(app.getSharedPreferences("tipi", 0).getBoolean("wake", true));
        assertTrue(shadowOf(s).isStoppedBySelf());
        service.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        service = null;
        assertFalse(WakeWordService.isRunning());
        assertTrue(log().contains("Ya no escucho"));
    }

    @Test
    public void errorAndTimeoutListenAgainAfter5s() throws Exception {
        WakeWordService s = listening(true);
        // Reflection reaches the private speech field and its listener, which startListening sets
        // and stop and shutdown clear.
        Field f = WakeWordService.class.getDeclaredField("speech");
        f.setAccessible(true);
        Object speech = f.get(s);
        Field l = speech.getClass().getDeclaredField("listener");
        l.setAccessible(true);
        s.onError(new Exception("sin audio"));
        s.onTimeout();
        // Cleared after both callbacks, so a non-null listener later can only come from a new
        // startListening. It is still null at 4 s and back to the service at 5 s.
        l.set(speech, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(l.get(speech));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(s, l.get(speech));
    }
}

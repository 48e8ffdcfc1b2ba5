/*
 * The accessibility service that WakeWordService asks to call: get returns it only while the
 * system has it connected, and callTipi opens the ChatGPT app as a new task.
 */
package com.landeto.app;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/** Abre ChatGPT cuando WakeWordService oye «Hola Tipi». */
public class TipiAccessibilityService extends AccessibilityService {

    private static final String CHATGPT = "com.openai.chatgpt";
    private static volatile TipiAccessibilityService instance;

    public static TipiAccessibilityService get() {
        return instance;
    }

    @Override
    protected void onServiceConnected() {
        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    public void callTipi() {
        Intent i = getPackageManager().getLaunchIntentForPackage(CHATGPT);
        if (i == null) {
            Log.add("❌ ChatGPT no está instalado");
            return;
        }
        startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}

/*
 * Runs the app's start path once and prints each screen's texts instead of asserting. The loop
 * advances the main looper 100 ms at a time and sleeps 100 ms of real time between checks, so that
 * worker threads can download. It stops when login is started or when a button that waits for the
 * user appears. Login is then built from the started intent, and its texts and server rows are
 * printed.
 */
package com.torrirel.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import java.security.Security;
import java.time.Duration;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app on this machine: its launcher activity under Robolectric, the Android host here.
 * ImportActivity checks the stand-in asset server (stubs/assets/serve), installs the Data that it
 * serves and opens LoginActivity, which starts its session on the munet stand-in. What each screen
 * shows is printed as it changes. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The device's parts: its keystore, and 4 GiB free for Data.
        Security.addProvider(new AndroidKeyStoreProvider());
        Application app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity importing = Robolectric.buildActivity(ImportActivity.class, launcher).setup().get();
        List<String> shown = null;
        Intent next = null;
        // Until the screen opens login, or waits for the user, for 10 minutes at most.
        for (int i = 0; i < 6000 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<String> texts = Screens.texts(importing);
            // A line is printed only when the list of texts changes, so a steady screen prints
            // once.
            if (!texts.equals(shown)) System.out.println("[ImportActivity] " + String.join(" | ", shown = texts));
            next = shadowOf(importing).getNextStartedActivity();
            if (texts.contains("Verificar novamente") || texts.contains("BAIXAR ATUALIZAÇÃO")) break;
            Thread.sleep(100);
        }
        // With no intent, as after a failure or a required APK update, the run ends without
        // opening login.
        if (next == null) return;
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        System.out.println("[LoginActivity] " + String.join(" | ", Screens.texts(login)));
        Spinner servers = Screens.spinner(login);
        for (int i = 0; i < servers.getCount(); i++) System.out.println("[LoginActivity] servidor: " + servers.getItemAtPosition(i));
    }
}

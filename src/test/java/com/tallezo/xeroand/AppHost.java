package com.tallezo.xeroand;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests and the start example: Android launching MainActivity with
 * an intent, the WebView engine reporting each page it loads as finished, and the wait while the
 * analysis runs on its background thread.
 */
public final class AppHost {

    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        shadowOf((WebView) controller.get().findViewById(R.id.webView)).performSuccessfulPageLoadClientCallbacks();
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    /**
     * Android pauses the single-top activity, hands it the new intent and resumes it.
     */
    public static void newIntent(ActivityController<MainActivity> controller, Intent intent) {
        controller.pause().newIntent(intent).resume();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the analysis that is running has ended: its progress dialog is gone once the
     * result is handled and the page it loaded has finished.
     */
    public static void awaitAnalysis(MainActivity activity) throws InterruptedException {
        waitUntil(() -> activity.progressDialog == null || !activity.progressDialog.isShowing());
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Writes a chat export into the app's cache folder and returns its file Uri.
     */
    public static Uri chat(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    public static String pageShown(MainActivity activity) throws Exception {
        String url = activity.webView.getUrl();
        return new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
    }
}

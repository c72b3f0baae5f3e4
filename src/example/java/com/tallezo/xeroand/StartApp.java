package com.tallezo.xeroand;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start (README): launches the app under Robolectric as Android would, MainApplication then
 * MainActivity. Given -Dchat=FILE it hands that chat export to MainActivity as "open with" does
 * (ACTION_VIEW), waits for the analysis and prints the chat name shown and the page shown, copied
 * into target/ so that a browser can open it; with no chat it prints the page shown (home).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String chat = System.getProperty("chat", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!chat.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(chat).getAbsoluteFile()));
        }
        MainActivity activity = AppHost.launch(intent).get();
        AppHost.awaitAnalysis(activity);

        AlertDialog error = activity.errorDialog;
        if (error != null && error.isShowing()) {
            System.out.println("Error shown: " + shadowOf(error).getMessage());
        }
        String url = activity.webView.getUrl();
        if (url.startsWith("file:///android_asset/")) {
            System.out.println("Page shown: " + url);
            return;
        }
        File page = new File(Uri.parse(url).getPath());
        File copy = new File("target", page.getName()).getAbsoluteFile();
        Files.copy(page.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Chat name shown: " + activity.chatNameView.getText());
        System.out.println("Page shown: " + copy);
    }
}

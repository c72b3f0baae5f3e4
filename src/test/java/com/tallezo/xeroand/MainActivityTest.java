/*
 * Robolectric tests that drive MainActivity as a user would. They launch it with view, share and
 * pick intents that carry chat exports, wait for the background analysis, and then check the page
 * the WebView shows, the menu state, the dialogs and the counters kept in MainActivity.prefs. Menu
 * items and dialog buttons are fired through select and press, and each of these calls
 * AppHost.idle afterwards so queued UI work has run before the next assertion. CHAT and PAIR are
 * the two fixture chats, and SharingAndNumbersTest reuses them along with the static helpers.
 */
package com.tallezo.xeroand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.ui.ChatStatsReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Fixture in the dd/MM/yy, HH:mm - Name: text form. The first line has no sender and one
     * message runs over two lines, so the analysis counts five messages: two from Ann, two from
     * Bob and one from Cid.
     */
    static final String CHAT = "25/03/21, 14:04 - Messages and calls are end-to-end encrypted.\n"
            + "25/03/21, 14:05 - Ann: hi there\n"
            + "25/03/21, 14:06 - Bob: hello \ud83d\ude00 see https://www.example.com/page\n"
            + "26/03/21, 09:00 - Ann: second line\ncontinues here\n"
            + "14/04/21, 20:15 - Bob: <Media omitted>\n"
            + "14/04/21, 20:16 - Cid: ok\n";
    /**
     * Second fixture, with dates in brackets and times with seconds. Its users are Bob and Dan, so
     * Bob is the only user it shares with CHAT.
     */
    static final String PAIR = "[15/05/21, 10:00:01] Bob: morning\n[16/05/21, 11:30:45] Dan: hey\n";

    static Intent view(Uri chat) {
        return new Intent(Intent.ACTION_VIEW, chat);
    }

    /**
     * Builds a multi-file share of one chat plus a subject; the shared-chats test shows that
     * subject becoming chatName.
     */
    static Intent shareMultiple(Uri chat, String subject) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(chat)))
                .putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    /**
     * Launches the activity, then waits until AppHost reports that the analysis started by the
     * intent is done.
     */
    static MainActivity analysed(Intent intent) throws Exception {
        MainActivity activity = AppHost.launch(intent).get();
        AppHost.awaitAnalysis(activity);
        return activity;
    }

    /**
     * The assertTrue fails the test when the menu does not handle the item, for example when the
     * item is disabled; the idle then lets the click's queued work run.
     */
    static void select(MainActivity activity, int item) {
        assertTrue(activity.optionsMenu.performIdentifierAction(item, 0));
        AppHost.idle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    @Test
    public void launchShowsHomeStoresTheInstallTimeAndDeletesFilesOlderThanSixHours() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File old = new File(files, "ChatStats_old.html");
        File recent = new File(files, "ChatStats_recent.html");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // 7 h is 25,200,000 ms back, past the six-hour cutoff, while the 5 h file (18,000,000 ms)
        // is inside it, so launch removes only old.
        old.setLastModified(System.currentTimeMillis() - 7 * 3600 * 1000L);
        recent.setLastModified(System.currentTimeMillis() - 5 * 3600 * 1000L);

        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertEquals("file:///android_asset/home.html", activity.webView.getUrl());
        // Any positive value passes, since only the fact that an install time was stored is
        // checked.
        assertTrue(MainActivity.prefs.getLong("fechaInstalacion", 0) > 0);
        assertFalse(old.exists());
        assertTrue(recent.exists());
        // With no chat loaded, the view-chat item is disabled.
        assertFalse(activity.optionsMenu.findItem(R.id.menuVerChat).isEnabled());
    }

    @Test
    public void theEntranceActivityIsDeclaredAndStarts() throws Exception {
        ComponentName entrance = new ComponentName(RuntimeEnvironment.getApplication(), EntranceHomeActivity.class);
        // getActivityInfo throws NameNotFoundException when the manifest does not declare the
        // activity, so this call on its own checks the declaration.
        RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(entrance, 0);
        assertFalse(Robolectric.buildActivity(EntranceHomeActivity.class).setup().get().isFinishing());
    }

    @Test
    public void anOpenedChatShowsItsStatisticsPage() throws Exception {
        MainActivity activity = analysed(view(AppHost.chat("Team.txt", CHAT)));

        String files = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        // The statistics page is written to a ChatStats_ file in the app's files folder and loaded
        // from there. These are the files that launch deletes once they are older than six hours.
        assertTrue(activity.webView.getUrl().startsWith("file:///" + files + "/ChatStats_"));
        assertEquals(View.VISIBLE, activity.chatNameView.getVisibility());
        assertTrue(activity.chatNameView.getText().toString().endsWith("Team.txt"));
        assertTrue(activity.optionsMenu.findItem(R.id.menuCompartir).isEnabled());
        assertTrue(activity.optionsMenu.findItem(R.id.menuVerChat).isEnabled());
        String page = AppHost.pageShown(activity);
        // 5 is CHAT's message count: the system line and the continued line add no messages.
        assertTrue(page.contains("Messages <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>5</span>"));
        assertTrue(page.contains("2 : Ann") && page.contains("2 : Bob") && page.contains("1 : Cid"));
        // One analysis in this test gives a counter of 1.
        assertEquals(1, MainActivity.prefs.getLong("contadorEstadisticas", 0));
    }

    @Test
    public void sharedChatsKeepTheUsersTheyHaveInCommon() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch(shareMultiple(AppHost.chat("a.txt", CHAT), "Team"));
        MainActivity activity = controller.get();
        AppHost.awaitAnalysis(activity);
        assertEquals("Team", activity.chatName);
        // After the first share, usuariosComunes holds all three users of CHAT.
        assertEquals(new HashSet<>(Arrays.asList("Ann", "Bob", "Cid")), MainActivity.prefs.getStringSet("usuariosComunes", null));

        AppHost.newIntent(controller, shareMultiple(AppHost.chat("b.txt", PAIR), "Pair"));
        AppHost.awaitAnalysis(activity);
        assertEquals("Pair", activity.chatName);
        // PAIR's users are Bob and Dan, so intersecting them with Ann, Bob and Cid leaves only
        // Bob.
        assertEquals(new HashSet<>(Arrays.asList("Bob")), MainActivity.prefs.getStringSet("usuariosComunes", null));

        // A single ACTION_SEND share carries no subject, so chatName comes from the file's name.
        AppHost.newIntent(controller, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, AppHost.chat("c.txt", CHAT)));
        AppHost.awaitAnalysis(activity);
        assertTrue(activity.chatName.endsWith("c.txt"));
        // The set is not rebuilt from c.txt's three users; Bob stays the only common user.
        assertEquals(new HashSet<>(Arrays.asList("Bob")), MainActivity.prefs.getStringSet("usuariosComunes", null));
        // Three analyses ran in this test: a, b and c.
        assertEquals(3, MainActivity.prefs.getLong("contadorEstadisticas", 0));
    }

    @Test
    public void aTextFilePickedFromTheMenuIsAnalysedUnderItsName() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        select(activity, R.id.menuTXT);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picker result is delivered back through the same intent and request code that the
        // activity started it with.
        assertEquals(1337, picker.requestCode);

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(AppHost.chat("Team chat.txt", CHAT)));
        AppHost.awaitAnalysis(activity);

        // The .txt extension is dropped from the picked file's name.
        assertEquals("Team chat", activity.chatName);
        assertTrue(AppHost.pageShown(activity).contains("2 : Ann"));
    }

    @Test
    public void aFileThatIsNotAChatEndsInTheErrorDialogWhoseButtonSendsAnEmail() throws Exception {
        MainActivity activity = analysed(view(AppHost.chat("notes.txt", "hello world\nno dates here\n")));

        assertTrue(activity.errorDialog.isShowing());
        // A file with no dated lines is rejected, and the error dialog is left showing.
        assertTrue(shadowOf(activity.errorDialog).getMessage().toString().startsWith("The selected file does not have the expected format"));
        press(activity.errorDialog, DialogInterface.BUTTON_NEUTRAL);

        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(". The selected chat does not have the expected format"));
        // The report quotes the file's first lines with each letter masked as x and the spaces
        // kept, so hello world becomes xxxxx xxxxx.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("-----------------------\nTXT 1: xxxxx xxxxx\n2: xx xxxxx xxxx"));
        assertFalse(activity.errorDialog.isShowing());
        // After the error report is sent, the status is -100.
        assertEquals(-100, activity.analysisStatus);
    }

    @Test
    public void cancelStopsTheAnalysisAndFallsBackToTheChatBefore() throws Exception {
        Uri first = AppHost.chat("first.txt", CHAT);
        ActivityController<MainActivity> controller = AppHost.launch(view(first));
        MainActivity activity = controller.get();
        AppHost.awaitAnalysis(activity);
        ChatStatsReport before = activity.report;

        // The second chat's content arrives through a pipe, so that Cancel comes while it is read.
        Uri second = AppHost.chat("second.txt", "");
        PipedOutputStream chat = new PipedOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(second, new PipedInputStream(chat));
        // The pipe's default 1024-byte buffer holds all of CHAT, so this write returns at once
        // instead of blocking the test thread before any reader exists.
        chat.write(CHAT.getBytes(StandardCharsets.UTF_8));
        AppHost.newIntent(controller, view(second));
        // A new report with counted lines means that reading of the second chat has begun. The
        // open pipe then keeps that reading waiting for more data.
        AppHost.waitUntil(() -> activity.report != before && activity.report.lineCount > 0);
        // Cancel is pressed while the reader is still waiting on the pipe.
        press(activity.progressDialog, DialogInterface.BUTTON_NEGATIVE);
        chat.write("15/04/21, 10:00 - Ann: more\n".getBytes(StandardCharsets.UTF_8));
        // Closing the pipe gives the reader end of stream, so the cancelled reading can end.
        chat.close();
        AppHost.waitUntil(() -> "Analysis cancelled".equals(ShadowToast.getTextOfLatestToast()));

        // The cancelled chat is dropped, and both URIs point back to the first chat.
        assertEquals(first, activity.currentUri);
        assertEquals(first, activity.chatUri);
        assertEquals(activity.chatName, activity.currentFileName);
    }

    /**
     * DatePickerDialog months are zero-based, so callers pass 2 for March. Each accepted picker
     * leads on to the next dialog: date, time, date, time, then the user list.
     */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aDateRangeAndOneUserGiveANewPage() throws Exception {
        MainActivity activity = analysed(view(AppHost.chat("Team.txt", CHAT)));
        String whole = activity.webView.getUrl();

        select(activity, R.id.menuAnalizar);
        // The range runs from 25 March 00:00 to 26 March 23:59. It covers Ann's and Bob's messages
        // of the 25th and Ann's message of the 26th.
        pickDate(2021, 2, 25);
        pickTime(0, 0);
        pickDate(2021, 2, 26);
        pickTime(23, 59);
        AlertDialog users = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the user list selects Ann, as the page checks below show.
        shadowOf(users).clickOnItem(1);
        press(users, DialogInterface.BUTTON_POSITIVE);
        AppHost.awaitAnalysis(activity);

        assertNotEquals(whole, activity.webView.getUrl());
        String page = AppHost.pageShown(activity);
        assertTrue(page.contains("<br/>User: Ann"));
        // Ann has two messages in the range, 14:05 on the 25th and 09:00 on the 26th. Bob's 14:06
        // message is left out by the user choice.
        assertTrue(page.contains("<span class='dato'>2</span>"));
        assertTrue(page.contains("2 : Ann") && !page.contains(": Bob"));
    }

    @Test
    public void aRangeEndingBeforeItsStartOrStartingAfterNowIsRefused() throws Exception {
        MainActivity activity = analysed(view(AppHost.chat("Team.txt", CHAT)));

        select(activity, R.id.menuAnalizar);
        pickDate(2021, 2, 26);
        pickTime(12, 0);
        pickDate(2021, 2, 26);
        // The end, 11:00, falls before the start, 12:00, on the same day.
        pickTime(11, 0);
        assertEquals("The date is not valid", ShadowToast.getTextOfLatestToast());
        // The end-time picker is shown again so that a new time can be picked.
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);

        ShadowToast.reset();
        // The bound is the moment the menu opens; in the day's last minute no later one exists.
        while (java.time.LocalTime.now().isAfter(java.time.LocalTime.of(23, 58, 59))) {
            Thread.sleep(1000);
        }
        select(activity, R.id.menuAnalizar);
        DatePickerDialog today = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date picker is accepted as it opens, on today's date. A time of 23:59 today then
        // lies after the bound.
        press(today, DialogInterface.BUTTON_POSITIVE);
        pickTime(23, 59);
        assertEquals("The date is not valid", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
    }

    /**
     * The WebView engine's part: it keeps the history and reports the page it goes back to.
     */
    static void back(MainActivity activity) {
        activity.onBackPressed();
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, activity.webView.getUrl());
    }

    @Test
    public void backWalksTheHistoryRestoringEachChatAndDroppingOnesThatAreGone() throws Exception {
        Uri first = AppHost.chat("first.txt", CHAT);
        ActivityController<MainActivity> controller = AppHost.launch(view(first));
        MainActivity activity = controller.get();
        ShadowWebView engine = shadowOf(activity.webView);
        AppHost.awaitAnalysis(activity);
        String firstPage = activity.webView.getUrl();
        // The history is pushed by hand as the engine would hold it: home first, then the first
        // chat's page.
        engine.pushEntryToHistory("file:///android_asset/home.html");
        engine.pushEntryToHistory(firstPage);
        AppHost.newIntent(controller, view(AppHost.chat("second.txt", PAIR)));
        AppHost.awaitAnalysis(activity);
        engine.pushEntryToHistory(activity.webView.getUrl());
        assertTrue(activity.chatName.endsWith("second.txt"));

        back(activity);
        assertEquals(firstPage, activity.webView.getUrl());
        assertEquals(first, activity.chatUri);
        assertEquals(activity.chatName, activity.chatNameView.getText().toString());
        // 5 is CHAT's message count, so the first chat's figures are restored, not PAIR's.
        assertEquals(5, activity.messageCount);

        AppHost.newIntent(controller, view(AppHost.chat("third.txt", PAIR)));
        AppHost.awaitAnalysis(activity);
        engine.pushEntryToHistory(activity.webView.getUrl());
        // first is a file URI, so deleting its path makes that chat gone by the time back reaches
        // it.
        assertTrue(new File(first.getPath()).delete());
        back(activity);
        // With the first chat's file gone, back lands on home and two entries remain in
        // chatHistory.
        assertEquals(2, activity.chatHistory.size());
        assertEquals("file:///android_asset/home.html", activity.webView.getUrl());
        // Home's page finish is also reported by hand, and after it chatUri is null.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, activity.webView.getUrl());
        assertEquals(null, activity.chatUri);

        back(activity);
        // With nothing left to go back to, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeClearsTheChatOtherPagesGiveWayToHomeAndWebLinksOpenOutside() throws Exception {
        MainActivity activity = analysed(view(AppHost.chat("Team.txt", CHAT)));

        select(activity, R.id.menuInicio);
        assertEquals("file:///android_asset/home.html", activity.webView.getUrl());
        assertEquals("", activity.chatName);
        assertEquals(null, activity.chatStatsFile);
        assertEquals(View.GONE, activity.chatNameView.getVisibility());
        assertFalse(activity.optionsMenu.findItem(R.id.menuCompartir).isEnabled());
        assertFalse(activity.optionsMenu.findItem(R.id.menuFiltrarMensajes).isEnabled());

        // Loading any other asset page is turned back to home.
        activity.webView.loadUrl("file:///android_asset/other.html");
        AppHost.idle();
        assertEquals("file:///android_asset/home.html", activity.webView.getUrl());

        // true means the WebView does not load the web link itself; a VIEW intent for it is
        // started instead.
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://example.com/faq"));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/faq", link.getDataString());
        // false lets the WebView load local asset pages itself.
        assertFalse(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "file:///android_asset/home.html"));
    }

    @Test
    public void theRateItemShowsAfterLargerAnalysesUntilItIsTapped() throws Exception {
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 101; i++) {
            // 101 messages from Ann, on day 13 + i % 15 (13 to 27 March) at minute i % 60. For
            // example, i = 16 gives 14/03/21, 10:16.
            big.append(String.format("%02d/03/21, 10:%02d - Ann: message %d\n", 13 + i % 15, i % 60, i));
        }
        Uri chat = AppHost.chat("big.txt", big.toString());
        ActivityController<MainActivity> controller = AppHost.launch(view(chat));
        MainActivity activity = controller.get();
        AppHost.awaitAnalysis(activity);
        // Over the two analyses of this chat, analysisStatus goes to 1 and then to 2, and the rate
        // item stays hidden after the first.
        assertEquals(1, activity.analysisStatus);
        assertFalse(activity.rateItem.isVisible());

        AppHost.newIntent(controller, view(chat));
        AppHost.awaitAnalysis(activity);
        assertEquals(2, activity.analysisStatus);
        assertTrue(activity.rateItem.isVisible());

        select(activity, R.id.menuValoraApp);
        assertEquals("https://play.google.com/store/apps/dev?id=com.tallezo.xeroand", shadowOf(activity).getNextStartedActivity().getDataString());
        // Tapping rate opens the store page and sets the status to -100.
        assertEquals(-100, activity.analysisStatus);
    }
}

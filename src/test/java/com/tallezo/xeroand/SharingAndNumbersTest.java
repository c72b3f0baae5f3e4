/*
 * Robolectric tests for the menu actions outside chat analysis. They cover sharing the statistics
 * page and a screenshot through the app's FileProvider, opening the messaging app or a chat by a
 * typed, selected, picked or hinted phone number, support email, help links and the version
 * dialog. Each test launches MainActivity through AppHost and fires menu items with
 * MainActivityTest's select. It then checks the intent the activity starts, the latest dialog or
 * toast, or the clipboard. Phone numbers end up in international form, with the dial code taken
 * from the SIM country set before launch, or from the locale when no SIM country is set.
 */
package com.tallezo.xeroand;

import static com.tallezo.xeroand.MainActivityTest.press;
import static com.tallezo.xeroand.MainActivityTest.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.credentials.Credential;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharingAndNumbersTest {

    /**
     * The store page that opens when the messaging app is missing, which is also shared as the
     * app's link.
     */
    static final String STORE = "https://play.google.com/store/apps/dev?id=com.tallezo.xeroand";

    /**
     * Each test is a new app process with its own files folder, while FileProvider keeps the
     * folders it serves in a static cache.
     */
    @Before
    public void newProcess() throws Exception {
        // The field is private, so it is reached by reflection and made accessible before its map
        // is cleared.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static MainActivity home() {
        return AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    /**
     * The SIM country is set on the shadow TelephonyManager before the launch that follows.
     */
    static MainActivity homeWithSim(String country) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
        return home();
    }

    static Intent started(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Unwraps a chooser: it fails unless the started intent is ACTION_CHOOSER, then returns the
     * intent the chooser offers.
     */
    static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Registers a launcher activity for the messaging app's package so that the package manager
     * resolves its launch intent. Until this is called, the app counts as not installed.
     */
    static void installMessagingApp() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName main = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        shadowOf(packages).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packages).addIntentFilterForActivity(main, launcher);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static EditText numberBox() {
        return latestDialog().findViewById(R.id.inputText);
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * A chat link is a VIEW intent bound to the messaging app, whose data is the send link ending
     * in the digits with no plus sign.
     */
    static void assertOpensChat(MainActivity activity, String number) {
        Intent chat = started(activity);
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("https://api.whatsapp.com/send?phone=" + number, chat.getDataString());
    }

    @Test
    public void theStatisticsPageIsSharedThroughTheAppsFileProvider() throws Exception {
        MainActivity empty = home();
        // The share item is disabled while no chat is loaded. Calling onOptionsItemSelected
        // directly still starts nothing.
        assertFalse(empty.optionsMenu.performIdentifierAction(R.id.menuCompartir, 0));
        empty.onOptionsItemSelected(new RoboMenuItem(R.id.menuCompartir));
        assertNull(started(empty));

        MainActivity activity = MainActivityTest.analysed(MainActivityTest.view(AppHost.chat("Team.txt", MainActivityTest.CHAT)));
        select(activity, R.id.menuCompartir);
        Intent send = shared(started(activity));
        assertEquals("text/html", send.getType());
        Uri page = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is built from the provider authority, the files root and the page's file name.
        assertEquals("content://com.tallezo.xeroand.fileprovider/files/" + activity.chatStatsFile.getName(), page.toString());
        // Reading through the content resolver and comparing with the file's bytes shows that the
        // provider serves that very file.
        try (InputStream in = activity.getContentResolver().openInputStream(page)) {
            assertArrayEquals(Files.readAllBytes(activity.chatStatsFile.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void aScreenshotIsSharedAsAJpegOrAToastSaysThereIsNone() throws Exception {
        MainActivity activity = MainActivityTest.analysed(MainActivityTest.view(AppHost.chat("Team.txt", MainActivityTest.CHAT)));
        select(activity, R.id.menuCapturaPantalla);
        Intent send = shared(started(activity));
        assertEquals("image/*", send.getType());
        assertEquals("content://com.tallezo.xeroand.fileprovider/files/ChatStats_ScreenShot.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // A non-empty JPEG is left in the files folder under a fixed name.
        assertTrue(new File(activity.getFilesDir(), "ChatStats_ScreenShot.jpg").length() > 0);

        // This activity is created but never started or shown, so the toast appears and no intent
        // is started.
        MainActivity hidden = Robolectric.buildActivity(MainActivity.class).create().get();
        hidden.onOptionsItemSelected(new RoboMenuItem(R.id.menuCapturaPantalla));
        assertEquals("No screenshot can be taken now", ShadowToast.getTextOfLatestToast());
        assertNull(started(hidden));
    }

    @Test
    public void theMessagingAppOpensWhenInstalledElseItsStorePage() throws Exception {
        MainActivity activity = home();
        select(activity, R.id.menuWhatsApp);
        assertEquals("WhatsApp is not installed", ShadowToast.getTextOfLatestToast());
        assertEquals(STORE, started(activity).getDataString());

        installMessagingApp();
        select(activity, R.id.menuWhatsApp);
        Intent launch = started(activity);
        assertEquals("com.whatsapp", launch.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
    }

    @Test
    public void aTypedNumberOpensItsChatAnd1977OpensTheDiagnostics() throws Exception {
        MainActivity activity = homeWithSim("es");
        select(activity, R.id.menuAbrirChatNumero);
        // After the first positive press, the latest dialog's box holds 34, the dial code for the
        // es SIM.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("34", numberBox().getText().toString());
        numberBox().setText("34600112233");
        // A full number still fails while the messaging app is missing, and the store page opens
        // instead.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("WhatsApp is not installed", ShadowToast.getTextOfLatestToast());
        assertEquals(STORE, started(activity).getDataString());

        installMessagingApp();
        activity.askForNumber();
        numberBox().setText("34600112233");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertOpensChat(activity, "34600112233");

        activity.askForNumber();
        // 1977 is not treated as a number: it opens a diagnostics dialog and starts no activity.
        numberBox().setText("1977");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog diagnostics = latestDialog();
        String text = shadowOf(diagnostics).getMessage().toString();
        assertTrue(text.contains(" -> Install Time\n") && text.contains("\nBest Patterns\n"));
        assertNull(started(activity));
        press(diagnostics, DialogInterface.BUTTON_NEUTRAL);
        // The neutral button copies the diagnostics text unchanged.
        assertEquals(text, clipboard());
    }

    @Test
    public void theNumberDialogTakesTheLocalesDialCodeWithoutASim() {
        MainActivity activity = home();
        activity.askForNumber();
        // No SIM country is set, so the dial code comes from the locale, and the test's default
        // locale gives 1.
        assertEquals("1", numberBox().getText().toString());
    }

    @Test
    public void aNumberSelectedInAnotherAppPrefillsTheNumberDialog() {
        Intent selected = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        homeWithSim("es");
        // Each ACTION_PROCESS_TEXT launch opens the number dialog prefilled from the selected
        // text. Here 600 11 22 33 keeps its digits, 600112233, and gains 34 in front.
        AppHost.launch(new Intent(selected).putExtra(Intent.EXTRA_PROCESS_TEXT, "600 11 22 33"));
        assertEquals("34600112233", numberBox().getText().toString());
        AppHost.launch(new Intent(selected).putExtra(Intent.EXTRA_PROCESS_TEXT, "+34 600-112-233"));
        // The plus sign and dashes are dropped, and the digits already start with 34, so no second
        // 34 is added.
        assertEquals("34600112233", numberBox().getText().toString());
        AppHost.launch(new Intent(selected).putExtra(Intent.EXTRA_PROCESS_TEXT, "tel. 1234567890123456789"));
        // The 19 digits are cut down: the result is 34 plus the first 15 digits, 17 characters in
        // all.
        assertEquals("34123456789012345", numberBox().getText().toString());
    }

    static void pickContact(MainActivity activity, String number) {
        select(activity, R.id.menuAbrirChatContacto);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.intent.getData());
        // The URI ends in the number's hash, so each picked number gets its own row URI.
        Uri contact = Uri.parse("content://com.android.contacts/data/" + Math.abs(number.hashCode()));
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER));
        row.setResults(new Object[][]{{number}});
        // A query on that URI answers with one row that holds the number in the NUMBER column.
        shadowOf(activity.getContentResolver()).setCursor(contact, row);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
    }

    @Test
    public void aContactsNumberOpensItsChatInInternationalForm() throws Exception {
        installMessagingApp();
        MainActivity activity = homeWithSim("es");
        // The spaces, dash and plus sign are dropped, giving 34600112233.
        pickContact(activity, "+34 600-112233");
        assertOpensChat(activity, "34600112233");
        // The 00 international prefix gives way to the bare 34.
        pickContact(activity, "0034600112233");
        assertOpensChat(activity, "34600112233");
        // This number has no country code, so the SIM's 34 is added.
        pickContact(activity, "600 11 22 33");
        assertOpensChat(activity, "34600112233");
        // This number already starts with 34, so 34 is kept only once.
        pickContact(activity, "34 600 11 22 33");
        assertOpensChat(activity, "34600112233");
    }

    @Test
    public void myOwnChatAsksForAHintAndFallsBackToTheNumberDialog() throws Exception {
        installMessagingApp();
        MainActivity activity = homeWithSim("es");
        select(activity, R.id.menuAbrirMiChat);
        // Confirming the first dialog sends a phone-number hint request with request code 1977.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentSenderRequest hint = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1977, hint.requestCode);

        // The hint result carries a Credential whose id is the number, under the extra key the
        // credentials API uses.
        activity.onActivityResult(1977, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.credentials.Credential", new Credential.Builder("34600998877").build()));
        assertOpensChat(activity, "34600998877");

        // A cancelled hint falls back to the number dialog, titled for this action and prefilled
        // with 34.
        activity.onActivityResult(1977, Activity.RESULT_CANCELED, null);
        assertEquals("My own chat", shadowOf(latestDialog()).getTitle().toString());
        assertEquals("34", numberBox().getText().toString());
        numberBox().setText("34600998877");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertOpensChat(activity, "34600998877");
    }

    @Test
    public void supportEmailGoesToTheMailAppElseAChooserElseAToast() throws Exception {
        MainActivity activity = home();
        select(activity, R.id.menuEmail);
        Intent email = started(activity);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // By default, the email is bound to one fixed mail app package.
        assertEquals("com.google.android.gm", email.getPackage());
        assertArrayEquals(new String[]{"support@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body starts with the same separator line as the version footer.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n-----------------------\n"));

        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // Since the fixed mail app is not installed, the email falls back to a chooser, which is
        // registered here so that it resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PackageManager packages = activity.getPackageManager();
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(packages).addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packages).addIntentFilterForActivity(chooser, choose);
        select(activity, R.id.menuEmail);
        Intent offered = shared(started(activity));
        // The offered email has no package, so any mail app may take it.
        assertNull(offered.getPackage());

        // With no chooser either, the activity falls back to a toast.
        shadowOf(packages).removeActivity(chooser);
        select(activity, R.id.menuEmail);
        assertEquals("There is no mail app installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateShareTheAppHelpVideoAndInfo() throws Exception {
        MainActivity activity = home();
        Intent share = shared(startedAfter(activity, R.id.menuCompartirApp));
        assertEquals(STORE, share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("https://www.youtube.com/watch?v=16pQaKA0CNs", startedAfter(activity, R.id.menuYoutube).getDataString());
        // The language field picks the video: iw and es each lead to their own link.
        activity.language = "iw";
        ((MainActivity.JavascriptBridge) shadowOf(activity.webView).getJavascriptInterface("Android")).openDemo();
        assertEquals("https://www.youtube.com/watch?v=Gr-DhSPuHO0", started(activity).getDataString());
        activity.language = "es";
        assertEquals("https://www.youtube.com/watch?v=Y5Hsu0ABqp0", startedAfter(activity, R.id.menuYoutube).getDataString());

        select(activity, R.id.menuInfo);
        assertEquals("file:///android_asset/ChatStats_info.html", activity.webView.getUrl());
    }

    static Intent startedAfter(MainActivity activity, int item) {
        select(activity, item);
        return started(activity);
    }

    @Test
    public void theVersionDialogShowsTheFooterAndCopiesIt() {
        MainActivity activity = home();
        select(activity, R.id.menuVersion);
        AlertDialog version = latestDialog();
        assertEquals("Version", shadowOf(version).getTitle().toString());
        TextView message = version.findViewById(android.R.id.message);
        // The footer text is selectable, so it can also be copied by hand.
        assertTrue(message.isTextSelectable());
        assertTrue(message.getText().toString().startsWith("\n-----------------------\n"));
        press(version, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(message.getText().toString(), clipboard());
        // Copying through the neutral button leaves the dialog open.
        assertTrue(version.isShowing());
    }
}

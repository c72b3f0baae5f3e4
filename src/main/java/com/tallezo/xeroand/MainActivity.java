/*
 * Runs the app's main screen: a WebView that shows either a bundled home page or a generated HTML
 * statistics page for a chat text export, with an options menu around it. An export arrives
 * through a share, view or open-document intent. onResume or onActivityResult wraps it in an
 * AnalysisRequest, and AnalysisTask builds the page off the main thread, appends the result map to
 * chatHistory and loads the page. Each time a page finishes loading or the screen resumes,
 * syncWithPage copies the matching history entry back into the chat fields, which the share,
 * re-analyze, view, search and filter menu actions read. Other menu actions open a chat for a
 * typed, picked or hinted phone number, share a screenshot, or show version and date-format
 * diagnostics.
 */
package com.tallezo.xeroand;

import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.icu.text.DateTimePatternGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.internal.view.SupportMenu;

import app.text.HtmlTagBuilder;
import app.ui.ChatFormatDialogClickListener;
import app.ui.ChatStatsReport;
import app.ui.CopyVersionClickListener;
import app.ui.CopyVersionClickListenerB;
import app.ui.DateTimePickerListener;
import app.ui.NoOpDialogClickListener1;
import app.ui.NoOpDialogClickListener2;
import app.ui.NoOpDialogClickListener3;
import app.ui.NoOpDialogClickListener4;
import app.ui.NoOpDialogClickListener5;
import app.ui.NoOpDialogClickListener6;
import app.util.text.ShareTextUtils;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.auth.api.credentials.HintRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so the static showDiagnostics can read it. It is assigned in onCreate before any
     * analysis can run, and holds the install time, the count of analysed chats and the set of
     * common user names.
     */
    public static SharedPreferences prefs;

    /**
     * Holds the current chat's name; syncWithPage clears and hides it first and shows it again
     * only when a chat page matches a history entry.
     */
    public TextView chatNameView;

    /**
     * Always the report of the latest analysis run; both the spinner's Cancel button and every
     * options-menu selection raise its cancelled flag.
     */
    public ChatStatsReport report;

    /**
     * currentUri, currentFileName and fromShare describe the incoming file; onResume resets them
     * for each intent it handles, and onPostExecute overwrites the first two with chatUri and
     * chatName in every branch.
     */
    public Uri currentUri = null;
    public String currentFileName = "";
    /**
     * True only for a multiple-file share; it gates the common-user bookkeeping in onPostExecute.
     */
    public boolean fromShare = false;

    /**
     * These chat fields describe the chat page now shown: filled from a result map by
     * onPostExecute or syncWithPage, and cleared when the home page loads; menu actions test
     * chatUri for null before using the rest.
     */
    public String chatName = "";
    public Uri chatUri = null;
    public File chatStatsFile = null;
    /**
     * Participant names from the result's "usuarios" entry; when null or empty, the by-user mode
     * is left out of chooseSearchMode.
     */
    public String[] users = null;
    public int messageCount = 0;
    public Date firstMessageDate = null;
    public Date lastMessageDate = null;
    /**
     * Set to -100 after a cancel, an error or a tap on the rating item; syncWithPage shows the
     * rating item only when the value is above 2, or above 1 when the language is not "es".
     */
    public int analysisStatus = 0;

    /**
     * One result map per successful analysis, in completion order; each map's "random" string is
     * looked for in the WebView URL, and an entry is dropped once its chat Uri can no longer be
     * opened.
     */
    public List<HashMap<String,Object>> chatHistory = new ArrayList<>();

    /**
     * These menu fields are assigned only in onCreateOptionsMenu, so they stay null until the menu
     * exists; code checks optionsMenu for null before touching rateItem.
     */
    public MenuItem homeItem;
    public MenuItem whatsAppItem;
    public MenuItem txtItem;
    public MenuItem shareItem;
    public MenuItem analyzeItem;
    public MenuItem viewChatItem;
    public MenuItem searchItem;
    public MenuItem filterItem;
    public MenuItem rateItem;
    public MenuItem moreItem;

    public Menu optionsMenu;

    /**
     * Replaced by a new spinner in each onPreExecute. It is dismissed on cancel or error, when a
     * non-home page finishes loading, and in onDestroy.
     */
    public ProgressDialog progressDialog;
    /**
     * The last analysis error dialog; onResume dismisses it before handling a new intent.
     */
    public AlertDialog errorDialog;


    /**
     * Placeholder values until onCreate reads the device language and SIM country; simCountry
     * picks the dial code prefilled in the phone-number dialogs.
     */
    public String language = "xx";
    public String simCountry = "XX";
    /**
     * Text received through ACTION_PROCESS_TEXT; askForNumber uses it once as the prefill and then
     * empties it.
     */
    public String pendingNumber = "";

    /**
     * Short date in the device locale, used to turn the day picked in the date search into the
     * search text.
     */
    public SimpleDateFormat localDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    public SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public int selectedIndex = 0;
    /**
     * Index chosen in the mode list; it is reset to 0 each time the list opens, to match the item
     * shown as preselected.
     */
    public int searchModeIndex = 0;
    /**
     * Index chosen in the user list, reset to 0 before the list opens for the same reason.
     */
    public int selectedUserIndex = 0;

    /**
     * Six hours before onCreate; set only when this activity is the task root, and used to age out
     * old files.
     */
    public Date cutoffDate;

    /**
     * Shows both the home page and the statistics pages, and its current URL drives syncWithPage.
     */
    public WebView webView;

    public class JavascriptBridge {

        /**
         * The context argument is not kept.
         */
        public JavascriptBridge(Context c) {
        }

        @JavascriptInterface
        public void openDemo() {
            openVideo();
        }

    }

    /**
     * Runs one analysis: onPreExecute, on the main thread, creates the report and the spinner;
     * doInBackground calls generateStats with the first request only; onPostExecute, back on the
     * main thread, branches on the prefix of the "status" entry.
     */
    public class AnalysisTask extends AsyncTask<AnalysisRequest, Integer, Object> {

        /**
         * This run's report. The activity's report field points at the latest run's.
         */
        public ChatStatsReport runReport;

        @Override
        public HashMap<String, Object> doInBackground(final AnalysisRequest... requests) {
            // Starts empty so that a failure still returns a map; in that case the map holds only
            // "status".
            HashMap<String, Object> map = new HashMap<>();
            try {
                map = runReport.generateStats(MainActivity.this, requests[0].uri, requests[0].fileName, requests[0].fromDate, requests[0].toDate, requests[0].filterText);
            } catch(Exception e){
                e.printStackTrace();
                // The full stack trace is turned into text and passed to
                // ShareTextUtils.buildShareMessage, so the error dialog can show it.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String sStackTrace = sw.toString();
                // The "ERROR. " prefix is what onPostExecute tests for, and it removes the prefix
                // again before showing the message.
                map.put("status", "ERROR. " + ShareTextUtils.buildShareMessage(MainActivity.this, sStackTrace));
            }
            return map;
        }

        @Override
        public void onPreExecute() {
            // A new report is created for every run before its Cancel button shows, so the cancel
            // flag always applies to the latest analysis, even while it waits for an earlier one.
            report = runReport = new ChatStatsReport();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getResources().getString(R.string.analizando) + " " + currentFileName);
            progressDialog.setMessage(getResources().getString(R.string.por_favor_espera_un_momento));
            // Cancel only raises the flag on the latest report and hides the spinner; the task
            // still finishes and onPostExecute still runs with whatever status generateStats
            // returns.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(report != null){
                        report.cancelled = true;
                    }
                    dialog.dismiss();
                }
            });
            // Back presses and outside taps cannot close the spinner, so only the Cancel button or
            // code can end it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        public void onPostExecute(Object result) {
            // The result is expected to carry a "status" string; a "CANCELADO" prefix, an "ERROR"
            // prefix or anything else selects one of three branches.
            final HashMap<String, Object> map = (HashMap<String, Object>) result;
            final String statusString = (String) map.get("status");

            if (statusString.startsWith("CANCELADO")) {
                // rateItem is null until the menu is built, hence the test on optionsMenu.
                if (optionsMenu != null) {
                    rateItem.setVisible(false);
                }
                // A negative status keeps the rating item hidden in later syncWithPage calls.
                analysisStatus = -100;
                dismissProgress(MainActivity.this);
                Toast.makeText(MainActivity.this, getResources().getString(R.string.analisis_cancelado), Toast.LENGTH_LONG).show();
            } else
            if (statusString.startsWith("ERROR")) {
                if (optionsMenu != null) {
                    rateItem.setVisible(false);
                }
                analysisStatus = -100;
                dismissProgress(MainActivity.this);
                // The title is the name of the file that failed, and the message is the status
                // text without its "ERROR. " prefix.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle(currentFileName);
                builder.setMessage(statusString.replace("ERROR. ", ""));
                builder.setPositiveButton(getResources().getString(R.string.ok), new NoOpDialogClickListener1(MainActivity.this));
                builder.setNeutralButton(getResources().getString(R.string.enviar_email), new NoOpDialogClickListener2(MainActivity.this));
                errorDialog = builder.create();
                errorDialog.show();
                // Replacing the neutral button's click listener after show(), when the button
                // exists, means NoOpDialogClickListener2 is no longer called, and the dialog stays
                // open unless ChatFormatDialogClickListener closes it.
                errorDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ChatFormatDialogClickListener(MainActivity.this, statusString));
            }
            else{
                // Copies the result map into the chat fields under the same keys that syncWithPage
                // reads back later.
                chatName = (String) map.get("chatName");
                chatUri = (Uri) map.get("uri");
                chatStatsFile = (File) map.get("chatStatsFile");
                users = (String[]) map.get("usuarios");
                firstMessageDate = (Date) map.get("firstMensaje");
                lastMessageDate = (Date) map.get("lastMensaje");
                messageCount = (int) map.get("numMensajes");

                // Each successful result is kept so that syncWithPage(WebView) can restore this
                // chat's fields when the user navigates back to its page.
                chatHistory.add(map);
                // The spinner stays up while this page loads; onPageFinished dismisses it because
                // the URL is not the home page.
                final String urlString = "file:///" + chatStatsFile.getAbsolutePath();
                webView.loadUrl(urlString);
                // Only results with at least one message count toward "contadorEstadisticas" and
                // the common-user set.
                if (messageCount > 0) {
                    long contadorEstadisticas = prefs.getLong("contadorEstadisticas", 0);
                    prefs.edit().putLong("contadorEstadisticas", contadorEstadisticas + 1).apply();
                    if (fromShare) {
                        // Keeps the intersection of stored and new names, or replaces the set when
                        // they share none. Example: stored {A,B,C} and users {B,C,D} store {B,C};
                        // stored {A} and users {B,C} store {B,C}. Shares with more than ten users
                        // are skipped.
                        if (users != null && users.length <= 10) {
                            Set<String> usuariosComunes = prefs.getStringSet("usuariosComunes", new HashSet<String>());
                            Set<String> nuevos = new HashSet<>(Arrays.asList(users));
                            Set<String> resultado = new HashSet<>();
                            if (usuariosComunes.size() > 0) {
                                for(String s : usuariosComunes) {
                                    if(nuevos.contains(s)){
                                        resultado.add(s);
                                    }
                                }
                            }
                            if(resultado.size() > 0){
                                prefs.edit().putStringSet("usuariosComunes", resultado).apply();
                            }
                            else{
                                prefs.edit().putStringSet("usuariosComunes", nuevos).apply();
                            }
                        }
                    }
                }
            }

            // Runs in every branch, so after a cancel or an error these take the chat fields
            // already held, which may be null and "".
            currentUri = chatUri;
            currentFileName = chatName;
        }
    }

    /**
     * Carries one analysis's input to doInBackground; onResume and the file picker pass null dates
     * and a null filterText to analyse the whole file.
     */
    public class AnalysisRequest {
        public Uri uri;
        public String fileName;
        public Date fromDate;
        public Date toDate;
        public String filterText;
        public AnalysisRequest(Uri uri, String fileName, Date fromDate, Date toDate, String filterText) {
            this.uri = uri;
            this.fileName = fileName;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.filterText = filterText;
        }
    }

    // Shows the detailed version dialog with install/build times and date format diagnostics
    public static void showDiagnostics(final MainActivity activity) {
        // Reachable from the menu's number dialog by typing 1977; desc grows one entry per builder
        // call and becomes the dialog's selectable message.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setPositiveButton(activity.getResources().getString(R.string.ok), new NoOpDialogClickListener3(activity));
        builder.setNeutralButton(activity.getResources().getString(R.string.copiar_texto), new NoOpDialogClickListener4(activity));
        AlertDialog dialog = builder.create();
        final String title = activity.getResources().getString(R.string.version_app_chat_stats);
        dialog.setTitle(title);
        String desc = ShareTextUtils.buildFooter();
        final SimpleDateFormat formatFecha = new SimpleDateFormat("yyyyMMddHHmm");
        try{
            // firstInstallTime comes from the package manager; if the package lookup fails, that
            // entry is simply left out.
            final long aFechaInstalacion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
            desc += "\n"
                    + formatFecha.format(aFechaInstalacion) + " -> First Install Time";
        }
        catch(PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
        }
        // The time stored on the first onCreate; if none is stored yet, the current time is shown
        // instead.
        desc = HtmlTagBuilder.builder(desc, "\n").append(formatFecha.format(prefs.getLong("fechaInstalacion", System.currentTimeMillis()))).append(" -> Install Time").toString();
        desc = HtmlTagBuilder.builder(desc, "\n").append(formatFecha.format(1614777073135L)).append(" -> Build Time").toString();
        desc = HtmlTagBuilder.builder(desc, "\n").append(formatFecha.format(System.currentTimeMillis())).append(" -> Now Time").toString();
        // Elapsed time since the fixed timestamp labelled Build Time, shown as
        // days:hours:minutes:seconds. Example: a diff of 90,061,000 ms gives 1 day, 1 hour, 1
        // minute and 1 second, printed as "1:1:1:1".
        final long diff = System.currentTimeMillis() - 1614777073135L;
        final long days = diff / (1000 * 60 * 60 * 24);
        final long hours = (diff / (1000 * 60 * 60)) % 24;
        final long minutes = (diff / (1000 * 60)) % 60;
        final long seconds = (diff / (1000)) % 60;
        desc = HtmlTagBuilder.builder(desc, "\n").append(days + ":" + hours + ":" + minutes + ":" + seconds).toString();
        desc += " -> Diff Time";
        try{
            // Adds the installer package name only when the lookup succeeds and returns a
            // non-empty name; any throwable is ignored.
            String installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
            if(installer != null && !"".equals(installer)){
                desc += "\n" + "Installer: " + installer;
            }
        }
        catch(Throwable t){
            //NOOP
        }
        desc = HtmlTagBuilder.builder(desc, "\n").append("-----------------------").toString();
        // Shows the default locale's short date-time pattern, its two AM/PM strings and the
        // current time formatted with that pattern.
        final SimpleDateFormat dateTimeFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        desc = HtmlTagBuilder.builder(desc, "\n").append(dateTimeFormat.toPattern()).toString();
        desc = HtmlTagBuilder.builder(desc, "\n").append(dateTimeFormat.getDateFormatSymbols().getAmPmStrings()[0]).append(" ").append(dateTimeFormat.getDateFormatSymbols().getAmPmStrings()[1]).toString();
        desc = HtmlTagBuilder.builder(desc, "\n").append(dateTimeFormat.format(new Date())).toString();
        SimpleDateFormat mDateTimeFormat;
        // The skeleton "dMyjm" asks for day, month, year, the locale's preferred hour style and
        // minute; API 24 and later use ICU's generator, older versions the framework helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mDateTimeFormat = new SimpleDateFormat(DateTimePatternGenerator.getInstance(Locale.getDefault()).getBestPattern("dMyjm"), Locale.getDefault());
        } else {
            mDateTimeFormat = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMyjm"), Locale.getDefault());
        }
        desc = HtmlTagBuilder.builder(desc, "\n").append(mDateTimeFormat.toPattern()).toString();
        desc = HtmlTagBuilder.builder(desc, "\n").append(mDateTimeFormat.format(new Date())).toString();
        desc = HtmlTagBuilder.builder(desc, "\n").append("-----------------------").toString();
        desc = HtmlTagBuilder.builder(desc, "\n").append("Best Patterns").toString();
        // Adds one language_country line, the best pattern and a sample for every available
        // locale, so the message can be very long.
        for (Locale l : Locale.getAvailableLocales()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mDateTimeFormat = new SimpleDateFormat(DateTimePatternGenerator.getInstance(l).getBestPattern("dMyjm"), l);
            } else {
                mDateTimeFormat = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(l, "dMyjm"), l);
            }
            desc = HtmlTagBuilder.builder(desc, "\n").append(l.getLanguage()).append("_").append(l.getCountry()).toString();
            desc = HtmlTagBuilder.builder(desc, "\n").append(mDateTimeFormat.toPattern()).toString();
            desc = HtmlTagBuilder.builder(desc, "\n").append(mDateTimeFormat.format(new Date())).toString();
        }
        desc = HtmlTagBuilder.builder(desc, "\n").append("-----------------------").toString();
        int index = 1;
        // Numbers the date formats from ShareTextUtils.getDateFormats starting at 1, then restarts
        // the count for the AM/PM symbol sets.
        for (SimpleDateFormat df : ShareTextUtils.getDateFormats()) {
            desc = HtmlTagBuilder.builder(desc, "\n").append(index++).append(": ").append(df.toPattern()).toString();
        }
        desc = HtmlTagBuilder.builder(desc, "\n").append("-----------------------").toString();
        index = 1;
        for (String key : ShareTextUtils.amPmSymbols.keySet()) {
            desc = HtmlTagBuilder.builder(desc, "\n").append(index++).append(": ").append(ShareTextUtils.amPmSymbols.get(key).getAmPmStrings()[0]).append(" ").append(ShareTextUtils.amPmSymbols.get(key).getAmPmStrings()[1]).toString();
        }
        desc = HtmlTagBuilder.builder(desc, "\n").append("-----------------------").toString();
        dialog.setMessage(desc);
        dialog.show();
        // The message view is looked up after show(); it is made selectable and handed to
        // CopyVersionClickListenerB, which replaces the neutral button's listener from the
        // builder.
        TextView textView = dialog.getWindow().getDecorView().findViewById(android.R.id.message);
        textView.setTextIsSelectable(true);
        Button copybtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        copybtn.setOnClickListener(new CopyVersionClickListenerB(activity, textView));
    }

    /**
     * Does nothing when no spinner was created or it is already hidden, so callers need not check.
     */
    public static void dismissProgress(final MainActivity main) {
        if (main.progressDialog != null) {
            if (main.progressDialog.isShowing()) {
                main.progressDialog.dismiss();
            }
        }
    }

    /**
     * Bolds the whole text and shrinks it and switches it to monospace from just after the first
     * "chat". Example: "Analyze chat from ... " has "chat" at 8, so the smaller monospace span
     * covers " from ... " from index 12; with no "chat", indexOf gives -1 and the span starts at
     * 3.
     */
    public final void setStyledMessage(final AlertDialog dialog, String title) {
        final SpannableString s = new SpannableString(title);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(0.8f), s.toString().indexOf("chat") + 4, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new TypefaceSpan("monospace"), s.toString().indexOf("chat") + 4, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog.setMessage(s);
    }

    public void analyze(final Uri fileUri,
                        final String fileName,
                        final Date fromDate,
                        final Date toDate,
                        final String filterText){

        // A new AnalysisTask is built for every call because an AsyncTask instance can be executed
        // only once.
        final MainActivity.AnalysisRequest request = new MainActivity.AnalysisRequest(fileUri, fileName, fromDate, toDate, filterText);
        new MainActivity.AnalysisTask().execute(request);
    }

    /**
     * Matches the WebView's current page to the activity state: a chat page restores its history
     * entry, the home page clears the chat fields, and any other URL, including null before
     * anything has loaded, loads the home page.
     */
    public final void syncWithPage(final WebView webView) {
        chatNameView.setText("");
        chatNameView.setVisibility(View.GONE);
        // Chat pages are recognised by "ChatStats" in the URL, and a history entry by its "random"
        // token appearing in the same URL.
        if (webView.getUrl() != null && webView.getUrl().contains("ChatStats")) {
            final Iterator<HashMap<String, Object>> iterator = chatHistory.iterator();
            while(iterator.hasNext()) {
                final HashMap<String, Object> map = iterator.next();
                final String random = (String) map.get("random");
                if (webView.getUrl().contains(random)) {
                    chatUri = (Uri) map.get("uri");
                    chatName = (String) map.get("chatName");
                    try {
                        // Opening and closing a descriptor checks that the chat Uri can still be
                        // read; if this or any later step throws, the entry is removed and the
                        // WebView goes back, or home when there is no history.
                        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(chatUri, "r");
                        if (pfd != null) {
                            try {
                                pfd.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        chatStatsFile = (File) map.get("chatStatsFile");
                        users = (String[]) map.get("usuarios");
                        messageCount = (int) map.get("numMensajes");
                        firstMessageDate = (Date) map.get("firstMensaje");
                        lastMessageDate = (Date) map.get("lastMensaje");
                        chatNameView.setText(chatName);
                        chatNameView.setVisibility(View.VISIBLE);
                        // Chat-only menu groups are enabled only while a matching chat page is
                        // shown; rateItem follows the analysisStatus rule described on that field.
                        if (optionsMenu != null) {
                            optionsMenu.setGroupEnabled(R.id.grupo3, true);
                            optionsMenu.setGroupEnabled(R.id.grupo4, true);
                            if (analysisStatus > 2 || (analysisStatus > 1 && !"es".equals(language))) {
                                rateItem.setVisible(true);
                            } else {
                                rateItem.setVisible(false);
                            }
                        }
                    } catch (Exception e) {
                        // The iterator's own remove keeps the loop valid while it drops the
                        // failing entry.
                        iterator.remove();
                        if (this.webView.canGoBack()) {
                            this.webView.goBack();
                        } else {
                            loadHome();
                        }
                    }
                }

            }
        } else
        if (webView.getUrl() != null && webView.getUrl().contains("home.html")) {
            // On the home page no chat is selected, so the fields that menu actions test are
            // cleared and the chat groups disabled.
            chatName = "";
            chatUri = null;
            chatStatsFile = null;
            users = null;
            messageCount = 0;
            firstMessageDate = null;
            lastMessageDate = null;
            if (optionsMenu != null) {
                optionsMenu.setGroupEnabled(R.id.grupo3, false);
                optionsMenu.setGroupEnabled(R.id.grupo4, false);
                rateItem.setVisible(false);
            }

        } else {
            // This is also how the first onResume shows the home page, since the URL is still null
            // then.
            loadHome();
        }
    }

    /**
     * Opens a chat with a phone number given as digits; the number is passed unchanged into the
     * send URL's phone parameter.
     */
    public final void openChat(final String phoneNumber) {
        Uri uri;
        boolean waExisteB = false;
        try
        {
            // Detects the messaging app by its package name; a NameNotFoundException leaves
            // waExisteB false.
            getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            waExisteB = true;
        }
        catch (PackageManager.NameNotFoundException e) {
        }

        if(waExisteB){
            uri = Uri.parse("https://api.whatsapp.com/send?phone=" + phoneNumber);
            try {
                // Targets the app's package directly, and if that start throws, falls back to any
                // handler for the same URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.whatsapp");
                intent.setData(uri);
                startActivity(intent);
            }
            catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }
        else {
            // When the package is absent, shows a toast and opens the developer's store page
            // instead.
            Toast.makeText(this, "WhatsApp is not installed", Toast.LENGTH_LONG).show();
            uri = Uri.parse("https://play.google.com/store/apps/dev?id=com.tallezo.xeroand");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Offers text, date and, when users is non-empty, user modes; filterB only changes the wording
     * and the "filter" extra, while "filterBy" sends 1 for text, 2 for date and 3 for user to
     * FastChatViewerActivity.
     */
    public void chooseSearchMode(final String message, final Uri uri, final boolean filterB) {

        searchModeIndex = 0;
        final ArrayList<String> modos = new ArrayList<>();

        Resources res = getResources();
        // The order matters: the OK handler maps index 0 to text, 1 to date and 2 to user, and
        // index 2 exists only when there are users.
        if(filterB) {
            modos.add(res.getString(R.string.filtrar_mensajes_por_texto));
            modos.add(getResources().getString(R.string.filtrar_mensajes_por_fecha));

            if (users != null && users.length > 0) {
                modos.add(getResources().getString(R.string.filtrar_mensajes_por_usuario));
            }
        }
        else {
            modos.add(res.getString(R.string.buscar_mensajes_por_texto));
            modos.add(getResources().getString(R.string.buscar_mensajes_por_fecha));

            if (users != null && users.length > 0) {
                modos.add(getResources().getString(R.string.buscar_mensajes_por_usuario));
            }
        }

        String[] arrayModos=modos.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(message);

        builder.setSingleChoiceItems(arrayModos, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // user checked an item
                searchModeIndex = which;
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //NOOP
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                if (searchModeIndex == 0) {

                    // Text mode asks for free text in the shared input layout and passes it
                    // unchanged as the search.
                    LayoutInflater li = getLayoutInflater();
                    final View promptsView = li.inflate(R.layout.dialog, null);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                    String texto = getResources().getString(R.string.selecciona_texto);
                    alertDialogBuilder.setTitle(texto);

                    final EditText userInput = promptsView
                            .findViewById(R.id.inputText);

                    userInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    alertDialogBuilder.setView(promptsView);

                    alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            final String search = userInput.getText().toString();
                            Intent intent = new Intent(MainActivity.this, FastChatViewerActivity.class);
                            intent.putExtra("uri", chatUri);
                            intent.putExtra("chatName", chatName);
                            intent.putExtra("search", search);
                            intent.putExtra("filter", filterB);
                            intent.putExtra("filterBy", 1);
                            startActivity(intent);
                        }
                    });

                    alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //NOOP
                        }
                    });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                } else if (searchModeIndex == 1) {
                    Calendar calendar = Calendar.getInstance();
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int month = calendar.get(Calendar.MONTH);
                    int year = calendar.get(Calendar.YEAR);

                    // The picker opens on today's date; the chosen day becomes the search string
                    // in the short local date format.
                    final DatePickerDialog d = new DatePickerDialog(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The result is used only while the picker view is on screen.
                            if (view.isShown()) {
                                Calendar cal = GregorianCalendar.getInstance();
                                cal.set(year, monthOfYear, dayOfMonth);
                                final Date date = cal.getTime();
                                final String search = localDateFormat.format(date);
                                Intent intent = new Intent(MainActivity.this, FastChatViewerActivity.class);
                                // This branch uses the method's uri and message arguments, while
                                // the other two use chatUri and chatName; the menu passes the same
                                // values for both.
                                intent.putExtra("uri", uri);
                                intent.putExtra("chatName", message);
                                intent.putExtra("search", search);
                                intent.putExtra("filter", filterB);
                                intent.putExtra("filterBy", 2);
                                startActivity(intent);
                            }
                        }
                    }, year, month, day);

                    d.setMessage(getResources().getString(R.string.selecciona_fecha));
                    // Limits the range to the first message's day through today; firstMessageDate
                    // must be set, as it is whenever a chat page has been synced.
                    d.getDatePicker().setMinDate(firstMessageDate.getTime());
                    d.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                    d.setCanceledOnTouchOutside(false);
                    d.show();
                } else if (searchModeIndex == 2) {
                    // The dialog cannot be dismissed by Back or outside taps, so the user must
                    // choose Cancel or OK.
                    selectedUserIndex = 0;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle(getResources().getString(R.string.selecciona_usuario));
                    builder.setSingleChoiceItems(users, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            selectedUserIndex = which;
                        }
                    });
                    builder.setCancelable(false);
                    builder.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //NOOP
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Sends the selected participant's name as the search text.
                            final String selectedUserName = users[selectedUserIndex];
                            Intent intent = new Intent(MainActivity.this, FastChatViewerActivity.class);
                            intent.putExtra("uri", chatUri);
                            intent.putExtra("chatName", chatName);
                            intent.putExtra("search", selectedUserName);
                            intent.putExtra("filter", filterB);
                            intent.putExtra("filterBy", 3);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                }
            }
        });
        builder.show();
    }

    /**
     * Prompts for a recipient number, prefilled with the SIM country's dial code, or with a number
     * received through ACTION_PROCESS_TEXT.
     */
    public void askForNumber(){
        LayoutInflater li = getLayoutInflater();
        final View promptsView = li.inflate(R.layout.dialog, null);

        AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialogBuilder1.setTitle(getResources().getString(R.string.crear_chat_con_número_de_telefono_sin_añadir_a_contactos_1));

        // The message carries a link that Linkify turns into a URL span; LinkMovementMethod is set
        // on the message view after show(), because that view exists only then and links are
        // tappable only with it.
        final SpannableString s = new SpannableString(HtmlTagBuilder.start("\n").append(getResources().getString(R.string.introduce_el_numero_de_telefono_del_destinatario))
                .append(" (https://countrycode.org)\n").toString());
        Linkify.addLinks(s, Linkify.WEB_URLS);
        alertDialogBuilder1.setMessage(s);
        final EditText userInput = promptsView
                .findViewById(R.id.inputText);
        userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        String dialCode = ShareTextUtils.getDialCode(simCountry);
        if(pendingNumber != null && !pendingNumber.equals("")){
            // Keeps only numeric characters, cut to at most 15, and prepends the dial code unless
            // it is already there. Example: with dial code "12", pending "(345) 67" becomes
            // "34567" and then "1234567", while "12-345" stays "12345".
            final String recortado = ShareTextUtils.truncate(pendingNumber.replaceAll("\\P{N}",""), 15);
            if(!recortado.startsWith(dialCode)){
                dialCode = HtmlTagBuilder.concat(dialCode, recortado);
            }
            else{
                dialCode = recortado;
            }
            pendingNumber = "";
        }
        userInput.setText(dialCode);
        alertDialogBuilder1.setView(promptsView);
        alertDialogBuilder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                final String number = userInput.getText().toString();
                // The input 1977 opens the diagnostics dialog instead of a chat; any other text
                // goes to openChat unchanged.
                if(number.equals("1977")){
                    showDiagnostics(MainActivity.this);
                } else {
                    openChat(number);
                }
            }
        });
        alertDialogBuilder1.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //NOOP
            }
        });
        AlertDialog alertDialog1 = alertDialogBuilder1.create();
        alertDialog1.show();
        ((TextView) alertDialog1.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        // Focus goes to the number field so typing can start at once.
        userInput.requestFocus();
    }

    /**
     * Picks a demo video by language code and falls back to the default for any other language;
     * "in" and "iw" are the codes Java's Locale reports for Indonesian and Hebrew.
     */
    public void openVideo(){
        String demoUrl = "https://www.youtube.com/watch?v=16pQaKA0CNs";
        if("es".equals(language)){
            demoUrl = "https://www.youtube.com/watch?v=Y5Hsu0ABqp0";
        } else
        if("pt".equals(language)){
            demoUrl = "https://www.youtube.com/watch?v=prHfCodfE90";
        } else
        if("ru".equals(language)){
            demoUrl = "https://www.youtube.com/watch?v=7FBGsqhaWpk";
        } else
        if("in".equals(language)){
            demoUrl = "https://www.youtube.com/watch?v=CtlFIncqjak";
        } else
        if("ar".equals(language)){
            demoUrl = "https://www.youtube.com/watch?v=aeIo4oN8Szw";
        } else
        if("iw".equals(language)){
            demoUrl = "https://www.youtube.com/watch?v=Gr-DhSPuHO0";
        } else
        if("it".equals(language)){
            demoUrl = "https://www.youtube.com/watch?v=KkHy60Wr5Ak";
        } else
        if("fr".equals(language)){
            demoUrl = "https://www.youtube.com/watch?v=nTxYmUKd11c";
        }
        final Intent youTubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(demoUrl));
        startActivity(youTubeIntent);
    }

    /**
     * Sends a support mail, trying one mail app package first, then a chooser over all handlers,
     * and finally showing a toast when neither can start.
     */
    public final void sendEmail(final String subject, final String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:support@mail.example"));
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        // Only the first line of the subject is used. Example: "Error\ntrace" gives the suffix
        // "Error", and the empty subject from the menu gives just the fixed prefix.
        if(subject.indexOf("\n") > -1){
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "W-Seen - Tracker and Stat. " + subject.substring(0, subject.indexOf("\n")));
        } else {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "W-Seen - Tracker and Stat. " + subject);
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, body + "\n\n");
        emailIntent.setPackage("com.google.android.gm");

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            try {
                emailIntent.setPackage(null);
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.enviar_email)));
            } catch (ActivityNotFoundException ex1) {
                Toast.makeText(this, "There is no mail app installed", Toast.LENGTH_LONG).show();
            }
        }

    }

    public final void loadHome(){
        // The home page URL is stored as a string resource; loading it triggers syncWithPage,
        // which clears the chat state.
        final String urlString = getResources().getString(R.string.home_file);
        webView.loadUrl(urlString);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The request codes match the calls that started each activity: 1337 for the open-document
        // picker, 1999 for the contact picker and 1977 for the phone-number hint picker.
        if (requestCode == 1337 && resultCode == Activity.RESULT_OK && intent != null) {
            currentUri = intent.getData();
            // Takes the decoded Uri text after its last slash and drops ".txt". Example:
            // "primary%3ADownload%2FChat.txt" decodes to "primary:Download/Chat.txt" and yields
            // "Chat".
            String fileName = Uri.decode(currentUri.toString()).substring(Uri.decode(currentUri.toString()).lastIndexOf("/") + 1).replace(".txt","");
            currentFileName = fileName;
            fromShare = false;
            // Files opened from the picker are never counted as shares, so the common-user
            // bookkeeping is skipped for them.
            analyze(currentUri, fileName, null, null, null);
        } else
        if (requestCode == 1999 && resultCode == Activity.RESULT_OK && intent != null) {
            Uri contactUri = intent.getData();
            // The contact picker was opened on phone rows, so the returned Uri points at a single
            // phone entry whose NUMBER column is read.
            Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
            if (cursor == null) {
                return;
            }
            cursor.moveToFirst();
            int numberColumn = cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER);
            String rawNumber = cursor.getString(numberColumn);
            cursor.close();
            String recortado;
            // Numbers starting with "+" or "0" are taken as already international: digits only,
            // leading zeros removed, so "0012 345" becomes "12345". Others get the SIM dial code
            // prepended unless it is already there: with dial code "12", "345-6" becomes "123456".
            if(rawNumber.startsWith("+") || rawNumber.startsWith("0")) {
                recortado = rawNumber.replaceAll("[^0-9]", "").replaceFirst("^0*", "");
            }
            else{
                recortado = rawNumber.replaceAll("[^0-9]", "");
                String dialCode = ShareTextUtils.getDialCode(simCountry);
                if(!recortado.startsWith(dialCode)) {
                    recortado = HtmlTagBuilder.concat(dialCode, recortado);
                }
            }
            openChat(recortado);
        } else
        if (requestCode == 1977 && resultCode == Activity.RESULT_OK && intent != null) {
            // The hint picker returns a Credential whose id is the chosen phone number.
            final Credential credential = intent.getParcelableExtra(Credential.EXTRA_KEY);
            openChat(credential.getId());
        }
        else{
            // When the hint picker is cancelled or returns no data, the user can type their own
            // number, with the SIM dial code prefilled.
            if (requestCode == 1977){
                LayoutInflater li = getLayoutInflater();
                final View promptsView = li.inflate(R.layout.dialog, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                String texto = getResources().getString(R.string.crear_chat_personal_para_notas_fotos_documentos_1);
                alertDialogBuilder.setTitle(texto);
                final SpannableString s = new SpannableString(HtmlTagBuilder.start("\n").append(getResources().getString(R.string.introduce_tu_numero_de_telefono_movil))
                        .append(" (https://countrycode.org)\n").toString());
                Linkify.addLinks(s, Linkify.WEB_URLS);
                alertDialogBuilder.setMessage(s);
                final EditText userInput = promptsView
                        .findViewById(R.id.inputText);
                userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                String dialCode = ShareTextUtils.getDialCode(simCountry);
                userInput.setText(dialCode);
                alertDialogBuilder.setView(promptsView);
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        final String number = userInput.getText().toString();
                        openChat(number);
                    }
                });
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //NOOP
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                userInput.requestFocus();
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Back first walks the WebView history. Only at its start does it leave the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the WebView and its JavaScript bridge, removes stale files, reads locale and SIM
        // country, and records the first-run time; the first page is loaded later, by syncWithPage
        // in onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_launcher_color);

        chatNameView = findViewById(R.id.textViewChatName);

        webView = findViewById(R.id.webView);
        final WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links leave the app for an external viewer; other URLs, such as the local
                // file pages, load inside the WebView.
                if (url.startsWith("http")) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(myIntent);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every finished load re-syncs the chat fields and menu with the new page.
                syncWithPage(view);
                // The home page load leaves the spinner alone; any other finished page, normally a
                // new stats page, dismisses it.
                if (url != null && !url.contains("home.html")){
                    dismissProgress(MainActivity.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A failed load returns to the previous page when there is one.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        };

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(client);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page to reach the "Android" bridge object registered just
        // below.
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavascriptBridge(this), "Android");
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        String ua = webView.getSettings().getUserAgentString();
        // Appends a fixed token to the default user agent string.
        webView.getSettings().setUserAgentString(ua + " ChatStats/1.0");

        // Cleanup runs only when this activity starts its task; the files directory holds the
        // stats pages and screenshots, and any file older than six hours is deleted, with failures
        // ignored.
        if(isTaskRoot()) {
            try {
                final Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR, -6);
                cutoffDate = calendar.getTime();
                // Clear up any old file not modified in the last 6 hours
                File dir = getApplicationContext().getFilesDir();
                for(File file : dir.listFiles()) {
                    Date fileDate = new Date(file.lastModified());
                    if (fileDate.before(cutoffDate)) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                //NOOP
            }
        }

        try{
            // The SIM country is upper-cased; if this lookup throws, simCountry keeps its default
            // value, which is not empty, so the fallback below does not run.
            language = Locale.getDefault().getLanguage();
            simCountry = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase().trim();
        } catch(Exception e){
            //NOOP
        }
        // An empty SIM country falls back to the default locale's country.
        if(simCountry == null || "".equals(simCountry)){
            simCountry = Locale.getDefault().getCountry();
        }

        // Obtenemos el valor de la propiedad 'fechaInstalacion'
        prefs = getSharedPreferences("com.tallezo.xeroand", Context.MODE_PRIVATE);
        // A zero value means no install time has been stored yet; the current time is stored on
        // that first run.
        long fechaInstalacion = prefs.getLong("fechaInstalacion", 0);
        if (fechaInstalacion == 0) { //Verificamos si no tiene un valor asignado
            //Si no tiene registramos la fecha de instalación
            long fechainstalacion = new Date().getTime();
            prefs.edit().putLong("fechaInstalacion", fechainstalacion).apply();
        } else { //Si tiene una fecha de instalación ...
            //Obtenemos el total de días desde la instalación de la app
            final long diferencia = Math.round((new Date().getTime() - fechaInstalacion) / (1000 * 60 * 60 * 24));
            final long contadorEstadisticas = prefs.getLong("contadorEstadisticas", 0);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        // Group dividers are switched on through the support interface, or through the framework
        // call on API 28 and later.
        if (menu instanceof SupportMenu) {
            ((SupportMenu) menu).setGroupDividerEnabled(true);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            menu.setGroupDividerEnabled(true);
        }

        homeItem = menu.findItem(R.id.menuInicio);
        // Each title is prefixed with a block character and a space; the span colours only that
        // first character, which gives each item its own colour mark.
        SpannableString homeItemName = new SpannableString(HtmlTagBuilder.start("\u2588 ").append(homeItem.getTitle().toString()).toString());
        homeItemName.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1, 0);
        homeItem.setTitle(homeItemName);
        homeItem.setEnabled(true);

        whatsAppItem = menu.findItem(R.id.menuWhatsApp);
        SpannableString whatsAppItemName = new SpannableString(HtmlTagBuilder.start("\u2588 ").append(whatsAppItem.getTitle().toString()).toString());
        whatsAppItemName.setSpan(new ForegroundColorSpan(0xFF24B54B), 0, 1, 0);
        whatsAppItem.setTitle(whatsAppItemName);

        txtItem = menu.findItem(R.id.menuTXT);
        SpannableString txtItemName = new SpannableString(HtmlTagBuilder.start("\u2588 ").append(txtItem.getTitle().toString()).toString());
        txtItemName.setSpan(new ForegroundColorSpan(0xFF01A9EB), 0, 1, 0);
        txtItem.setTitle(txtItemName);

        shareItem = menu.findItem(R.id.menuCompartir);
        SpannableString shareItemName = new SpannableString(HtmlTagBuilder.start("\u2588 ").append(shareItem.getTitle().toString()).toString());
        shareItemName.setSpan(new ForegroundColorSpan(0xFFCC0000), 0, 1, 0);
        shareItem.setTitle(shareItemName);

        analyzeItem = menu.findItem(R.id.menuAnalizar);
        SpannableString analyzeItemName = new SpannableString(HtmlTagBuilder.start("\u2588 ").append(analyzeItem.getTitle().toString()).toString());
        analyzeItemName.setSpan(new ForegroundColorSpan(0xFFF67E36), 0, 1, 0);
        analyzeItem.setTitle(analyzeItemName);

        viewChatItem = menu.findItem(R.id.menuVerChat);
        SpannableString viewChatItemName = new SpannableString(HtmlTagBuilder.start("\u2588 ").append(viewChatItem.getTitle().toString()).toString());
        viewChatItemName.setSpan(new ForegroundColorSpan(0xFFB300B3), 0, 1, 0);
        viewChatItem.setTitle(viewChatItemName);

        searchItem = menu.findItem(R.id.menuBuscarMensajes);
        SpannableString searchItemName = new SpannableString(HtmlTagBuilder.start("\u2588 ").append(searchItem.getTitle().toString()).toString());
        searchItemName.setSpan(new ForegroundColorSpan(0xFFC8A74B), 0, 1, 0);
        searchItem.setTitle(searchItemName);

        filterItem = menu.findItem(R.id.menuFiltrarMensajes);
        SpannableString filterItemName = new SpannableString(HtmlTagBuilder.start("\u2588 ").append(filterItem.getTitle().toString()).toString());
        filterItemName.setSpan(new ForegroundColorSpan(0xFF4578CD), 0, 1, 0);
        filterItem.setTitle(filterItemName);

        rateItem = menu.findItem(R.id.menuValoraApp);
        // The rating item is framed by stars, centred and bold over its whole length instead of
        // having a colour mark.
        SpannableString rateItemName = new SpannableString(HtmlTagBuilder.start("\u2606").append("  ").append(rateItem.getTitle().toString()).append("  ").append("\u2606").toString());
        AlignmentSpan centeredSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
        rateItemName.setSpan(centeredSpan, 0, rateItemName.length(), 0);
        rateItemName.setSpan(new StyleSpan(Typeface.BOLD), 0, rateItemName.length(), 0);
        rateItem.setTitle(rateItemName);

        MenuItem contactItem = menu.findItem(R.id.menuAbrirChatContacto);
        SpannableString contactItemName = new SpannableString(HtmlTagBuilder.start("\u2588 ").append(contactItem.getTitle().toString()).toString());
        contactItemName.setSpan(new ForegroundColorSpan(0xFFCCCCCC), 0, 1, 0);
        contactItem.setTitle(contactItemName);

        MenuItem numberItem = menu.findItem(R.id.menuAbrirChatNumero);
        SpannableString numberItemName = new SpannableString(HtmlTagBuilder.start("\u2588 ").append(numberItem.getTitle().toString()).toString());
        numberItemName.setSpan(new ForegroundColorSpan(0xFFA14545), 0, 1, 0);
        numberItem.setTitle(numberItemName);

        MenuItem myChatItem = menu.findItem(R.id.menuAbrirMiChat);
        SpannableString myChatItemName = new SpannableString(HtmlTagBuilder.start("\u2588 ").append(myChatItem.getTitle().toString()).toString());
        myChatItemName.setSpan(new ForegroundColorSpan(0xFF91AB01), 0, 1, 0);
        myChatItem.setTitle(myChatItemName);

        moreItem = menu.findItem(R.id.menuMas);

        // Clears the header of the "more" submenu when that item exists.
        if (moreItem != null) {
            SubMenu subMenu = moreItem.getSubMenu();
            subMenu.clearHeader();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Dismisses a showing spinner before destruction so its window is not leaked.
        if(progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that the onResume that follows handles it, as getIntent would
        // otherwise still return the old one.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        // Any menu choice raises the latest report's cancel flag before the item is handled.
        if (report != null) {
            report.cancelled = true;
        }
        if (mi.getItemId() == R.id.menuInicio){
            loadHome();
        }
        else if (mi.getItemId() == R.id.menuWhatsApp){
            // A package lookup decides between launching the app and showing the developer's store
            // page; an installed app returns early, even if its launch fails.
            boolean waExisteB = false;
            try
            {
                getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                waExisteB = true;
            }
            catch (PackageManager.NameNotFoundException e) {

            }
            Intent intent;
            if(waExisteB){
                try {
                    startActivity(getPackageManager().getLaunchIntentForPackage("com.whatsapp"));
                } catch (Exception e) {}
                return true;
            }
            else{
                Toast.makeText(this, "WhatsApp is not installed", Toast.LENGTH_LONG).show();
                Uri uri = Uri.parse("https://play.google.com/store/apps/dev?id=com.tallezo.xeroand");
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            startActivity(intent);
        }
        else if (mi.getItemId() == R.id.menuTXT){
            // Opens the system file picker for plain text; the result arrives in onActivityResult
            // under request code 1337.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");
            startActivityForResult(intent, 1337);
        }
        else if (mi.getItemId() == R.id.menuCompartir){
            if(chatStatsFile != null) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                // Shares the stats HTML through a content Uri from FileProvider; the authority
                // string must match the provider declared for the app.
                Uri contentUri = FileProvider.getUriForFile(MainActivity.this, "com.tallezo.xeroand.fileprovider", chatStatsFile);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                String title = getResources().getString(R.string.compartir_estadisticas) + " " + chatName;
                Intent chooser = Intent.createChooser(intent, title);
                startActivity(chooser);
            }

        }
        else if (mi.getItemId() == R.id.menuAnalizar){
            if(chatUri != null) {
                Calendar calendar = Calendar.getInstance();
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);

                // Offers a start date for a new analysis; DateTimePickerListener receives the
                // chosen date together with today's date parts and calendar.
                final DatePickerDialog d = new DatePickerDialog(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT,
                        new DateTimePickerListener(MainActivity.this, year, month, day, calendar),
                        year, month, day);

                // The styled title with " ... " tells the user that a start date is wanted.
                setStyledMessage(d, getResources().getString(R.string.analizar_chat_desde) + " ... ");

                // The range runs from the first message's day to today; firstMessageDate is set
                // whenever chatUri is, by the same sync.
                d.getDatePicker().setMinDate(firstMessageDate.getTime());
                d.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                d.setCanceledOnTouchOutside(false);
                d.show();
            }
        }
        else if (mi.getItemId() == R.id.menuVerChat){
            if(chatUri != null) {
                // Opens the chat viewer with only the name and Uri; without a "search" extra, no
                // search is passed.
                final Intent intent = new Intent(this, FastChatViewerActivity.class);
                intent.putExtra("chatName", chatName);
                intent.putExtra("uri", chatUri);
                startActivity(intent);
            }
        }
        else if (mi.getItemId() == R.id.menuBuscarMensajes){
            if(chatUri != null) {
                chooseSearchMode(chatName, chatUri, false);
            }
        }
        else if (mi.getItemId() == R.id.menuFiltrarMensajes){
            if(chatUri != null) {
                chooseSearchMode(chatName, chatUri, true);
            }
        }
        else if (mi.getItemId() == R.id.menuValoraApp){
            final Uri uri = Uri.parse("https://play.google.com/store/apps/dev?id=com.tallezo.xeroand");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            // After the user opens the store page to rate the app, the rating item stays hidden in
            // later syncs.
            analysisStatus = -100;
        }
        else if (mi.getItemId() == R.id.menuAbrirChatContacto){
            // Picks from phone rows, so onActivityResult can read the NUMBER column directly.
            final Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(pickContactIntent, 1999);
        }
        else if (mi.getItemId() == R.id.menuAbrirChatNumero){
            AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            alertDialogBuilder1.setTitle(getResources().getString(R.string.crear_chat_con_número_de_telefono_sin_añadir_a_contactos_1));
            alertDialogBuilder1.setMessage(getResources().getString(R.string.crear_chat_con_número_de_telefono_sin_añadir_a_contactos_2));
            alertDialogBuilder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    askForNumber();
                }
            });
            alertDialogBuilder1.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //NOOP
                }
            });
            AlertDialog alertDialog1 = alertDialogBuilder1.create();
            alertDialog1.show();
        }
        else if (mi.getItemId() == R.id.menuAbrirMiChat){
            AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            alertDialogBuilder1.setTitle(getResources().getString(R.string.crear_chat_personal_para_notas_fotos_documentos_1));
            alertDialogBuilder1.setMessage(getResources().getString(R.string.crear_chat_personal_para_notas_fotos_documentos_2));
            alertDialogBuilder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Ask the credentials API for the phone number hint
                    try {
                        // Builds a hint request for phone numbers only, with email ids and the
                        // add-account button turned off; the chosen credential returns with
                        // request code 1977.
                        CredentialPickerConfig config = new CredentialPickerConfig.Builder().setShowAddAccountButton(false)
                                .setShowCancelButton(true).setPrompt(CredentialPickerConfig.Prompt.CONTINUE).build();
                        String[] accountTypes = new String[0];
                        HintRequest request = new HintRequest.Builder().setHintPickerConfig(config).setEmailAddressIdentifierSupported(false)
                                .setPhoneNumberIdentifierSupported(true).setAccountTypes(accountTypes).build();
                        startIntentSenderForResult(Credentials.getClient(MainActivity.this, CredentialsOptions.DEFAULT)
                                .getHintPickerIntent(request).getIntentSender(), 1977, null, 0, 0, 0);
                    } catch (Exception e) {
                        // Any failure to start the picker is shown to the user as a toast with the
                        // exception message.
                        Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            alertDialogBuilder1.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //NOOP
                }
            });
            AlertDialog alertDialog1 = alertDialogBuilder1.create();
            alertDialog1.show();
        }
        else if (mi.getItemId() == R.id.menuCapturaPantalla){
            Bitmap bitmap;
            try {
                // Draws the grandparent of the main layout view into a bitmap of the same size;
                // that parent chain must exist, and any throwable shows the "not available" toast.
                View captureView = findViewById(R.id.activity_main);
                captureView = (View)(captureView.getParent().getParent());
                bitmap = Bitmap.createBitmap(captureView.getWidth(), captureView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                captureView.draw(canvas);
                // The screenshot always overwrites the same file in the app files directory, so
                // the startup cleanup ages it out after six hours.
                File file = new File(getApplicationContext().getFilesDir().getPath(), "ChatStats_ScreenShot.jpg");
                FileOutputStream output = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                output.flush();
                output.close();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                Uri contentUri = FileProvider.getUriForFile(MainActivity.this, "com.tallezo.xeroand.fileprovider", file);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                String title = getResources().getString(R.string.exportar_captura_pantalla);
                Intent chooser = Intent.createChooser(intent, title);
                startActivity(chooser);
            }
            catch(Throwable t){
                Toast.makeText(MainActivity.this, getResources().getString(R.string.captura_pantalla_no_disponible), Toast.LENGTH_LONG).show();
                return true;
            }
        }
        else if (mi.getItemId() == R.id.menuYoutube){
            openVideo();
        }
        else if (mi.getItemId() == R.id.menuInfo){
            // The info page is a local URL from resources; it is neither a chat page nor the home
            // page, so the next sync loads the home page instead.
            webView.loadUrl(getResources().getString(R.string.info_file));
        }
        else if (mi.getItemId() == R.id.menuEmail){
            // Sends an empty subject and the version footer as the mail body.
            sendEmail("", ShareTextUtils.buildFooter());
        }
        else if (mi.getItemId() == R.id.menuCompartirApp){
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/dev?id=com.tallezo.xeroand");
            String title = getResources().getString(R.string.compartir_app_chat_stats);
            Intent chooser = Intent.createChooser(intent, title);
            startActivity(chooser);
        }
        else if (mi.getItemId() == R.id.menuVersion){
            // Same layout as showDiagnostics but shows only the footer; the copy button gets
            // CopyVersionClickListener after show().
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setPositiveButton(getResources().getString(R.string.ok), new NoOpDialogClickListener5(this));
            builder.setNeutralButton(getResources().getString(R.string.copiar_texto), new NoOpDialogClickListener6(this));
            AlertDialog dialog = builder.create();
            final String title = getResources().getString(R.string.version_app_chat_stats);
            dialog.setTitle(title);
            dialog.setMessage(ShareTextUtils.buildFooter());
            dialog.show();
            TextView textView = dialog.getWindow().getDecorView().findViewById(android.R.id.message);
            textView.setTextIsSelectable(true);
            Button copybtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            copybtn.setOnClickListener(new CopyVersionClickListener(MainActivity.this, textView));
        }
        // Every item is reported as handled, including ones that no branch matches.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncing first puts the home page up on the first resume and refreshes the menu state on
        // later ones.
        syncWithPage(webView);

        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        try {
            String action;
            boolean actionRequestB = false;
            boolean importOKB = false;
            // Each intent starts from empty input fields, so a new share or view never reuses the
            // previous file.
            currentUri = null;
            currentFileName = "";
            fromShare = false;

            if (errorDialog != null) {
                if (errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
            }

            action = intent.getAction();

            // For a multiple share only the first Uri is analysed, named after EXTRA_SUBJECT, and
            // only this path sets fromShare.
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                actionRequestB = true;
                final ArrayList<Uri> fileUriArrayList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                currentUri = fileUriArrayList.get(0);
                currentFileName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                fromShare = true;
            } else if (Intent.ACTION_SEND.equals(action)) {
                actionRequestB = true;
                // A single share or a view uses the Uri path as a provisional name until
                // DISPLAY_NAME replaces it.
                currentUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                currentFileName = currentUri.getPath();
            } else if (Intent.ACTION_VIEW.equals(action)) {
                actionRequestB = true;
                currentUri = intent.getData();
                currentFileName = currentUri.getPath();
            } else if (Intent.ACTION_PROCESS_TEXT.equals(action)) {
                // Text selected in another app is treated as a phone number and prefills the
                // number dialog opened by askForNumber().
                CharSequence contactDetail = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                pendingNumber = contactDetail.toString();
                askForNumber();
            }

            if (actionRequestB) {
                try {
                    // Opening and closing a read descriptor checks access; if it throws, importOKB
                    // stays false and no analysis starts.
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(currentUri, "r");
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    importOKB = true;
                } catch (Exception e) {
                    //NOOP
                }
                if (importOKB) {
                    String fileName = null;
                    try {
                        // Replaces the provisional name with the provider's display name minus
                        // ".txt" when the query returns one; query failures keep the earlier name.
                        Cursor returnCursor = getContentResolver().query(currentUri, null, null, null, null);
                        if (returnCursor != null) {
                            try {
                                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                returnCursor.moveToFirst();
                                fileName = returnCursor.getString(nameIndex);
                            } finally {
                                returnCursor.close();
                            }
                        }
                    } catch (Exception e) {
                        //NOOP
                    }
                    if (fileName != null) {
                        currentFileName = fileName.replace(".txt","");
                    }
                }
            }

            // Analysis starts only for a file action whose Uri proved readable.
            if (actionRequestB && importOKB) {
                analyze(currentUri, currentFileName, null, null, null);
            }
        }
        catch (Exception e){
            // If handling the intent throws, the home page is loaded, but only when nothing has
            // been loaded yet.
            if(webView.getUrl() == null){
                loadHome();
            }
        }

        // Clearing the intent makes each intent run once; later resumes find no intent and return
        // right after the sync.
        setIntent(null); // Important
    }
}

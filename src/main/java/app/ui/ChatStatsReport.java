/*
 * Builds an HTML statistics report from an exported chat text file. generateStats reads the file
 * line by line, joins continuation lines into whole messages and hands each one to
 * processChatLine. processChatLine finds a date parser that fits the timestamps and tallies counts
 * per user, day, month, weekday and hour. After reading, each user's joined text is scanned for
 * attachment markers, links, emoji, words and letters. The render helpers append rows to the
 * shared htmlBody buffer, wrapInHtmlPage turns that buffer into a full page, and saveReport writes
 * the page to the app's files directory.
 */
package app.ui;

import android.icu.text.DateTimePatternGenerator;
import android.net.Uri;
import android.text.TextUtils;

import app.util.text.ShareTextUtils;

import com.tallezo.xeroand.MainActivity;
import com.tallezo.xeroand.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * One instance keeps all state of a run in public fields, so two runs on one instance would share
 * counters and maps. Only cancelled is volatile, which lets another thread set it to stop the read
 * loop.
 */
public class ChatStatsReport {

    /**
     * At the end of generateStats, a run that counted between 1 and this many messages returns
     * without touching activity.analysisStatus.
     */
    private static final int ANALYSIS_SLOW_THRESHOLD = 100;
    /**
     * Counts above this value set activity.analysisStatus to -100. When the input came from a
     * share and the count is above this value but below 40001, the total gets a " *" marker and a
     * closing note section is added.
     */
    private static final int ANALYSIS_MAX_LINES_THRESHOLD = 39900;

    public MainActivity activity;
    public String userFilter;
    /**
     * Read once for each line, before that line is parsed; when it is set, the reader and stream
     * are closed and a map holding only status "CANCELADO" is returned.
     */
    public volatile boolean cancelled;
    public int lineCount;
    public int messageCount;
    public int wordCount;
    public int letterCount;
    public int mediaCount;
    public int emojiCount;
    public int linkCount;
    public Date maxDate;
    public Date minDate;
    public Date firstDate;
    public Date lastDate;
    /**
     * Once true, normalizeDateText strips the seconds field before each parse, so parsers built
     * without seconds still match.
     */
    public boolean hasSeconds;   // Input file time includes seconds
    /**
     * The same value picks the rewrite that normalizeDateText applies; processChatLine changes it
     * while it tries fallback parsers, and reset keeps it.
     */
    public int dateFormatMode = 0;   // 0=Android Date pattern, 1=User Locale, 2=Slashes, 3=Fix Invalid Numbers
    /**
     * Lets generateStats run the whole file a second time, once only, when the parser in use at
     * the end differs from the one that read the first accepted date.
     */
    public boolean firstPass = true;
    /**
     * Counts messages whose timestamp no parser could read; generateStats stops once this exceeds
     * 2, checked when the next line is read.
     */
    public int errorCount;
    public String errorLog;
    /**
     * Set only from the first line of the file; once true, every line has its brackets rewritten
     * into the " - " layout. reset does not clear it.
     */
    public boolean bracketedTimestamps;
    public int currentMessageLine;
    /**
     * Parser currently used for every timestamp; processChatLine replaces it whenever its fallback
     * search picks another format.
     */
    public SimpleDateFormat dateParser = null;
    /**
     * Set from dateParser the first time a date is accepted and never changed afterwards;
     * generateStats compares it with dateParser to decide on a second pass.
     */
    public SimpleDateFormat primaryDateParser = null;
    /**
     * Built from the default locale's best pattern for the "dMyjm" skeleton.
     */
    public SimpleDateFormat patternDateParser = null;
    /**
     * Default locale's short date and short time format; its pattern is also put into the error
     * status text.
     */
    public SimpleDateFormat localeDateParser = null;
    /**
     * Raw timestamp text of the first accepted message; the separators and field count below are
     * derived from it.
     */
    public String firstDateText = "";
    /**
     * Only the separator characters of firstDateText, in order.
     */
    public String dateSeparators = "";
    /**
     * Number of digit groups in firstDateText.
     */
    public int dateFieldCount = 0;
    /**
     * Uses the default locale and time zone. Besides display, it supplies keys: the first 10
     * characters ("dd/MM/yyyy") key messagesPerDay and the text from index 3 ("MM/yyyy") keys
     * messagesPerMonth.
     */
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * Produces "00" to "23", the same keys that generateStats pre-fills in messagesPerHour.
     */
    public SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    /**
     * Each match counts as one emoji; after counting, matches are replaced by spaces so they do
     * not merge words.
     */
    public Pattern emojiPattern = Pattern.compile("(?:[\ud83c\udf00-\ud83c\udff9]|[\ud83d\udc00-\ud83d\uddff]|[\ud83e\udd00-\ud83e\uddff]|[\ud83d\ude00-\ud83d\ude4f]|[\ud83d\ude80-\ud83d\udeff]|[\u2600-\u2639]|[\u2643-\u26ff]|[\u2700-\u27bf]|\u24c2|[\ud83c\udde6-\ud83c\uddff]{1,2}|[\ud83c\udd70\ud83c\udd71\ud83c\udd7e\ud83c\udd7f\ud83c\udd8e\ud83c\udd91-\ud83c\udd9a]|[#*0-9]\u20e3|[\u2194-\u2199\u21a9-\u21aa]|[\u2b05-\u2b07\u2b1b\u2b1c\u2b50\u2b55]|[\u2934\u2935]|[\u3030\u303d]|[\u3297\u3299]|[\ud83c\ude01\ud83c\ude02\ud83c\ude1a\ud83c\ude2f\ud83c\ude32-\ud83c\ude3a\ud83c\ude50\ud83c\ude51]|[\u203c\u2049]|[\u25aa\u25ab\u25b6\u25c0\u25fb-\u25fe]|[\u00a9\u00ae]|[\u2122\u2139]|\ud83c\udc04|\ud83c\udccf|[\u231a\u231b\u2328\u23cf\u23e9-\u23f3\u23f8-\u23fa])");
    public Pattern urlPattern = Pattern.compile("(http(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{L}]*)");
    /**
     * Because "." does not match a newline, a match runs from the first "<" to the last ">" on one
     * line and must end at that line's break; each match counts as one media item.
     */
    public Pattern attachmentPattern = Pattern.compile("<.*>\\n");
    /**
     * Incremented in processChatLine; later divided into letter totals for the average.
     */
    public Map<String, Integer> messagesPerUser;
    /**
     * This map and the next five are filled per user after reading, then zero values are removed
     * before rendering.
     */
    public Map<String, Integer> wordsPerUser;
    public Map<String, Integer> lettersPerUser;
    public Map<String, Integer> averageLettersPerUser;
    public Map<String, Integer> mediaPerUser;
    public Map<String, Integer> emojiCountsByUser;
    public Map<String, Integer> linkCountsByUser;
    /**
     * This list and the next two are flat and keep duplicates; topCounts later groups and counts
     * them.
     */
    public List<String> words;
    public List<String> emojis;
    public List<String> links;
    /**
     * Lower-cased message bodies of each author, each ending in its newline, concatenated for the
     * scans that run after reading.
     */
    public Map<String, StringBuilder> messagesByUser;
    public Map<String, List<String>> emojisByUser;
    public Map<String, List<String>> linksByUser;
    /**
     * Matches each run of digits, or a trailing run of non-digits at the end of the text; mode 2
     * rebuilds the timestamp from these matches.
     */
    public Pattern numberSplitPattern = Pattern.compile("\\p{N}+|[^\\p{N}]+$");
    /**
     * In mode 2 the n-th match gets separators[n] appended: "1.2.34 5.06" yields matches 1, 2, 34,
     * 5, 06 and becomes "1/2/34 5:06".
     */
    public String[] separators = new String[]{"/", "/", " ", ":", "", "", "", "", "", ""};
    /**
     * Linked map, so keys stay in order of first appearance in the file; renderTopByCount depends
     * on that order to take the latest days.
     */
    public Map<String, Integer> messagesPerDay;
    /**
     * Keys have the form "MM/yyyy"; fillMonths builds keys in the same form to look them up.
     */
    public Map<String, Integer> messagesPerMonth;
    /**
     * Pre-filled from Monday to Sunday, so the weekday section always lists all seven days in that
     * order, zeros included.
     */
    public Map<String, Integer> messagesPerWeekday;
    /**
     * Index 0 is Monday and index 6 is Sunday, which matches the DAY_OF_WEEK mapping in
     * processChatLine.
     */
    public String[] weekdayNames = new String[7];
    /**
     * Holds the date of each author's first message in file order; later messages never replace
     * it.
     */
    public Map<String, Date> firstMessageDates;
    /**
     * Overwritten by every message, so it holds the date of the author's last message in file
     * order.
     */
    public Map<String, Date> lastMessageDates;
    /**
     * Keys "00" to "23" are pre-filled so hours without messages still show a row.
     */
    public Map<String, Integer> messagesPerHour;
    /**
     * Section HTML collects here and is wrapped by wrapInHtmlPage. reset clears it.
     */
    public StringBuilder htmlBody = new StringBuilder("");

    /**
     * Maps and lists stay null until reset runs; generateStats calls reset first, so helpers used
     * before a run would find nulls.
     */
    public ChatStatsReport() {
    }

    /**
     * Runs one full analysis and returns a map whose "status" is "CANCELADO", an "ERROR. ..." text
     * or "OK"; only "OK" carries the other keys. Passing both entered dates and selectedUser
     * narrows the tally to that range and author. It may call itself once more for a second pass
     * over the file. Errors opening, reading or writing the file reach the caller as IOException.
     */
    public HashMap<String, Object> generateStats(MainActivity activity, Uri chatFileUri, String chatDisplayName, Date enteredFirstDate, Date enteredLastDate, String selectedUser) throws IOException {
        this.reset();

        this.activity = activity;
        this.userFilter = selectedUser;

        // With both dates entered, every known user gets a zero entry; users who stay at zero are
        // removed again by removeZeroEntries further down.
        if (enteredFirstDate != null && enteredLastDate != null && activity.users != null) {
            for (String user : activity.users) {
                this.messagesPerUser.put(user, 0);
                this.wordsPerUser.put(user, 0);
                this.lettersPerUser.put(user, 0);
                this.averageLettersPerUser.put(user, 0);
                this.mediaPerUser.put(user, 0);
                this.emojiCountsByUser.put(user, 0);
                this.linkCountsByUser.put(user, 0);
            }
        }

        // Slot order must stay Monday to Sunday, since processChatLine indexes this array by
        // weekday number.
        this.weekdayNames[0] = activity.getApplicationContext().getResources().getString(R.string.lunes);
        this.weekdayNames[1] = activity.getApplicationContext().getResources().getString(R.string.martes);
        this.weekdayNames[2] = activity.getApplicationContext().getResources().getString(R.string.miercoles);
        this.weekdayNames[3] = activity.getApplicationContext().getResources().getString(R.string.jueves);
        this.weekdayNames[4] = activity.getApplicationContext().getResources().getString(R.string.viernes);
        this.weekdayNames[5] = activity.getApplicationContext().getResources().getString(R.string.sabado);
        this.weekdayNames[6] = activity.getApplicationContext().getResources().getString(R.string.domingo);
        for (int i = 0; i < this.weekdayNames.length; i++) {
            this.messagesPerWeekday.put(this.weekdayNames[i], 0);
        }

        // Two-digit keys match hourFormat output, so each message's hour lands on an existing key.
        for (int i = 0; i < 24; i++) {
            this.messagesPerHour.put(String.format("%02d", i), 0);
        }

        // reset leaves dateParser alone, so the parsers are built only on the first run of an
        // instance; later runs reuse whatever parser was found earlier. The starting dateParser
        // has a fixed digits-only pattern, and a timestamp it cannot read sends processChatLine
        // into its fallback search.
        if (this.dateParser == null) {
            this.localeDateParser = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault());
            // From API level 24 the ICU generator picks the pattern; older levels ask
            // android.text.format.DateFormat for the same skeleton.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                this.patternDateParser = new SimpleDateFormat(DateTimePatternGenerator.getInstance(Locale.getDefault()).getBestPattern("dMyjm"), Locale.getDefault());
            } else {
                this.patternDateParser = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMyjm"), Locale.getDefault());
            }
            // With lenient parsing off, fields out of range make the parse fail instead of rolling
            // into the next month or day.
            this.patternDateParser.setLenient(false);
            this.dateParser = new SimpleDateFormat("yyyymmddhhmmss");
        }

        InputStream chatInputStream = activity.getContentResolver().openInputStream(chatFileUri);
        BufferedReader chatFileReader = new BufferedReader(new InputStreamReader(chatInputStream, StandardCharsets.UTF_8));

        // Collects the start of the file while no message has been accepted; it is reported, with
        // letters masked, when nothing parses.
        String incompleteFirstLines = "";
        StringBuilder messageBuffer = new StringBuilder("");
        this.lineCount = 0;
        currentMessageLine = 0;
        try {
            String currentLine;
            while ((currentLine = chatFileReader.readLine()) != null) {
                this.lineCount++;

                // Only the first line decides the format, so a file whose first line lacks
                // brackets is never rewritten.
                if (this.lineCount == 1 && (currentLine.startsWith("[") && currentLine.contains("] "))) {
                    this.bracketedTimestamps = true;
                }
                // A line of the form "[1/2/34, 5:06] User: hi" becomes "1/2/34, 5:06 - User: hi",
                // the layout the rest of the parsing expects.
                if (this.bracketedTimestamps) currentLine = currentLine.replace("[", "").replace("] ", " - ");

                // readLine drops the line break; adding it back keeps message lines apart and lets
                // attachmentPattern match its closing "\n".
                String lineToParse = currentLine + "\n";
                if (cancelled) {
                    chatFileReader.close();
                    chatInputStream.close();

                    HashMap<String, Object> cancelledReportData = new HashMap<>();
                    cancelledReportData.put("status", "CANCELADO");
                    return cancelledReportData;
                }

                // The count is checked when a line is read, so the run stops on the line after the
                // third failed timestamp. The status text joins the first date text, the error
                // log, the message count and the locale pattern.
                if (errorCount > 2) {
                    chatFileReader.close();
                    chatInputStream.close();

                    HashMap<String, Object> dateErrorReportData = new HashMap<>();
                    dateErrorReportData.put("status", "ERROR. " + ShareTextUtils.buildShareMessage(activity, "0: " + firstDateText + " # " + errorLog + " ... " + this.messageCount + ": " + this.localeDateParser.toPattern()));
                    return dateErrorReportData;
                }

                int timestampSeparatorIndex = lineToParse.indexOf(" - ");
                int authorSeparatorIndex = lineToParse.indexOf(": ");
                // A line starts a new message when it has " - " and a ": " after it. A line with "
                // - " but no ": " and at least 7 digits before the dash is treated as a notice and
                // dropped, without closing the buffered message. Any other line continues the
                // current message.
                boolean startsWithTimestamp = timestampSeparatorIndex > -1 && authorSeparatorIndex > timestampSeparatorIndex;

                if (startsWithTimestamp) {
                    if (!messageBuffer.toString().equals("")) {
                        // The message buffered so far is complete once a new one starts, so it is
                        // parsed now.
                        processChatLine(messageBuffer.toString(), enteredFirstDate, enteredLastDate, selectedUser);
                    }
                    currentMessageLine = this.lineCount;
                    messageBuffer = new StringBuilder(lineToParse);
                } else if (timestampSeparatorIndex > -1 && authorSeparatorIndex == -1 && lineToParse.substring(0, timestampSeparatorIndex).replaceAll("[\\P{N}]", "").length() >= 7) {
                    // Timestamped line without an author: skipped
                } else {
                    // Lines before the first message start also collect here; processChatLine
                    // returns without counting them unless they contain both separators.
                    messageBuffer.append(lineToParse);
                }

                // The length check comes before the append, so the text can pass 150 characters by
                // one line; it is cut again before reporting.
                if (messageCount == 0 && incompleteFirstLines.length() < 150) {
                    incompleteFirstLines += lineCount + ": " + lineToParse;
                }
            }

            // The last message has no following start line, so it is flushed here.
            if (!messageBuffer.toString().equals("")) {
                processChatLine(messageBuffer.toString(), enteredFirstDate, enteredLastDate, selectedUser);
            }
        } finally {
            // A read error still closes the chat, and then reaches the caller as an error.
            chatFileReader.close();
        }

        // Only unfiltered runs report an empty result as an error. Letters are masked so the
        // report shows layout without content: "12: abc - de" becomes "12: xxx - xx", then " ... "
        // and the line count are added.
        if ((enteredFirstDate == null && enteredLastDate == null) && messageCount == 0) {
            HashMap<String, Object> emptyStatsData = new HashMap<>();
            incompleteFirstLines = ShareTextUtils.truncate(incompleteFirstLines, 150);
            incompleteFirstLines = incompleteFirstLines.replaceAll("\\p{L}", "x");
            incompleteFirstLines = incompleteFirstLines + " ... " + lineCount;
            emptyStatsData.put("status", "ERROR. " + ShareTextUtils.buildShareMessage(activity, incompleteFirstLines));
            return emptyStatsData;
        } else {
            // Messages read before the final parser was chosen may have been read by another
            // format, so the file is read again once with that parser. firstPass is cleared first,
            // which limits this to one extra pass, and reset at the start of the call clears the
            // first pass's counts.
            if (firstPass && !dateParser.equals(primaryDateParser)) {
                firstPass = false;
                return generateStats(activity, chatFileUri, chatDisplayName, enteredFirstDate, enteredLastDate, selectedUser);
            }
        }

        // Each user's text goes through these steps in order: count and remove attachment markers,
        // count and remove links, count and remove emoji, then count words and letters. Removing
        // each kind first keeps it out of the later counts.
        for (Map.Entry<String, StringBuilder> messagesForUser : messagesByUser.entrySet()) {
            String userName = messagesForUser.getKey();
            String messageContent = messagesForUser.getValue().toString();

            int mediaMessageCount = 0;
            Matcher mediaMatcher = attachmentPattern.matcher(messageContent);
            while (mediaMatcher.find()) {
                mediaMessageCount++;
            }
            mediaPerUser.put(userName, mediaMessageCount);
            mediaCount += mediaMessageCount;

            int linksMessageCount = 0;
            // Removes every marker together with its line break before the link scan.
            messageContent = messageContent.replaceAll(attachmentPattern.pattern(), "");
            Matcher urlMatcher = urlPattern.matcher(messageContent);
            while (urlMatcher.find()) {
                // An error while handling one link skips only that link.
                try {
                    String url = urlMatcher.group();
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                    }
                    url = url.substring(url.indexOf("//") + 2).replaceAll("\\/.*", "");
                    url = url.replace("www.", "").replaceFirst("^m\\.", "");
                    links.add(url);
                    linksMessageCount++;
                    if (!linksByUser.containsKey(userName)) {
                        linksByUser.put(userName, new ArrayList<>());
                    }
                    linksByUser.get(userName).add(url);
                } catch (Exception ignored) {
                }
            }
            // Overwrites any zero placed there at the start.
            linkCountsByUser.put(userName, linksMessageCount);
            linkCount += linksMessageCount;

            int emojiMessageCount = 0;
            // Links are removed first so URL characters are not scanned for emoji.
            messageContent = messageContent.replaceAll(urlPattern.pattern(), "");
            Matcher emojiMatcher = emojiPattern.matcher(messageContent);
            while (emojiMatcher.find()) {
                emojis.add(emojiMatcher.group());
                emojiMessageCount++;
                if (!emojisByUser.containsKey(userName)) {
                    emojisByUser.put(userName, new ArrayList<>());
                }
                emojisByUser.get(userName).add(emojiMatcher.group());
            }
            emojiCountsByUser.put(userName, emojiMessageCount);
            emojiCount += emojiMessageCount;

            // Emoji become spaces, then every character that is not a letter becomes a space, so
            // digits, punctuation and line breaks all split words.
            messageContent = messageContent.replaceAll(emojiPattern.pattern(), " ").replaceAll("\\P{L}", " ");

            String[] wordsArray = messageContent.replaceAll("\n", "").split("\\s+");
            words.addAll(Arrays.asList(wordsArray));
            int wordCountInMessage = wordsArray.length;
            // put replaces, and each user appears once in messagesByUser, so this is that user's
            // total.
            wordsPerUser.put(userName, wordCountInMessage);
            wordCount += wordCountInMessage;

            // After spaces are removed only letters remain, so the length is the letter count in
            // UTF-16 units.
            messageContent = messageContent.replaceAll(" ", "");
            int letterCountInMessage = messageContent.length();
            lettersPerUser.put(userName, letterCountInMessage);
            letterCount += letterCountInMessage;
            // Average letters per message, rounded: 250 letters over 4 messages gives 62.5, which
            // rounds to 63.
            int averageLetterCountInMessages = (int) Math.round(letterCountInMessage * 1.0 / messagesPerUser.get(userName));
            averageLettersPerUser.put(userName, averageLetterCountInMessages);
        }
        // Dropping zeros keeps empty rows out of every section, including users who were
        // pre-filled but had no messages in range.
        this.removeZeroEntries(messagesPerUser);
        this.removeZeroEntries(wordsPerUser);
        this.removeZeroEntries(lettersPerUser);
        this.removeZeroEntries(averageLettersPerUser);
        this.removeZeroEntries(mediaPerUser);
        this.removeZeroEntries(emojiCountsByUser);
        this.removeZeroEntries(linkCountsByUser);

        // Order 1 sorts the values from largest to smallest.
        Map<String, Integer> sortedMessagesPerUser = this.sortByValue(messagesPerUser, 1);
        Map<String, Integer> sortedWordsPerUser = this.sortByValue(wordsPerUser, 1);
        Map<String, Integer> sortedLettersPerUser = this.sortByValue(lettersPerUser, 1);
        Map<String, Integer> sortedAverageLettersPerUser = this.sortByValue(averageLettersPerUser, 1);
        Map<String, Integer> sortedMediaPerUser = this.sortByValue(mediaPerUser, 1);
        Map<String, Integer> sortedEmojiCountsByUser = this.sortByValue(emojiCountsByUser, 1);
        Map<String, Integer> sortedLinkCountsByUser = this.sortByValue(linkCountsByUser, 1);

        // Order -1 sorts dates from earliest to latest.
        Map<String, Date> sortedFirstMessageDateByUser = this.sortByValue(firstMessageDates, -1);
        Map<String, Date> sortedLastMessageDateByUser = this.sortByValue(lastMessageDates, -1);

        // Without entered dates, the range runs from the earliest first message of any user to the
        // latest last message of any user; otherwise the entered dates are used.
        if (enteredFirstDate == null && sortedFirstMessageDateByUser.size() > 0) {
            firstDate = new LinkedList<Date>(sortedFirstMessageDateByUser.values()).getFirst();
        } else {
            firstDate = enteredFirstDate;
        }
        if (enteredLastDate == null && sortedLastMessageDateByUser.size() > 0) {
            lastDate = new LinkedList<Date>(sortedLastMessageDateByUser.values()).getLast();
        } else {
            lastDate = enteredLastDate;
        }

        // The month and busiest-day sections appear only when this value is above 1.
        long exportDateRangeDays = ShareTextUtils.daysBetween(firstDate, lastDate);

        this.appendHtmlLine("<div class='seccion' id='resumen'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.resumen) + "</span>");
        this.appendHtmlLine("");
        if (firstDate != null && lastDate != null) {
            this.appendHtmlLine(activity.getApplicationContext().getResources().getString(R.string.desde) + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + dateTimeFormat.format(firstDate) + "</span>");
            this.appendHtmlLine(activity.getApplicationContext().getResources().getString(R.string.hasta) + " <span class='barra'style='width:2vw'>&nbsp;</span> <span class='dato'>" + dateTimeFormat.format(lastDate) + "</span>");
            this.appendHtmlLine("");
        }
        // Only inputs from a share, with message counts above 39900 and below 40001, get the
        // marker.
        boolean analisisLeido = activity.fromShare && (messageCount > ANALYSIS_MAX_LINES_THRESHOLD && messageCount < 40001);
        this.appendHtmlLine(activity.getApplicationContext().getResources().getString(R.string.total_mensajes) + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + messageCount + (analisisLeido ? " *" : "") + "</span>");
        this.appendHtmlLine(activity.getApplicationContext().getResources().getString(R.string.total_palabras) + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + wordCount + "</span>");
        this.appendHtmlLine(activity.getApplicationContext().getResources().getString(R.string.total_letras) + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + letterCount + "</span>");
        this.appendHtmlLine(activity.getApplicationContext().getResources().getString(R.string.total_ficheros) + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + mediaCount + "</span>");
        this.appendHtmlLine(activity.getApplicationContext().getResources().getString(R.string.total_emojis) + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + emojiCount + "</span>");
        this.appendHtmlLine(activity.getApplicationContext().getResources().getString(R.string.total_links) + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + linkCount + "</span>");

        this.appendHtmlLine("</div>");

        // Each section is written only when its total is above zero; the letter total controls
        // both letter sections.
        if (messageCount > 0) {
            this.appendHtmlLine("<div class='seccion' id='num_mensajes'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.numero_de_mensajes_por_usuario) + "</span>");
            this.appendHtmlLine("");
            this.renderCountBars(sortedMessagesPerUser);
            this.appendHtmlLine("</div>");
        }

        if (wordCount > 0) {
            this.appendHtmlLine("<div class='seccion' id='num_palabras'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.numero_de_palabras_por_usuario) + "</span>");
            this.appendHtmlLine("");
            this.renderCountBars(sortedWordsPerUser);
            this.appendHtmlLine("</div>");
        }

        if (letterCount > 0) {
            this.appendHtmlLine("<div class='seccion' id='num_letras'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.numero_de_letras_por_usuario) + "</span>");
            this.appendHtmlLine("");
            this.renderCountBars(sortedLettersPerUser);
            this.appendHtmlLine("</div>");
        }

        if (letterCount > 0) {
            this.appendHtmlLine("<div class='seccion' id='num_medio_letras'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.numero_medio_de_letras_por_mensaje) + "</span>");
            this.appendHtmlLine("");
            this.renderCountBars(sortedAverageLettersPerUser);
            this.appendHtmlLine("</div>");
        }

        if (mediaCount > 0) {
            this.appendHtmlLine("<div class='seccion' id='num_ficheros'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.numero_de_ficheros_por_usuario) + "</span>");
            this.appendHtmlLine("");
            this.renderCountBars(sortedMediaPerUser);
            this.appendHtmlLine("</div>");
        }

        if (emojiCount > 0) {
            this.appendHtmlLine("<div class='seccion' id='num_emojis'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.numero_de_emojis_por_usuario) + "</span>");
            this.appendHtmlLine("");
            this.renderCountBars(sortedEmojiCountsByUser);
            this.appendHtmlLine("</div>");
        }

        if (linkCount > 0) {
            this.appendHtmlLine("<div class='seccion' id='num_links'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.numero_de_links_por_usuario) + "</span>");
            this.appendHtmlLine("");
            this.renderCountBars(sortedLinkCountsByUser);
            this.appendHtmlLine("</div>");
        }

        if (messageCount > 0) {
            this.appendHtmlLine("<div class='seccion' id='mensajes_por_dia'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.numero_de_mensajes_por_dia_de_la_semana) + "</span>");
            this.appendHtmlLine("");
            // Rows follow insertion order, Monday to Sunday, without sorting.
            this.renderPlainBars(messagesPerWeekday);
            this.appendHtmlLine("</div>");
        }

        if (messageCount > 0) {
            this.appendHtmlLine("<div class='seccion' id='mensajes_por_hora'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.numero_de_mensajes_por_hora_del_día) + "</span>");
            this.appendHtmlLine("");
            this.renderPlainBars(messagesPerHour);
            this.appendHtmlLine("</div>");
        }

        // Sorting puts the busiest month first, so its count scales the bars. fillMonths lists
        // every month from firstDate to lastDate in calendar order, zeros included; 9999 lets
        // every month through.
        if (messageCount > 0 && messagesPerMonth.size() > 0 && (exportDateRangeDays > 1)) {
            this.appendHtmlLine("<div class='seccion' id='mensajes_por_mes'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.numero_de_mensajes_por_mes) + "</span>");
            this.appendHtmlLine("");
            Map<String, Integer> sortedMessagesPerMonth = this.sortByValue(messagesPerMonth, 1);
            int maxValue = (Integer) (sortedMessagesPerMonth.values().toArray())[0];
            this.renderBarRows(fillMonths(messagesPerMonth, firstDate, lastDate), maxValue, 9999);
            this.appendHtmlLine("</div>");
        }

        // Shows the 20 days with the most messages, largest first.
        if (messageCount > 0 && messagesPerDay.size() > 0 && (exportDateRangeDays > 1)) {
            this.appendHtmlLine("<div class='seccion' id='dias_con_mas_mensajes'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.dias_con_mayor_numero_de_mensajes) + "</span>");
            this.appendHtmlLine("");
            Map<String, Integer> sortedMessagesPerDay = this.sortByValue(messagesPerDay, 1);
            int maxValue = (Integer) (sortedMessagesPerDay.values().toArray())[0];
            this.renderBarRows(sortedMessagesPerDay, maxValue, 20);
            this.appendHtmlLine("</div>");
        }

        // Shows the last 31 days that have messages, in file order.
        if (messageCount > 0 && messagesPerDay.size() > 0 && (exportDateRangeDays > 1)) {
            this.appendHtmlLine("<div class='seccion' id='mensajes_ultimos_dias'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.numero_de_mensajes_en_los_últimos_días) + "</span>");
            this.appendHtmlLine("");
            this.renderTopByCount(messagesPerDay, 31);
            this.appendHtmlLine("</div>");
        }

        if (messageCount > 0) {
            this.appendHtmlLine("<div class='seccion' id='primer_mensaje'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.primer_mensaje_de_cada_usuario) + "</span>");
            this.appendHtmlLine("");
            this.renderDateRows(sortedFirstMessageDateByUser);
            this.appendHtmlLine("</div>");
        }

        if (messageCount > 0) {
            this.appendHtmlLine("<div class='seccion' id='ultimo_mensaje'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.ultimo_mensaje_de_cada_usuario) + "</span>");
            this.appendHtmlLine("");
            this.renderDateRows(sortedLastMessageDateByUser);
            this.appendHtmlLine("</div>");
        }

        // topCounts uses streams, which need API level 24, so these sections are left out on older
        // devices.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (messageCount > 0) {

                this.appendHtmlLine("<div class='seccion' id='palabras_mas_usadas'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.las_palabras_mas_usadas) + "</span>");
                this.appendHtmlLine("");
                // Only words of at least 4 characters are ranked, top 99.
                this.renderRankedBars(this.topCounts(words, 4, 99), -1);
                this.appendHtmlLine("</div>");
            }

            if (emojis.size() > 0) {
                this.appendHtmlLine("<div class='seccion' id='emojis_mas_usados'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.los_emojis_mas_usados) + "</span>");
                this.appendHtmlLine("");
                this.renderRankedBars(this.topCounts(emojis, 1, 99), -1);
                this.appendHtmlLine("</div>");
            }

            // Each user's top 5 emoji are ranked, and globalMax, the highest single count across
            // users, scales every user's bars so they can be compared. A user is in emojisByUser
            // only after an emoji was added, so get(0) always finds an entry.
            if (emojisByUser.size() > 0) {
                this.appendHtmlLine("<div class='seccion' id='top_emojis_por_usuario'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.top_emojis_por_usuario) + "</span>");

                Map<String, List<Map.Entry<String, Long>>> allEmojiMostUsedAny = new HashMap<>();
                long globalMax = 0;
                for (Map.Entry<String, List<String>> chatEmojisEntry : emojisByUser.entrySet()) {
                    List<Map.Entry<String, Long>> useEmojis = this.topCounts(chatEmojisEntry.getValue(), 1, 5);
                    allEmojiMostUsedAny.put(chatEmojisEntry.getKey(), useEmojis);
                    long max = useEmojis.get(0).getValue();
                    if (max > globalMax) {
                        globalMax = max;
                    }
                }

                // Going through the sorted counts lists users with the most emoji first.
                for (Map.Entry<String, Integer> userCountEntry : sortedEmojiCountsByUser.entrySet()) {
                    if (userCountEntry.getValue() == 0) continue;
                    this.appendHtmlLine("");
                    this.appendHtmlLine(" <span class='dato' style='font-weight: bold;padding-left: 0px;'>" + TextUtils.htmlEncode(ShareTextUtils.truncate(userCountEntry.getKey(), 50)) + "</span>");
                    this.appendHtmlLine("");
                    this.renderRankedBars(allEmojiMostUsedAny.get(userCountEntry.getKey()), globalMax);
                }
                this.appendHtmlLine("</div>");
            }

            if (links.size() > 0) {
                this.appendHtmlLine("<div class='seccion' id='webs_mas_usadas'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.las_webs_mas_enlazadas) + "</span>");
                this.appendHtmlLine("");
                this.renderRankedBars(this.topCounts(links, 1, 99), -1);
                this.appendHtmlLine("</div>");
            }

            // Same layout as the emoji section above, for linked hosts.
            if (linksByUser.size() > 0) {
                this.appendHtmlLine("<div class='seccion' id='top_webs_por_usuario'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.top_webs_por_usuario) + "</span>");

                Map<String, List<Map.Entry<String, Long>>> allLinksByUser = new HashMap<>();
                long globalMax = 0;
                for (Map.Entry<String, List<String>> chatLinksEntry : linksByUser.entrySet()) {
                    List<Map.Entry<String, Long>> useLinks = this.topCounts(chatLinksEntry.getValue(), 1, 5);
                    allLinksByUser.put(chatLinksEntry.getKey(), useLinks);
                    long max = useLinks.get(0).getValue();
                    if (max > globalMax) {
                        globalMax = max;
                    }
                }

                for (Map.Entry<String, Integer> userCountEntry : sortedLinkCountsByUser.entrySet()) {
                    if (userCountEntry.getValue() == 0) continue;
                    this.appendHtmlLine("");
                    this.appendHtmlLine(" <span class='dato' style='font-weight: bold;padding-left: 0px;'>" + TextUtils.htmlEncode(ShareTextUtils.truncate(userCountEntry.getKey(), 50)) + "</span>");
                    this.appendHtmlLine("");
                    this.renderRankedBars(allLinksByUser.get(userCountEntry.getKey()), globalMax);
                }
                this.appendHtmlLine("</div>");
            }
        }

        // Closing note for the counts marked with " *".
        if (analisisLeido) {
            this.appendHtmlLine("<div class='seccion' style='white-space: normal; padding-top: 0px; font-family: sans-serif; font-size: smaller; font-weight: normal;'>");
            this.appendHtmlLine(activity.getApplicationContext().getResources().getString(R.string.limite_whatsapp) + ": <a href='https://faq.whatsapp.com/android/chats/how-to-save-your-chat-history' style='color:#000;'>https://faq.whatsapp.com/android/chats/how-to-save-your-chat-history</a>");
            this.appendHtmlLine("</div>");
        }

        StringBuilder htmlReport = this.wrapInHtmlPage(chatDisplayName, htmlBody);

        String[] chatUsers;
        int reportMessageCount;
        // An unfiltered run reports its own users, busiest first, and its own count. A filtered
        // run passes on the whole-chat values stored on the activity, so the caller keeps the
        // full-chat figures.
        if (enteredFirstDate == null && enteredLastDate == null) {
            chatUsers = new String[sortedMessagesPerUser.size()];
            int userCount = 0;
            for (String user : sortedMessagesPerUser.keySet()) {
                chatUsers[userCount] = user;
                userCount++;
            }
            reportMessageCount = this.messageCount;
        } else {
            chatUsers = activity.users;
            firstDate = activity.firstMessageDate;
            lastDate = activity.lastMessageDate;
            reportMessageCount = activity.messageCount;
        }
        // Digits of the current time in milliseconds after the first eight; a 13-digit value
        // leaves the last five.
        String reportCode = String.valueOf(new Date().getTime()).substring(8);
        File chatStatsFile = saveReport(chatDisplayName, htmlReport, reportCode);

        // The caller reads these keys; "random" holds the code that is also part of the file name.
        HashMap<String, Object> reportData = new HashMap<>();
        reportData.put("random", reportCode);
        reportData.put("chatName", chatDisplayName);
        reportData.put("uri", chatFileUri);
        reportData.put("chatStatsFile", chatStatsFile);
        reportData.put("usuarios", chatUsers);
        reportData.put("firstMensaje", firstDate);
        reportData.put("lastMensaje", lastDate);
        reportData.put("numMensajes", reportMessageCount);
        reportData.put("status", "OK");

        // Counts from 101 to 39900 raise activity.analysisStatus by one, counts from 1 to 100
        // leave it alone, and zero or counts above 39900 set it to -100.
        if (this.messageCount != 0 && this.messageCount <= ANALYSIS_MAX_LINES_THRESHOLD) {
            if (this.messageCount <= ANALYSIS_SLOW_THRESHOLD) {
                return reportData;
            }
            activity.analysisStatus++;
        } else {
            activity.analysisStatus = -100;
        }
        return reportData;
    }

    /**
     * Writes the page into the app's private files directory and returns the file. Only letters
     * and decimal digits of the chat name are kept, so "My chat!" with code 12345 gives
     * "ChatStats_Mychat_12345.html". A failed write closes the writer, attaches any close error to
     * the write error and rethrows it.
     */
    public final File saveReport(String chatDisplayName, StringBuilder htmlReport, String reportCode) throws IOException {

        String reportFileName = activity.getApplicationContext().getFilesDir().getPath();
        String nombreLimpio = "ChatStats_" + chatDisplayName.replaceAll("[^\\p{L}\\p{Nd}]+", "") + "_" + reportCode + ".html";
        File chatStatsReport = new File(reportFileName, nombreLimpio);
        FileWriter chatStatsFileWriter = new FileWriter(chatStatsReport);
        try {
            chatStatsFileWriter.append(htmlReport);
        } catch (Throwable writerException) {
            try {
                chatStatsFileWriter.close();
            } catch (Throwable writerCloseException) {
                writerException.addSuppressed(writerCloseException);
            }
            throw writerException;
        }

        // On success, a failure while closing reaches the caller as IOException.
        chatStatsFileWriter.close();
        return chatStatsReport;
    }

    /**
     * Clears counters, maps, filters, the date bounds and htmlBody. It leaves the date parsers,
     * dateFormatMode, hasSeconds, bracketedTimestamps, firstPass, firstDateText, dateSeparators
     * and dateFieldCount as they are, so a second run keeps the date format found earlier. It
     * leaves cancelled too, so a cancel raised before the run starts still stops it.
     */
    public final void reset() {
        this.lineCount = 0;
        this.currentMessageLine = 0;
        this.messageCount = 0;
        this.wordCount = 0;
        this.letterCount = 0;
        this.mediaCount = 0;
        this.emojiCount = 0;
        this.linkCount = 0;
        this.messagesPerUser = new HashMap<>();
        this.wordsPerUser = new HashMap<>();
        this.lettersPerUser = new HashMap<>();
        this.averageLettersPerUser = new HashMap<>();
        this.mediaPerUser = new HashMap<>();
        this.emojiCountsByUser = new HashMap<>();
        this.linkCountsByUser = new HashMap<>();
        this.messagesPerDay = new LinkedHashMap<>();
        this.messagesPerMonth = new LinkedHashMap<>();
        new LinkedHashMap<>();
        this.messagesPerWeekday = new LinkedHashMap<>();
        this.firstMessageDates = new LinkedHashMap<>();
        this.lastMessageDates = new LinkedHashMap<>();
        this.messagesPerHour = new LinkedHashMap<>();
        this.htmlBody = new StringBuilder("");

        this.activity = null;
        this.userFilter = null;
        this.firstDate = null;
        this.lastDate = null;
        this.words = new ArrayList<>();
        this.emojis = new ArrayList<>();
        this.links = new ArrayList<>();

        this.messagesByUser = new HashMap<>();
        this.emojisByUser = new HashMap<>();
        this.linksByUser = new HashMap<>();

        this.maxDate = null;
        this.minDate = null;

        this.errorCount = 0;
        this.errorLog = "";

        // Timestamps more than a day after the current time count as out of range.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        this.maxDate = tomorrow.getTime();

        // Only year, month and day are set, so the time of day comes from the current clock;
        // earlier timestamps count as out of range.
        Calendar minDateRealistic = Calendar.getInstance();
        minDateRealistic.set(2013, 1, 1);
        this.minDate = minDateRealistic.getTime();
    }

    /**
     * Parses one buffered message and, when it passes every check, adds it to the tallies. Text
     * without " - " followed by ": " is ignored. The current dateParser is tried first, and a
     * failure starts a search through other parsers that can change dateParser and dateFormatMode
     * for later messages. Messages outside the entered dates or from another author return before
     * anything is counted.
     */
    public final void processChatLine(String chatLine, Date enteredFirstDate, Date enteredLastDate, String selectedUser) {
        int timestampSeparatorIndex = chatLine.indexOf(" - ");
        int authorSeparatorIndex = chatLine.indexOf(": ");
        // Also returns when ": " is missing, because -1 is below any found index.
        if (timestampSeparatorIndex == -1 || authorSeparatorIndex < timestampSeparatorIndex) {
            return;
        }

        Date messageDate = null;
        String messageDateString = chatLine.substring(0, timestampSeparatorIndex);
        String nDatteStringFormatted = this.normalizeDateText(messageDateString);
        try {
            // A date outside minDate and maxDate is handled like a parse failure so the search
            // below runs.
            messageDate = this.dateParser.parse(nDatteStringFormatted);
            if (messageDate.before(this.minDate) || messageDate.after(this.maxDate)) {
                throw new ParseException("Fecha fuera de rango", 0);
            }
        } catch (ParseException e) {

            // The search runs only for timestamps of at most 30 characters with at least 7 digits;
            // anything else is dropped without counting an error. "1/2/34 5:06" has 7 digits and
            // qualifies.
            if (messageDateString.length() <= 30
                    && messageDateString.replaceAll("\\P{N}+", "").length() >= 7) {

                if (this.currentMessageLine > 100 && !"".equals(firstDateText)) {

                    // Keeps only the separator characters listed in the class: "1/2/34 5:06" gives
                    // "//:".
                    String dateSeperator = messageDateString.replaceAll("[^\\/\\.\\-\\年\\月\\日\\:]+", "");
                    if (!dateSeparators.equals(dateSeperator)) {
                        return;
                    }

                    // Each digit run followed by other characters becomes "digits@": "1/2/34, 5:06
                    // PM" gives "1@2@34@5@06@", which splits into 5 fields because split drops the
                    // trailing empty part.
                    String nDatte2 = messageDateString.replaceAll("(\\p{N}+)[^\\p{N}]+", "$1@");
                    int dateFieldsCount = nDatte2.split("@").length;
                    if (this.dateFieldCount != dateFieldsCount) {
                        return;
                    }

                }

                // Once seen, seconds are stripped from every later timestamp by normalizeDateText.
                if (messageDateString.matches(".*:\\p{N}{2}:\\p{N}{2}.*")) {
                    hasSeconds = true;
                }

                // messageDate may be non-null here when a parse succeeded but fell out of range,
                // so the range is checked again.
                if (messageDate == null || messageDate.before(this.minDate) || messageDate.after(this.maxDate)) {

                    // The pattern parser is tried only for shared input, or when its pattern has
                    // the "a" am/pm field.
                    if (activity.fromShare || this.patternDateParser.toPattern().contains("a")) {
                        dateFormatMode = 0;
                        nDatteStringFormatted = this.normalizeDateText(messageDateString);
                        this.dateParser = this.patternDateParser;
                        this.dateParser.setLenient(false);
                        try {
                            messageDate = this.dateParser.parse(nDatteStringFormatted);
                            if (messageDate.before(this.minDate) || messageDate.after(this.maxDate)) {
                                throw new ParseException("Fecha fuera de rango", 0);
                            }
                        } catch (ParseException ignored) {
                        }
                    }
                }
                if (messageDate == null || messageDate.before(this.minDate) || messageDate.after(this.maxDate)) {

                    // Mode 1 removes commas and one fixed character sequence before the locale
                    // parser tries the text.
                    if (activity.fromShare || this.localeDateParser.toPattern().contains("a")) {
                        dateFormatMode = 1;
                        nDatteStringFormatted = this.normalizeDateText(messageDateString);
                        this.dateParser = this.localeDateParser;
                        this.dateParser.setLenient(false);
                        try {
                            messageDate = this.dateParser.parse(nDatteStringFormatted);
                            if (messageDate.before(this.minDate) || messageDate.after(this.maxDate)) {
                                throw new ParseException("Fecha fuera de rango", 0);
                            }
                        } catch (ParseException ignored) {
                        }
                    }
                }
                // When the timestamp holds letters and none of the default locale's am/pm strings,
                // the symbols of the first ShareTextUtils.amPmSymbols key found in it are used;
                // the list loops below apply them.
                List<SimpleDateFormat> dateFormats = ShareTextUtils.getDateFormats();
                DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
                if (nDatteStringFormatted.replaceAll("[^\\p{L}]", "").length() != 0) {

                    nDatteStringFormatted = nDatteStringFormatted.replace("\u00A0", " ");

                    boolean foundAmPm = false;
                    for (String ampm : dateFormatSymbols.getAmPmStrings()) {
                        if (nDatteStringFormatted.contains(ampm)) {
                            foundAmPm = true;
                            break;
                        }
                    }
                    if (!foundAmPm) {
                        for (String ampmKey : ShareTextUtils.amPmSymbols.keySet()) {

                            if (nDatteStringFormatted.contains(ampmKey)) {

                                dateFormatSymbols = ShareTextUtils.amPmSymbols.get(ampmKey);
                                break;
                            }
                        }
                    }
                }
                // Formats are tried in list order and the loop stops at the first date strictly
                // inside the bounds. If none fits, dateParser is left at the last format tried and
                // messageDate keeps the last successful parse, if any.
                if (messageDate == null || messageDate.before(this.minDate) || messageDate.after(this.maxDate)) {
                    dateFormatMode = 1;
                    nDatteStringFormatted = this.normalizeDateText(messageDateString);
                    for (SimpleDateFormat dateFormatEntry : dateFormats) {

                        this.dateParser = dateFormatEntry;
                        this.dateParser.setLenient(false);
                        this.dateParser.setDateFormatSymbols(dateFormatSymbols);
                        try {
                            messageDate = this.dateParser.parse(nDatteStringFormatted);
                            if (messageDate.after(this.minDate) && messageDate.before(this.maxDate)) {
                                break;
                            }
                        } catch (ParseException ignored) {
                        }
                    }
                }
                // Mode 2 rebuilds the timestamp with "/", "/", " " and ":" separators, and only
                // formats whose pattern has "/" are tried.
                if (messageDate == null || messageDate.before(this.minDate) || messageDate.after(this.maxDate)) {

                    dateFormatMode = 2;
                    nDatteStringFormatted = this.normalizeDateText(messageDateString);
                    for (SimpleDateFormat dateFormatEntry : dateFormats) {
                        this.dateParser = dateFormatEntry;
                        this.dateParser.setLenient(false);
                        this.dateParser.setDateFormatSymbols(dateFormatSymbols);
                        if (!this.dateParser.toPattern().contains("/")) continue;
                        try {
                            messageDate = this.dateParser.parse(nDatteStringFormatted);
                            if (messageDate.after(this.minDate) && messageDate.before(this.maxDate)) {
                                break;
                            }
                        } catch (ParseException ignored) {
                        }
                    }
                }
                // Mode 3 keeps only digits, spaces and ": / . -", so formats with an am/pm field
                // are skipped as nothing is left for them to match.
                if (messageDate == null || messageDate.before(this.minDate) || messageDate.after(this.maxDate)) {

                    dateFormatMode = 3;
                    nDatteStringFormatted = this.normalizeDateText(messageDateString);
                    for (SimpleDateFormat dateFormatEntry : dateFormats) {

                        this.dateParser = dateFormatEntry;
                        this.dateParser.setLenient(false);
                        if (this.dateParser.toPattern().contains("a")) {
                            continue;
                        }
                        try {
                            messageDate = this.dateParser.parse(nDatteStringFormatted);
                            if (messageDate.after(this.minDate) && messageDate.before(this.maxDate)) {
                                break;
                            }
                        } catch (ParseException ignored) {
                        }
                    }
                }
                // errorCount rises only when no parse succeeded at all.
                if (messageDate == null) {
                    ++this.errorCount;
                    this.errorLog += this.currentMessageLine + ": " + messageDateString + " # ";
                    return;
                }
            } else {
                return;
            }
        }
        // The first accepted timestamp fixes the reference parser, separators and field count;
        // reset leaves them, so a second pass compares against the same reference.
        if (this.primaryDateParser == null) {
            this.primaryDateParser = (SimpleDateFormat) this.dateParser;
            this.firstDateText = messageDateString;
            this.dateSeparators = this.firstDateText.replaceAll("[^\\/\\.\\-\\年\\月\\日\\:]+", "");
            String nDatte2 = this.firstDateText.replaceAll("(\\p{N}+)[^\\p{N}]+", "$1@");
            this.dateFieldCount = nDatte2.split("@").length;
        }
        // Range checks come after the reference is recorded, so messages outside the entered dates
        // still help pick the parser. A message exactly on a bound is kept.
        if (enteredFirstDate != null && messageDate.before(enteredFirstDate)) {
            return;
        }
        if (enteredLastDate != null && messageDate.after(enteredLastDate)) {
            return;
        }

        // The author is the text between " - " and the first ": ", so a name containing ": " is
        // cut at that point.
        String author = chatLine.substring(timestampSeparatorIndex + 3, authorSeparatorIndex);
        if (selectedUser != null && !author.equals(selectedUser)) {
            return;
        }
        if (this.messagesPerUser.containsKey(author)) {
            this.messagesPerUser.put(author, this.messagesPerUser.get(author) + 1);
        } else {
            this.messagesPerUser.put(author, 1);
        }
        messageCount++;
        // Lower-casing makes word and link counts ignore case; the body keeps its trailing line
        // break.
        String messageContent = chatLine.substring(authorSeparatorIndex + 2).toLowerCase();
        if (messagesByUser.containsKey(author)) {
            messagesByUser.put(author, messagesByUser.get(author).append(messageContent));
        } else {
            messagesByUser.put(author, new StringBuilder(messageContent));
        }

        // dateTimeFormat gives "dd/MM/yyyy HH:mm", so the first 10 characters form the day key and
        // the text from index 3 forms the "MM/yyyy" month key.
        String messageDay = dateTimeFormat.format(messageDate).substring(0, 10);
        if (this.messagesPerDay.containsKey(messageDay)) {
            this.messagesPerDay.put(messageDay, this.messagesPerDay.get(messageDay) + 1);
        } else {
            this.messagesPerDay.put(messageDay, 1);
        }
        String messageMonth = messageDay.substring(3);
        if (this.messagesPerMonth.containsKey(messageMonth)) {
            this.messagesPerMonth.put(messageMonth, this.messagesPerMonth.get(messageMonth) + 1);
        } else {
            this.messagesPerMonth.put(messageMonth, 1);
        }
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(messageDate);

        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7; moving Sunday to 8 makes dayOfWeek -
        // 2 run from Monday as 0 to Sunday as 6, matching weekdayNames.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == 1) {
            dayOfWeek = 8;
        }
        String messageWeekDay = this.weekdayNames[dayOfWeek - 2];
        if (this.messagesPerWeekday.containsKey(messageWeekDay)) {
            this.messagesPerWeekday.put(messageWeekDay, this.messagesPerWeekday.get(messageWeekDay) + 1);
        } else {
            this.messagesPerWeekday.put(messageWeekDay, 1);
        }
        String messageHour = hourFormat.format(messageDate);
        if (this.messagesPerHour.containsKey(messageHour)) {
            this.messagesPerHour.put(messageHour, this.messagesPerHour.get(messageHour) + 1);
        } else {
            this.messagesPerHour.put(messageHour, 1);
        }

        // The first date is stored once; the last is overwritten on every message.
        if (!firstMessageDates.containsKey(author)) {
            this.firstMessageDates.put(author, messageDate);
        }
        this.lastMessageDates.put(author, messageDate);
    }

    /**
     * Builds a standalone page: a head with a title and a style sheet keyed by the section ids
     * that generateStats writes, a header that the page's script shows only when the user agent
     * lacks "ChatStats", a title box with the chat name, the collected htmlBody and a footer. The
     * chat name is escaped here because it comes from outside.
     */
    public final StringBuilder wrapInHtmlPage(String chatDisplayName, StringBuilder htmlReport) {
        StringBuilder fullHtmlReport = new StringBuilder();

        fullHtmlReport.append("<!DOCTYPE html>");
        fullHtmlReport.append("<html>");
        fullHtmlReport.append("<head>");
        fullHtmlReport.append("<title>W-Seen - Tracker and Stat - " + TextUtils.htmlEncode(chatDisplayName) + "</title>");
        fullHtmlReport.append("<meta http-equiv='content-type' content='text/html; charset=utf-8' />");

        fullHtmlReport.append("<meta name='viewport' content='width=device-width' />");

        fullHtmlReport.append("<meta name='theme-color' content='#000' />");
        fullHtmlReport.append("<style>");
        fullHtmlReport.append("body" +
                "{" +
                "background-color: #ddd;" +

                " background-image: url(file:///android_asset/fondoLineas.png), url(https://assets.example/fondoLineas.png);" +
                "}");
        fullHtmlReport.append(".resumen{font-size: small;padding-left: 5px; font-family: monospace; color: #333 !important; font-weight: initial;}");
        fullHtmlReport.append(".seccion{margin-top: 20px; background-color: #ffffff; padding: 6px 10px 10px 9px; margin-right: 3vw; border-radius: 7.5px; box-shadow: 2px 2px 4px #999; display: inline-block;}");
        fullHtmlReport.append(".titulo_seccion{font-family: sans-serif; font-style: italic; }");
        // Each section id written in generateStats has a text colour and a bar colour here; a new
        // section without rules here keeps the default colours.
        fullHtmlReport.append("#estadisticas span{color:#35cd96}" +
                "#resumen span{color:#6bcbef}" +
                "#num_mensajes span{color:#c03f8c}" +
                "#num_palabras span{color:#91ab01}" +
                "#num_letras span{color:#e98c58}" +
                "#num_medio_letras span{color:#c8a74b}" +
                "#num_ficheros span{color:#4578cd}" +
                "#num_emojis span{color:#df3573}" +
                "#num_links span{color:#63b662}" +
                "#mensajes_por_dia span{color:#8274c8}" +
                "#mensajes_por_hora span{color:#e13c4e}" +
                "#mensajes_por_mes span{color:#999970}" +
                "#dias_con_mas_mensajes span{color:#48a6d0}" +
                "#mensajes_ultimos_dias span{color:#1db483}" +
                "#primer_mensaje span{color:#9d50b0}" +
                "#ultimo_mensaje span{color:#d1a075}" +
                "#palabras_mas_usadas span{color:#8393ca}" +
                "#emojis_mas_usados span{color:#e179be}" +
                "#top_emojis_por_usuario span{color:#42ac9a}" +
                "#webs_mas_usadas span{color:#5a97ee}" +
                "#top_webs_por_usuario span{color:#bb447a}" +
                "#estadisticas span.barra{background-color:rgba(53,205,150,0.87)}" +
                "#resumen span.barra{background-color: rgba(106,203,239,0.87)}" +
                "#num_mensajes span.barra{background-color:rgba(192,62,140,0.87)}" +
                "#num_palabras span.barra{background-color:rgba(144,171,0,0.87)}" +
                "#num_letras span.barra{background-color:rgba(233,140,88,0.87)}" +
                "#num_medio_letras span.barra{background-color:rgba(200,166,75,0.87)}" +
                "#num_ficheros span.barra{background-color:rgba(68,120,204,0.87)}" +
                "#num_emojis span.barra" + "{" + "background-color:rgba" + "(223,52,114,0.87)}" +
                "#num_links span.barra{background-color:rgba(98,181,97,0.87)}" +
                "#mensajes_por_dia span.barra{background-color:rgba(129,115,200,0.87)}" +
                "#mensajes_por_hora span.barra{background-color:rgba(225,60,77,0.87)}" +
                "#mensajes_por_mes span.barra{background-color:rgba(178,178,128,0.87)}" +
                "#dias_con_mas_mensajes span.barra{background-color:rgba(72,165,208,0.87)}" +
                "#mensajes_ultimos_dias span.barra{background-color:rgba(29,180,130,0.87)}" +
                "#primer_mensaje span.barra{background-color:rgba(157,80,175,0.87)}" +
                "#ultimo_mensaje span.barra{background-color:rgba(209,159,117,0.87)}" +
                "#palabras_mas_usadas span.barra{background-color:rgba(130,147,202,0.87)}" +
                "#emojis_mas_usados span.barra{background-color:rgba(225,120,189,0.87)}" +
                "#top_emojis_por_usuario span.barra{background-color:rgba(66,172,153,0.87)}" +
                "#webs_mas_usadas span.barra{background-color:rgba(90,150,238,0.87)}" +
                "#top_webs_por_usuario span.barra{background-color:rgba(187,67,121,0.87)}");
        fullHtmlReport.append(".barra{" +
                "display: inline-block;" +
                "margin-bottom: 1px;" +
                "}");
        fullHtmlReport.append("@media print{span.barra{-webkit-print-color-adjust:exact;}}");
        fullHtmlReport.append(".dato" + "{" + "line-height: 1.3;" + " font-family: sans-serif; color: #333 !important; font-weight: initial; font-size: smaller;" + "}");
        fullHtmlReport.append("</style>");
        fullHtmlReport.append("</head>");
        fullHtmlReport.append("<body>");

        fullHtmlReport.append("<div id='cabecera' style=\"display:none;\"><table style=\"font-family: sans-serif;white-space: nowrap;font-weight: bold;\"><tbody><tr><td style=\"padding-right: 10px;\"><img src=\"https://assets.example/LOGO.png\" onerror=\"this.style.display='none'\" style=\"width: 4em;border-radius: 10px;box-shadow: rgb(136, 136, 136) 2px 2px 2px;vertical-align: middle;\" /></td><td>W-Seen - Tracker and Stat<br/>" + activity.getApplicationContext().getResources().getString(R.string.estadisticas_de_whatsapp) + "<br/>" + activity.getApplicationContext().getResources().getString(R.string.disponible_en) + " <a href='https://play.google.com/store/apps/dev?id=com.example.chatstats' target=\"_blank\" style=\"color:black\">Google Play</a></td></tr></tbody></table><hr style=\"width:100%\" /></div>");
        fullHtmlReport.append("<script>function isApp(){return navigator.userAgent.includes('ChatStats');}if(!isApp()){document.getElementById('cabecera').style.display='inline'};</script>");
        fullHtmlReport.append("<div style='" + "font-family: monospace; white-space: nowrap; font-weight: bold; letter-spacing: 0.3px;" + "'>");

        // The name is shortened to 55 characters and escaped, and a selected user is shortened to
        // 50, so both are safe to embed.
        chatDisplayName = TextUtils.htmlEncode(ShareTextUtils.truncate(chatDisplayName, 55));
        if (userFilter != null) {
            chatDisplayName += "<br/>" + activity.getApplicationContext().getResources().getString(R.string.usuario) + ": " + TextUtils.htmlEncode(ShareTextUtils.truncate(userFilter, 50));
        }
        fullHtmlReport.append("<div class='seccion' id='estadisticas'><span class='titulo_seccion'>" + activity.getApplicationContext().getResources().getString(R.string.estadisticas) + "</span><br/><br/><span class='dato' style='font-weight: bold;vertical-align: super;'>" + chatDisplayName + "&nbsp;&nbsp;</span><br/></div><br/>");
        fullHtmlReport.append(htmlReport);
        fullHtmlReport.append("</div>");
        // The credit footer appears only when the report counted at least one message.
        if (messageCount > 0) {
            fullHtmlReport.append("<br/><br/><br/><div style='" + "font-family: sans-serif; font-weight: bold; white-space: nowrap;" + "'>" + ""
                    + activity.getApplicationContext().getResources().getString(R.string.estadisticas_generadas_con_la_app_chat_stats) + "<br/>"
                    + activity.getApplicationContext().getResources().getString(R.string.disponible_en) + " <a href='"

                    + "https://play.google.com/store/apps/dev?id=com.example.chatstats" + "' style='color:black'>Google Play</a>." +
                    "&nbsp;&nbsp;&nbsp;</div>");
        }
        fullHtmlReport.append("<br/><div style='font-family: sans-serif; font-size:smaller; white-space: nowrap;'>WhatsApp is a registered trademark of WhatsApp Inc.<br />This service is not related in any way to WhatsApp Inc.</div>" +
                "<br/><br/>");

        fullHtmlReport.append("</body>");
        fullHtmlReport.append("</html>");
        return fullHtmlReport;
    }

    /**
     * Every call ends with "<br/>", so an empty string writes a blank line between rows.
     */
    public final void appendHtmlLine(String htmlLine) {
        htmlBody.append(htmlLine).append("<br/>");
    }

    /**
     * Writes one ranked row per key in the map's order, which the callers sort first. Bars scale
     * against the largest count: 30 of a largest 120 gives 50 * 30 / 120 = 12.5, drawn 13.5 vw
     * wide by barHtml. An empty map writes nothing because the row loop never runs.
     */
    public final void renderCountBars(Map<String, Integer> countsByKey) {
        Set<String> rankingKeys = countsByKey.keySet();
        Map.Entry<String, Integer> topEntry = null;
        for (Map.Entry<String, Integer> rankingCountEntry : countsByKey.entrySet()) {
            if (topEntry == null || rankingCountEntry.getValue().compareTo(topEntry.getValue()) > 0) {
                topEntry = rankingCountEntry;
            }
        }
        // Rank numbers are zero-padded to the width of the entry count: 12 entries give "01" to
        // "12".
        String rankingFormat = "%0" + ("" + countsByKey.size()).length() + "d";
        int rankPosition = 1;
        for (String rankingKey : rankingKeys) {
            int rankingCount = countsByKey.get(rankingKey);
            double rankingWidth = 50.0F * rankingCount / (topEntry.getValue());
            this.appendHtmlLine(String.format(rankingFormat, rankPosition) + " " + barHtml(rankingWidth) + " <span class='dato'>" + rankingCount + " : " + TextUtils.htmlEncode(ShareTextUtils.truncate(rankingKey, 20)) + "</span>");
            rankPosition++;
        }
    }

    /**
     * A negative globalMax means scale against the first entry, which is the largest because
     * topCounts sorts in descending order. The per-user sections pass a shared maximum instead.
     */
    public final void renderRankedBars(List<Map.Entry<String, Long>> rankedCounts, long globalMax) {
        if (rankedCounts.size() == 0) return;
        if (globalMax < 0) globalMax = rankedCounts.get(0).getValue();
        String rankingFormat = "%0" + (("" + rankedCounts.size()).length()) + "d";
        int rankPosition = 1;
        for (Map.Entry<String, Long> rankedCount : rankedCounts) {
            long rankingCount = rankedCount.getValue();
            double rankingWidth = 50.0F * rankingCount / (globalMax);
            this.appendHtmlLine(String.format(rankingFormat, rankPosition) + " " + barHtml(rankingWidth) + " <span class='dato'>" + rankingCount + " : " + TextUtils.htmlEncode(ShareTextUtils.truncate(rankedCount.getKey(), 30)) + "</span>");
            rankPosition++;
        }
    }

    /**
     * Rounds to one decimal and adds 1 vw, so a zero count still draws a thin bar: 12.345 becomes
     * 12.3 and is drawn 13.3 vw wide.
     */
    public final String barHtml(double barWidth) {
        barWidth = Math.round(barWidth * 10.0) / 10.0;
        return "<span class='barra' style='width:" + (barWidth + 1) + "vw'>&nbsp;</span>";
    }

    /**
     * Like renderCountBars but without rank numbers and without shortening keys; rows keep the
     * map's order, such as Monday to Sunday or 00 to 23.
     */
    public final void renderPlainBars(Map<String, Integer> countsByKey) {
        Map.Entry<String, Integer> topEntry = null;
        for (Map.Entry<String, Integer> rankingCountEntry : countsByKey.entrySet()) {
            if (topEntry == null || rankingCountEntry.getValue().compareTo(topEntry.getValue()) > 0) {
                topEntry = rankingCountEntry;
            }
        }
        String[] rankingKeys = countsByKey.keySet().toArray(new String[0]);
        int index = 0;
        while (index < rankingKeys.length) {
            int rankingCount = countsByKey.get(rankingKeys[index]);
            double rankingWidth = 50.0F * rankingCount / (topEntry.getValue());
            this.appendHtmlLine(rankingKeys[index] + " " + barHtml(rankingWidth) + " <span class='dato'>" + rankingCount + "</span>");
            ++index;
        }
    }

    /**
     * Rows follow the map's order, earliest first from sortByValue, with each date written through
     * dateTimeFormat.
     */
    public final void renderDateRows(Map<String, Date> messageDateByKey) {
        Set<String> rankingKeys = messageDateByKey.keySet();
        String rankingFormat = "%0" + (("" + messageDateByKey.size()).length()) + "d";
        int rankPosition = 1;
        for (String rankingKey : rankingKeys) {
            Date messageDate = messageDateByKey.get(rankingKey);
            this.appendHtmlLine(String.format(rankingFormat, rankPosition) + " <span class='barra' style='width:2vw'>&nbsp;</span> " + dateTimeFormat.format(messageDate) + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + TextUtils.htmlEncode(ShareTextUtils.truncate(rankingKey, 20)) + "</span>");
            rankPosition++;
        }
    }

    /**
     * The caller supplies the scale, which may come from a different map than the rows: the month
     * section scales against the busiest month and draws rows from fillMonths.
     */
    public final void renderBarRows(Map<String, Integer> countsByKey, int topValue, int maxItems) {
        String[] rankingKeys = countsByKey.keySet().toArray(new String[0]);
        int index = 0;
        while (index < rankingKeys.length && index < maxItems) {
            int rankingCount = countsByKey.get(rankingKeys[index]);
            double rankingWidth = 50.0F * rankingCount / topValue;
            this.appendHtmlLine(rankingKeys[index] + " " + barHtml(rankingWidth) + " <span class='dato'>" + rankingCount + "</span>");
            ++index;
        }
    }

    /**
     * Keeps the last numberOfItems entries in map order, which for messagesPerDay are the latest
     * days: 40 days with 31 requested skip the first 9. The map must not be empty, since top is
     * read after the loop. top is the largest kept value and scales the bars.
     */
    public final void renderTopByCount(Map<String, Integer> countsByKey, int numberOfItems) {
        Map<String, Integer> topDayMessageCounts = new LinkedHashMap<>();
        int dayRank = 1;
        Map.Entry<String, Integer> top = null;
        for (Map.Entry<String, Integer> dayEntry : countsByKey.entrySet()) {
            if (dayRank <= countsByKey.size() - numberOfItems) {
                ++dayRank;
                continue;
            }
            topDayMessageCounts.put(dayEntry.getKey(), dayEntry.getValue());
            if (top != null && dayEntry.getValue().compareTo(top.getValue()) <= 0) continue;
            top = dayEntry;
        }
        this.renderBarRows(topDayMessageCounts, top.getValue(), numberOfItems);
    }

    /**
     * Walks month by month from the first of firstDate's month to the first of lastDate's month,
     * both included. A range from month 11 to month 2 of the next year gives keys for 11, 12, 01
     * and 02, with 0 where messagesPerMonth has no key.
     */
    public final Map<String, Integer> fillMonths(Map<String, Integer> countsByKey, Date firstDate, Date lastDate) {
        SimpleDateFormat formatterMonth = new SimpleDateFormat("MM/yyyy");
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(firstDate);
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(lastDate);
        endDate.set(Calendar.DAY_OF_MONTH, 1);
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.set(Calendar.MINUTE, 0);
        Map<String, Integer> mensajesPorMesConCeros = new LinkedHashMap<>();
        while (startDate.getTime().before(endDate.getTime()) || startDate.getTime().equals(endDate.getTime())) {
            Date date = startDate.getTime();
            String entryDateKey = formatterMonth.format(date);
            mensajesPorMesConCeros.put(entryDateKey, !countsByKey.containsKey(entryDateKey) ? 0 : countsByKey.get(entryDateKey));
            startDate.add(Calendar.MONTH, 1);
        }
        return mensajesPorMesConCeros;
    }

    /**
     * Returns a linked map with entries sorted by value: order 1 gives descending and -1
     * ascending. Collections.sort is stable, so equal values keep the input map's order. Values
     * must be mutually Comparable.
     */
    public final Map sortByValue(Map containerMap, final int order) {
        List values = new LinkedList(containerMap.entrySet());
        Collections.sort(values, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Comparable) ((Map.Entry) (o2)).getValue())
                        .compareTo(((Map.Entry) (o1)).getValue()) * order;
            }
        });
        LinkedHashMap sortedHashMap = new LinkedHashMap();
        for (Iterator it = values.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }

    /**
     * Rewrites a timestamp for the parser that dateFormatMode selects. Every mode first drops
     * seconds when hasSeconds is set and turns no-break spaces into plain spaces. Mode 0 returns
     * that result; modes 1 to 3 apply their own rewrite, and any other mode returns an empty
     * string.
     */
    public final String normalizeDateText(String stringisoAlingNums) {
        String nDatte = stringisoAlingNums;
        if (this.hasSeconds) {
            nDatte = nDatte.replaceAll("(:\\p{N}{2}):\\p{N}{2}", "$1");
        }
        nDatte = nDatte.replace("\u00A0", " ");
        if (this.dateFormatMode == 0) {
            return nDatte;
        } else if (this.dateFormatMode == 1) {
            nDatte = nDatte.replace(",", "");
            nDatte = nDatte.replace("\u060c\u200f", "");
            return nDatte.trim();
        } else {
            if (this.dateFormatMode == 2) {
                Matcher matcher = this.numberSplitPattern.matcher(nDatte);
                String buffer = "";
                int index = 0;
                while (matcher.find()) {
                    buffer += matcher.group(0) + this.separators[index];
                    ++index;
                }
                return buffer.trim();
            } else {
                if (this.dateFormatMode == 3) {
                    // Keeps digits, whitespace and ": / . -", then turns runs of three or more
                    // separators, trailing separators and repeated spaces into one space. "1/2/34,
                    // 5:06 PM" becomes "1/2/34 5:06 " and is returned trimmed as "1/2/34 5:06".
                    String nDatte2 = nDatte.replaceAll("[^\\p{N}\\s\\:\\/\\.\\-]", "");

                    nDatte2 = nDatte2.replaceAll("[^\\p{N}]{3,}|[^\\p{N}]*$|[\\s]{2,}", " ");
                    return nDatte2.trim();
                }
            }
        }
        return "";
    }

    /**
     * Removing through the iterator avoids the ConcurrentModificationException a direct remove
     * during iteration would raise.
     */
    public final void removeZeroEntries(Map<String, Integer> mapa) {
        Iterator<Map.Entry<String, Integer>> iterador = mapa.entrySet().iterator();
        while (iterador.hasNext()) {
            Map.Entry<String, Integer> entrada = iterador.next();
            if (entrada.getValue() == 0) {
                iterador.remove();
            }
        }
    }

    /**
     * Drops items shorter than minLength in UTF-16 units, counts identical strings, sorts by count
     * in descending order and keeps the first topN. An emoji of two units passes a minLength of 1.
     * Order among equal counts follows the grouping map's iteration order, which is not defined.
     */
    public final List<Map.Entry<String, Long>> topCounts(List<String> items, int minLength, int topN) {
        List<Map.Entry<String, Long>> entryList = new ArrayList<>();
        entryList = items.stream().filter(word -> word.length() >= minLength).collect(Collectors.groupingBy(String::valueOf, Collectors.counting())).entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue(Comparator.reverseOrder())).limit(topN).collect(Collectors.toList());
        return entryList;
    }

}

/*
 * Runs ChatStatsReport.generateStats on small chat exports that AppHost.chat writes into the app's
 * cache. It checks the returned map (status, message count, first and last dates, users) and the
 * HTML page named by chatStatsFile. Each test gets a fresh MainActivity, which the report writes
 * analysisStatus to. Tests that filter by user or read analysisStatus set activity.users first.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.tallezo.xeroand.AppHost;
import com.tallezo.xeroand.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ChatStatsReportTest {

    /**
     * Six lines. The first has no "Name:" part and is not counted as a message, and the 26/03
     * message runs onto a second line, which leaves 5 messages. Among them are one omitted media
     * file, one emoji and one link.
     */
    static final String DASH = "25/03/21, 14:04 - Messages and calls are end-to-end encrypted.\n"
            + "25/03/21, 14:05 - Ann: hi there\n"
            + "25/03/21, 14:06 - Bob: hello \ud83d\ude00 see https://www.example.com/page\n"
            + "26/03/21, 09:00 - Ann: second line\ncontinues here\n"
            + "14/04/21, 20:15 - Bob: <Media omitted>\n"
            + "14/04/21, 20:16 - Cid: ok\n";
    /**
     * Rewrites each line head "dd/mm/yy, hh:mm - " into "[dd/mm/yy, hh:mm:07] ", so "25/03/21,
     * 14:05 - Ann: hi there" becomes "[25/03/21, 14:05:07] Ann: hi there". The undated
     * continuation line is left as it is.
     */
    static final String BRACKET = DASH.replaceAll("(?m)^(\\d\\d/\\d\\d/\\d\\d, \\d\\d:\\d\\d)(:\\d\\d)? - ", "[$1:07] ");

    /**
     * Dates are compared to the minute, so the :07 seconds in BRACKET do not make the two exports
     * differ.
     */
    final SimpleDateFormat minutes = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
    }

    /**
     * Each call overwrites the same chat.txt. The nulls used throughout mean no date bounds and no
     * user filter.
     */
    HashMap<String, Object> stats(String chat, Date from, Date to, String user) throws Exception {
        Uri uri = AppHost.chat("chat.txt", chat);
        return new ChatStatsReport().generateStats(activity, uri, "Team", from, to, user);
    }

    static String page(HashMap<String, Object> result) throws Exception {
        return new String(Files.readAllBytes(((File) result.get("chatStatsFile")).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Expected markup of one total row, whose bar has a fixed width of 2vw.
     */
    static String total(String label, int count) {
        return label + " <span class='barra' style='width:2vw'>&nbsp;</span> <span class='dato'>" + count + "</span>";
    }

    @Test
    public void bothExportStylesGiveTheSameMessagesUsersAndDates() throws Exception {
        assertTrue(BRACKET.startsWith("[25/03/21, 14:04:07] Messages"));
        HashMap<String, Object> dash = stats(DASH, null, null, null);
        HashMap<String, Object> bracket = stats(BRACKET, null, null, null);

        for (HashMap<String, Object> result : new HashMap[]{dash, bracket}) {
            assertEquals("OK", result.get("status"));
            assertEquals(5, result.get("numMensajes"));
            // The first message is 14:05, not 14:04, because the header line is not a message.
            assertEquals("25/03/2021 14:05", minutes.format((Date) result.get("firstMensaje")));
            assertEquals("14/04/2021 20:16", minutes.format((Date) result.get("lastMensaje")));
        }
        assertArrayEquals((String[]) dash.get("usuarios"), (String[]) bracket.get("usuarios"));
        // Users come out in the same order for both styles, with Cid third.
        assertEquals("Cid", ((String[]) dash.get("usuarios"))[2]);
    }

    @Test
    public void countsAndSectionsFollowTheMessages() throws Exception {
        ChatStatsReport report = new ChatStatsReport();
        Uri chat = AppHost.chat("chat.txt", DASH);
        report.generateStats(activity, chat, "Team", null, null, null);
        // A second run of the same report starts from an empty page.
        String page = page(report.generateStats(activity, chat, "Team", null, null, null));
        // The section id appears only once, so nothing is left over from the first run.
        assertEquals(page.indexOf("id='mensajes_por_mes'"), page.lastIndexOf("id='mensajes_por_mes'"));

        assertTrue(page.contains(total("Messages", 5)));
        // Words and letters leave out media, emoji and links: 2+2+4+1 = 9 words ("hi there",
        // "hello see", "second line continues here", "ok"), and 7+8+23+2 = 40 letters.
        assertTrue(page.contains(total("Words", 9)));
        assertTrue(page.contains(total("Letters", 40)));
        assertTrue(page.contains(total("Files", 1)));
        assertTrue(page.contains(total("Emoji", 1)));
        assertTrue(page.contains(total("Links", 1)));
        // Ann alone has 2+4 = 6 words and 7+23 = 30 letters.
        assertTrue(page.contains("6 : Ann</span>") && page.contains("30 : Ann</span>"));
        assertTrue(page.contains("1 : example.com</span>"));
        assertTrue(page.contains("1 : \ud83d\ude00</span>"));
        // Two messages fall on Thursday 25/03 and two in hour 20 (20:15 and 20:16); each is the
        // largest bar, drawn at 51.0vw.
        assertTrue(page.contains("Thursday <span class='barra' style='width:51.0vw'>&nbsp;</span> <span class='dato'>2</span>"));
        assertTrue(page.contains("20 <span class='barra' style='width:51.0vw'>&nbsp;</span> <span class='dato'>2</span>"));
        assertTrue(page.contains("03/2021 <span") && page.contains("04/2021 <span"));
        assertTrue(page.contains("id='mensajes_por_mes'") && page.contains("id='dias_con_mas_mensajes'"));
        assertTrue(page.contains("Statistics made with this app.<br/>Available on <a href="));
    }

    @Test
    public void aOneDayChatHasNoMonthOrDaySectionsAndNoFileOrLinkSections() throws Exception {
        // The whole chat falls on one day and holds no media or links, so the month, day, file and
        // link sections are all left out.
        String page = page(stats("25/03/21, 14:05 - Ann: hi\n25/03/21, 18:00 - Bob: bye\n", null, null, null));

        assertTrue(page.contains(total("Messages", 2)));
        assertFalse(page.contains("id='mensajes_por_mes'"));
        assertFalse(page.contains("id='dias_con_mas_mensajes'"));
        assertFalse(page.contains("id='num_ficheros'"));
        assertFalse(page.contains("id='num_links'"));
    }

    @Test
    public void aRangeAndAUserCountOnlyTheMessagesInsideBothBoundsIncluded() throws Exception {
        // A first run fills users, which the filtered runs rely on.
        activity.users = (String[]) stats(DASH, null, null, null).get("usuarios");

        // Both bounds count. Ann's 14:05 and 09:00 messages sit exactly on them, giving 2.
        String annInMarch = page(stats(DASH, minutes.parse("25/03/2021 14:05"), minutes.parse("26/03/2021 09:00"), "Ann"));
        assertTrue(annInMarch.contains(total("Messages", 2)));
        assertTrue(annInMarch.contains("<br/>User: Ann&nbsp;"));
        assertFalse(annInMarch.contains(": Bob</span>"));

        // From 14:06 to 20:15 this counts Bob 14:06, Ann 09:00 and Bob's media at 20:15, which
        // gives 3; Cid at 20:16 falls outside.
        String everyoneAfterTheFirst = page(stats(DASH, minutes.parse("25/03/2021 14:06"), minutes.parse("14/04/2021 20:15"), null));
        assertTrue(everyoneAfterTheFirst.contains(total("Messages", 3)));
        assertFalse(everyoneAfterTheFirst.contains(": Cid</span>"));

        // A range with no messages is still OK and reports 0.
        HashMap<String, Object> empty = stats(DASH, minutes.parse("01/01/2020 00:00"), minutes.parse("02/01/2020 00:00"), null);
        assertEquals("OK", empty.get("status"));
        assertTrue(page(empty).contains(total("Messages", 0)));
    }

    @Test
    public void textWithoutMessagesOrWithUnreadableDatesIsAnError() throws Exception {
        String noChat = (String) stats("Hello world\nno dates 12\n", null, null, null).get("status");
        // The error carries a sample of the first lines with letters masked as x and digits kept.
        assertTrue(noChat.startsWith("ERROR. The selected file does not have the expected format"));
        assertTrue(noChat.contains("TXT 1: xxxxx xxxxx\n2: xx xxxxx 12\n ... 2"));

        // The lines have the right shape but dates that cannot parse, so the status lists the
        // first three date stamps that failed.
        String badDates = (String) stats("99/99/99, 10:00 - Ann: a\n99/99/99, 10:01 - Ann: b\n99/99/99, 10:02 - Ann: c\n"
                + "99/99/99, 10:03 - Ann: d\n99/99/99, 10:04 - Ann: e\n", null, null, null).get("status");
        assertTrue(badDates.startsWith("ERROR. "));
        assertTrue(badDates.contains("TXT 0:  # 1: 99/99/99, 10:00 # 2: 99/99/99, 10:01 # 3: 99/99/99, 10:02 #  ... 0: "));
    }

    @Test
    public void analysisStatusRisesOnlyForChatsOfMoreThanAHundredMessages() throws Exception {
        StringBuilder hundred = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            // Message i falls on day 13 + i%15 of March at minute i%60; i = 20, for example, gives
            // 18/03/21 10:20.
            hundred.append(String.format("%02d/03/21, 10:%02d - Ann: message %d\n", 13 + i % 15, i % 60, i));
        }
        stats(hundred.toString(), null, null, null);
        assertEquals(0, activity.analysisStatus);
        stats(hundred + "28/03/21, 11:00 - Bob: one more\n", null, null, null);
        assertEquals(1, activity.analysisStatus);
        activity.users = new String[]{"Ann"};
        stats(hundred.toString(), minutes.parse("01/01/2020 00:00"), minutes.parse("02/01/2020 00:00"), null);
        // A range with no messages in it sets the status to -100.
        assertEquals(-100, activity.analysisStatus);
    }
}

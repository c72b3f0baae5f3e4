/*
 * Checks ShareTextUtils: calendar-day counting with both ends included, across a daylight-saving
 * change; dial codes by country; truncation; the error-sharing message and its footer; and the
 * cached list of date formats tried when reading exports. The share test needs a created
 * MainActivity, because the message reads its fromShare flag and MainActivity.prefs.
 */
package app.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.xeroand.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ShareTextUtilsTest {

    final SimpleDateFormat minutes = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    @Test
    public void daysBetweenCountsCalendarDaysBothEndsIncludedInEitherOrder() throws Exception {
        // The two times are only 20 minutes apart, yet they touch three calendar days, so the
        // count is 3, and it is the same in either order.
        assertEquals(3, ShareTextUtils.daysBetween(minutes.parse("01/03/2021 23:50"), minutes.parse("03/03/2021 00:10")));
        assertEquals(3, ShareTextUtils.daysBetween(minutes.parse("03/03/2021 00:10"), minutes.parse("01/03/2021 23:50")));
        assertEquals(1, ShareTextUtils.daysBetween(minutes.parse("01/03/2021 00:00"), minutes.parse("01/03/2021 23:59")));
        SimpleDateFormat seconds = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // The end time of day is earlier than the start, and the count is still 3.
        assertEquals(3, ShareTextUtils.daysBetween(seconds.parse("01/03/2021 10:00:30"), seconds.parse("03/03/2021 10:00:10")));

        // The default zone is saved and restored in finally so the change cannot leak into other
        // tests. The formatter's zone is reset because it was built under the old default.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
            minutes.setTimeZone(TimeZone.getDefault());
            // Clocks went forward on 28 March 2021 in Madrid, so that day had 23 hours.
            assertEquals(3, ShareTextUtils.daysBetween(minutes.parse("27/03/2021 12:00"), minutes.parse("29/03/2021 12:00")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dialCodesAndTruncation() {
        assertEquals("34", ShareTextUtils.getDialCode("ES"));
        assertEquals("994", ShareTextUtils.getDialCode("AZ"));
        // An unknown code and null both give an empty string.
        assertEquals("", ShareTextUtils.getDialCode("XX"));
        assertEquals("", ShareTextUtils.getDialCode(null));
        // Keeps the first 5 characters; a shorter string comes back as it is.
        assertEquals("12345", ShareTextUtils.truncate("1234567", 5));
        assertEquals("123", ShareTextUtils.truncate("123", 5));
    }

    @Test
    public void theShareMessageNamesAFileOrASharedChatAndEndsWithTheFooter() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        MainActivity.prefs.edit().putLong("contadorEstadisticas", 7).putLong("fechaInstalacion", System.currentTimeMillis()).apply();

        String file = ShareTextUtils.buildShareMessage(activity, "1: x");
        // Without fromShare the wording says "file", and the sample is tagged TXT between dashed
        // lines.
        assertTrue(file.startsWith("The selected file does not have the expected format\n\n"));
        assertTrue(file.contains("-----------------------\nTXT 1: x\n-----------------------\n"));
        assertTrue(file.contains(" 6.1.0.7\n"));

        // With fromShare set, the wording says "chat" and the sample is tagged WA.
        activity.fromShare = true;
        String shared = ShareTextUtils.buildShareMessage(activity, "1: x");
        assertTrue(shared.startsWith("The selected chat does not have the expected format"));
        assertTrue(shared.contains("\nWA 1: x\n"));

        // An empty sample leaves only the heading line and the footer, with no sample block.
        assertEquals("The selected chat does not have the expected format\n" + ShareTextUtils.buildFooter(), ShareTextUtils.buildShareMessage(activity, ""));
    }

    @Test
    public void dateFormatsTryTwelveHourPatternsFirstAndTheDeviceFormatLast() {
        List<SimpleDateFormat> formats = ShareTextUtils.getDateFormats();
        // The first pattern has an AM/PM marker. The device's format "M/d/yy, h:mm a" comes last,
        // and "HH:mm dd/MM/yy" is third from last.
        assertTrue(formats.get(0).toPattern().contains("a"));
        assertEquals("M/d/yy, h:mm a", formats.get(formats.size() - 1).toPattern());
        assertEquals("HH:mm dd/MM/yy", formats.get(formats.size() - 3).toPattern());
        assertTrue(formats.stream().anyMatch(format -> format.toPattern().equals("dd/MM/yy HH:mm")));
        // The same list instance is returned on each call.
        assertTrue(ShareTextUtils.getDateFormats() == formats);
    }
}

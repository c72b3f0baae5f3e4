/*
 * Drives FastChatViewerActivity under Robolectric, either opened directly with an intent carrying
 * "uri" and "chatName" or opened from MainActivity's menus through MainActivityTest helpers. It
 * checks rows, name colours and alignment, search that wraps, filters by text and date, section
 * labels and the fast scroller. chat(n) builds n messages after a header line. The helpers idle
 * the main looper before reading positions, so posted scrolls and layouts have run.
 */
package com.tallezo.xeroand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.UserListAdapter;

import com.tallezo.xeroand.experimentos.views.FastScrollRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class FastChatViewerActivityTest {

    /**
     * Message i falls on day 13 + i%15 of month 3 + i/300 at minute i%60, from Bob when i%3 == 1
     * and from Ann otherwise. i = 31, for example, gives 14/03/21 10:31 from Bob. Messages 5 and
     * 30 hold "an apple a day" and message 12 holds "lalala".
     */
    static String chat(int messages) {
        StringBuilder text = new StringBuilder("13/03/21, 09:59 - Messages and calls are end-to-end encrypted.\n");
        for (int i = 0; i < messages; i++) {
            String words = i == 5 || i == 30 ? "an apple a day" : i == 12 ? "lalala" : "message " + i;
            text.append(String.format("%02d/%02d/21, 10:%02d - %s: %s\n", 13 + i % 15, 3 + i / 300, i % 60, i % 3 == 1 ? "Bob" : "Ann", words));
        }
        return text.toString();
    }

    /**
     * setup runs the lifecycle through resume, and idling then runs the work it posted.
     */
    static FastChatViewerActivity viewer(Intent intent) {
        FastChatViewerActivity viewer = Robolectric.buildActivity(FastChatViewerActivity.class, intent).setup().get();
        AppHost.idle();
        return viewer;
    }

    static FastChatViewerActivity viewer(Uri chat) {
        return viewer(new Intent().putExtra("uri", chat).putExtra("chatName", "Team"));
    }

    static int top(FastChatViewerActivity viewer) {
        AppHost.idle();
        return ((LinearLayoutManager) viewer.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Works only for positions currently bound to a view holder, that is, rows laid out on screen.
     */
    static TextView row(FastChatViewerActivity viewer, int position) {
        return ((UserListAdapter.LabelViewHolder) viewer.recyclerView.findViewHolderForAdapterPosition(position)).label;
    }

    /**
     * Robolectric only records the started intent, so the test checks its target and then launches
     * the viewer itself.
     */
    static FastChatViewerActivity openedFromTheMenu(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FastChatViewerActivity.class.getName(), intent.getComponent().getClassName());
        return viewer(intent);
    }

    /**
     * Picks a mode item in the latest dialog, then confirms it.
     */
    static void chooseMode(int mode) {
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(modes).clickOnItem(mode);
        MainActivityTest.press(modes, DialogInterface.BUTTON_POSITIVE);
    }

    static void enterText(String text) {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.inputText)).setText(text);
        MainActivityTest.press(prompt, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theChatFromTheMenuShowsOneColouredRowPerMessage() throws Exception {
        // The extra message checks that bracketed text such as "[1]" is kept in the row.
        MainActivity activity = MainActivityTest.analysed(MainActivityTest.view(AppHost.chat("Team.txt",
                MainActivityTest.CHAT + "14/04/21, 20:17 - Ann: see [1] and [2]\n")));
        // Bob is stored in usuariosComunes before the viewer opens; the test then expects Bob's
        // row right-aligned and Ann's left-aligned.
        MainActivity.prefs.edit().putStringSet("usuariosComunes", new HashSet<>(Arrays.asList("Bob"))).apply();
        MainActivityTest.select(activity, R.id.menuVerChat);
        FastChatViewerActivity viewer = openedFromTheMenu(activity);

        assertEquals(activity.chatName, viewer.textChatName.getText().toString());
        assertEquals(View.GONE, viewer.textFilterBy.getVisibility());
        // The five messages of CHAT plus the added one. The header line is not a row, and the
        // two-line message stays a single row.
        assertEquals(6, viewer.adapter.getItemCount());
        assertEquals("26/03/21, 09:00 - Ann: second line\ncontinues here", row(viewer, 2).getText().toString());
        assertEquals("14/04/21, 20:17 - Ann: see [1] and [2]", row(viewer, 5).getText().toString());
        Spanned bob = (Spanned) row(viewer, 1).getText();
        ForegroundColorSpan colour = bob.getSpans(0, bob.length(), ForegroundColorSpan.class)[0];
        assertEquals("Bob", bob.subSequence(bob.getSpanStart(colour), bob.getSpanEnd(colour)).toString());
        // "25/03/21, 14:05 - " is 18 characters long, so the range 18 to 21 is Ann's name.
        assertEquals(0xff91ab01, ((Spanned) row(viewer, 0).getText()).getSpans(18, 21, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(0xffffa97a, colour.getForegroundColor());
        assertEquals(Gravity.RIGHT, row(viewer, 1).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.LEFT, row(viewer, 0).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void searchingMovesToEachMatchInTurnWrappingAtBothEnds() throws Exception {
        FastChatViewerActivity viewer = viewer(AppHost.chat("Team.txt", chat(40)));
        assertEquals(40, viewer.adapter.getItemCount());

        // Matching ignores case, and the toast shows the query in lower case. The matches are rows
        // 5 and 30, and next and previous wrap between them.
        viewer.searchView.setQuery("Apple", true);
        assertEquals(5, top(viewer));
        assertEquals("apple appears 2 times", ShadowToast.getTextOfLatestToast());
        viewer.findViewById(R.id.nextFast).performClick();
        assertEquals(30, top(viewer));
        viewer.findViewById(R.id.nextFast).performClick();
        assertEquals(5, top(viewer));
        viewer.findViewById(R.id.prevFast).performClick();
        assertEquals(30, top(viewer));

        viewer.searchView.setQuery("lala", true);
        // Only message 12 holds "lala", so a count of 2 fits its overlapping matches at offsets 0
        // and 2.
        assertEquals("lala appears 2 times", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // An empty query that is not submitted shows no toast; pressing next then asks for text.
        viewer.searchView.setQuery("", false);
        assertEquals(0, ShadowToast.shownToastCount());
        viewer.findViewById(R.id.nextFast).performClick();
        assertEquals("Enter the text to search for", ShadowToast.getTextOfLatestToast());
        viewer.searchView.setQuery("pear", true);
        assertEquals("Not found: pear", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFromTheMainMenuOpensTheViewerAtTheFirstMatch() throws Exception {
        MainActivity activity = MainActivityTest.analysed(MainActivityTest.view(AppHost.chat("Team.txt", chat(40))));

        MainActivityTest.select(activity, R.id.menuBuscarMensajes);
        // Three modes are offered: 0 searches by text and 2 by user. Bob's first message is row 1.
        assertEquals(3, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems().length);
        chooseMode(0);
        enterText("apple");
        FastChatViewerActivity viewer = openedFromTheMenu(activity);
        assertEquals(40, viewer.adapter.getItemCount());
        assertEquals(5, top(viewer));

        MainActivityTest.select(activity, R.id.menuBuscarMensajes);
        chooseMode(2);
        AlertDialog users = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(users).clickOnItem(Arrays.asList(activity.users).indexOf("Bob"));
        MainActivityTest.press(users, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, top(openedFromTheMenu(activity)));
    }

    @Test
    public void searchByDateUsesTheDevicesShortDateFormat() throws Exception {
        // The dates are month first, which matches Robolectric's default short date format
        // "M/d/yy".
        MainActivity activity = MainActivityTest.analysed(MainActivityTest.view(AppHost.chat("Team.txt",
                "3/25/21, 14:05 - Ann: hi\n3/26/21, 09:00 - Bob: hello\n3/26/21, 10:00 - Ann: bye\n")));

        MainActivityTest.select(activity, R.id.menuFiltrarMensajes);
        chooseMode(1);
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // The picker runs from the first message date up to roughly now.
        assertEquals(activity.firstMessageDate.getTime(), picker.getMinDate());
        assertTrue(System.currentTimeMillis() - picker.getMaxDate() < 60000);
        // The month is zero-based, so 2 means March; 26 March holds 2 messages.
        MainActivityTest.pickDate(2021, 2, 26);
        FastChatViewerActivity viewer = openedFromTheMenu(activity);

        assertEquals(2, viewer.adapter.getItemCount());
        assertEquals("Messages filtered by date: 3/26/21", viewer.textFilterBy.getText().toString());
    }

    @Test
    public void filteringListsOnlyTheMessagesThatHoldTheText() throws Exception {
        // "Continues" matches "continues" in one message, and the search box is left empty
        // afterwards.
        MainActivity activity = MainActivityTest.analysed(MainActivityTest.view(AppHost.chat("Team.txt", MainActivityTest.CHAT + chat(40))));

        MainActivityTest.select(activity, R.id.menuFiltrarMensajes);
        chooseMode(0);
        enterText("Continues");
        FastChatViewerActivity viewer = openedFromTheMenu(activity);

        assertEquals(1, viewer.adapter.getItemCount());
        assertEquals("26/03/21, 09:00 - Ann: second line\ncontinues here", viewer.messages.get(0).name);
        assertEquals(View.VISIBLE, viewer.textFilterBy.getVisibility());
        assertEquals("Messages filtered by text: Continues", viewer.textFilterBy.getText().toString());
        assertEquals("Continues appears 1 times", ShadowToast.getTextOfLatestToast());
        assertEquals("", viewer.searchView.getQuery().toString());
    }

    /**
     * x is 2 px from the right edge, inside the scroller's grab strip.
     */
    static void touch(FastScrollRecyclerView list, int action, float y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, list.getWidth() - 2, y, 0));
        AppHost.idle();
    }

    @Test
    public void draggingTheThumbScrollsLongChatsAndLabelsThePopupWithTheDate() throws Exception {
        FastChatViewerActivity viewer = viewer(AppHost.chat("Team.txt", chat(700)));
        FastScrollRecyclerView list = (FastScrollRecyclerView) viewer.recyclerView;
        assertTrue(list.fastScrollEnabled);

        // The list is unscrolled, so the 48 dp thumb starts at the top and y = 10 lands on it.
        touch(list, MotionEvent.ACTION_DOWN, 10);
        // Half the height of a 700-row list points near row 350.
        touch(list, MotionEvent.ACTION_MOVE, list.getHeight() / 2f);
        int position = top(viewer);
        assertTrue(position > 300 && position < 400);
        assertEquals(((UserListAdapter) viewer.adapter).getSectionName(position), list.scroller.popup.label);
        assertTrue(list.scroller.popup.visible);
        // 300 ms is more than the 200 ms fade, so alpha has reached 1 and the animator has
        // finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1f, list.scroller.alpha, 0f);
        assertFalse(list.scroller.isAnimating);
        touch(list, MotionEvent.ACTION_UP, list.getHeight() / 2f);
        assertFalse(list.scroller.popup.visible);
        // 2000 ms covers the 1500 ms hide delay plus the 200 ms fade.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0f, list.scroller.alpha, 0f);

        // Fast scrolling is on with 700 messages and off with 599, so a touch-down on the edge
        // does not start a drag.
        FastScrollRecyclerView shortList = (FastScrollRecyclerView) viewer(AppHost.chat("Short.txt", chat(599))).recyclerView;
        assertFalse(shortList.fastScrollEnabled);
        touch(shortList, MotionEvent.ACTION_DOWN, 10);
        assertFalse(shortList.scroller.dragging);
    }

    @Test
    public void sectionNamesAreTheDatePartOfTheMessage() {
        // The label is the date at the head of each line; the "5/1/20 - " form gives an empty
        // label.
        UserListAdapter adapter = new UserListAdapter(Arrays.asList(
                new app.ui.UserEntry(0L, "12/05/20, 14:30 - Ann: hi"),
                new app.ui.UserEntry(0L, "12.05.20 14.30 - Ann: hi"),
                new app.ui.UserEntry(0L, "5/1/20 - Ann: hi")));
        assertEquals("12/05/20", adapter.getSectionName(0));
        assertEquals("12.05.20", adapter.getSectionName(1));
        assertEquals("", adapter.getSectionName(2));
    }
}

/*
 * Shows a text file of dated messages, read from a content URI, as a scrolling list with a search
 * box and previous and next buttons that jump between matches. onCreate reads the stream line by
 * line. It groups each dated header line with the lines after it into one message, keeps a message
 * only if it passes the optional filter, and appends the kept text, lowercased, to allText.
 * searchMessages walks the list in a circle from the top visible row and scrolls the next or
 * previous match to the top. showOccurrenceCount counts matches in allText and shows the result in
 * a toast. prevItem remembers where the last jump started, so repeated presses move on.
 */
package com.tallezo.xeroand;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.UserEntry;
import app.ui.UserListAdapter;

import app.text.HtmlTagBuilder;

import com.tallezo.xeroand.experimentos.views.FastScrollRecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FastChatViewerActivity extends AppCompatActivity {

    public String chatName = "";
    public String initialSearch = "";
    /**
     * Decided from the first line only; once true, every later line has its brackets rewritten.
     */
    public boolean bracketFormat;

    public Uri uri = null;

    public List<UserEntry> messages;

    public RecyclerView.Adapter adapter;
    public SearchView searchView;
    public RecyclerView recyclerView;
    /**
     * Static, so one query is shared by every instance; it holds the trimmed, lowercased search
     * text.
     */
    public static String search = "";
    /**
     * Lowercased text of every kept message, joined with no separator; showOccurrenceCount
     * searches it.
     */
    public StringBuilder allText = new StringBuilder("");
    public TextView textChatName;
    public TextView textFilterBy;
    /**
     * Query whose count was last shown, so the same count toast is not repeated.
     */
    public String countedSearch = "";
    /**
     * Top row the last jump started from; -1 before any jump.
     */
    public int prevItem;

    public FastChatViewerActivity() {
        bracketFormat = false;
        prevItem = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        chatName = "";
        initialSearch = "";

        uri = null;

        // search is static, so this clears a query left by an earlier instance.
        search = "";
        countedSearch = "";

        setContentView(R.layout.activity_fastchatviewer);

        getSupportActionBar().hide();

        Button prev = findViewById(R.id.prevFast);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchMessages(searchView.getQuery().toString().trim(), false, true);

                searchView.clearFocus();
            }
        });

        Button next = findViewById(R.id.nextFast);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchMessages(searchView.getQuery().toString().trim(), true, true);

                searchView.clearFocus();
            }
        });

        searchView = findViewById(R.id.searchFast);

        searchView.setQueryHint(getResources().getString(R.string.buscar) + "...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchMessages(query.trim(), true, true);

                searchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only an emptied box does anything here. It clears the stored query and redraws
                // without a toast. countedSearch keeps its value, so submitting that same query
                // again shows no count.
                if ("".equals(newText.trim())) {
                    searchMessages(newText.trim(), true, false);
                }
                return true;
            }
        });

        textChatName = findViewById(R.id.textViewChatName);
        textFilterBy = findViewById(R.id.textViewFilterBy);

        recyclerView = findViewById(R.id.recyclerViewMensaje);
        recyclerView.setHasFixedSize(true);

        Intent intent = getIntent();

        uri = intent.getParcelableExtra("uri");

        messages = new ArrayList<>();

        if (uri != null) {
            if (intent.getStringExtra("chatName") != null) {
                chatName = intent.getStringExtra("chatName");
            } else {
                // Without a "chatName" extra, the name is the text after the last slash, encoded or
                // not, e.g. ".../Download%2FChat.txt" and "file:///sdcard/Chat.txt" give "Chat.txt".
                chatName = Uri.decode(uri.toString()).substring(Uri.decode(uri.toString()).lastIndexOf("/") + 1);
            }
            textChatName.setText(chatName);

            if (intent.getStringExtra("search") != null) {
                initialSearch = intent.getStringExtra("search").trim();
            } else {
                initialSearch = "";
            }

            boolean filter = false;
            int filterByWhat = 1;

            // filterByWhat only picks the label prefix, and values other than 1 to 3 leave it
            // empty. The matching below is the same case-insensitive substring test for every
            // value.
            if (intent.getBooleanExtra("filter", false) &&
                    !"".equals(initialSearch)) {
                filter = true;
                filterByWhat = intent.getIntExtra("filterBy", 1);

                String by = "";
                if (filterByWhat == 1) {
                    by = getResources().getString(R.string.filtrado_mensajes_por_texto);
                } else if (filterByWhat == 2) {
                    by = getResources().getString(R.string.filtrado_mensajes_por_fecha);
                } else if (filterByWhat == 3) {
                    by = getResources().getString(R.string.filtrado_mensajes_por_usuario);
                }

                this.textFilterBy.setText(HtmlTagBuilder.builder(by, ": ").append(initialSearch).toString());
                this.textFilterBy.setVisibility(View.VISIBLE);
            }
            int count = 0;
            try (InputStream inputStream = getContentResolver().openInputStream(uri);
                 BufferedReader r = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuilder total = new StringBuilder("");
                String line;
                boolean add = false;
                String initialSearchLowerCase = initialSearch.toLowerCase();
                while ((line = r.readLine()) != null) {
                    count++;
                    if (count == 1) {
                        // E.g. a first line "[12/01/20, 10:00:00] User: hi" selects the bracket
                        // format.
                        if (line.startsWith("[") && line.contains("] ")) {
                            bracketFormat = true;
                        }
                    }
                    if (bracketFormat) {
                        // That line becomes "12/01/20, 10:00:00 - User: hi". Every "[" in the line
                        // is removed, including any in the message text.
                        line = line.replace("[", "").replace("] ", " - ");
                    }
                    boolean dash = line.indexOf(" - ") > -1;
                    boolean dots = line.indexOf(": ") > -1;
                    // A header has ": " after " - ", e.g. "12/01/20, 10:00 - User: hi"; it closes
                    // the previous message and starts a new one.
                    if (dash && line.indexOf(": ") > line.indexOf(" - ")) { // Viene una linea con fecha.
                        // The first header finds total empty and stores nothing. A finished
                        // message is stored only if one of its lines passed the filter.
                        if (!total.toString().equals("")) {
                            String aux = total.toString();
                            if (add) {
                                messages.add(new UserEntry(0L, aux));
                                allText.append(aux.toLowerCase());
                            }
                        }
                        total = new StringBuilder(line);
                        add = false;
                    } else if (dash && !dots && line.substring(0,
                            line.indexOf(" - "))
                            .replaceAll("[\\P{N}]", "").length() >= 7) {
                        // A dash line with no ": " whose text before " - " holds at least 7 digits
                        // is dropped as a dated notice. E.g. "12/01/20, 10:00 - Messages are
                        // encrypted" has 10 digits. It is emptied, so it never matches a filter.
                        line = "";
                    } else {
                        // Continuation lines join the current message with a newline; lines before
                        // the first header form a message that starts with "\n".
                        total.append("\n").append(line);
                    }
                    // A message is kept once any of its lines matches the filter
                    if (filter && !line.toLowerCase().contains(initialSearchLowerCase)) {
                        continue;
                    }
                    // Without a filter every line reaches here, so every message is kept.
                    add = true;

                }
                // The last message has no header after it, so it is stored here.
                if (!total.toString().equals("")) {
                    String aux = total.toString();
                    if (add) {
                        messages.add(new UserEntry(0L, aux));
                        allText.append(aux.toLowerCase());
                    }
                }

                // Clearing initialSearch after its count is shown keeps it from also being
                // submitted in the search box below.
                if (filter) {
                    showOccurrenceCount(initialSearch);
                    initialSearch = "";
                }
            } catch (IOException e) {
                // Messages stored before a read failure stay in the list, and the error is shown.
                e.printStackTrace();
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }

        // This is the same view as recyclerView, reached through its fast-scroll type.
        FastScrollRecyclerView fastScrollRecyclerView = findViewById(R.id.recyclerViewMensaje);

        fastScrollRecyclerView.setLayoutManager(new LinearLayoutManager(fastScrollRecyclerView.getContext()));
        adapter = new UserListAdapter(messages);

        fastScrollRecyclerView.setAdapter(adapter);

        // The fast-scroll thumb is used only for lists of 600 or more messages.
        if (messages.size() < 600) {
            fastScrollRecyclerView.setFastScrollEnabled(false);
        }

        if (!"".equals(initialSearch.trim())) {
            // Submitting fires onQueryTextSubmit, which jumps to the first match and shows the
            // count.
            searchView.setQuery(initialSearch.trim(), true);
            searchView.clearFocus();
        }
    }

    /**
     * Each search restarts one character after the last hit, so overlaps count: "aa" in "aaa"
     * gives 2. The toast shows the query in its original case.
     */
    public final void showOccurrenceCount(String search) {
        String searchLowerCase = search.trim().toLowerCase();

        // Count search items
        int startIndex = 0;
        int count = 0;
        int index = allText.indexOf(searchLowerCase, startIndex);
        for (int i = 0; i < allText.length() && index != -1; i++) {
            index = allText.indexOf(searchLowerCase, startIndex);
            if (index != -1) {
                count++;
            } else {
                break;
            }
            startIndex = index + 1;
        }
        StringBuilder result = new StringBuilder();
        if (count > 0) {
            result.append(search)
                    .append(" ")
                    .append(getResources().getString(R.string.aparece))
                    .append(" ")
                    .append(count)
                    .append(" ")
                    .append(getResources().getString(R.string.veces));
        } else {
            result.append(getResources().getString(R.string.no_se_ha_encontrado))
                    .append(" ")
                    .append(search);
        }

        Toast.makeText(this,
                result.toString(),
                Toast.LENGTH_SHORT).show();
    }

    public void searchMessages(String search, boolean next, boolean showToast) {
        // Lowercasing both the query and the message names makes matching case-insensitive.
        search = search.trim().toLowerCase();
        if (!search.equals(this.search)) {
            this.search = search;
        }
        if (showToast && next) {
            if (!"".equals(this.search)) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // When the last row is fully visible, the forward scan starts over from position
                // 0.
                boolean lastOne = layoutManager.findLastCompletelyVisibleItemPosition() >= messages.size() - 1;
                layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int start = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (start == -1) {
                    start = layoutManager.findFirstVisibleItemPosition();
                }
                // If the top row is unchanged since the last jump, for example near the end where
                // a match cannot scroll to the top, starting one row later stops the same match
                // from being found again.
                if (start == prevItem) {
                    start = start + 1;
                }
                prevItem = start;
                // The scan covers the positions after start and wraps past the end. With size 10
                // and start 3 it checks 4 to 9, then 0 to 2.
                for (int i = start + 1; i < messages.size() + start; i++) {
                    if (lastOne) {
                        i = 0;
                        lastOne = false;
                    }

                    int position = i < messages.size() ? i : i - messages.size();
                    if (messages.get(position).name.toLowerCase().contains(this.search)) {
                        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        // Putting the match at the top makes it the starting row for the next
                        // press.
                        layoutManager.scrollToPositionWithOffset(position, 0);
                        break;
                    }
                }
            }
        } else if (showToast && !next) {
            if (!"".equals(this.search)) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int start = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (start == -1) {
                    start = layoutManager.findFirstVisibleItemPosition();
                }
                if (start == prevItem) {
                    // Mirrors the forward case, stepping one row earlier when the top row has not
                    // moved.
                    start = start - 1;
                }
                prevItem = start;
                // Scans backwards with wrap: with size 10 and start 2 it checks 1, 0, 9, down to
                // 3.
                for (int i = start - 1; i > start - messages.size(); i--) {
                    int position = i < 0 ? messages.size() + i : i;
                    if (messages.get(position).name.toLowerCase().contains(this.search)) {
                        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        layoutManager.scrollToPositionWithOffset(position, 0);
                        break;
                    }
                }
            }
        }

        // Prev, next or submit with an empty query shows a prompt instead.
        if (showToast && search.equals("")) {
            Toast.makeText(this,
                    getResources().getString(R.string.introduce_texto_de_busqueda),
                    Toast.LENGTH_SHORT).show();
        }
        // The count toast appears only when the query differs from the last counted one.
        if (showToast && !search.equals("") && !search.equals(countedSearch)) {
            countedSearch = search;
            showOccurrenceCount(countedSearch);
        }
        // Every call redraws all rows, including when the query is cleared.
        adapter.notifyDataSetChanged();
    }
}

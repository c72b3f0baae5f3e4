/*
 * Binds a list of message strings to RecyclerView rows, colours each author name, and gives the
 * fast scroller a section label for each row. Authors take colours from a fixed palette of 21 in
 * the order they are first bound, cycling when there are more. If the saved common-user set holds
 * exactly one name, that author's rows are aligned to the end.
 */
package app.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.text.HtmlTagBuilder;

import com.tallezo.xeroand.MainActivity;
import com.tallezo.xeroand.R;
import com.tallezo.xeroand.experimentos.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.LabelViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Lists authors in first-bound order; an author's index picks its colour, so the mapping
     * depends on which rows were bound first.
     */
    public List<String> labels;
    public List<Integer> colors;
    public List<UserEntry> items;
    public String selectedUser = "";
    public Pattern tagPattern = Pattern.compile("<.*>");

    public UserListAdapter( List<UserEntry> items) {

        this.items = items;

        labels = new ArrayList<>();
        colors = new ArrayList<>();

        initColors();

        SharedPreferences prefs = MainActivity.prefs;
        // With no preferences, or a set of zero or several names, selectedUser stays empty and
        // every row is aligned to the start.
        if ( prefs != null ) {

            Set<String> commonUsers = prefs
                    .getStringSet("usuariosComunes", new HashSet<String>());

            if ( commonUsers.size() == 1 ) {

                Iterator<String > i = commonUsers.iterator();
                selectedUser = i.next();

            }
        }
    }

    /**
     * The order of these calls fixes which colour each author index gets.
     */
    public final void initColors() {

        HtmlTagBuilder.addColor("#91ab01", colors);
        HtmlTagBuilder.addColor("#ffa97a", colors);
        HtmlTagBuilder.addColor("#6bcbef", colors);
        HtmlTagBuilder.addColor("#e542a3", colors);
        HtmlTagBuilder.addColor("#35cd96", colors);
        HtmlTagBuilder.addColor("#8393ca", colors);
        HtmlTagBuilder.addColor("#1f7aec", colors);
        HtmlTagBuilder.addColor("#dfb610", colors);
        HtmlTagBuilder.addColor("#029d00", colors);
        HtmlTagBuilder.addColor("#8b7add", colors);
        HtmlTagBuilder.addColor("#fe7c7f", colors);
        HtmlTagBuilder.addColor("#ba33dc", colors);
        HtmlTagBuilder.addColor("#59d368", colors);
        HtmlTagBuilder.addColor("#b04632", colors);
        HtmlTagBuilder.addColor("#fd85d4", colors);
        HtmlTagBuilder.addColor("#FF0000", colors);
        HtmlTagBuilder.addColor("#ff8f2c", colors);
        HtmlTagBuilder.addColor("#3bdec3", colors);
        HtmlTagBuilder.addColor("#c90379", colors);
        HtmlTagBuilder.addColor("#ef4b4f", colors);
        HtmlTagBuilder.addColor("#b4876e", colors);

    }

    public static class LabelViewHolder extends RecyclerView.ViewHolder {

        public TextView label;

        public LabelViewHolder(View view)
        {
            super(view);
            label = view.findViewById(R.id.fasttext);
            // Every row's text starts black; only the author span is coloured.
            label.setTextColor( Color.parseColor("#000000"));
        }
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LabelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fast, parent, false));
    }

    /**
     * Shows the whole message with its author, the text between " - " and the first ": ", in the
     * author's colour; authors keep their colour in first-seen order. selectedUser's rows are
     * aligned to the end.
     */
    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {
        String message = items.get(position).name;
        SpannableString text = new SpannableString(message);
        // When " - " is missing, indexOf returns -1 and start becomes 2, which the check below
        // rejects.
        int start = message.indexOf(" - ") + 3;
        int end = message.indexOf(": ");
        String author = null;
        // Requires a " - " followed later by ": ". For "10:00 - X: hi", start is 8 and end is 9,
        // so only "X" is coloured.
        if (start > 2 && end > start) {
            author = message.substring(start, end);
            if (!labels.contains(author)) {
                labels.add(author);
            }
            // With 21 colours, the 22nd distinct author wraps back to the first colour.
            text.setSpan(new ForegroundColorSpan(colors.get(labels.indexOf(author) % colors.size())), start, end, 0);
        }
        // Rows without an author are never end-aligned, because author stays null.
        holder.label.setGravity(selectedUser.equals(author) ? Gravity.END : Gravity.START);
        holder.label.setText(text);
    }

    @Override
    public String getSectionName(int position) {

        String userName = items.get(position).name;
        int iDoubleDot = userName.indexOf(" - ");
        String user = "";

        // A label is built only when " - " appears after index 10; otherwise the label is empty.
        if ( iDoubleDot > 10 ) {
            userName = userName.substring( 0, iDoubleDot );
            // Keeps digits, whitespace, ':', '/', '.' and '-', then turns each run of three or
            // more non-digits into a space and splits on single spaces.
            String[] aUserName = userName
                    .replaceAll("[^\\p{N}\\s\\:\\/\\.\\-]","")
                    .replaceAll("[^\\p{N}]{3,}"," ").split(" ");

            for ( String s:aUserName ) {
                // Drops tokens such as "10:00" or "3.5", which are digits with one ':' or '.'
                // between them; the other tokens go through HtmlTagBuilder.append one by one.
                if ( ! s.matches("^[\\p{N}]+[\\.\\:]{1}[\\p{N}]+$") ) {
                    user = HtmlTagBuilder.append(user, s );
                }
            }
        }

        return user;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}

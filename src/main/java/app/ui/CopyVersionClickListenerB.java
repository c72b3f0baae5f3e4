/*
 * Behaves the same as CopyVersionClickListener: on a click it puts the TextView's current text on
 * the system clipboard as a plain-text clip labelled "version", replacing the previous primary
 * clip.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tallezo.xeroand.MainActivity;

public class CopyVersionClickListenerB implements View.OnClickListener {
    public final MainActivity activity;
    public final TextView textView;

    public CopyVersionClickListenerB( MainActivity activity, TextView textView ) {
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public void onClick(View view) {
        // The text is read at click time.
        ClipboardManager clipboard =     (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData            clip =     ClipData.newPlainText( "version", this.textView.getText() );
        clipboard
                .setPrimaryClip(clip);
    }
}

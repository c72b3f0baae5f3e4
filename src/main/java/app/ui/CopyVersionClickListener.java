package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.tallezo.xeroand.MainActivity;

public class CopyVersionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final TextView textView;

    public CopyVersionClickListener( MainActivity activity, TextView textView ) { 
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public void onClick( View view ) {
        // "clipboard" is the Context.CLIPBOARD_SERVICE name, which the cast relies on. The text is
        // read at click time.
        ClipboardManager clipboard =     (ClipboardManager) this.activity.getSystemService("clipboard");
        ClipData            clip =     ClipData.newPlainText( "version", this.textView.getText() );
        clipboard.setPrimaryClip( clip );
    }
}

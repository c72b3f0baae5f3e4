/*
 * Dialog button listener that does nothing when clicked; the activity passed to the constructor is
 * ignored.
 */
package app.ui;

import android.content.DialogInterface;

import com.tallezo.xeroand.MainActivity;

public class NoOpDialogClickListener3 implements DialogInterface.OnClickListener {

    public NoOpDialogClickListener3( MainActivity activity) {
    }

    @Override
    public void onClick( DialogInterface dialog, int which) {

    }
}

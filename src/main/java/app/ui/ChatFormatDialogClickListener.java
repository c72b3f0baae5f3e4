/*
 * On a click, sends an email whose body is the part of text from its first "----" onward, or an
 * empty body when that marker is absent. It then dismisses the activity's error dialog.
 */
package app.ui;

import android.view.View;

import com.tallezo.xeroand.MainActivity;
import com.tallezo.xeroand.R;

public class ChatFormatDialogClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String text;

    public ChatFormatDialogClickListener( MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick( View view) {
        String errorMessage;
        // For "abc----def" the body becomes "----def".
        if ( this.text.indexOf("----") > -1 ) {
            errorMessage = text.substring( this.text.indexOf("----") );
        } else {
            errorMessage = "";
        }
        this.activity.sendEmail(
                this.activity.getResources().getString( R.string.el_chat_seleccionado_no_tiene_el_formato_esperado ),
                errorMessage
        );
        this.activity.errorDialog.dismiss();
    }
}

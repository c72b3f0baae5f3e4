/*
 * Runs the analysis when the user confirms the user filter. It reads the chosen index from the
 * activity and points the activity's current URI and file name at the chat. It then calls analyze
 * with the start time held by TimeSetListener and this listener's end calendar.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.Calendar;

public class FilterOkListener implements DialogInterface.OnClickListener {
    public final TimeFilterListener timeFilterListener;
    /**
     * End of the range: the chosen end time with its seconds set to 59.
     */
    public final Calendar calendar;

    public FilterOkListener( TimeFilterListener timeFilterListener, Calendar calendar) {
        this.timeFilterListener = timeFilterListener;
        this.calendar = calendar;
    }

    @Override
    public void onClick( DialogInterface dialog, int id ) {
        String userName = null;

        // Index 0 is the "all users" row, which leaves userName null. Index n picks users[n - 1]
        // because the list shown had that row prepended; for example, index 2 selects users[1].
        if ( this.timeFilterListener.dateSetListener.timeSetListener.dateTimePickerListener.activity.selectedIndex > 0 ) {
            userName = this.timeFilterListener.dateSetListener.timeSetListener.dateTimePickerListener.activity.users[ this.timeFilterListener.dateSetListener.timeSetListener.dateTimePickerListener.activity.selectedIndex - 1 ];
        }

        this.timeFilterListener.dateSetListener.timeSetListener.dateTimePickerListener.activity.currentUri = this.timeFilterListener.dateSetListener.timeSetListener.dateTimePickerListener.activity.chatUri;

        this.timeFilterListener.dateSetListener.timeSetListener.dateTimePickerListener.activity.currentFileName = this.timeFilterListener.dateSetListener.timeSetListener.dateTimePickerListener.activity.chatName;

        this.timeFilterListener.dateSetListener.timeSetListener.dateTimePickerListener.activity.analyze(
                this.timeFilterListener.dateSetListener.timeSetListener.dateTimePickerListener.activity.chatUri,
                this.timeFilterListener.dateSetListener.timeSetListener.dateTimePickerListener.activity.chatName,
                this.timeFilterListener.dateSetListener.timeSetListener.calendar.getTime(),
                calendar.getTime(),
                userName
        );

        return;
    }
}

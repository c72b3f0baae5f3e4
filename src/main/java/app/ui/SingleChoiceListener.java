/*
 * Stores each tapped row of the user filter list as the activity's selectedIndex, which
 * FilterOkListener reads on confirmation; row 0 means all users.
 */
package app.ui;

import android.content.DialogInterface;

public class SingleChoiceListener implements DialogInterface.OnClickListener {
    public final TimeFilterListener timeFilterListener;

    public SingleChoiceListener( TimeFilterListener timeFilterListener ) {
        this.timeFilterListener = timeFilterListener;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        this.timeFilterListener.dateSetListener.timeSetListener.dateTimePickerListener.activity.selectedIndex = which;
    }
}

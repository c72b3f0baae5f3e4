/*
 * Handles the end-date step of choosing an analysis range. Once the end date is picked, it opens a
 * 24-hour time picker preset to 23:59, and that picker's result goes to a TimeFilterListener
 * carrying the chosen date. The picker's title shows the start already chosen through the owning
 * TimeSetListener, followed by the end date just picked.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

import com.tallezo.xeroand.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateSetListener implements DatePickerDialog.OnDateSetListener {
    public final TimeSetListener timeSetListener;

    public DateSetListener( TimeSetListener timeSetListener ) {
        this.timeSetListener = timeSetListener;
    }

    @Override
    public void onDateSet( DatePicker datePicker, int year, int month, int day ) {
        // Only acts when the picker is visible, so a callback from a hidden picker opens no time
        // dialog.
        if ( datePicker.isShown() ) {
            Calendar currentCalendar = GregorianCalendar.getInstance();
            // Only the date is set; the other fields keep the current clock values.
            currentCalendar.set( year, month, day );

            TimePickerDialog timePickerDialog = new TimePickerDialog(
                    this.timeSetListener.dateTimePickerListener.activity,
                    AlertDialog.THEME_HOLO_LIGHT,
                    new TimeFilterListener(
                            this,
                            year,
                            month,
                            day
                    ),
                    23,
                    59,
                    true
            );

            String title1 = this.timeSetListener.dateTimePickerListener.activity.getResources().getString( R.string.abc_searchview_description_query ) +
                    " " +
                    this.timeSetListener.dateTimePickerListener.activity.dateTimeFormat.format( this.timeSetListener.calendar.getTime() ) +
                    " " +
                    this.timeSetListener.dateTimePickerListener.activity.getResources().getString( R.string.abc_searchview_description_search ) +
                    " " +
                    this.timeSetListener.dateTimePickerListener.activity.shortDateFormat.format( currentCalendar.getTime() ) +
                    " ... ";

            this.timeSetListener.dateTimePickerListener.activity.setStyledMessage(
                    timePickerDialog,
                    title1
            );

            // Touches outside the dialog do not close it, so the user must pick a time or use the
            // dialog's own buttons.
            timePickerDialog.setCanceledOnTouchOutside( false );

            timePickerDialog.show();
        }
    }
}

/*
 * Handles the final time step of the range. It builds the end time from the stored date and the
 * picked hour and minute, with the seconds set to 59. If the start held by TimeSetListener is
 * after that end, it shows an invalid-date toast. Otherwise it resets selectedIndex and shows a
 * non-cancelable single-choice list of "all users" followed by the activity's users, and the
 * list's OK button runs FilterOkListener.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tallezo.xeroand.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeFilterListener implements TimePickerDialog.OnTimeSetListener {
    public final DateSetListener dateSetListener;
    public final int day;
    public final int month;
    public final int year;

    public TimeFilterListener( DateSetListener dateSetListener, int year, int month, int day ) {
        this.dateSetListener = dateSetListener;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public void onTimeSet( TimePicker timePicker, int hour, int minute ) {
        // Milliseconds keep the current clock value, because the six-field set below does not
        // change them.
        Calendar endCalendar = GregorianCalendar.getInstance();

        endCalendar.set(

                this.year,

                this.month,

                this.day,

                hour,

                minute,

                59
        );

        // An equal start and end is allowed; only a start strictly after the end is rejected. For
        // example, a start of 10:00:00 and an end of 09:59:59 on the same day is refused.
        if ( this.dateSetListener.timeSetListener.calendar.after( endCalendar ) ) {
            Toast.makeText(
                    this.dateSetListener.timeSetListener.dateTimePickerListener.activity,
                    this.dateSetListener.timeSetListener.dateTimePickerListener.activity.getResources().getString( R.string.fecha_no_valida ),
                    Toast.LENGTH_LONG
            )
                    .show();
        } else {
            // Matches the list's preselected row 0, so pressing OK without tapping a row means all
            // users.
            this.dateSetListener.timeSetListener.dateTimePickerListener.activity.selectedIndex = 0;

            final AlertDialog.Builder b = new AlertDialog.Builder(
                    this.dateSetListener.timeSetListener.dateTimePickerListener.activity,
                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
            );

            b.setTitle( this.dateSetListener.timeSetListener.dateTimePickerListener.activity.getResources().getString( R.string.filtrar_analisis_por_usuario ) );

            // The extra slot holds the "all users" row at index 0, which shifts each user up by
            // one.
            String[] types = new String[ this.dateSetListener.timeSetListener.dateTimePickerListener.activity.users.length + 1];

            types[0] = this.dateSetListener.timeSetListener.dateTimePickerListener.activity.getResources().getString( R.string.todos_los_usuarios );

            for ( int i = 0;
                  i < this.dateSetListener.timeSetListener.dateTimePickerListener.activity.users.length; i++ ) {
                types[i + 1] = this.dateSetListener.timeSetListener.dateTimePickerListener.activity.users[i];
            }

            b.setSingleChoiceItems(
                    types,
                    0,
                    new SingleChoiceListener( this )
            );

            // The dialog cannot be cancelled by the back key or an outside touch, so only Cancel
            // or OK closes it.
            b.setCancelable( false );

            // Cancel just closes the dialog without running any analysis.
            b.setNegativeButton(
                    this.dateSetListener.timeSetListener.dateTimePickerListener.activity.getResources().getString( R.string.cancelar ),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            return;

                        }
                    }
            );

            b.setPositiveButton(
                    this.dateSetListener.timeSetListener.dateTimePickerListener.activity.getResources().getString( R.string.ok ),
                    new FilterOkListener(
                            TimeFilterListener.this,
                            endCalendar /*fecha máxima*/
                    )
            );

            b.show();
        }
    }
}

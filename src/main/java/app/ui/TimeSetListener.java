/*
 * Handles the time step after the start date. It fills the shared start calendar with the picked
 * date and time at 0 seconds, then offers a date picker for the end. That picker starts at
 * DateTimePickerListener's constructor date and is handled by DateSetListener. If the start is
 * later than the upper bound, an invalid-date toast appears instead.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tallezo.xeroand.R;

import java.util.Calendar;

public class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final DateTimePickerListener dateTimePickerListener;
    /**
     * This is the same Calendar that DateTimePickerListener created; later steps read it as the
     * start of the range.
     */
    public final Calendar calendar;
    public final int day;
    public final int month;
    public final int year;

    public TimeSetListener( DateTimePickerListener dateTimePickerListener, Calendar calendar, int year, int month, int day ) {
        this.dateTimePickerListener = dateTimePickerListener;
        this.calendar = calendar;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public void onTimeSet( TimePicker timePicker, int hour, int minute ) {
        // Seconds are reset to 0; milliseconds keep their value from when the calendar was
        // created.
        calendar.set(
                year,
                month,
                day,
                hour,
                minute,
                0
        );
        // The dialog is built and titled before the check but is only shown when the start is
        // valid.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this.dateTimePickerListener.activity,
                AlertDialog.THEME_HOLO_LIGHT, new DateSetListener( this ),
                this.dateTimePickerListener.year,
                this.dateTimePickerListener.month,
                this.dateTimePickerListener.day
        );

        String title1 = dateTimePickerListener.activity.getResources().getString( R.string.abc_searchview_description_query ) +
                " " +
                this.dateTimePickerListener.activity.dateTimeFormat.format( this.calendar.getTime() ) +
                " " +
                this.dateTimePickerListener.activity.getResources().getString( R.string.abc_searchview_description_search ) +
                " ... ";

        this.dateTimePickerListener.activity.setStyledMessage(
                datePickerDialog,
                title1
        );

        if ( this.calendar.after( this.dateTimePickerListener.calendar ) ) {
            Toast.makeText(
                    this.dateTimePickerListener.activity,
                    this.dateTimePickerListener.activity.getResources().getString( R.string.fecha_no_valida ),
                    Toast.LENGTH_LONG
            )
                    .show();
        } else {
            // Limits the end date to the span between the start and the upper bound. For a start
            // on the 5th and a bound on the 20th, only days 5 to 20 can be picked.
            datePickerDialog.getDatePicker().setMinDate( this.calendar.getTimeInMillis() );
            datePickerDialog.getDatePicker().setMaxDate( this.dateTimePickerListener.calendar.getTimeInMillis() );
            datePickerDialog.setCanceledOnTouchOutside( false );
            datePickerDialog.show();
        }
    }
}

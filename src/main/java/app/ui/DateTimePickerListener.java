/*
 * Handles the first step of the range flow. When the start date is picked in a visible picker, it
 * opens a 24-hour time picker preset to 00:00 and passes the result to a TimeSetListener. The
 * constructor's year, month and day later become the end picker's initial date, and calendar
 * becomes the latest allowed end.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

import com.tallezo.xeroand.MainActivity;
import com.tallezo.xeroand.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePickerListener implements DatePickerDialog.OnDateSetListener {
    public final MainActivity activity;
    /**
     * Upper bound for the range: TimeSetListener rejects a start after it and uses it as the end
     * picker's maximum date.
     */
    public final Calendar calendar;
    public final int day;
    public final int month;
    public final int year;

    public DateTimePickerListener( MainActivity activity, int year, int month, int day, Calendar calendar ) {
        this.activity = activity;
        this.year = year;
        this.month = month;
        this.day = day;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet( DatePicker datePicker, int year, int month, int day ) {
        if ( datePicker.isShown() ) {
            Calendar currentCalendar = GregorianCalendar.getInstance();
            // This Calendar object is shared with TimeSetListener, which later overwrites it with
            // the chosen start date and time.
            currentCalendar.set( year, month, day );

            TimeSetListener timeSetListener = new TimeSetListener(
                    this,
                    currentCalendar,
                    year,
                    month,
                    day
            );

            TimePickerDialog timePickerDialog = new TimePickerDialog(
                    this.activity,
                    AlertDialog.THEME_HOLO_LIGHT,
                    timeSetListener,
                    0,
                    0,
                    true
            );

            String title = this.activity.getResources().getString( R.string.abc_searchview_description_query ) +
                    " " +
                    this.activity.shortDateFormat.format(currentCalendar.getTime() ) +
                    " ... ";

            this.activity.setStyledMessage(
                    timePickerDialog,
                    title
            );
            timePickerDialog.setCanceledOnTouchOutside( false );
            timePickerDialog.show();
        }
    }
}

/*
 * Robolectric test of the date-time dialog's OK button. It shows the dialog in a live activity,
 * sets a calendar, clicks the right-hand button and checks the Calendar passed to the listener.
 * The first pass checks that the minute rounds up across the ends of a day and a year, and that
 * the caller's calendar is left unchanged. The second pass scrolls the day, hour and minute lists
 * one row each and checks the combined result. The main looper is idled after each show, set and
 * scroll, so posted work runs before the next step.
 */
package com.telvovia.voipclient.fccdialer.common.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.telvovia.voipclient.common.ui.view.AbsDatePicker;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.ui.view.DatePicker;
import com.telvovia.voipclient.fccdialer.common.ui.view.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectDateTimeDialogTest {

    /**
     * Moves the list's selection one row past its first visible row. Idling the main looper then
     * runs the layout pass that applies the selection before the dialog is read.
     */
    private static void scrollOneRow(final ListView listView) {
        listView.setSelection(listView.getFirstVisiblePosition() + 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okReturnsTheCalendarSetRoundedUpAndTheRowsScrolledTo() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        final List<Calendar> selected = new ArrayList<>();
        // Each OK press appends its Calendar here, so get(0) holds the first pass and get(1) the
        // second.
        final SelectDateTimeDialog dialog = SelectDateTimeDialog.create(activity, AbsDatePicker.MODE_FUTURE, selected::add);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        // 23:57:40 rounds up to the next five minutes, carrying into the next day and year.
        final Calendar calendar = new GregorianCalendar(2024, Calendar.DECEMBER, 31, 23, 57, 40);
        dialog.setCalendar(calendar);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.btn_right).performClick();
        assertEquals(new GregorianCalendar(2025, Calendar.JANUARY, 1, 0, 0).getTime(), selected.get(0).getTime());
        // The dialog must not round the caller's own calendar in place, so its minute is still 57.
        assertEquals(57, calendar.get(Calendar.MINUTE));

        // One row on in each list: the next day, the next hour and five minutes later.
        dialog.show();
        // 2024 is a leap year, so the next day after 28 February is 29 February.
        dialog.setCalendar(new GregorianCalendar(2024, Calendar.FEBRUARY, 28, 23, 55));
        shadowOf(Looper.getMainLooper()).idle();
        final DatePicker datePicker = dialog.findViewById(R.id.picker_date);
        final TimePicker timePicker = dialog.findViewById(R.id.picker_time);
        // Child 0 of the date picker is scrolled as the day list; children 0 and 2 of the time
        // picker are scrolled as the hour and minute lists.
        scrollOneRow((ListView) datePicker.getChildAt(0));
        scrollOneRow((ListView) timePicker.getChildAt(0));
        scrollOneRow((ListView) timePicker.getChildAt(2));
        dialog.findViewById(R.id.btn_right).performClick();
        // 23:55 on 28 February plus one row each gives 29 February, hour 23 to 0 and minute 55 to
        // 0. Neither wrap carries into the day.
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29, 0, 0).getTime(), selected.get(1).getTime());
    }
}

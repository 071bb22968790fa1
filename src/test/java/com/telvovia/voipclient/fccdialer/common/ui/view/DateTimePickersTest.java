package com.telvovia.voipclient.fccdialer.common.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.telvovia.voipclient.common.ui.view.AbsDatePicker;
import com.telvovia.voipclient.fccdialer.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The pickers of the date-time dialog layout (fcc_dlg_date_time_select), as AbsDateTimeSelectDialog
 * sets and reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimePickersTest {

    private static View showDialogLayout() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        final View root = LayoutInflater.from(activity).inflate(R.layout.fcc_dlg_date_time_select, null);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    private static void scrollRows(final ListView listView, final int rows) {
        listView.setSelection(listView.getFirstVisiblePosition() + rows);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickersReturnTheCalendarSetAndStepFromItWhenScrolled() {
        final View root = showDialogLayout();
        final DatePicker datePicker = root.findViewById(R.id.picker_date);
        final TimePicker timePicker = root.findViewById(R.id.picker_time);
        final Calendar calendar = new GregorianCalendar(2024, Calendar.DECEMBER, 31, 23, 55);

        datePicker.setMode(AbsDatePicker.MODE_FUTURE);
        datePicker.setCalendar(calendar);
        timePicker.setCalendar(calendar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2024, datePicker.getYear());
        assertEquals(Calendar.DECEMBER, datePicker.getMonth());
        assertEquals(31, datePicker.getDayOfMonth());
        assertEquals(23, timePicker.getHour());
        assertEquals(55, timePicker.getMinute());

        // One row on: the next day, the next hour and five minutes later, each wrapping around.
        scrollRows((ListView) datePicker.getChildAt(0), 1);
        scrollRows((ListView) timePicker.getChildAt(0), 1);
        scrollRows((ListView) timePicker.getChildAt(2), 1);
        assertEquals(2025, datePicker.getYear());
        assertEquals(Calendar.JANUARY, datePicker.getMonth());
        assertEquals(1, datePicker.getDayOfMonth());
        assertEquals(0, timePicker.getHour());
        assertEquals(0, timePicker.getMinute());

        // Rows before the base: earlier hours and minutes.
        scrollRows((ListView) timePicker.getChildAt(0), -3);
        scrollRows((ListView) timePicker.getChildAt(2), -4);
        assertEquals(21, timePicker.getHour());
        assertEquals(40, timePicker.getMinute());
    }

    @Test
    public void datePickerStateIsRestoredInARecreatedView() {
        final View root = showDialogLayout();
        final DatePicker datePicker = root.findViewById(R.id.picker_date);
        datePicker.setMode(AbsDatePicker.MODE_PAST);
        datePicker.setCalendar(new GregorianCalendar(2024, Calendar.MARCH, 1, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        scrollRows((ListView) datePicker.getChildAt(0), -2);
        assertEquals(Calendar.FEBRUARY, datePicker.getMonth());
        assertEquals(28, datePicker.getDayOfMonth());

        // Saved, parcelled and unparcelled as an activity's view state is.
        final SparseArray<Parcelable> states = new SparseArray<>();
        root.saveHierarchyState(states);
        final Parcel parcel = Parcel.obtain();
        parcel.writeSparseArray((SparseArray<Object>) (SparseArray<?>) states);
        parcel.setDataPosition(0);
        final SparseArray<Parcelable> restored = parcel.readSparseArray(getClass().getClassLoader());
        parcel.recycle();

        final View newRoot = showDialogLayout();
        newRoot.restoreHierarchyState(restored);
        shadowOf(Looper.getMainLooper()).idle();
        final DatePicker newDatePicker = newRoot.findViewById(R.id.picker_date);
        assertEquals(AbsDatePicker.MODE_PAST, newDatePicker.getMode());
        assertEquals(2024, newDatePicker.getYear());
        assertEquals(Calendar.FEBRUARY, newDatePicker.getMonth());
        assertEquals(28, newDatePicker.getDayOfMonth());
        assertEquals(1, newDatePicker.getCalendar().get(Calendar.DAY_OF_MONTH));
    }
}

/*
 * Robolectric test that a DatePicker's mode and scrolled day survive saving and restoring view
 * state. It inflates the date-time dialog layout into one activity, sets past mode and a date, and
 * scrolls the day list back two rows. It then saves the hierarchy state and sends it through a
 * Parcel, as a real recreation would. Finally it restores that state into a freshly inflated
 * layout in a second activity and checks the new picker.
 */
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
 * The date picker of the date-time dialog layout (fcc_dlg_date_time_select).
 */
@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {

    /**
     * Each call builds a new visible activity and idles the main looper, so the first layout pass
     * has run before the pickers are touched.
     */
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
    public void datePickerStateIsRestoredInARecreatedView() {
        final View root = showDialogLayout();
        final DatePicker datePicker = root.findViewById(R.id.picker_date);
        datePicker.setMode(AbsDatePicker.MODE_PAST);
        datePicker.setCalendar(new GregorianCalendar(2024, Calendar.MARCH, 1, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows back from 1 March 2024 passes 29 February, since 2024 is a leap year, and stops
        // on 28 February.
        scrollRows((ListView) datePicker.getChildAt(0), -2);
        assertEquals(Calendar.FEBRUARY, datePicker.getMonth());
        assertEquals(28, datePicker.getDayOfMonth());

        // Saved, parcelled and unparcelled as an activity's view state is.
        final SparseArray<Parcelable> states = new SparseArray<>();
        root.saveHierarchyState(states);
        final Parcel parcel = Parcel.obtain();
        // writeSparseArray takes a SparseArray<Object>, hence the double cast. The round trip
        // proves the picker's saved state can be written to and read from a Parcel.
        parcel.writeSparseArray((SparseArray<Object>) (SparseArray<?>) states);
        parcel.setDataPosition(0);
        // The test's class loader lets the parcel find the saved-state classes while reading them
        // back.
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
        // The test expects the scrolled day and the calendar to be restored apart: getDayOfMonth
        // gives 28, but getCalendar still gives day 1, the date set before scrolling.
        assertEquals(1, newDatePicker.getCalendar().get(Calendar.DAY_OF_MONTH));
    }
}

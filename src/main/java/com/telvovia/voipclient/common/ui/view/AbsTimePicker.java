/*
 * Shows a time as two scrolling lists of two-digit numbers, hours and minutes. Each row's text is
 * the stored calendar's hour or minute plus the row's distance from a middle position, wrapped
 * into 0-23 or 0-59. getHour and getMinute read the current position back through the same
 * formulas, so what is shown and what is read always agree. setCalendar and state restore both
 * replace the calendar and then go through refresh, which rebinds the rows before moving the
 * lists. Subclasses supply the row layout, its text view id and the colon's style.
 */
package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Hour and minute picker: two endless ListViews side by side with a ":" between them. The base
 * row of each list shows mCalendar's hour or minute; each row away from it is one hour, or
 * MINUTE_STEP minutes, further.
 */
public abstract class AbsTimePicker extends AbsListViewPicker {

    /**
     * Middle of the adapter's Integer.MAX_VALUE rows, 1073741823, so a list can scroll about a
     * billion rows either way; every row's value is its offset from here.
     */
    private static final int BASE_POS = Integer.MAX_VALUE / 2;
    /**
     * With 5 minutes a row the minute list repeats every 12 rows and the hour list every 24. Rows
     * keep the calendar's own minute as their phase: with minute 58 the rows read 53, 58, 03.
     */
    private static final int MINUTE_STEP = 5;

    private ListView mHourListView = null;
    private ListView mMinuteListView = null;
    /**
     * Source of the base rows' values. Until setCalendar or a restore replaces it, the picker
     * shows the time at which it was created.
     */
    private Calendar mCalendar = Calendar.getInstance();

    /**
     * Layout inflated for each row; it must contain a TextView with the id from
     * getItemTextViewResId, because getView casts it to TextView.
     */
    protected abstract int getItemResId();

    protected abstract int getItemTextViewResId();

    /**
     * Text appearance applied to the colon between the two lists.
     */
    protected abstract int getColonTextViewStyleResId();

    public AbsTimePicker(Context context) {
        super(context);
        // init reads mForeground, so the base constructor must already have set it.
        init();
    }

    public AbsTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mHourListView = createListView(true);
        mMinuteListView = createListView(false);

        final TextView colonTextView = new TextView(getContext());
        colonTextView.setTextAppearance(getContext(), getColonTextViewStyleResId());
        colonTextView.setText(":");

        // The lists are exactly as tall as the foreground drawable, as in AbsDatePicker.
        final int height = mForeground.getIntrinsicHeight();
        // Width 0 with weight 1 on both lists makes them split equally whatever width the colon
        // leaves.
        addView(mHourListView, new LinearLayout.LayoutParams(0, height, 1));
        addView(colonTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mMinuteListView, new LinearLayout.LayoutParams(0, height, 1));
    }

    private ListView createListView(final boolean hours) {
        final ListView listView = new ListView(getContext());
        listView.setSelector(android.R.color.transparent);
        listView.setDividerHeight(0);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnScrollListener(mOnScrollListener);
        listView.setAdapter(new TimeAdapter(hours));
        // Every new list starts on the row that shows the calendar's own value.
        setCurrentPos(listView, BASE_POS);
        return listView;
    }

    @Override
    protected int getDefaultPosition() {
        // Row that maps to an offset of zero in getHour and getMinute, so it shows the calendar's
        // own hour and minute.
        return BASE_POS;
    }

    @Override
    protected void smoothScroll() {
        smoothScroll(mHourListView);
        smoothScroll(mMinuteListView);
    }

    /**
     * Shows the calendar's hour and minute and scrolls both lists back to their base rows.
     */
    public void setCalendar(Calendar calendar) {
        // Cloned so later changes by the caller do not move the picker.
        mCalendar = (Calendar) calendar.clone();
        // Both lists go back to their base rows, so right after this call getHour and getMinute
        // return the new calendar's own values.
        refresh(BASE_POS, BASE_POS);
    }

    /**
     * @return hour of day, 0-23, at the current scroll position.
     */
    public int getHour() {
        return getHour(getCurrentPos(mHourListView));
    }

    /**
     * @return minute, 0-59, at the current scroll position.
     */
    public int getMinute() {
        return getMinute(getCurrentPos(mMinuteListView));
    }

    private int getHour(int position) {
        // The row offset counts hours. For example, hour 23 at BASE_POS + 2 gives 25, which wraps
        // to 1.
        return floorMod(mCalendar.get(Calendar.HOUR_OF_DAY) + (position - BASE_POS), 24);
    }

    private int getMinute(int position) {
        // Each row is MINUTE_STEP minutes. For example, minute 0 at BASE_POS - 2 gives -10, which
        // floorMod turns into 50.
        return floorMod(mCalendar.get(Calendar.MINUTE) + (position - BASE_POS) * MINUTE_STEP, 60);
    }

    private static int floorMod(int value, int modulus) {
        // Java's % keeps the sign of the dividend, so -7 % 60 is -7; adding the modulus and taking
        // % again gives 53. Non-negative values come out unchanged, e.g. 67 gives 7.
        return ((value % modulus) + modulus) % modulus;
    }

    /**
     * Row text depends on mCalendar and not on the position alone, so the adapters are notified
     * before the lists are moved; without the notification, visible rows could keep numbers from
     * the old calendar.
     */
    private void refresh(int hourPos, int minutePos) {
        ((BaseAdapter) mHourListView.getAdapter()).notifyDataSetChanged();
        ((BaseAdapter) mMinuteListView.getAdapter()).notifyDataSetChanged();
        setCurrentPos(mHourListView, hourPos);
        setCurrentPos(mMinuteListView, minutePos);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the foreground lies over both lists and the colon. Its
        // bounds are set again on every draw, which follows any size or padding change.
        super.dispatchDraw(canvas);
        if (mForeground != null) {
            mForeground.setBounds(getPaddingLeft(), getPaddingTop(), getWidth()
                    - getPaddingRight(), getHeight() - getPaddingBottom());
            mForeground.draw(canvas);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState savedState = new SavedState(super.onSaveInstanceState());
        // Raw positions are saved rather than the picked values, so a restore with the same
        // calendar puts each list back on the same row.
        savedState.mCalendar = mCalendar;
        savedState.mHourPosition = getCurrentPos(mHourListView);
        savedState.mMinutePosition = getCurrentPos(mMinuteListView);
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            // Calendar and positions are applied together through refresh, so the restored rows
            // show what they showed when the state was saved.
            mCalendar = savedState.mCalendar;
            refresh(savedState.mHourPosition, savedState.mMinutePosition);
        } else {
            // A state of any other type goes to the base class unchanged.
            super.onRestoreInstanceState(state);
        }
    }

    /*----------------------------------------------
     * SavedState
     ------------------------------------------------*/
    private static class SavedState extends AbsViewSavedState {

        /**
         * These defaults match a fresh picker and last only until onSaveInstanceState fills them
         * in.
         */
        private Calendar mCalendar = Calendar.getInstance();
        private int mHourPosition = BASE_POS;
        private int mMinutePosition = BASE_POS;

        /**
         * Reads in the same order writeToParcel writes: super state, calendar, hour position, then
         * minute position. Changing one side without the other shifts every later field.
         */
        protected SavedState(Parcel parcel, ClassLoader classLoader) {
            super(parcel, classLoader);
            mCalendar = (Calendar) parcel.readSerializable();
            mHourPosition = parcel.readInt();
            mMinutePosition = parcel.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSerializable(mCalendar);
            out.writeInt(mHourPosition);
            out.writeInt(mMinutePosition);
        }

        /**
         * The creator is given the class loader, so the super state can be read back with it.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat
                .newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                });
    }

    private class TimeAdapter extends BaseAdapter {

        /**
         * True for the hour list and false for the minute list; getView uses it to pick the
         * formula.
         */
        private final boolean mHours;

        TimeAdapter(boolean hours) {
            mHours = hours;
        }

        @Override
        public int getCount() {
            // Effectively endless, as AbsDatePicker's list.
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so each row's id is unique and does not change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as it is; only its text is set again below.
                convertView = LayoutInflater.from(getContext()).inflate(getItemResId(), null);
            }
            final TextView textView = (TextView) convertView.findViewById(getItemTextViewResId());
            // Locale.US keeps ASCII digits whatever the default locale is, and %02d pads to two
            // places, so 5 becomes 05.
            textView.setText(String.format(Locale.US, "%02d", mHours ? getHour(position) : getMinute(position)));
            return convertView;
        }
    }
}

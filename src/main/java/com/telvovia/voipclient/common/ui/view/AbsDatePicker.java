/*
 * Provides a scrolling date picker built on a ListView whose adapter reports Integer.MAX_VALUE
 * rows, each standing for one day counted from a base calendar. The mode picks the row that shows
 * the base day: the middle row in MODE_DEFAULT so days run both ways, the third from last in
 * MODE_PAST, and row 1 in MODE_FUTURE, with a blank row at the open end in the latter two.
 * Changing mode installs a new adapter and jumps to that row; changing the base date refreshes the
 * rows and jumps back to it. The selected date is read by mapping the list's current row back
 * through the same day arithmetic.
 */
package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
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

import com.telvovia.voipclient.common.utils.Assert;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class AbsDatePicker extends AbsListViewPicker {

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_PAST = 1;
    public static final int MODE_FUTURE = 2;

    private ListView mListView = null;
    /**
     * Base date that rows are counted from; copied on set and get so callers can't change it from
     * outside.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private int mMode = MODE_DEFAULT;
    /**
     * Row that shows the base date for the current mode; starts at the MODE_DEFAULT value and is
     * recomputed in setMode.
     */
    private int mInitialPos = Integer.MAX_VALUE / 2;

    protected abstract int getItemResId();

    protected abstract int getItemTextViewResId();

    public AbsDatePicker(Context context) {
        super(context);
        init();
    }

    public AbsDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mListView = new ListView(getContext());
        mListView.setSelector(android.R.color.transparent);
        mListView.setDividerHeight(0);
        mListView.setHorizontalScrollBarEnabled(false);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setOnScrollListener(mOnScrollListener);
        resetListAdapter();
        // The list takes the intrinsic height of mForeground, so mForeground must already be set
        // when init runs.
        addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                mForeground.getIntrinsicHeight()));
    }

    private void resetListAdapter() {
        // A fresh adapter is installed rather than notifying the old one, then the list is
        // positioned on mInitialPos.
        mListView.setAdapter(new DateAdapter());
        setCurrentPos(mListView, mInitialPos);
    }

    private DateAdapter getDateAdapter() {
        return (DateAdapter) mListView.getAdapter();
    }

    @Override
    protected int getDefaultPosition() {
        int pos;
        switch (mMode) {
        case MODE_DEFAULT:
            pos = Integer.MAX_VALUE / 2;
            break;
        case MODE_PAST:
            pos = Integer.MAX_VALUE - 2;
            break;
        case MODE_FUTURE:
            pos = 1;
            break;
        default:
            pos = 1;
            Assert.ASSERT();
            break;
        }
        return pos;
    }

    @Override
    protected void smoothScroll() {
        smoothScroll(mListView);
    }

    /**
     * mInitialPos is recomputed before resetListAdapter because that call scrolls to it; setting
     * the current mode again does nothing.
     */
    public void setMode(int mode) {
        if (mMode != mode) {
            mMode = mode;
            mInitialPos = getDefaultPosition();
            resetListAdapter();
        }
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Replaces the base date, refreshes the rows and scrolls back to the base row.
     */
    public void setTimeInMillis(long milliseconds) {
        mCalendar.setTimeInMillis(milliseconds);
        getDateAdapter().notifyDataSetChanged();
        setCurrentPos(mListView, mInitialPos);
    }

    public void setCalendar(Calendar calendar) {
        // Copies the given calendar, so later changes by the caller don't move the picker; its
        // time zone also becomes the one rows are formatted in.
        mCalendar = (Calendar) calendar.clone();
        getDateAdapter().notifyDataSetChanged();
        setCurrentPos(mListView, mInitialPos);
    }

    public Calendar getCalendar() {
        return (Calendar) mCalendar.clone();
    }

    public int getYear() {
        // Each getter recomputes the adapter's shared calendar for the list's current row.
        return getDateAdapter().getYear(getCurrentPos(mListView));
    }

    public int getMonth() {
        return getDateAdapter().getMonth(getCurrentPos(mListView));
    }

    public int getDayOfMonth() {
        return getDateAdapter().getDayOfMonth(getCurrentPos(mListView));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The foreground is drawn after the children so it lies over the list, inset by the view's
        // padding.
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
        // The current row is saved so restore returns to the chosen date rather than to the base
        // row; the calendar is serialized when the state is written to a parcel.
        savedState.mCalendar = mCalendar;
        savedState.mMode = mMode;
        savedState.mInitialPos = mInitialPos;
        savedState.mPosition = getCurrentPos(mListView);
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            mCalendar = savedState.mCalendar;
            mMode = savedState.mMode;
            mInitialPos = savedState.mInitialPos;

            // Fields are restored before the refresh so rows are rebuilt from the restored base
            // date and mode; the existing adapter is kept.
            getDateAdapter().notifyDataSetChanged();
            setCurrentPos(mListView, savedState.mPosition);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /*----------------------------------------------
     * SavedState
     ------------------------------------------------*/
    private static class SavedState extends AbsViewSavedState {

        private Calendar mCalendar = Calendar.getInstance();
        private int mMode = MODE_FUTURE;
        private int mInitialPos = Integer.MAX_VALUE / 2;
        private int mPosition = Integer.MAX_VALUE / 2;

        protected SavedState(Parcel parcel, ClassLoader classLoader) {
            super(parcel, classLoader);
            // Fields are read in the order writeToParcel writes them; the calendar comes back
            // through Java serialization.
            mCalendar = (Calendar) parcel.readSerializable();
            mMode = parcel.readInt();
            mInitialPos = parcel.readInt();
            mPosition = parcel.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSerializable(mCalendar);
            out.writeInt(mMode);
            out.writeInt(mInitialPos);
            out.writeInt(mPosition);
        }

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

    /**
     * Rows are computed from their position, so getItem returns null and the id is the position.
     */
    private class DateAdapter extends BaseAdapter {

        private Calendar mDateCalendar = Calendar.getInstance();
        private final Date mDate = new Date();
        private final DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.LONG);

        @Override
        public int getCount() {
            // The count is effectively endless so the list can scroll far in either direction from
            // the base row.
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // mDateCalendar is one field overwritten on every call here and in the getYear style
            // getters, so its value holds only right after updateDateCalendar.
            updateDateCalendar(position);

            mDateFormat.setTimeZone(mDateCalendar.getTimeZone());

            // Cloning mCalendar before setting the current time keeps today's fields in the same
            // time zone as the row's date.
            final Calendar currCalendar = (Calendar) mCalendar.clone();
            currCalendar.setTimeInMillis(System.currentTimeMillis());

            // Today's date is shown in bold
            final boolean bold = ((mDateCalendar.get(Calendar.YEAR) == currCalendar
                    .get(Calendar.YEAR)) && (mDateCalendar.get(Calendar.MONTH) == currCalendar
                    .get(Calendar.MONTH)) && (mDateCalendar.get(Calendar.DAY_OF_MONTH) == currCalendar
                    .get(Calendar.DAY_OF_MONTH)));

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(getItemResId(), null);
            }
            final TextView textView = (TextView) convertView.findViewById(getItemTextViewResId());

            switch (mMode) {

            case MODE_DEFAULT:
                mDate.setTime(mDateCalendar.getTimeInMillis());
                textView.setText(mDateFormat.format(mDate));
                textView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
                break;

            case MODE_PAST:
                // In past mode the row after the base date is left blank, though its date is still
                // computed; only MODE_DEFAULT bolds today.
                if (position == Integer.MAX_VALUE - 1) {
                    textView.setText("");
                } else {
                    mDate.setTime(mDateCalendar.getTimeInMillis());
                    textView.setText(mDateFormat.format(mDate));
                }
                textView.setTypeface(null, Typeface.NORMAL);
                break;

            case MODE_FUTURE:
                if (position == 0) {
                    textView.setText("");
                } else {
                    mDate.setTime(mDateCalendar.getTimeInMillis());
                    textView.setText(mDateFormat.format(mDate));
                }
                textView.setTypeface(null, Typeface.NORMAL);
                break;

            default:
                Assert.ASSERT();
                break;
            }

            return convertView;
        }

        /**
         * Offsets a copy of the base date by the row's distance from the mode's base row. In
         * MODE_FUTURE row 5 is 4 days after the base date; in MODE_PAST row 2147483640 gives
         * 2147483640 - 2147483647 + 2 = -5, five days before it.
         */
        private void updateDateCalendar(int position) {
            mDateCalendar = (Calendar) mCalendar.clone();
            switch (mMode) {

            case MODE_DEFAULT:
                mDateCalendar.add(Calendar.DAY_OF_MONTH, position - Integer.MAX_VALUE / 2);
                break;

            case MODE_PAST:
                // Subtracting Integer.MAX_VALUE before adding 2 keeps the intermediate value
                // negative, so it stays within int for any position.
                mDateCalendar.add(Calendar.DAY_OF_MONTH, position - Integer.MAX_VALUE + 2);
                break;

            case MODE_FUTURE:
                mDateCalendar.add(Calendar.DAY_OF_MONTH, position - 1);
                break;

            default:
                Assert.ASSERT();
                break;
            }
        }

        public int getYear(int position) {
            updateDateCalendar(position);
            return mDateCalendar.get(Calendar.YEAR);
        }

        public int getMonth(int position) {
            updateDateCalendar(position);
            return mDateCalendar.get(Calendar.MONTH);
        }

        public int getDayOfMonth(int position) {
            updateDateCalendar(position);
            return mDateCalendar.get(Calendar.DAY_OF_MONTH);
        }
    }
}

/*
 * Shows toast-like views as windows through WindowManager and removes each one once its duration
 * has elapsed. Toasts carry group bit flags: showing a toast first removes every toast that shares
 * any of its groups, while hideToast and hideToasts remove toasts by group or by context. mToasts
 * holds one entry per shown toast. After every add or removal, rescheduleHideTimer posts a single
 * Handler callback for the earliest hide time, and that callback detaches all due toasts and
 * reschedules. Params are made with Builder, which returns a separate copy on each build().
 */
package com.telvovia.voipclient.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shows toast views through WindowManager and hides them once their duration has passed.
 * Only weak references to the views are kept. Toast groups are bit flags.
 */
public class ToastManager {

    private final static ToastManager INSTANCE = new ToastManager();

    /**
     * Durations are in milliseconds and are added to SystemClock.elapsedRealtime() to get each
     * toast's hide time.
     */
    public static final int LONG_DURATION = 5000;     // 5 seconds
    public static final int MEDIUM_DURATION = 3500;   // 3.5 seconds
    public static final int SHORT_DURATION = 2000;   // 2 seconds

    /**
     * Each group is a distinct bit, so groups can be OR-ed into one mask; e.g. GROUP_LEFT_TOP |
     * GROUP_CENTER_TOP is 9.
     */
    public static final int GROUP_LEFT_TOP = 1;
    public static final int GROUP_LEFT_CENTER = 2;
    public static final int GROUP_LEFT_BOTTOM = 4;

    public static final int GROUP_CENTER_TOP = 8;
    public static final int GROUP_CENTER_CENTER = 16;
    public static final int GROUP_CENTER_BOTTOM = 32;

    public static final int GROUP_RIGHT_TOP = 64;
    public static final int GROUP_RIGHT_CENTER = 128;
    public static final int GROUP_RIGHT_BOTTOM = 256;

    /**
     * Bookkeeping for one shown toast: its group mask, a weak reference to its view, and the
     * elapsed-realtime moment it is due to hide, all fixed at construction.
     */
    private static class ToastData {
        public final int mGroups;
        public final WeakReference<View> mViewRef;
        public final long mHideTime;

        public ToastData(final int groups, final View view, final long duration) {
            mGroups = groups;
            mViewRef = new WeakReference<View>(view);
            // elapsedRealtime ignores wall-clock changes, so setting the device clock does not
            // move the hide time.
            mHideTime = SystemClock.elapsedRealtime() + duration;
        }
    }

    /**
     * Settings for one toast, readable only inside ToastManager and set only through Builder; the
     * defaults give a 2-second, bottom-centred toast in GROUP_CENTER_BOTTOM with no dimming.
     */
    public static class Params {
        private int mToastGroups = GROUP_CENTER_BOTTOM;
        private View mView = null;
        private int mGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        private long mDuration = SHORT_DURATION;
        private int mDx = 0;
        private int mDy = 0;
        private float mHorizontalMargin = 0;
        private float mVerticalMargin = 0;
        private int mAnimationStyleResId = android.R.style.Animation_Toast;
        /**
         * Any value outside [0, 1) turns dimming off, so the default 1.0 means no dim, while 0.5
         * would dim the windows behind by half.
         */
        private float mDimBehind = 1.0f;

        private Params() {
        }

        /**
         * Copies every field, so later Builder changes don't reach a Params already built; the
         * View itself is shared, not copied.
         */
        private Params(final Params src) {
            mToastGroups = src.mToastGroups;
            mView = src.mView;
            mGravity = src.mGravity;
            mDuration = src.mDuration;
            mDx = src.mDx;
            mDy = src.mDy;
            mHorizontalMargin = src.mHorizontalMargin;
            mVerticalMargin = src.mVerticalMargin;
            mAnimationStyleResId = src.mAnimationStyleResId;
            mDimBehind = src.mDimBehind;
        }
    }

    public static ToastManager getInstance() {
        return INSTANCE;
    }

    /**
     * Created while INSTANCE is built during class initialization, so it binds to the Looper of
     * the thread that first loads ToastManager; that thread must have a Looper, and hide callbacks
     * run on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Shown toasts in show order; the list has no locking and is also changed by
     * mHideToastRunnable, so all access has to happen on the Handler's thread.
     */
    private final ArrayList<ToastData> mToasts = new ArrayList<ToastData>();
    private final Runnable mHideToastRunnable = new Runnable() {
        @Override
        public void run() {
            final long time = SystemClock.elapsedRealtime();
            // Walks backwards so that remove(i) doesn't shift entries still to be visited; every
            // toast whose time has passed is detached, not just the earliest.
            for (int i = mToasts.size() - 1; i >= 0; i--) {
                if (mToasts.get(i).mHideTime <= time) {
                    detachToastFromWindowManager(mToasts.remove(i));
                }
            }
            // Schedules the next run for the earliest remaining hide time, or none if the list is
            // now empty.
            rescheduleHideTimer();
        }
    };

    private ToastManager() {
    }

    private WindowManager getWindowManager(final Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    //
    // Public methods
    //

    public void hideToast(final int toastGroups) {
        // A toast is removed when its mask shares any bit with toastGroups; e.g. 48 removes toasts
        // in GROUP_CENTER_CENTER or GROUP_CENTER_BOTTOM.
        for (int i = mToasts.size() - 1; i >= 0; i--) {
            if ((mToasts.get(i).mGroups & toastGroups) != 0) {
                detachToastFromWindowManager(mToasts.remove(i));
            }
        }
        rescheduleHideTimer();
    }

    public void hideToasts(final Context context) {
        for (int i = mToasts.size() - 1; i >= 0; i--) {
            final ToastData toastData = mToasts.get(i);
            final View view = (toastData.mViewRef != null ? toastData.mViewRef.get() : null);
            // A null context removes every toast; otherwise only toasts whose view belongs to that
            // exact Context instance are removed, plus any whose view has already been garbage
            // collected.
            if ((context == null) || (view == null) || (view.getContext() == context)) {
                detachToastFromWindowManager(mToasts.remove(i));
            }
        }
        rescheduleHideTimer();
    }

    //
    // Show toast
    //

    @SuppressLint("NewApi")
    public void showToast(final Params params) {
        // params.mView must be set: its context selects the WindowManager, and its window token
        // becomes the toast window's token.
        final Context context = params.mView.getContext();

        final WindowManager wm = getWindowManager(context);
        final Configuration configuration = context.getResources().getConfiguration();
        final WindowManager.LayoutParams paramsToSet = new WindowManager.LayoutParams();

        int gravity = params.mGravity;
        // From API 17 on, relative gravities are resolved against the layout direction, e.g. START
        // becomes RIGHT in a right-to-left layout; on older versions they pass through unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            gravity = Gravity.getAbsoluteGravity(gravity, configuration.getLayoutDirection());
        }

        // Clearing same-group toasts first means the new toast replaces any toast sharing one of
        // its group bits instead of stacking on top of it.
        hideToast(params.mToastGroups);

        mToasts.add(new ToastData(params.mToastGroups, params.mView, params.mDuration));

        paramsToSet.height = WindowManager.LayoutParams.WRAP_CONTENT;
        paramsToSet.width = WindowManager.LayoutParams.WRAP_CONTENT;
        paramsToSet.format = PixelFormat.TRANSLUCENT;
        // Uses a system alert window type, unlike PopupManager's application-type popups.
        paramsToSet.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // A non-focusable window lets key input and touches outside the toast keep going to the
        // windows behind it.
        paramsToSet.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        paramsToSet.x = params.mDx;     // x offset for the gravity
        paramsToSet.y = params.mDy;      // y offset for the gravity

        paramsToSet.verticalMargin = params.mVerticalMargin;
        paramsToSet.horizontalMargin = params.mHorizontalMargin;
        paramsToSet.gravity = gravity;
        paramsToSet.token = params.mView.getWindowToken();
        paramsToSet.windowAnimations = params.mAnimationStyleResId;

        if ((params.mDimBehind >= 0) && (params.mDimBehind < 1)) {
            paramsToSet.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            paramsToSet.dimAmount = params.mDimBehind;
        }
        // Fill gravities stretch the window along that axis
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            paramsToSet.horizontalWeight = 1.0f;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            paramsToSet.verticalWeight = 1.0f;
        }
        wm.addView(params.mView, paramsToSet);

        // Rescheduling after the add lets the timer cover the new toast, whose hide time may be
        // earlier than the one already pending.
        rescheduleHideTimer();
    }

    /**
     * At most one hide callback is pending: any earlier post is cancelled and a new one is posted
     * for the smallest mHideTime; with an empty list, time stays Long.MAX_VALUE and nothing is
     * posted.
     */
    private void rescheduleHideTimer() {
        mHandler.removeCallbacks(mHideToastRunnable);
        long time = Long.MAX_VALUE;
        for (final ToastData item : mToasts) {
            if (item.mHideTime < time) {
                time = item.mHideTime;
            }
        }
        if (time != Long.MAX_VALUE) {
            // A hide time already in the past yields delay 0; e.g. a toast due 200 ms ago is
            // handled at once.
            long timeDelta = Math.max(time - SystemClock.elapsedRealtime(), 0);
            mHandler.postDelayed(mHideToastRunnable, timeDelta);
        }
    }

    private void detachToastFromWindowManager(final ToastData toastData) {
        if (toastData != null) {
            final View view = (toastData.mViewRef != null ? toastData.mViewRef.get() : null);
            // getParent is non-null only while the view is attached, so a view that was collected
            // or already removed elsewhere is skipped rather than passed to removeViewImmediate.
            if ((view != null) && (view.getParent() != null)) {
                final WindowManager wm = getWindowManager(view.getContext());
                wm.removeViewImmediate(view);
            }
        }
    }

    //
    // Builder
    //

    public static class Builder {
        /**
         * build() copies this object, so one Builder can go on to produce further Params that
         * differ from those already built.
         */
        private final Params mParams = new Params();

        public Builder() {

        }

        public Builder setToastGroups(int groups) {
            mParams.mToastGroups = groups;
            return Builder.this;
        }

        public Builder setView(View v) {
            mParams.mView = v;
            return Builder.this;
        }

        public Builder setGravity(int gravity) {
            mParams.mGravity = gravity;
            return Builder.this;
        }

        public Builder setDuration(long duration) {
            mParams.mDuration = duration;
            return Builder.this;
        }

        public Builder setDx(int dx) {
            mParams.mDx = dx;
            return Builder.this;
        }

        public Builder setDy(int dy) {
            mParams.mDy = dy;
            return Builder.this;
        }

        public Builder setHorizontalMargin(float margin) {
            mParams.mHorizontalMargin = margin;
            return Builder.this;
        }

        public Builder setVerticalMargin(float margin) {
            mParams.mVerticalMargin = margin;
            return Builder.this;
        }

        public Builder setAnimationStyleResId(int resId) {
            mParams.mAnimationStyleResId = resId;
            return Builder.this;
        }

        public Builder setDimBehind(float dimBehind) {
            mParams.mDimBehind = dimBehind;
            return Builder.this;
        }

        public Params build() {
            return new Params(mParams);
        }
    }
}

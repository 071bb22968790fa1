package com.telvovia.voipclient.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.lang.ref.WeakReference;

/**
 * It uses WindowManager to show / hide View. The class holds weak reference to View.
 * Subscription mechanism uses weak reference too.
 */
public class PopupManager {

    /**
     * The single instance tracks at most one popup view. Showing another one replaces the tracked
     * reference.
     */
    private final static PopupManager INSTANCE = new PopupManager();

    public interface Listener {
        void onPopupShow(View view);

        void onPopupHide(View view);
    }

    public static PopupManager getInstance() {
        return INSTANCE;
    }

    /**
     * Held weakly so registering does not keep a listener alive. Cleared entries are skipped when
     * notifying.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
    /**
     * One LayoutParams object is reused for every popup. showPopup overwrites position, margins,
     * gravity and token each time.
     */
    private final LayoutParams mParams = new LayoutParams();

    private WeakReference<View> mViewRef = null;

    private PopupManager() {
        mParams.height = LayoutParams.WRAP_CONTENT;
        mParams.width = LayoutParams.WRAP_CONTENT;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.windowAnimations = android.R.style.Animation_Dialog;
        // TYPE_APPLICATION windows attach to an app window identified by the token set in
        // showPopup.
        mParams.type = LayoutParams.TYPE_APPLICATION;
    }

    private WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Users maintain weak references on listeners.
     *
     * @param listener Listener to add.
     */
    public void addListener(Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    /**
     * Manually removes listener (makes sense if same listener is OK to keep weakly, but NOT OK to keep strongly)
     *
     * @param listener Listener to remove.
     */
    public void removeListener(Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public View getPopup() {
        return mViewRef != null ? mViewRef.get() : null;
    }

    public void hidePopup() {
        // The reference is cleared before removal, so a second call, or a call after the view was
        // collected, does nothing.
        View view = mViewRef != null ? mViewRef.get() : null;
        mViewRef = null;
        // Listeners get onPopupHide only when a view was actually attached to a window.
        if (view != null && view.getParent() != null) {
            getWindowManager(view.getContext()).removeViewImmediate(view);
            for (WeakReference<Listener> item : mListeners) {
                Listener listener = item.get();
                if (listener != null) {
                    listener.onPopupHide(view);
                }
            }
        }
    }

    /**
     * @param view             the view to show
     * @param gravity          can be one of Gravity.TOP, Gravity.TOP_RIGHT Gravity.RIGHT
     *                         and other possible combinations. Useful gravities are TOP, TOP|RIGHT, RIGHT, RIGHT|BOTTOM,
     *                         BOTTOM, BOTTOM|LEFT, LEFT, LEFT|TOP.
     * @param dX               x offset from the gravity's default position
     * @param dY               y offset
     * @param horizontalMargin horizontal margin of the popup window
     * @param verticalMargin   vertical margin of the popup window
     */
    @SuppressLint("NewApi")
    public void showPopup(View view, int gravity, int dX, int dY, float horizontalMargin, float verticalMargin) {

        // Toasts from every context are hidden so they do not overlap the popup.
        ToastManager.getInstance().hideToasts(null);

        // Extract the context and use it to get the desired WindowManager
        Context activityContext = view.getContext();
        WindowManager wm = getWindowManager(activityContext);
        Configuration configuration = activityContext.getResources().getConfiguration();

        // Relative START/END gravity is turned into LEFT/RIGHT for the current layout direction.
        // Older APIs use the value unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final int layoutDirection = configuration.getLayoutDirection();
            gravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
        }

        mViewRef = new WeakReference<>(view);

        mParams.x = dX;     // x offset for the gravity
        mParams.y = dY;      // y offset for the gravity

        mParams.verticalMargin = verticalMargin;
        mParams.horizontalMargin = horizontalMargin;

        mParams.gravity = gravity;
        mParams.token = view.getWindowToken();

        // Fill gravities stretch the window along that axis
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            mParams.horizontalWeight = 1.0f;
        } else {
            mParams.horizontalWeight = 0.0f;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            mParams.verticalWeight = 1.0f;
        } else {
            mParams.verticalWeight = 0.0f;
        }
        // Listeners are told after addView, so an addView that throws sends no onPopupShow.
        wm.addView(view, mParams);
        for (WeakReference<Listener> item : mListeners) {
            Listener listener = item.get();
            if (listener != null) {
                listener.onPopupShow(view);
            }
        }
    }
}

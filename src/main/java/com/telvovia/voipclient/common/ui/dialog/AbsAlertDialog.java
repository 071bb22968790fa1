package com.telvovia.voipclient.common.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telvovia.voipclient.common.utils.ActivityUtils;
import com.telvovia.voipclient.common.utils.KeyboardUtils;

import java.lang.ref.WeakReference;

/**
 * AbsAlertDialog hides the soft keyboard when the Dialog is started and stopped.
 */
public class AbsAlertDialog extends AlertDialog {

    /**
     * Weak, so an open dialog does not keep its activity alive; stays null when the context does
     * not resolve to an activity.
     */
    private WeakReference<Activity> mOwnerActivity = null;

    /**
     * Constructor of <code>AbsAlertDialog</code>.
     *
     * @param context the context
     */
    public AbsAlertDialog(final Context context) {
        super(context);
        init();
    }

    /**
     * Constructor of <code>AbsAlertDialog</code>.
     * Uses the given theme and context.
     *
     * @param context the context
     * @param theme the theme
     */
    protected AbsAlertDialog(
            final Context context,
            final int theme) {
        super(context, theme);
        init();
    }

    /**
     * Constructor of <code>AbsAlertDialog</code>.
     *
     * @param context the context
     * @param cancelable is it cancelable
     * @param cancelListener the callback
     */
    protected AbsAlertDialog(
            final Context context,
            final boolean cancelable,
            final DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    private void init(){
        final Activity activity = ActivityUtils.resolveActivity(getContext());
        if (activity != null){
            mOwnerActivity = new WeakReference<Activity>(activity);
        }
    }

    @Override
    protected void onStart() {
        // Before starting, hide any keyboard opened for the activity's own window, which the
        // dialog would otherwise cover.
        Activity activity = null;
        if (mOwnerActivity != null){
            activity = mOwnerActivity.get();
        }
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null){
            KeyboardUtils.hideSoftKeyboard(activity.getWindow().getDecorView());
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // On stop, hide any keyboard opened from this dialog's window so it does not stay up after
        // the dialog closes.
        if (getWindow() != null && getWindow().getDecorView() != null){
            KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());
        }
        super.onStop();
    }
}

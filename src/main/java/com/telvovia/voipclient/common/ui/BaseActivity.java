/*
 * Base for the app's activities. It forwards create, resume, pause, destroy and instance-state
 * callbacks to listeners it holds only weakly. It owns a DialogsController that builds dialogs
 * through the overridable createDialog hook and is saved and restored with the activity, and it
 * manages one progress dialog. On destroy it notifies listeners first, then dismisses the progress
 * dialog, every controller dialog, the shared popup and this activity's toasts, and only then
 * calls the superclass.
 */
package com.telvovia.voipclient.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telvovia.voipclient.common.tracker.Tracker;
import com.telvovia.voipclient.common.ui.dialog.DialogsController;
import com.telvovia.voipclient.common.utils.AppUtils;
import com.telvovia.voipclient.common.utils.Listeners;
import com.telvovia.voipclient.common.utils.PopupManager;
import com.telvovia.voipclient.common.utils.ToastManager;

import java.lang.ref.WeakReference;

/**
 * Base class for all activities
 */
public class BaseActivity extends Activity{

    /**
     * Activity events listener interface
     */
    public static interface ActivityEventsListener{
        /**
         * Receives one of the EVENT_ON_* constants; create, resume and pause are sent after the
         * superclass call, destroy before any cleanup.
         */
        public void onActivityEvent(int eventType);
        /**
         * Called after the superclass and the dialog controller have written to the bundle, so
         * listeners add their own keys alongside.
         */
        public void onActivitySaveInstanceState(Bundle outState);
        public void onActivityRestoreInstanceState(Bundle savedInstanceState);
    }

    public static final int EVENT_ON_CREATE = 0;
    public static final int EVENT_ON_DESTROY = 1;
    public static final int EVENT_ON_PAUSE = 2;
    public static final int EVENT_ON_RESUME = 3;

    private static final String KEY_DIALOGS_CONTROLLER_STATE = "KEY_DIALOGS_CONTROLLER_STATE";

    /**
     * Held as weak references, so registering does not keep a listener alive; every dispatch loop
     * skips entries whose referent has been collected.
     */
    private final Listeners<WeakReference<ActivityEventsListener>> mEventsListeners
            = new Listeners<WeakReference<ActivityEventsListener>>();

    /**
     * Starts true so isPaused reports paused until the first onResume.
     */
    private boolean mPaused = true;
    private Dialog mProgressDialog = null;
    private DialogsController mDialogsController  = null;
    /**
     * Kept in a field because DialogsController stores its factory only in a WeakReference;
     * without this strong reference the anonymous factory could be collected and the controller
     * would stop creating dialogs.
     */
    private final DialogsController.Factory mDialogsControllerFactory = new DialogsController.Factory() {
        @Override
        public Dialog createDialog(int dialogId, Bundle args) {
            return BaseActivity.this.createDialog(dialogId, args);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, not at field initialisation, so the save, restore, destroy and getter
        // methods depend on onCreate having run first.
        mDialogsController = new DialogsController(mDialogsControllerFactory);

        // Only listeners registered before this point, such as from a subclass constructor,
        // receive EVENT_ON_CREATE.
        for(final WeakReference<ActivityEventsListener> ref : mEventsListeners) {
            final ActivityEventsListener listener = ref.get();
            if (listener != null) {
                listener.onActivityEvent(EVENT_ON_CREATE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        for(final WeakReference<ActivityEventsListener> ref : mEventsListeners) {
            final ActivityEventsListener listener = ref.get();
            if (listener != null) {
                listener.onActivityEvent(EVENT_ON_DESTROY);
            }
        }

        hideProgressDialog();

        mDialogsController.hideAllDialogs();

        PopupManager.getInstance().hidePopup();

        ToastManager.getInstance().hideToasts(this);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The controller records only dialogs that are showing, with their arguments and their own
        // saved state.
        outState.putBundle(KEY_DIALOGS_CONTROLLER_STATE, mDialogsController.saveState());

        for (final WeakReference<ActivityEventsListener> ref : mEventsListeners) {
            final ActivityEventsListener listener = ref.get();
            if (listener != null) {
                listener.onActivitySaveInstanceState(outState);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A missing entry yields null, which restoreState ignores; otherwise each saved dialog is
        // rebuilt through createDialog with its original arguments.
        mDialogsController.restoreState(savedInstanceState.getBundle(KEY_DIALOGS_CONTROLLER_STATE));

        for (final WeakReference<ActivityEventsListener> ref : mEventsListeners) {
            final ActivityEventsListener listener = ref.get();
            if (listener != null) {
                listener.onActivityRestoreInstanceState(savedInstanceState);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Tracker.getInstance().trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Tracker.getInstance().trackActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mPaused = false;

        AppUtils.handleActivityResume(this);

        for(final WeakReference<ActivityEventsListener> ref : mEventsListeners) {
            final ActivityEventsListener listener = ref.get();
            if (listener != null) {
                listener.onActivityEvent(EVENT_ON_RESUME);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mPaused = true;

        AppUtils.handleActivityPause(this);

        for(final WeakReference<ActivityEventsListener> ref : mEventsListeners) {
            final ActivityEventsListener listener = ref.get();
            if (listener != null) {
                listener.onActivityEvent(EVENT_ON_PAUSE);
            }
        }
    }

    public void addEventsListener(final ActivityEventsListener listener){
        Listeners.addWeakListener(listener, mEventsListeners);
    }

    public void removeEventsListener(final ActivityEventsListener listener){
        Listeners.removeWeakListener(listener, mEventsListeners);
    }

    /**
     * Return DialogsController instance which associated with this activity
     * @return associated DialogsController instance
     */
    public DialogsController getDialogsController() {
        return mDialogsController;
    }

    /**
     * Displays progress dialog
     * @param messageId the message resource id
     * @param cancelable whether or not the dialog is cancelable
     * @param cancelListener cancel listener {@link DialogInterface.OnCancelListener}
     */
    public void showProgressDialog(
            int messageId,
            boolean cancelable,
            DialogInterface.OnCancelListener cancelListener){
        // Resolves the resource with getText, which returns a CharSequence, then delegates to the
        // other overload.
        showProgressDialog(getText(messageId), cancelable, cancelListener);
    }

    /**
     * Displays progress dialog
     * @param message the message text
     * @param cancelable whether or not the dialog is cancelable
     * @param cancelListener cancel listener {@link DialogInterface.OnCancelListener}
     */
    public void showProgressDialog(
            CharSequence message,
            boolean cancelable,
            DialogInterface.OnCancelListener cancelListener){

        hideProgressDialog();

        // A subclass may supply its own dialog; on null a plain ProgressDialog is used and given
        // the message, since a custom dialog receives the message through the hook instead.
        mProgressDialog = createCustomProgressDialog(message);
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            ((ProgressDialog) mProgressDialog).setMessage(message);
        }

        mProgressDialog.setCancelable(cancelable);
        // Touches outside never cancel, even when cancelable is true.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(cancelListener);
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // After showing A and then B, A's dismiss callback can run while the field already
                // holds B; without this identity check it would clear B, and hideProgressDialog
                // could no longer dismiss it.
                if (mProgressDialog == dialog) {
                    mProgressDialog = null;
                }
            }
        });
        mProgressDialog.show();
    }

    /**
     * Hides progress dialog
     */
    public void hideProgressDialog(){
        // Does nothing when no dialog is tracked, so onDestroy and showProgressDialog can call it
        // unconditionally.
        if (mProgressDialog != null){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Creates and returns custom progress dialog. By default return null, i.e. progress dialog is progress dialog as is.
     * @param message the progress message
     * @return an instance of progress Dialog
     */
    protected Dialog createCustomProgressDialog(final CharSequence message) {
        return null;
    }

    /**
     * Returns true if activity in paused state
     * @return paused state
     */
    protected boolean isPaused(){
        return mPaused;
    }

    /**
     * Factory method for needed dialogs creation
     * @param id the dialog identifier
     * @param args the dialog arguments
     * @return returns a new Dialog instance
     */
    protected Dialog createDialog(int id, Bundle args){
        // Reached through the controller's factory for every showDialog and restored dialog;
        // subclasses return a new dialog per id, and this default null leaves the controller with
        // nothing to show.
        return null;
    }
}

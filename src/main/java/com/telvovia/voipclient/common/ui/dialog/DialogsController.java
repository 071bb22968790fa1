package com.telvovia.voipclient.common.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;

import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.CommonUtils;

import java.lang.ref.WeakReference;

/**
 * Helper class that is intended for simplify showing dialogs with maintaining of dialogs states between Activity
 * re-creations (configuration changes or application killing in background etc..)
 * At first, you need to implement Factory interface and create DialogsController instance with it.
 * In Factory.createDialog(int id, Bundle args) we are creating and initializing the needed dialog
 * (set clickers, etc.). It's called by DialogsController to initialize supposed dialog.
 * DialogsController instance is supposed to be created on Activity creation.
 * Thereafter, on showing the needed dialog you need to call DialogsController.showDialog(...) which automatically
 * re-initializes and shows dialog.
 * When we need to hide the dialog we'll call DialogsController.hideDialog(...), DialogsController instance remove
 * information about previously shown dialog including it's state.
 * On Activity auto saving instance state, you need to save DialogsController state using
 * DialogsController.saveState() and then on creation you restore this saved state by passing it to
 * DialogsController.restoreState(bundle). DialogsController restores previously shown dialogs with restoring of it's states.
 * When DialogsController instance is supposed to be not needed, you need to call DialogsController.hideAllDialogs().
 * It will close all shown dialogs and will clear all information about dialogs.
 */
public class DialogsController {

    /**
     * Needed to create dialog with DialogsController logic
     */
    public interface Factory{
        public Dialog createDialog(int dialogId, Bundle args);
    }

    private static final String IDS_KEY   = "IDS_KEY";
    private static final String DIALOG_STATE_KEY_PREFIX = "STATE_KEY_";
    private static final String DIALOG_ARGS_KEY_PREFIX = "ARGS_KEY_";

    /**
     * Dialogs are held weakly; a collected dialog counts as not shown when state is saved.
     */
    private final SparseArray<WeakReference<Dialog>> mDialogsMap = new SparseArray<WeakReference<Dialog>>();
    /**
     * Args are kept per id, as given, and are saved only for dialogs still showing.
     */
    private final SparseArray<Bundle> mArgsMap = new SparseArray<Bundle>();
    /**
     * Held weakly; the owner must keep its own strong reference to the factory, or createDialog
     * finds nothing.
     */
    private final WeakReference<Factory> mFactoryRef;

    public DialogsController(final Factory factory){
        mFactoryRef = new WeakReference<Factory>(factory);
    }

    /**
     * Saves current shown dialogs state. Suppose that dialog is created already
     * @return Bundle instance with saved dialogs states
     */
    public Bundle saveState(){
        final Bundle state = new Bundle();
        int index = 0;
        int id;
        // Sized for every tracked id, then trimmed to the showing ones: three tracked with two
        // showing saves a two-element array.
        final int[] shownDialogsIds = new int[mDialogsMap.size()];

        for (int i = 0; i < mDialogsMap.size(); i++){
            id = mDialogsMap.keyAt(i);

            // Dialogs dismissed elsewhere stay tracked until hideDialog; they are skipped here and
            // are not restored.
            final Dialog dialog = mDialogsMap.valueAt(i).get();
            if (dialog != null && dialog.isShowing()){
                shownDialogsIds[index++] = id;
                state.putBundle(DIALOG_ARGS_KEY_PREFIX + id, mArgsMap.get(id));
                // Keys are the prefix plus the id, for example "STATE_KEY_7"; the args key for the
                // same id uses the other prefix.
                state.putBundle(DIALOG_STATE_KEY_PREFIX + id, dialog.onSaveInstanceState());
            }
        }

        state.putIntArray(IDS_KEY, (int[]) CommonUtils.resizeArray(shownDialogsIds, index));

        return state;
    }

    /**
     * Restores saved dialogs states
     * @param state Bundle instance which contains restorable data
     */
    public void restoreState(final Bundle state){
        if (state == null){
            return;
        }

        final int[] ids = state.getIntArray(IDS_KEY);
        // Nothing is restored when the ids array is missing.
        if (ids == null){
            return;
        }

        for (int id : ids){
            final Bundle args = state.getBundle(DIALOG_ARGS_KEY_PREFIX + id);
            final Bundle dialogState = state.getBundle(DIALOG_STATE_KEY_PREFIX + id);

            final Dialog dialog = createDialog(id, args);
            if (dialog != null) {
                // With saved state, showing is left to Dialog.onRestoreInstanceState; without it,
                // the dialog is shown directly.
                if (dialogState != null) {
                    dialog.onRestoreInstanceState(dialogState);
                } else {
                    dialog.show();
                }
            }
        }
    }

    /**
     * Shows dialog with needed identifier. If currently dialog is showing, it will be closed and a new dialog will be reopened
     * @param id the dialog identifier
     */
    public void showDialog(final int id){
        showDialog(id, null);
    }

    /**
     * Shows dialog with needed identifier. If currently dialog is showing, it will be closed and a new dialog will be reopened
     * @param id the dialog identifier
     * @param args the dialog arguments
     */
    public void showDialog(final int id, final Bundle args){
        // Hiding first ensures one live dialog per id and drops the args of the earlier one.
        hideDialog(id);

        final Dialog dialog = createDialog(id, args);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Hides dialog
     * @param id the dialog identifier
     */
    public void hideDialog(final int id){
        final WeakReference<Dialog> dialogRef = mDialogsMap.get(id);
        if (dialogRef != null) {
            final Dialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        // Entries are removed even when the dialog was already collected or dismissed.
        mDialogsMap.remove(id);
        mArgsMap.remove(id);
    }

    /**
     * Hides all shown dialogs and remove dialogs caches
     */
    public void hideAllDialogs(){
        // Always takes index 0 because hideDialog removes that entry; the loop ends when the map
        // is empty.
        while(mDialogsMap.size() > 0){
            hideDialog(mDialogsMap.keyAt(0));
        }
    }

    private Dialog createDialog(final int dialogId, final Bundle args){
        final Factory factory = mFactoryRef.get();
        Dialog dialog = null;
        // Lookup and registration are each gated by Assert.ASSERT on non-null; callers must handle
        // a null return.
        if (Assert.ASSERT(factory != null)){
            dialog = factory.createDialog(dialogId, args);

            if (Assert.ASSERT(dialog != null)){
                mDialogsMap.append(dialogId, new WeakReference<Dialog>(dialog));
                mArgsMap.append(dialogId, args);
            }
        }

        return dialog;
    }
}

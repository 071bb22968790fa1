/*
 * Collects a description and an optional email, validates them and runs a CreateAccountTask with
 * the email. The task is kept in a static field, so after the activity is recreated onCreate
 * reattaches the listener and shows the progress dialog again. Cancelling the progress dialog or
 * finishing the activity cancels the task. On success the activity fills in the returned call
 * profile, returns it with RESULT_OK under "KEY_CALL_PROFILE" and finishes; errors appear in a
 * one-button dialog shown through the dialogs controller.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.utils.AppUtils;
import com.telvovia.voipclient.common.utils.Contacts;
import com.telvovia.voipclient.common.utils.KeyboardUtils;
import com.telvovia.voipclient.common.utils.Uuid;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApi;
import com.telvovia.voipclient.fccdialer.common.task.CreateAccountTask;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.OneButtonDialog;

import java.util.Locale;

public class SignupActivity extends AbsMenuActivity {

    /**
     * Bundle key carrying the text for the message dialog.
     */
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    /**
     * Dialog id created once, when the class loads.
     */
    private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();
    /**
     * Static so a running task outlives activity recreation; at most one is referenced at a time.
     */
    private static CreateAccountTask sCreateAccountTask = null;

    protected EditText mEdDescription = null;
    protected EditText mEdEmail = null;
    protected View mBtnSignup = null;
    protected View mMenuItemTerms = null;
    protected ProgressDialog mProgressDialog = null;
    /***************************************************************************
     * UI
     **************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcc_signup);

        // Find views
        mEdDescription = (EditText) findViewById(R.id.ed_description);
        mEdEmail = (EditText) findViewById(R.id.ed_email);
        mBtnSignup = findViewById(R.id.btn_apply);
        mMenuItemTerms = findViewById(R.id.menu_item_terms);
        mMenuItemTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());
                hideMenu();

                try {
                    // If no app can open the terms link, the exception is swallowed and the click
                    // does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ServerApi.getTermsUrl(Locale.getDefault().getLanguage()))));
                } catch (Exception ex) {
                }
            }
        });
        // Setup views
        mBtnSignup.setOnClickListener(mBtnSignupOnClickListener);
        // Restore tasks
        if (sCreateAccountTask != null) {
            // Swaps the listener so results reach this instance instead of the destroyed one.
            sCreateAccountTask.detach();
            sCreateAccountTask.attach(mCreateAccountTaskListener);
            showCustomProgressDialog();
        }
        final View rootView = findViewById(R.id.root);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass and hides the signup button while the soft keyboard is
                // up.
                mBtnSignup.setVisibility(AppUtils.isSoftKeyboardShown(rootView) ? View.GONE : View.VISIBLE);
            }
        });
        mEdEmail.setText(Contacts.getGoogleAccountEmail(this));
    }

    @Override
    protected void onDestroy() {
        // Finishing cancels the task; a recreation only dismisses the dialog and leaves the task
        // for the next instance.
        if (isFinishing()) {
            stopSignupTask();
        } else {
            hideCustomProgressDialog();
        }
        super.onDestroy();
    }

    @Override
    protected void refreshMenu() {
        super.refreshMenu();
        // Whatever the base refresh shows, the terms item ends up hidden.
        mMenuItemTerms.setVisibility(View.GONE);
    }

    private void startSignupTask() {
        // Cancels any task still running first, so only one request is in flight.
        stopSignupTask();
        // Only the email goes to the task; the description is applied to the profile after
        // success.
        sCreateAccountTask = new CreateAccountTask(this, mEdEmail.getText().toString(), mCreateAccountTaskListener);
        sCreateAccountTask.execute();
        showCustomProgressDialog();
    }

    private void stopSignupTask() {
        if (sCreateAccountTask != null) {
            sCreateAccountTask.cancel();
            sCreateAccountTask = null;
        }
        hideCustomProgressDialog();
    }

    /***************************************************************************
     * Dialogs
     **************************************************************************/

    private void showCustomProgressDialog() {
        // Reuses the existing dialog and shows it only if it is hidden.
        if (mProgressDialog != null) {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.please_wait_message));
            // Back cancels the dialog, which stops the task, but touching outside it does not.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopSignupTask();
                }
            });
            mProgressDialog.show();
        }
    }

    private void hideCustomProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Nulling it makes the next show build a fresh dialog bound to the current instance.
            mProgressDialog = null;
        }
    }

    protected boolean validateForm() {
        boolean res = true;
        mEdDescription.setSelected(false);
        mEdEmail.setSelected(false);
        // The description is required: empty or whitespace-only text such as "   " fails.
        if (TextUtils.isEmpty(mEdDescription.getText()) || TextUtils.isEmpty(mEdDescription.getText().toString().trim())) {
            res = false;
            mEdDescription.setSelected(true);
        }
        // The email is optional: empty text passes, while "abc" fails the address pattern.
        if (!checkEmail(mEdEmail.getText().toString())) {
            res = false;
            mEdEmail.setSelected(true);
        }
        return res;
    }

    protected boolean checkEmail(String email) {
        return ((TextUtils.isEmpty(email)) || Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    private void showLoginError(String errMessage) {
        final Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, errMessage);
        getDialogsController().showDialog(DLG_MESSAGE, args);
    }

    @Override
    protected Dialog createDialog(int id, Bundle args) {
        if (id == DLG_MESSAGE) {
            return OneButtonDialog.createSimpleNotificationDialog(this, args.getString(KEY_MESSAGE));
        }
        return super.createDialog(id, args);
    }

    /***************************************************************************
     * Business logic
     **************************************************************************/
    private final View.OnClickListener mBtnSignupOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!validateForm()) {
                // Show error message
                final Bundle args = new Bundle();
                args.putString(KEY_MESSAGE, getString(R.string.form_validation_error));
                getDialogsController().showDialog(DLG_MESSAGE, args);
            } else {
                startSignupTask();
            }
        }
    };

    private final AbsAsyncTask.Listener<Void, CreateAccountTask.Result> mCreateAccountTaskListener = new AbsAsyncTask.Listener<Void, CreateAccountTask.Result>() {
        @Override
        public void onAsyncTaskFinished(AbsAsyncTask<Void, CreateAccountTask.Result> task, CreateAccountTask.Result result) {
            // Cleared first so a recreated activity won't reattach a finished task.
            sCreateAccountTask = null;
            hideCustomProgressDialog();
            if (result != null) {
                if (result.mError != null) {
                    showLoginError(result.mError.getDescription(SignupActivity.this));
                } else if (result.mCallProfile != null) {
                    // Fills in local profile fields before returning it: the description from the
                    // form, calling privacy 0, and the current time as the signup time.
                    result.mCallProfile.setDescription(mEdDescription.getText().toString());
                    result.mCallProfile.setCallingPrivacy(0);
                    result.mCallProfile.setSignupTime(System.currentTimeMillis());
                    final Intent intent = new Intent();
                    intent.putExtra("KEY_CALL_PROFILE", result.mCallProfile);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    showLoginError(getString(R.string.err_internal));
                }
            } else {
                showLoginError(getString(R.string.err_internal));
            }
        }
    };
}

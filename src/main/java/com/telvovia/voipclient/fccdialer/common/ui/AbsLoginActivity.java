/*
 * Collects an account description, runs a subclass-supplied account lookup task, and returns the
 * resulting call profile to the caller as the activity result. The task lives in a static field so
 * it outlives recreation of the screen. onCreate reattaches to it, onDestroy cancels it only when
 * the activity is really finishing, and cancelling the progress dialog stops it. A profile passed
 * under KEY_ONLINE_CALL_PROFILE prefills the description and keeps its id. KEY_AUTO_LOGIN starts
 * the lookup right after creation when the form is valid. Errors from the task or from validation
 * appear in a one-button message dialog.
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

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.utils.AppUtils;
import com.telvovia.voipclient.common.utils.KeyboardUtils;
import com.telvovia.voipclient.common.utils.Uuid;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.config.BuildConfiguration;
import com.telvovia.voipclient.fccdialer.common.task.GetAccountTask;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.OneButtonDialog;

public abstract class AbsLoginActivity extends AbsMenuActivity {

    // Controls
    private EditText mEdDescription = null;
    private View mBtnForgotPassword = null;
    private View mBtnLogin = null;

    // Keys
    public static final String KEY_AUTO_LOGIN = "KEY_AUTO_LOGIN";
    public static final String KEY_ONLINE_CALL_PROFILE = "KEY_ONLINE_CALL_PROFILE";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";

    // Dialogs
    private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();

    // Task
    private static GetAccountTask sLoginTask = null;

    // Profile
    private AbsOnlineCallProfile mOnlineCallProfile = null;

    // Controls
    private ProgressDialog mProgressDialog = null;

    //**********************************************************************************************
    // Initialization
    //**********************************************************************************************

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getActivityResId());

        mEdDescription = (EditText) findViewById(R.id.ed_description);
        mBtnForgotPassword = findViewById(R.id.btn_forgot_password);
        mBtnLogin = findViewById(R.id.btn_apply);

        mBtnLogin.setOnClickListener(mBtnLoginOnClickListener);

        // A task still running from an earlier instance gets this instance's listener in place of
        // the old one. The progress dialog is reopened because the earlier instance dismissed its
        // own dialog when it was destroyed.
        if (sLoginTask != null) {
            sLoginTask.detach();
            sLoginTask.attach(mGetAccountTaskListener);
            showCustomProgressDialog();
        }

        mBtnForgotPassword.setOnClickListener(mBtnForgotPasswordClickListener);

        // Init form
        if (savedInstanceState == null) {
            // Prefills only on first creation. After recreation the EditText restores its own
            // text, and the profile comes back through onRestoreInstanceState.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey(KEY_ONLINE_CALL_PROFILE)) {
                    mOnlineCallProfile = (AbsOnlineCallProfile) getIntent().getExtras().getSerializable(KEY_ONLINE_CALL_PROFILE);
                    if (mOnlineCallProfile != null) {
                        mEdDescription.setText(mOnlineCallProfile.getDescription());
                    }
                }
            }
        }


        // Monitor the keyboard
        final View rootView = findViewById(R.id.root);
        // Hides the login button whenever the soft keyboard is shown, rechecked on every layout
        // pass of the root view.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnLogin.setVisibility(AppUtils.isSoftKeyboardShown(rootView) ? View.GONE : View.VISIBLE);
            }
        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Auto login
        if (savedInstanceState == null) {
            // Runs after onCreate has prefilled the description, so auto-login with a profile
            // whose description is not blank passes validation. It is skipped after recreation, so
            // the lookup is not started a second time.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().getBoolean(KEY_AUTO_LOGIN)) {
                    if (validateForm()) {
                        startLoginTask();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // On a configuration change the task keeps running and only the window-bound dialog is
        // closed; the recreated activity reattaches to the task.
        if (isFinishing()) {
            stopLoginTask();
        } else {
            hideCustomProgressDialog();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mOnlineCallProfile != null) {
            outState.putSerializable(KEY_ONLINE_CALL_PROFILE, mOnlineCallProfile);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(KEY_ONLINE_CALL_PROFILE)) {
            mOnlineCallProfile = (AbsOnlineCallProfile) savedInstanceState.getSerializable(KEY_ONLINE_CALL_PROFILE);
        }
    }

    //**********************************************************************************************
    // Login / Task
    //**********************************************************************************************

    protected AbsOnlineCallProfile getOnlineCallProfile() {
        return mOnlineCallProfile;
    }

    protected String getDescription() {
        return mEdDescription.getText().toString();
    }

    /**
     * Cancels any previous lookup first, so the static sLoginTask holds at most one task. Because
     * the field is static, the task survives recreation and reports to whichever instance attached
     * last.
     */
    private void startLoginTask() {
        stopLoginTask();
        sLoginTask = createGetAccountTask(mGetAccountTaskListener);
        sLoginTask.execute();
        showCustomProgressDialog();
    }

    private void stopLoginTask() {
        // Also called from the dialog's cancel listener and from onDestroy. It tolerates a null
        // task and closes the dialog in every case.
        if (sLoginTask != null) {
            sLoginTask.cancel();
            sLoginTask = null;
        }
        hideCustomProgressDialog();
    }

    protected abstract GetAccountTask createGetAccountTask(final AbsAsyncTask.Listener<Void, GetAccountTask.Result> listener);

    //**********************************************************************************************
    // Custom Progress Dialog
    //**********************************************************************************************

    private void showCustomProgressDialog() {
        // Reuses an existing dialog instead of stacking a second one. A new dialog can be
        // cancelled with back but not by touching outside it, and cancelling stops the task.
        if (mProgressDialog != null) {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.please_wait_message));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopLoginTask();
                }
            });
            mProgressDialog.show();
        }
    }

    private void hideCustomProgressDialog() {
        if (mProgressDialog != null) {
            // Nulling the field makes the next show build a fresh dialog bound to the current
            // activity.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    //**********************************************************************************************
    // Validation
    //**********************************************************************************************

    protected boolean validateForm() {
        boolean valid = true;
        // Clears the error mark left by a previous attempt before checking again.
        mEdDescription.setSelected(false);

        // Description
        if (TextUtils.isEmpty(mEdDescription.getText()) || TextUtils.isEmpty(mEdDescription.getText().toString().trim())) {
            // A description of only spaces, such as "   ", trims to empty and is rejected like an
            // empty field. Marking the field selected flags it to the user.
            valid = false;
            mEdDescription.setSelected(true);
        }

        return valid;
    }

    /**
     * Returns false for null or empty input; anything else must fully match Android's email
     * address pattern.
     */
    protected boolean checkEmail(final String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    //**********************************************************************************************
    // Login Error
    //**********************************************************************************************

    private void showLoginError(final String errorMessage) {
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_MESSAGE, errorMessage);
        getDialogsController().showDialog(DLG_MESSAGE, bundle);
    }

    //**********************************************************************************************
    // Activity
    //**********************************************************************************************

    protected abstract int getActivityResId();

    //**********************************************************************************************
    // Dialogs
    //**********************************************************************************************

    @Override
    protected Dialog createDialog(int id, Bundle args) {

        // Simple dialog
        if (id == DLG_MESSAGE) {
            // The text comes from the KEY_MESSAGE entry of the bundle passed to showDialog.
            return OneButtonDialog.createSimpleNotificationDialog(this, args.getString(KEY_MESSAGE));
        }

        return super.createDialog(id, args);
    }

    //**********************************************************************************************
    // Forgot password
    //**********************************************************************************************

    protected abstract void onBtnForgotPasswordClick();

    protected void openForgotPasswordUrl() {
        try {
            // Opens the configured forgot-password URL in a new task. Any exception from building
            // or starting the intent is caught and ignored, leaving this screen as it is.
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(BuildConfiguration.Instance.getConfiguration().getForgotPasswordUrl()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    //**********************************************************************************************
    // Click listeners
    //**********************************************************************************************

    private final View.OnClickListener mBtnForgotPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Hides the keyboard before the subclass handles the click, which may move to another
            // screen.
            KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());
            onBtnForgotPasswordClick();
        }
    };

    private final View.OnClickListener mBtnLoginOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());

            // Validate the form
            if (!validateForm()) {

                // Show message
                Bundle bundle = new Bundle();
                // An invalid form shows the validation message and starts no task.
                bundle.putString(KEY_MESSAGE, getString(R.string.form_validation_error));
                getDialogsController().showDialog(DLG_MESSAGE, bundle);
            } else {
                // Start login
                startLoginTask();
            }
        }
    };

    //**********************************************************************************************
    // Listeners
    //**********************************************************************************************

    private final AbsAsyncTask.Listener<Void, GetAccountTask.Result> mGetAccountTaskListener = new AbsAsyncTask.Listener<Void, GetAccountTask.Result>() {
        @Override
        public void onAsyncTaskFinished(AbsAsyncTask<Void, GetAccountTask.Result> task, GetAccountTask.Result result) {
            // Clears the static reference first, so a later stopLoginTask does not cancel a task
            // that has already finished.
            sLoginTask = null;
            hideCustomProgressDialog();

            // A non-null error takes precedence over a profile. On success the typed description
            // replaces the one in the returned profile and calling privacy is set to 0. The
            // profile then goes back under "KEY_CALL_PROFILE" with RESULT_OK.
            if (result != null) {
                if (result.mError != null) {
                    showLoginError(result.mError.getDescription(AbsLoginActivity.this));
                } else if (result.mCallProfile != null) {

                    // Success
                    result.mCallProfile.setDescription(mEdDescription.getText().toString());
                    result.mCallProfile.setCallingPrivacy(0);
                    // A stored profile handed to this screen is replaced by the one logged in.
                    if (mOnlineCallProfile != null) {
                        result.mCallProfile.setId(mOnlineCallProfile.getId());
                    }

                    final Intent intent = new Intent();
                    intent.putExtra("KEY_CALL_PROFILE", result.mCallProfile);
                    setResult(Activity.RESULT_OK, intent);

                    finish();
                } else {
                    // A result with neither an error nor a profile is reported as an internal
                    // error, the same as a null result.
                    showLoginError(getString(R.string.err_internal));
                }
            } else {
                // ERROR
                showLoginError(getString(R.string.err_internal));
            }
        }
    };
}

/*
 * Edits one call profile handed in through intent extras and hands the edited profile back as the
 * activity result. Two copies are kept: mCallProfile is the baseline, and mModifiedCallProfile
 * takes every edit from the text watchers, the privacy rows and the country picker, while updateUi
 * pushes that working copy back into the views. A reload runs GetAccountTask and merges the server
 * profile into both copies. Apply goes validateForm, then uploadToServerRequired, then
 * SaveAccountTask only when needed, then applyChangesStep3. The running tasks sit in static
 * fields, and the progress dialog is shown while either one is held.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType1;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.utils.AppUtils;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.KeyboardUtils;
import com.telvovia.voipclient.common.utils.Uuid;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.task.GetAccountTask;
import com.telvovia.voipclient.fccdialer.common.task.SaveAccountTask;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.CallProfileCountriesDialog;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.OneButtonDialog;
import com.telvovia.voipclient.fccdialer.common.ui.view.CallProfilePhoneNumberView;
import com.telvovia.voipclient.fccdialer.common.ui.view.NineDigitsEditText;
import com.telvovia.voipclient.fccdialer.common.ui.view.NineDigitsTextView;

import java.util.Locale;

public class OnlineCallProfileActivity extends AbsMenuActivity {

    /**
     * Bundle keys: KEY_MESSAGE carries the text for the message dialog, and the other three hold
     * saved instance state.
     */
    private final static String KEY_MESSAGE = "KEY_MESSAGE";
    private final static String KEY_MODIFIED_CALL_PROFILE = "KEY_MODIFIED_CALL_PROFILE";
    private final static String KEY_RELOADING = "KEY_RELOADING";
    private final static String KEY_SAVING = "KEY_SAVING";

    /**
     * Ids created once at class load, and compared in createDialog to pick which dialog to build.
     */
    private final static int DLG_MESSAGE = Uuid.genAbsIntUuid();
    private final static int DLG_SELECT_COUNTRY = Uuid.genAbsIntUuid();

    /**
     * Static, so a task reference outlives one activity instance. Non-null means the task is in
     * flight. The listeners, stop methods and start methods reset these, and updateProgressDialog
     * reads them.
     */
    private static GetAccountTask sGetAccountTask = null;
    private static SaveAccountTask sSaveAccountTask = null;

    /**
     * Baseline as loaded or last reloaded; uploadToServerRequired compares it with the working
     * copy below.
     */
    private AbsOnlineCallProfile mCallProfile = null;
    /**
     * Working copy that every edit goes into; it is what gets saved to the server and returned as
     * the result.
     */
    private AbsOnlineCallProfile mModifiedCallProfile = null;

    private ProgressDialog mProgressDialog = null;

    private View mBtnApply = null;
    private View mMenuItemReload = null;
    private EditText mEdDescription = null;
    private EditText mEdName = null;
    private EditText mEdEmail = null;
    private CallProfilePhoneNumberView mPhoneNumberView = null;
    private View mSingleAccessCodeGroup = null;
    private View mMeetingIdGroup = null;
    private View mPinGroup = null;
    private View mNameGroup = null;
    private View mEmailGroup = null;
    private NineDigitsTextView mTxtSingleAccessCode = null;
    private NineDigitsTextView mTxtMeetingId = null;
    private NineDigitsEditText mEdPin = null;
    private NineDigitsTextView mLblPin = null;
    private TextView mTxtPrivacyAllowSend = null;
    private TextView mTxtPrivacyDontAllowSend = null;
    private View mPrivacyAllowSendGroup = null;
    private View mPrivacyDontAllowSendGroup = null;
    private CheckBox mPrivacyAllowSendCheckBox = null;
    private CheckBox mPrivacyDontAllowSendCheckBox = null;

    /**
     * Copies each keystroke straight into the working copy. updateUi detaches it while refilling
     * the field, so programmatic text is not written back.
     */
    private final TextWatcher mEdDescriptionTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            mModifiedCallProfile.setDescription(s.toString());
        }

        @Override
        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }

    };

    private final TextWatcher mEdNameTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            mModifiedCallProfile.setName(s.toString());
        }

        @Override
        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }

    };

    private final TextWatcher mEdEmailTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            mModifiedCallProfile.setEmail(s.toString().trim().toLowerCase(Locale.getDefault()));
        }

        @Override
        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }

    };

    private final TextWatcher mEdPinTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // Only the two known subtypes carry a PIN. updateUi attaches this watcher for Type3
            // only, so in practice the Type1 branch is not reached from the field.
            if (mModifiedCallProfile instanceof OnlineCallProfileFCCType1) {
                ((OnlineCallProfileFCCType1) mModifiedCallProfile).setPin(s.toString());
            } else if (mModifiedCallProfile instanceof OnlineCallProfileFCCType3) {
                ((OnlineCallProfileFCCType3) mModifiedCallProfile).setPin(s.toString());
            } else {
                Assert.ASSERT();
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }

    };

    private final AbsAsyncTask.Listener<Void, GetAccountTask.Result> mCallProfileLoadTaskListener = new AbsAsyncTask.Listener<Void, GetAccountTask.Result>() {

        @Override
        public void onAsyncTaskFinished(final AbsAsyncTask<Void, GetAccountTask.Result> task, final GetAccountTask.Result result) {
            // Cleared before updateProgressDialog so the dialog sees no load running and is
            // hidden.
            sGetAccountTask = null;
            updateProgressDialog();
            // Success needs a result with no error and a profile. The server data is applied to
            // both copies so the baseline and the working copy agree before the views are
            // refilled.
            if (result != null && result.mError == null && result.mCallProfile != null) {
                mCallProfile.updateFromServer(result.mCallProfile);
                mModifiedCallProfile.updateFromServer(result.mCallProfile);
                updateUi();
            } else if (result != null && result.mError != null) {
                showError(result.mError.getDescription(OnlineCallProfileActivity.this));
            } else {
                showError(getString(R.string.err_internal));
            }
        }

    };

    private final AbsAsyncTask.Listener<Void, SaveAccountTask.Result> mCallProfileSaveTaskListener = new AbsAsyncTask.Listener<Void, SaveAccountTask.Result>() {

        @Override
        public void onAsyncTaskFinished(final AbsAsyncTask<Void, SaveAccountTask.Result> task, final SaveAccountTask.Result result) {
            // Cleared first for the same reason as in the load listener, so the progress dialog
            // can close.
            sSaveAccountTask = null;
            updateProgressDialog();
            if (result != null) {
                // A returned profile is treated as success whether or not mError is also set. Only
                // a Type3 reply is merged into the working copy, and then the activity returns it
                // and finishes.
                if (result.mCallProfile != null) {
                    if (result.mCallProfile instanceof OnlineCallProfileFCCType3) {
                        mModifiedCallProfile.updateFromServer(result.mCallProfile);
                    }
                    applyChangesStep3();
                } else if (result.mError != null) {
                    showError(result.mError.getDescription(OnlineCallProfileActivity.this));
                } else {
                    showError(getString(R.string.err_internal));
                }
            } else {
                showError(getString(R.string.err_internal));
            }
        }

    };

    private final View.OnClickListener mBtnApplyOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            applyChangesStep1();
        }

    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initUi must run before initState, because initState may call updateUi, which uses the
        // views found there.
        setContentView(R.layout.fcc_online_call_profile);

        initUi();
        initState(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        // Tasks are cancelled on every destroy, including recreation. onSaveInstanceState has
        // already recorded whether each was running, so initState can restart it.
        stopGetAccountTask();
        stopSaveAccountTask();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same literal key is used for the intent extra, the saved state and the result extra,
        // so initState reads a first launch and a restore the same way.
        outState.putSerializable("KEY_CALL_PROFILE", mCallProfile);
        outState.putSerializable(KEY_MODIFIED_CALL_PROFILE, mModifiedCallProfile);
        outState.putBoolean(KEY_RELOADING, sGetAccountTask != null);
        outState.putBoolean(KEY_SAVING, sSaveAccountTask != null);
    }

    private void initState(final Bundle savedInstanceState) {

        final Bundle bundle;
        // Saved state wins; on a first launch the profile comes from the intent extras.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }

        if (bundle != null) {
            mCallProfile = (AbsOnlineCallProfile) bundle.getSerializable("KEY_CALL_PROFILE");
            mModifiedCallProfile = (AbsOnlineCallProfile) bundle.getSerializable(KEY_MODIFIED_CALL_PROFILE);
        }

        if (mCallProfile != null) {

            // On a first launch only the baseline exists, so the working copy starts as a
            // duplicate of it.
            if (mModifiedCallProfile == null) {
                mModifiedCallProfile = (AbsOnlineCallProfile) mCallProfile.duplicate();
            }

            if (bundle != null) {
                // If both flags were saved, the save restarts. Each start method stops both tasks
                // anyway, so only one can run.
                if (bundle.getBoolean(KEY_SAVING, false)) {
                    startSaveAccountTask();
                } else if (bundle.getBoolean(KEY_RELOADING, false)) {
                    startGetAccountTask();
                }
            }

            updateUi();

        } else {
            // Without a profile there is nothing to edit, so the activity closes at once.
            finish();
        }

    }

    private void initUi() {

        mBtnApply = findViewById(R.id.btn_apply);
        mMenuItemReload = findViewById(R.id.menu_item_reload);
        mEdDescription = (EditText) findViewById(R.id.ed_description);
        mEdName = (EditText) findViewById(R.id.ed_name);
        mEdEmail = (EditText) findViewById(R.id.ed_email);
        mPhoneNumberView = (CallProfilePhoneNumberView) findViewById(R.id.phone_number);
        mSingleAccessCodeGroup = findViewById(R.id.single_access_code_group);
        mMeetingIdGroup = findViewById(R.id.meeting_id_group);
        mPinGroup = findViewById(R.id.pin_group);
        mNameGroup = findViewById(R.id.name_group);
        mEmailGroup = findViewById(R.id.email_group);
        mTxtSingleAccessCode = (NineDigitsTextView) findViewById(R.id.text_single_access_code);
        mTxtMeetingId = (NineDigitsTextView) findViewById(R.id.text_meeting_id);
        mEdPin = (NineDigitsEditText) findViewById(R.id.ed_pin);
        mLblPin = (NineDigitsTextView) findViewById(R.id.lbl_pin);

        mTxtPrivacyAllowSend = (TextView) findViewById(R.id.text_privacy_allow_send_identity);
        mTxtPrivacyDontAllowSend = (TextView) findViewById(R.id.text_privacy_dont_allow_send_identity);
        mPrivacyAllowSendGroup = findViewById(R.id.privacy_allow_send_identity_group);
        mPrivacyDontAllowSendGroup = findViewById(R.id.privacy_dont_allow_send_identity_group);

        mPrivacyAllowSendCheckBox = (CheckBox) findViewById(R.id.chb_privacy_allow_send_identity);
        mPrivacyDontAllowSendCheckBox = (CheckBox) findViewById(R.id.chb_privacy_dont_allow_send_identity);

        mPhoneNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());
                // The picker opens only when the profile has a country list.
                if (mModifiedCallProfile.hasCountries()) {
                    getDialogsController().showDialog(DLG_SELECT_COUNTRY);
                }
            }
        });

        mPrivacyAllowSendGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());
                // Privacy value 0 is the allow-send row and 1 the don't-allow row, matching the
                // cases in updatePrivacyUi.
                mModifiedCallProfile.setCallingPrivacy(0);
                updatePrivacyUi();
            }
        });

        mPrivacyDontAllowSendGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());
                mModifiedCallProfile.setCallingPrivacy(1);
                updatePrivacyUi();
            }
        });

        mBtnApply.setOnClickListener(mBtnApplyOnClickListener);

        mMenuItemReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());
                hideMenu();
                startGetAccountTask();
            }
        });

        // A task still held in the static field is rebound to this instance's listener. detach
        // comes first so the previous listener stops receiving the result.
        if (sGetAccountTask != null) {
            sGetAccountTask.detach();
            sGetAccountTask.attach(mCallProfileLoadTaskListener);
            updateProgressDialog();
        }

        if (sSaveAccountTask != null) {
            sSaveAccountTask.detach();
            sSaveAccountTask.attach(mCallProfileSaveTaskListener);
            updateProgressDialog();
        }

        final View rootView = findViewById(R.id.root);
        // Runs on every layout pass: the apply button is hidden while the soft keyboard is shown
        // and comes back when it closes.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnApply.setVisibility(AppUtils.isSoftKeyboardShown(rootView) ? View.GONE : View.VISIBLE);
            }
        });


    }

    @Override
    protected void refreshMenu() {
        super.refreshMenu();
        // Reload is offered only for a profile with an online id. The null check covers calls made
        // before initState sets the working copy.
        mMenuItemReload.setVisibility(mModifiedCallProfile != null && mModifiedCallProfile.hasOnlineId() ? View.VISIBLE : View.GONE);
    }

    private void updateUi() {

        // Watchers come off first so the setText calls below do not write into the working copy.
        mEdDescription.removeTextChangedListener(mEdDescriptionTextWatcher);
        mEdName.removeTextChangedListener(mEdNameTextWatcher);
        mEdEmail.removeTextChangedListener(mEdEmailTextWatcher);
        mEdPin.removeTextChangedListener(mEdPinTextWatcher);

        // An empty description shows the name instead. With the watcher detached, this fallback is
        // only displayed and is stored only once the user edits the field.
        if (TextUtils.isEmpty(mModifiedCallProfile.getDescription())) {
            mEdDescription.setText(mModifiedCallProfile.getName());
        } else {
            mEdDescription.setText(mModifiedCallProfile.getDescription());
        }
        mEdName.setText(mModifiedCallProfile.getName());
        mEdEmail.setText(mModifiedCallProfile.getEmail());

        mPhoneNumberView.setCallProfile(mModifiedCallProfile);

        // For Type1 the PIN is shown read-only in a label. For Type3 it is editable, and only then
        // is the PIN watcher reattached.
        if (mModifiedCallProfile instanceof OnlineCallProfileFCCType1) {

            final OnlineCallProfileFCCType1 profile = (OnlineCallProfileFCCType1) mModifiedCallProfile;

            mSingleAccessCodeGroup.setVisibility(View.VISIBLE);
            mMeetingIdGroup.setVisibility(View.GONE);
            mPinGroup.setVisibility(View.VISIBLE);
            mNameGroup.setVisibility(View.VISIBLE);
            mEmailGroup.setVisibility(View.VISIBLE);

            mEdPin.setVisibility(View.GONE);
            mLblPin.setVisibility(View.VISIBLE);

            mTxtSingleAccessCode.setText(profile.getAccessCode());
            mLblPin.setText(profile.getPin());

        } else if (mModifiedCallProfile instanceof OnlineCallProfileFCCType3) {

            final OnlineCallProfileFCCType3 profile = (OnlineCallProfileFCCType3) mModifiedCallProfile;

            mSingleAccessCodeGroup.setVisibility(View.GONE);
            mMeetingIdGroup.setVisibility(View.VISIBLE);
            mPinGroup.setVisibility(View.VISIBLE);
            mNameGroup.setVisibility(View.VISIBLE);
            mEmailGroup.setVisibility(View.VISIBLE);

            mEdPin.setVisibility(View.VISIBLE);
            mLblPin.setVisibility(View.GONE);

            mTxtMeetingId.setText(profile.getAccessCode());
            mEdPin.setText(profile.getPin());

            mEdPin.addTextChangedListener(mEdPinTextWatcher);

        } else {
            Assert.ASSERT();
        }

        mEdDescription.addTextChangedListener(mEdDescriptionTextWatcher);
        mEdName.addTextChangedListener(mEdNameTextWatcher);
        mEdEmail.addTextChangedListener(mEdEmailTextWatcher);

        // Selection mode needs more than one country. With one country, or none, the view only
        // displays the number.
        if (mModifiedCallProfile.hasCountries() && mModifiedCallProfile.getCountries().getCountryProfilesCount() > 1) {
            mPhoneNumberView.setMode(CallProfilePhoneNumberView.MODE_SELECT);
        } else {
            mPhoneNumberView.setMode(CallProfilePhoneNumberView.MODE_VIEW);
        }

        updatePrivacyUi();

    }

    private void updatePrivacyUi() {

        // Everything is reset first, so after the switch only the row matching 0 or 1 is
        // highlighted. Any other value leaves neither row selected after the assertion.
        mPrivacyAllowSendGroup.setSelected(false);
        mPrivacyDontAllowSendGroup.setSelected(false);

        mPrivacyAllowSendCheckBox.setChecked(false);
        mPrivacyDontAllowSendCheckBox.setChecked(false);

        mTxtPrivacyAllowSend.setTypeface(null, Typeface.NORMAL);
        mTxtPrivacyDontAllowSend.setTypeface(null, Typeface.NORMAL);

        switch (mModifiedCallProfile.getCallingPrivacy()) {
            case 0: {
                mPrivacyAllowSendGroup.setSelected(true);
                mTxtPrivacyAllowSend.setTypeface(null, Typeface.BOLD);
                mPrivacyAllowSendCheckBox.setChecked(true);
                break;
            }
            case 1: {
                mPrivacyDontAllowSendGroup.setSelected(true);
                mTxtPrivacyDontAllowSend.setTypeface(null, Typeface.BOLD);
                mPrivacyDontAllowSendCheckBox.setChecked(true);
                break;
            }
            default: {
                Assert.ASSERT();
                break;
            }
        }

    }

    @Override
    protected Dialog createDialog(final int id, final Bundle args) {

        // The message text is carried in args under KEY_MESSAGE, as put there by showError and
        // applyChangesStep1.
        if (id == DLG_MESSAGE) {
            return OneButtonDialog.createSimpleNotificationDialog(this, args.getString(KEY_MESSAGE));
        }

        if (id == DLG_SELECT_COUNTRY) {
            return CallProfileCountriesDialog.create(this, mModifiedCallProfile, new CallProfileCountriesDialog.Listener() {
                @Override
                public void onCountrySelected(final CountryProfile countryProfile) {
                    // Picking a country changes the active country on the working copy, then the
                    // whole form is refilled from it.
                    mModifiedCallProfile.setActiveCountryId(countryProfile.getCountryId());
                    updateUi();
                }
            });
        }

        return super.createDialog(id, args);
    }

    private void showCustomProgressDialog() {
        // The dialog is built lazily and reused. Back cancels it and stops both tasks, while a
        // touch outside is ignored.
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
                public void onCancel(final DialogInterface dialog) {
                    stopGetAccountTask();
                    stopSaveAccountTask();
                }
            });
            mProgressDialog.show();
        }
    }

    private void hideCustomProgressDialog() {
        if (mProgressDialog != null) {
            // Dropped after dismiss, so the next show builds a fresh dialog with a listener bound
            // to the current instance.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void updateProgressDialog() {
        // A load only keeps the dialog while the activity is not finishing; a save keeps it either
        // way.
        if ((!isFinishing() && sGetAccountTask != null) || (sSaveAccountTask != null)) {
            showCustomProgressDialog();
        } else {
            hideCustomProgressDialog();
        }
    }

    private void startGetAccountTask() {

        // Both tasks are stopped first so at most one runs. Type1 loads by online id alone, Type3
        // also needs its access token, and an unknown type asserts and returns with no task
        // started.
        stopGetAccountTask();
        stopSaveAccountTask();

        if (mModifiedCallProfile instanceof OnlineCallProfileFCCType1) {
            sGetAccountTask = GetAccountTask.createForFCC1(this, mModifiedCallProfile.getOnlineId(), mCallProfileLoadTaskListener);
        } else if (mModifiedCallProfile instanceof OnlineCallProfileFCCType3) {
            sGetAccountTask = GetAccountTask.createForFCC2ByIdAccessToken(this, mModifiedCallProfile.getOnlineId(), ((OnlineCallProfileFCCType3) mModifiedCallProfile).getAccessToken(), mCallProfileLoadTaskListener);
        } else {
            Assert.ASSERT();
            return;
        }

        sGetAccountTask.execute();

        updateProgressDialog();

    }

    private void stopGetAccountTask() {
        if (sGetAccountTask != null) {
            sGetAccountTask.cancel();
            sGetAccountTask = null;
        }
        // Called after every stop. When a start method calls it before assigning the new task, the
        // dialog may close briefly and then reopen in the start method's own updateProgressDialog
        // call.
        updateProgressDialog();
    }

    private void startSaveAccountTask() {

        stopGetAccountTask();
        stopSaveAccountTask();

        // The task receives the working copy, so the request carries every pending edit.
        sSaveAccountTask = new SaveAccountTask(this, mModifiedCallProfile, mCallProfileSaveTaskListener);
        sSaveAccountTask.execute();

        updateProgressDialog();
    }

    private void stopSaveAccountTask() {
        if (sSaveAccountTask != null) {
            sSaveAccountTask.cancel();
            sSaveAccountTask = null;
        }
        updateProgressDialog();
    }

    private void showError(final String errorMessage) {
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_MESSAGE, errorMessage);
        getDialogsController().showDialog(DLG_MESSAGE, bundle);
    }

    /**
     * An empty address is accepted as "no email". Anything else must match the platform's
     * Patterns.EMAIL_ADDRESS.
     */
    private static boolean checkEmail(final String email) {
        return TextUtils.isEmpty(email) || Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Uses selected state as the error highlight: both fields are cleared first, then each invalid
     * one is marked. The email check reads the field text, not the stored value.
     */
    private boolean validateForm() {
        boolean valid = true;

        mEdEmail.setSelected(false);
        mEdPin.setSelected(false);

        if (!checkEmail(mEdEmail.getText().toString())) {
            valid = false;
            mEdEmail.setSelected(true);
        }

        if (mModifiedCallProfile instanceof OnlineCallProfileFCCType3) {
            // A PIN is required only for Type3, and one made only of spaces counts as empty.
            if (TextUtils.isEmpty(mEdPin.getText().toString().trim())) {
                valid = false;
                mEdPin.setSelected(true);
            }
        }

        return valid;
    }

    /**
     * Only the trimmed name, the trimmed email and, for Type3, the untrimmed PIN decide the
     * upload. For example, a name changed from "Ann" to "Ann " needs no upload, and neither does a
     * change to the description, the privacy choice or the country alone.
     */
    private boolean uploadToServerRequired() {

        {
            final String oldValue = mCallProfile.getName().trim();
            final String newValue = mModifiedCallProfile.getName().trim();
            if (!TextUtils.equals(oldValue, newValue)) {
                return true;
            }
        }

        {
            final String oldValue = mCallProfile.getEmail().trim();
            final String newValue = mModifiedCallProfile.getEmail().trim();
            if (!TextUtils.equals(oldValue, newValue)) {
                return true;
            }
        }

        {
            if (mModifiedCallProfile instanceof OnlineCallProfileFCCType3) {
                // The cast of the baseline relies on both copies being the same subtype, which
                // holds while the working copy comes from duplicate or saved state.
                final String oldValue = ((OnlineCallProfileFCCType3) mCallProfile).getPin();
                final String newValue = ((OnlineCallProfileFCCType3) mModifiedCallProfile).getPin();
                if (!TextUtils.equals(oldValue, newValue)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void applyChangesStep1() {

        KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());

        // A failed check shows one generic message; the highlighted fields point to which input is
        // wrong.
        if (!validateForm()) {
            final Bundle bundle = new Bundle();
            bundle.putString(KEY_MESSAGE, getString(R.string.form_validation_error));
            getDialogsController().showDialog(DLG_MESSAGE, bundle);
        } else {
            applyChangesStep2();
        }

    }

    private void applyChangesStep2() {
        // When nothing relevant changed, the edits are returned without a server round trip.
        if (uploadToServerRequired()) {
            startSaveAccountTask();
        } else {
            applyChangesStep3();
        }
    }

    private void applyChangesStep3() {
        final Intent intent = new Intent();
        // The edited profile goes back under the same key it arrived with, so the caller can read
        // it the same way.
        intent.putExtra("KEY_CALL_PROFILE", mModifiedCallProfile);
        setResult(RESULT_OK, intent);
        finish();
    }

}

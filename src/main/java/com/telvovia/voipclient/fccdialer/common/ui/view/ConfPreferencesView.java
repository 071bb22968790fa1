/*
 * Shows a form of four on/off toggles and two timing spinners for conference preferences, and
 * loads and saves them for one profile through background tasks. setProfile or
 * startPreferencesLoadTask start a GetAccountPreferencesTask. Its listener writes the result into
 * the controls with applyAttributes and keeps a cached copy. startPreferencesSaveTask reads the
 * controls back with getAttributesFromControls and sends them with SaveAccountAttributesTask.
 * Every start cancels the previous task first, so at most one task lives in mAsyncTask, and each
 * transition is reported through setState to the Listener. Instance state keeps the credentials,
 * state, control values and cache, and a restored loading or saving state restarts its task.
 */
package com.telvovia.voipclient.fccdialer.common.ui.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.model.ConferenceAttributes;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.task.Errors;
import com.telvovia.voipclient.fccdialer.common.task.GetAccountPreferencesTask;
import com.telvovia.voipclient.fccdialer.common.task.SaveAccountAttributesTask;
import com.telvovia.voipclient.fccdialer.common.ui.conference.view.ConfToggleButtonView;

/**
 * View that contains basic content for preferences editing.
 */
public class ConfPreferencesView extends FrameLayout {

    private final static Log.Logger LOGGER = new Log.Logger("ConfPreferencesView");

    /**
     * Credentials of the profile whose preferences are shown; both must be non-empty before a load
     * or save task is started.
     */
    private String mProfileId = null;
    private String mProfileAccessToken = null;

    /**
     * The running load or save task, or null when idle; stopCurrentAsyncTask cancels and clears it
     * before any new task starts and when a task reports back.
     */
    private AbsAsyncTask<?, ?> mAsyncTask = null;
    /**
     * Current STATE_ value; changed only through setState so the listener sees each transition.
     */
    private int mState = STATE_INDETERMINATE;
    /**
     * Last attributes loaded or saved successfully for the current credentials; set to null on a
     * credential change or any failed task, which makes the next load go to the server.
     */
    private ConferenceAttributes mCachedAttributes = null;
    /**
     * Receives state changes and info-mark clicks; may be null, in which case both are silently
     * dropped.
     */
    private Listener mListener = null;

    // Controls
    private ConfToggleButtonView mToggleBtnEntryExitTones = null;
    private ConfToggleButtonView mToggleBtnAnnounceCallerCount = null;
    private ConfToggleButtonView mToggleBtnDisplayAll = null;
    private ConfToggleButtonView mToggleBtnAskJobCode = null;
    private Spinner mWaitForHostSpinner = null;
    private Spinner mContinueWithoutHostSpinner = null;

    /**
     * View state.
     */
    public final static int STATE_INDETERMINATE = 0;
    /**
     * PREFERENCES means the controls hold loaded values, LOADING and SAVING mean a task is
     * running, and INACCESSIBLE means the id or token is empty.
     */
    public final static int STATE_PREFERENCES = 1;
    public final static int STATE_LOADING = 2;
    public final static int STATE_SAVING = 3;
    public final static int STATE_INACCESSIBLE = 4;
    public final static int STATE_LOAD_ERROR = 5;
    public final static int STATE_SAVE_ERROR = 6;
    public final static int STATE_INVALID_CREDENTIALS = 7;

    public interface Listener {

        /**
         * Gets the old and new STATE_ values; not called when a state is set to the value it
         * already has.
         */
        public void onStateChanged(int oldState, int newState);

        /**
         * Receives the String tag of the clicked label.
         */
        public void onInfoMarkClick(final String info);
    }

    public ConfPreferencesView(Context context) {
        super(context);
        init();
    }

    public ConfPreferencesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfPreferencesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called by every constructor; the layout must contain all six labels and two spinners with
     * these IDs, since each is used right away.
     */
    private void init() {
        inflate(getContext(), R.layout.fcc_conf_preferences_view, this);

        mToggleBtnEntryExitTones = (ConfToggleButtonView) findViewById(R.id.conf_pref_btn_entry_exit_tones);
        mToggleBtnAnnounceCallerCount = (ConfToggleButtonView) findViewById(R.id.conf_pref_btn_announce_caller_count);
        mToggleBtnDisplayAll = (ConfToggleButtonView) findViewById(R.id.conf_pref_btn_display_all);
        mToggleBtnAskJobCode = (ConfToggleButtonView) findViewById(R.id.conf_pref_btn_ask_job_code);
        mWaitForHostSpinner = (Spinner) findViewById(R.id.conf_pref_btn_wait_for_host);
        mContinueWithoutHostSpinner = (Spinner) findViewById(R.id.conf_pref_btn_continue_without_host);

        setupInfoMark((TextView) findViewById(R.id.conf_pref_label_entry_exit_tones));
        setupInfoMark((TextView) findViewById(R.id.conf_pref_label_announce_caller_count));
        setupInfoMark((TextView) findViewById(R.id.conf_pref_label_display_all));
        setupInfoMark((TextView) findViewById(R.id.conf_pref_label_ask_job_code));
        setupInfoMark((TextView) findViewById(R.id.conf_pref_label_wait_for_host));
        setupInfoMark((TextView) findViewById(R.id.conf_pref_label_continue_without_host));

        // The entry order of both arrays must match the seven positions that getSpinnerValue maps.
        setupSpinner(mWaitForHostSpinner, R.array.conference_wait_for_host_array);
        setupSpinner(mContinueWithoutHostSpinner, R.array.conference_continue_without_host_array);
    }

    /**
     * Uses R.layout.conf_spinner for the closed spinner and fcc_spinner_dropdown_item for the open
     * list, and starts on position 0, whose value is 0.
     */
    private void setupSpinner(final Spinner spinner, final int arrayResId) {
        final String[] items = getResources().getStringArray(arrayResId);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.conf_spinner, items);

        adapter.setDropDownViewResource(R.layout.fcc_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    /**
     * Replaces the last character of the label with the info-mark drawable, so each label text
     * needs a trailing placeholder character; an empty label would pass a start of -1 to setSpan.
     * A click forwards the label's tag to the listener only when that tag is a String.
     */
    private void setupInfoMark(final TextView textView) {
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(textView.getText().toString());
        final int length = stringBuilder.length();
        stringBuilder.setSpan(new ImageSpan(getContext(), R.drawable.conf_info_mark_selector), length - 1, length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(stringBuilder);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (ConfPreferencesView.this.mListener != null && v.getTag() instanceof String) {
                    ConfPreferencesView.this.mListener.onInfoMarkClick((String) v.getTag());
                }
            }
        });
    }

    /**
     * Cancels any running task and resets to INDETERMINATE; if a task was running,
     * stopCurrentAsyncTask already made that change, so the second call reports nothing.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopCurrentAsyncTask();
        setState(STATE_INDETERMINATE);
    }

    /**
     * Notifies the listener only when the value actually changes.
     */
    private void setState(final int state) {
        if (mState != state) {
            int oldState = mState;
            mState = state;
            if (mListener != null) {
                mListener.onStateChanged(oldState, mState);
            }
        }
    }

    /**
     * Maps a spinner position to its stored value: 0→0, 1→1, 2→5, 3→10, 4→20, 5→30, 6→45. Any
     * other position, such as -1 when nothing is selected, returns -1.
     */
    private int getSpinnerValue(int position) {
        int result = -1;

        switch (position) {
            case 0:
                result = 0;
                break;
            case 1:
                result = 1;
                break;
            case 2:
                result = 5;
                break;
            case 3:
                result = 10;
                break;
            case 4:
                result = 20;
                break;
            case 5:
                result = 30;
                break;
            case 6:
                result = 45;
                break;
        }

        return result;
    }

    /**
     * Turns any stored value into a spinner position using cut-offs between neighbouring table
     * values, and each of the seven table values maps back to its own position. For example 3
     * gives index 2 (5), 15 gives 4 (20), 37 gives 5 (30), 100 gives 6 (45), and negative values
     * give 0.
     */
    private int getSpinnerIndex(int value) {
        int result = 2;

        if (value <= 0) {
            result = 0;
        } else if (value <= 2) {
            result = 1;
        } else if (value <= 6) {
            result = 2;
        } else if (value <= 14) {
            result = 3;
        } else if (value <= 24) {
            result = 4;
        } else if (value <= 37) {
            result = 5;
        } else {
            result = 6;
        }

        return result;
    }

    /**
     * The state goes to INDETERMINATE only when a task existed, so callers that then set another
     * state cause two listener callbacks, e.g. LOADING→INDETERMINATE followed by
     * INDETERMINATE→PREFERENCES.
     */
    private void stopCurrentAsyncTask() {
        if (mAsyncTask != null) {
            mAsyncTask.cancel();
            mAsyncTask = null;
            setState(STATE_INDETERMINATE);
        }
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    /**
     * With unchanged id and token nothing reloads even when load is true; only empty credentials
     * then move the state to INACCESSIBLE. New credentials drop the cache and either start a
     * forced load or reset to INDETERMINATE, leaving the controls showing their old values.
     */
    public void setProfile(final String id, final String accessToken, boolean load) {
        if (TextUtils.equals(mProfileId, id) && TextUtils.equals(mProfileAccessToken, accessToken)) {
            // The same credentials keep what is loaded; without credentials nothing can load.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(accessToken)) {
                setState(STATE_INACCESSIBLE);
            }
        } else {
            mProfileId = id;
            mProfileAccessToken = accessToken;
            mCachedAttributes = null;
            if (load) {
                startPreferencesLoadTask(true);
            } else {
                setState(STATE_INDETERMINATE);
            }
        }
    }

    /**
     * With force false and a cache present, the cached values are applied without starting a task.
     * Otherwise the cache is cleared and a GetAccountPreferencesTask is started, or INACCESSIBLE
     * is set when the id or token is empty. Any running load or save is cancelled first.
     */
    public void startPreferencesLoadTask(boolean force) {
        stopCurrentAsyncTask();

        if (mCachedAttributes != null && !force) {
            // applyAttributes sets the state: preferences, or a load error if reading fails.
            applyAttributes(mCachedAttributes);
        } else {
            mCachedAttributes = null;

            // Run

            if (TextUtils.isEmpty(mProfileId) || TextUtils.isEmpty(mProfileAccessToken)) {
                setState(STATE_INACCESSIBLE);
            } else {
                mAsyncTask = new GetAccountPreferencesTask(getContext(), mProfileId, mProfileAccessToken,
                        mGetAccountPreferencesTaskListener);
                mAsyncTask.execute();
                setState(STATE_LOADING);
            }
        }
    }

    /**
     * Sends the current control values with SaveAccountAttributesTask after cancelling any running
     * task, or sets INACCESSIBLE when the credentials are empty. The cache stays as it is until
     * the save listener replaces or clears it.
     */
    public void startPreferencesSaveTask() {
        stopCurrentAsyncTask();

        ConferenceAttributes attributes = getAttributesFromControls().duplicate();

        // Run

        if (attributes == null || TextUtils.isEmpty(mProfileId) || TextUtils.isEmpty(mProfileAccessToken)) {
            setState(STATE_INACCESSIBLE);
        } else {
            mAsyncTask = new SaveAccountAttributesTask(getContext(), mProfileId, mProfileAccessToken, attributes,
                    mSaveAccountPreferencesTaskListener);
            ((SaveAccountAttributesTask) mAsyncTask).execute();
            setState(STATE_SAVING);
        }
    }

    /**
     * Builds a new ConferenceAttributes with IDs 0 to 3 for the toggles and 4 to 5 for the two
     * spinners. Spinner positions pass through getSpinnerValue, so an unselected spinner
     * contributes -1.
     */
    private ConferenceAttributes getAttributesFromControls() {
        final ConferenceAttributes result = new ConferenceAttributes();

        result.addAttribute(
                new ConferenceAttributes.OnOffAttribute(0, mToggleBtnEntryExitTones.isOn()));
        result.addAttribute(new ConferenceAttributes.OnOffAttribute(1,
                mToggleBtnAnnounceCallerCount.isOn()));
        result.addAttribute(new ConferenceAttributes.OnOffAttribute(2, mToggleBtnDisplayAll.isOn()));
        result.addAttribute(new ConferenceAttributes.OnOffAttribute(3, mToggleBtnAskJobCode.isOn()));

        result.addAttribute(new ConferenceAttributes.TimeAttribute(4,
                getSpinnerValue(mWaitForHostSpinner.getSelectedItemPosition())));
        result.addAttribute(new ConferenceAttributes.TimeAttribute(5,
                getSpinnerValue(mContinueWithoutHostSpinner.getSelectedItemPosition())));

        return result;
    }

    /**
     * Writes the attributes into the controls, mapping the two wait values to spinner positions
     * with getSpinnerIndex. Any exception from the getters is logged and becomes STATE_LOAD_ERROR.
     * Controls that were already updated before the exception keep their new values.
     */
    private void applyAttributes(final ConferenceAttributes attributes) {
        try {
            mToggleBtnEntryExitTones.setIsOn(attributes.getEntryExitTonesAttributeValue(), false);
            mToggleBtnAnnounceCallerCount.setIsOn(attributes.getAnnounceParticipantsCountAttributeValue(), false);
            mToggleBtnDisplayAll.setIsOn(attributes.getShowAllParticipantsAttributeValue(), false);
            mToggleBtnAskJobCode.setIsOn(attributes.getAskJobCodeAttributeValue(), false);

            mWaitForHostSpinner.setSelection(getSpinnerIndex(attributes.getStartWaitAttributeValue()));
            mContinueWithoutHostSpinner.setSelection(getSpinnerIndex(attributes.getStopWaitAttributeValue()));

            setState(STATE_PREFERENCES);
        } catch (Exception e) {
            LOGGER.e("Failed to read attribute", e);
            setState(STATE_LOAD_ERROR);
        }
    }

    /**
     * Stores the control values separately from the cache, so unsaved edits survive recreation
     * alongside the last server copy.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState result = new SavedState(super.onSaveInstanceState());

        result.mProfileId = mProfileId;
        result.mProfileAccessToken = mProfileAccessToken;
        result.mState = mState;

        result.mControlsAttributes = getAttributesFromControls();
        result.mCachedAttributes = mCachedAttributes;

        return result;
    }

    /**
     * Restores the fields and applies the saved control values, which sets PREFERENCES or
     * LOAD_ERROR; the saved state then overwrites that. A saved LOADING restarts a forced load. A
     * saved SAVING restarts the save, which reads the just-restored controls and so sends the same
     * values again.
     */
    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            mProfileId = savedState.mProfileId;
            mProfileAccessToken = savedState.mProfileAccessToken;

            mCachedAttributes = savedState.mCachedAttributes;

            if (savedState.mControlsAttributes != null) {
                applyAttributes(savedState.mControlsAttributes);
            }

            setState(savedState.mState);

            if (mState == STATE_LOADING) {
                startPreferencesLoadTask(true);
            } else if (mState == STATE_SAVING) {
                startPreferencesSaveTask();
            }

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * The parcel constructor must read fields in the order writeToParcel writes them: id, token,
     * state, control attributes, cached attributes.
     */
    protected static class SavedState extends BaseSavedState {

        private String mProfileId = null;
        private String mProfileAccessToken = null;
        private int mState = STATE_INDETERMINATE;
        private ConferenceAttributes mControlsAttributes = null;
        private ConferenceAttributes mCachedAttributes = null;

        private SavedState(Parcel parcel) {
            super(parcel);

            mProfileId = parcel.readString();
            mProfileAccessToken = parcel.readString();
            mState = parcel.readInt();
            mControlsAttributes = (ConferenceAttributes) parcel.readParcelable(ConferenceAttributes.class
                    .getClassLoader());
            mCachedAttributes = (ConferenceAttributes) parcel.readParcelable(ConferenceAttributes.class
                    .getClassLoader());
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeString(mProfileId);
            out.writeString(mProfileAccessToken);
            out.writeInt(mState);
            out.writeParcelable(mControlsAttributes, flags);
            out.writeParcelable(mCachedAttributes, flags);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Preferences load task listener
     */
    private final AbsAsyncTask.Listener<Void, GetAccountPreferencesTask.Result> mGetAccountPreferencesTaskListener = new AbsAsyncTask.Listener<Void, GetAccountPreferencesTask.Result>() {

        // Clears the task first, which reports INDETERMINATE, then on success applies
        // result.mAttributes and caches a duplicate of them. A null result, missing attributes or
        // any error give INVALID_CREDENTIALS for a CallProfileError with CODE_INVALID_CREDENTIALS
        // and LOAD_ERROR otherwise, clearing the cache in both cases.
        @Override
        public void onAsyncTaskFinished(final AbsAsyncTask<Void, GetAccountPreferencesTask.Result> task,
                final GetAccountPreferencesTask.Result result) {
            stopCurrentAsyncTask();

            if (result != null && result.mAttributes != null && result.mError == null) {
                applyAttributes(result.mAttributes);
                mCachedAttributes = result.mAttributes.duplicate();
            } else {

                // Check error code

                boolean invalidCredentials = false;
                if (result != null && result.mError instanceof Errors.CallProfileError) {
                    final Errors.CallProfileError profileError = (Errors.CallProfileError) result.mError;
                    if (profileError.getCode() == Errors.CallProfileError.Code.CODE_INVALID_CREDENTIALS) {
                        invalidCredentials = true;
                    }
                }

                if (invalidCredentials) {
                    setState(STATE_INVALID_CREDENTIALS);
                    mCachedAttributes = null;
                } else {
                    setState(STATE_LOAD_ERROR);
                    mCachedAttributes = null;
                }
            }
        }
    };

    /**
     * Preferences save task listener
     */
    private final AbsAsyncTask.Listener<Void, SaveAccountAttributesTask.Result> mSaveAccountPreferencesTaskListener = new AbsAsyncTask.Listener<Void, SaveAccountAttributesTask.Result>() {

        // Follows the same flow as the load listener, but a success only sets PREFERENCES and
        // caches a duplicate of the returned attributes without rewriting the controls; failures
        // other than invalid credentials give SAVE_ERROR.
        @Override
        public void onAsyncTaskFinished(final AbsAsyncTask<Void, SaveAccountAttributesTask.Result> task,
                final SaveAccountAttributesTask.Result result) {
            stopCurrentAsyncTask();

            if (result != null && result.mError == null && result.mAttributes != null) {
                setState(STATE_PREFERENCES);
                mCachedAttributes = result.mAttributes.duplicate();
            } else {

                // Check error code

                boolean invalidCredentials = false;
                if (result != null && result.mError instanceof Errors.CallProfileError) {
                    final Errors.CallProfileError profileError = (Errors.CallProfileError) result.mError;
                    if (profileError.getCode() == Errors.CallProfileError.Code.CODE_INVALID_CREDENTIALS) {
                        invalidCredentials = true;
                    }
                }

                if (invalidCredentials) {
                    setState(STATE_INVALID_CREDENTIALS);
                    mCachedAttributes = null;
                } else {
                    setState(STATE_SAVE_ERROR);
                    mCachedAttributes = null;
                }
            }
        }
    };
}

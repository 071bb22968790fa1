/*
 * Shows a phone number with a country flag and country name, in one of three modes: view, select
 * or edit. A call profile, a country profile or a raw number fills both the read-only label and
 * the edit field, and the country is either taken from a profile or worked out from the number. In
 * edit mode, a text watcher works out the country again after every change, and a focus listener
 * switches between the label and the editor. These listeners are detached while the view sets text
 * itself, using a nesting counter. They are attached again only when the counter returns to zero
 * and the mode is edit.
 */
package com.telvovia.voipclient.fccdialer.common.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.CountryCallingCodes;
import com.telvovia.voipclient.common.utils.CountryCode;
import com.telvovia.voipclient.common.utils.KeyboardUtils;
import com.telvovia.voipclient.common.utils.PhoneNumberUtils;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApi;

public class CallProfilePhoneNumberView extends RelativeLayout {

    /**
     * Any other value that reaches updateViews, for example from the XML mode attribute, hits the
     * assertion in its default branch.
     */
    public static final int MODE_VIEW = 0;
    public static final int MODE_SELECT = 1;
    public static final int MODE_EDIT = 2;

    private int mMode = MODE_VIEW;
    private boolean mShowProgress = false;
    private boolean mTrimControlChars = false;
    /**
     * Caret position saved when the edit field loses focus and put back when it regains focus, but
     * only if it still fits the text.
     */
    private int mSelection = 0;
    private String mDefaultCountryIsoCode = null;
    private String mHint = null;

    /**
     * Nesting depth of suspendMonitorChanges calls. For example, setCallProfile with a
     * LocalCallProfile calls setPhoneNumber and raises the depth to 2; the inner resume only
     * lowers it to 1, and the outer resume attaches the listeners again.
     */
    private int mMonitorsSuspendCounter = 0;

    //  Views
    private CountryFlagImageView mFlagView = null;
    private View mFlagProgressView = null;
    private TextView mCountryNameView = null;
    private TextView mPhoneNumberLabelView = null;
    private EditText mPhoneNumberEditView = null;
    private TextView mNoteView = null;

    //  Ctors
    public CallProfilePhoneNumberView(Context context) {
        super(context);
        init(null);
    }

    public CallProfilePhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CallProfilePhoneNumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    //  Instance methods
    private void init(final AttributeSet attrs) {

        // With no attributes, as from the one-argument constructor, the defaults stay: view mode,
        // no progress, no trimming and no default country.
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CallProfilePhoneNumber);
            mMode = a.getInteger(R.styleable.CallProfilePhoneNumber_call_profile_phone_number_mode, MODE_VIEW);
            mShowProgress = a.getBoolean(R.styleable.CallProfilePhoneNumber_show_progress, false);
            mTrimControlChars = a.getBoolean(R.styleable.CallProfilePhoneNumber_trim_control_chars, false);
            mDefaultCountryIsoCode = a.getString(R.styleable.CallProfilePhoneNumber_default_country_iso_code);
            a.recycle();
        }

        // The layout is inflated with this view as its parent, so the children below are found
        // directly on this view.
        View.inflate(getContext(), R.layout.fcc_call_profile_phone_number, this);

        mFlagView = (CountryFlagImageView) findViewById(R.id.phone_number_country_flag);
        mFlagProgressView = findViewById(R.id.phone_number_country_flag_progress);
        mCountryNameView = (TextView) findViewById(R.id.phone_number_country_name);
        mPhoneNumberLabelView = (TextView) findViewById(R.id.lbl_phone_number_phone_number);
        mPhoneNumberEditView = (EditText) findViewById(R.id.ed_phone_number_phone_number);
        mNoteView = (TextView) findViewById(R.id.phone_number_country_note);

        mPhoneNumberEditView.setHint(mHint);

        // Applies the initial mode; in edit mode this also attaches the listeners through
        // resumeMonitorChanges.
        updateViews();
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        super.onRestoreInstanceState(state);
        // Child views, including the edit field, get their saved state only after this method
        // returns, so the work is posted; by then the label can copy the restored edit text.
        post(new Runnable() {
            @Override
            public void run() {
                mPhoneNumberLabelView.setText(PhoneNumberUtils.format(getPhoneNumber(), mTrimControlChars));
                updateViews();
            }
        });
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // The framework makes the view clickable when a listener is set, so the mode rule is
        // applied again: only select and edit modes stay clickable.
        super.setOnClickListener(listener);
        updateClickableState();
    }

    public void setMode(final int mode) {
        if (mMode != mode) {
            mMode = mode;
            updateViews();
        }
    }

    private void updateViews() {

        // Keeps the watcher from firing when the edit branch rewrites the text; the closing resume
        // attaches the listeners again only in edit mode, so leaving edit mode leaves them
        // detached.
        suspendMonitorChanges();

        mFlagView.setDefaultImgResId(mMode == MODE_EDIT ? R.drawable.unknown_round_country : -1);
        mFlagView.setLoadingProgress(mShowProgress ? mFlagProgressView : null);
        mCountryNameView.setTypeface(null, Typeface.NORMAL);
        mPhoneNumberLabelView.setTypeface(null, Typeface.BOLD);
        mPhoneNumberEditView.setTypeface(null, Typeface.BOLD);
        // The label is hidden only while the editor is shown and focused, so the two texts never
        // overlap.
        mPhoneNumberLabelView.setVisibility(mMode == MODE_EDIT && mPhoneNumberEditView.hasFocus() ? View.INVISIBLE : View.VISIBLE);
        mPhoneNumberEditView.setVisibility(mMode == MODE_EDIT ? View.VISIBLE : View.INVISIBLE);

        switch(mMode) {
            case MODE_VIEW: {
                // In view and select modes the children copy this view's pressed and selected
                // states, so the whole row highlights as one.
                setAddStatesFromChildren(this, false);
                setDuplicateParentState(this, true);
                setBackgroundResource(0);
                break;
            }
            case MODE_SELECT: {
                setAddStatesFromChildren(this, false);
                setDuplicateParentState(this, true);
                setBackgroundResource(R.drawable.fcc_popup_field_bg_selector);
                break;
            }
            case MODE_EDIT: {
                // In edit mode the direction is reversed, so the editor's focus shows on the
                // background; copying from the parent is switched off before adding states from
                // the children, so the two are never on at once.
                setDuplicateParentState(this, false);
                setAddStatesFromChildren(this, true);
                // Writes the current text back, which formats it and updates the country.
                setPhoneNumber(getPhoneNumber());
                setBackgroundResource(R.drawable.fcc_edit_text_field_bg_selector);
                break;
            }
            default: {
                Assert.ASSERT();
                break;
            }
        }

        updateClickableState();

        resumeMonitorChanges();
    }

    private void updateClickableState() {
        setClickable(mMode == MODE_EDIT || mMode == MODE_SELECT);
    }

    /**
     * Walks the whole subtree depth-first; the group passed in is not changed itself, only its
     * descendants.
     */
    public static void setDuplicateParentState(final ViewGroup viewGroup, final boolean state) {
        for(int i = 0; i < viewGroup.getChildCount(); ++i) {
            final View view = viewGroup.getChildAt(i);
            view.setDuplicateParentStateEnabled(state);
            if (view instanceof ViewGroup) {
                setDuplicateParentState((ViewGroup)view, state);
            }
        }
    }

    /**
     * Only view groups take this flag, so leaf views are skipped; nested groups are set directly
     * and then again inside the recursive call.
     */
    public static void setAddStatesFromChildren(final ViewGroup viewGroup, final boolean state) {
        viewGroup.setAddStatesFromChildren(state);
        for(int i = 0; i < viewGroup.getChildCount(); ++i) {
            final View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                ((ViewGroup)view).setAddStatesFromChildren(state);
                setAddStatesFromChildren((ViewGroup)view, state);
            }
        }
    }

    /**
     * Every call must be matched by a resumeMonitorChanges call; the watcher is removed on each
     * call so that a later add never registers it twice.
     */
    private void suspendMonitorChanges() {
        ++mMonitorsSuspendCounter;
        mPhoneNumberEditView.removeTextChangedListener(mPhoneNumberEditViewTextWatcher);
        mPhoneNumberEditView.setOnFocusChangeListener(null);
    }

    private void resumeMonitorChanges() {
        --mMonitorsSuspendCounter;
        // A negative depth means a resume without a matching suspend.
        Assert.ASSERT(mMonitorsSuspendCounter >= 0);
        if (mMonitorsSuspendCounter == 0 && mMode == MODE_EDIT) {
            mPhoneNumberEditView.addTextChangedListener(mPhoneNumberEditViewTextWatcher);
            mPhoneNumberEditView.setOnFocusChangeListener(mPhoneNumberEditViewOnFocusChangeListener);
        }
    }

    /**
     * The country is worked out from the raw number before it is formatted; both views then get
     * the same formatted text.
     */
    public void setPhoneNumber(final String number) {
        suspendMonitorChanges();
        updateCountryByPhoneNumber(number);
        final String formatted = PhoneNumberUtils.format(number, mTrimControlChars);
        mPhoneNumberLabelView.setText(formatted);
        mPhoneNumberEditView.setText(formatted);
        resumeMonitorChanges();
    }

    public void setCallProfile(final CallProfile callProfile) {
        suspendMonitorChanges();
        // Online profiles take the flag, name and note from their active country profile instead
        // of parsing the number, which must not be null here.
        if (callProfile instanceof AbsOnlineCallProfile) {
            final AbsOnlineCallProfile clientLoginProfile = (AbsOnlineCallProfile) callProfile;
            mFlagView.setUrl(ServerApi.getRoundFlagUrl(clientLoginProfile.getActiveCountryProfile().getCountryIsoCode()));
            mCountryNameView.setText(clientLoginProfile.getActiveCountryProfile().getCountryInCurrentLocale(getContext()));
            mPhoneNumberLabelView.setText(callProfile.getActiveDisplayDialInPhoneNumber());
            mPhoneNumberEditView.setText(callProfile.getActiveDisplayDialInPhoneNumber());
            updateCountryNote(clientLoginProfile.getActiveCountryProfile());
        } else if (callProfile instanceof LocalCallProfile) {
            // Nests a second suspend; the counter keeps the listeners off until the outer resume.
            setPhoneNumber(((LocalCallProfile) callProfile).getDialInPhoneNumber());
        } else {
            Assert.ASSERT();
        }
        resumeMonitorChanges();
    }

    public void setCountryProfile(final CountryProfile countryProfile) {
        suspendMonitorChanges();
        // Shows the country's conference number instead of a dial-in number.
        mFlagView.setUrl(countryProfile.getCountryFlagUrl(CountryProfile.FLAG_TYPE_ROUND));
        mCountryNameView.setText(countryProfile.getCountryInCurrentLocale(getContext()));
        mPhoneNumberLabelView.setText(countryProfile.getDisplayConferenceNumberEx());
        mPhoneNumberEditView.setText(countryProfile.getDisplayConferenceNumberEx());
        updateCountryNote(countryProfile);
        resumeMonitorChanges();
    }

    /**
     * Only the Canada ISO code, in any letter case, shows a note; any other country, or null,
     * hides it with GONE, so it takes no layout space.
     */
    private void updateCountryNote(final CountryProfile countryProfile) {
        if (countryProfile != null) {
            if ("CA".equalsIgnoreCase(countryProfile.getCountryIsoCode())) {
                mNoteView.setText(R.string.country_notes_canada);
                mNoteView.setVisibility(View.VISIBLE);
            } else {
                mNoteView.setVisibility(View.GONE);
            }
        } else {
            mNoteView.setVisibility(View.GONE);
        }
    }

    /**
     * Read from the edit field in every mode, since each setter fills it together with the label.
     */
    public String getPhoneNumber() {
        return mPhoneNumberEditView.getText().toString();
    }

    private final TextWatcher mPhoneNumberEditViewTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Works out the country again on every edit, so the flag follows the digits as they
            // are typed.
            updateCountryByPhoneNumber(s.toString());
        }
    };

    /**
     * The fallback country is the configured default ISO code if it is known, else the device's
     * current country, else unknown with no flag. The number wins when its calling code is
     * recognised. If it has a calling code that is not recognised, it shows unknown with no flag.
     * Otherwise, or when it has no digits, the fallback is shown. The note is always cleared
     * first.
     */
    private void updateCountryByPhoneNumber(final String number) {

        updateCountryNote(null);

        int defaultCountryNameResId = R.string.unknown_country;
        String defaultCountryFlagUrl = null;

        if (!TextUtils.isEmpty(mDefaultCountryIsoCode)) {
            final CountryCallingCodes.CountryCallingCode defaultCountryCallingCode =
                CountryCallingCodes.findCountryCallingCodeByIso2(mDefaultCountryIsoCode);
            if (defaultCountryCallingCode != null) {
                defaultCountryNameResId = defaultCountryCallingCode.getCountryNameResId();
                defaultCountryFlagUrl = ServerApi.getRoundFlagUrl(defaultCountryCallingCode.getCountryCodeIso2());
            }
        }
        // The unknown-country resource id serves as the marker that no configured default was
        // found, so the device country is looked up only then.
        if (defaultCountryNameResId == R.string.unknown_country) {
            final String currentCountryIsoCode = CountryCode.getCurrent(getContext());
            if (!TextUtils.isEmpty(currentCountryIsoCode)) {
                final CountryCallingCodes.CountryCallingCode currentCountyCallingCode =
                    CountryCallingCodes.findCountryCallingCodeByIso2(currentCountryIsoCode);
                if (currentCountyCallingCode != null) {
                    defaultCountryNameResId = currentCountyCallingCode.getCountryNameResId();
                    defaultCountryFlagUrl = ServerApi.getRoundFlagUrl(currentCountyCallingCode.getCountryCodeIso2());
                }
            }
        }

        if (!TextUtils.isEmpty(PhoneNumberUtils.extractDigits(number, false))) {
            final CountryCallingCodes.CountryCallingCode countryCallingCode = PhoneNumberUtils.extractCountryCallingCode(number);
            if (countryCallingCode != null) {
                mCountryNameView.setText(this.getContext().getString(countryCallingCode.getCountryNameResId()));
                mFlagView.setUrl(ServerApi.getRoundFlagUrl(countryCallingCode.getCountryCodeIso2()));
            } else if (PhoneNumberUtils.isPhoneNumberContainsCountryCallingCode(number)) {
                mCountryNameView.setText(R.string.unknown_country);
                mFlagView.setUrl(null);
            } else {
                mCountryNameView.setText(defaultCountryNameResId);
                mFlagView.setUrl(defaultCountryFlagUrl);
            }
        } else {
            mCountryNameView.setText(defaultCountryNameResId);
            mFlagView.setUrl(defaultCountryFlagUrl);
        }
    }

    private final OnFocusChangeListener mPhoneNumberEditViewOnFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            final String number = mPhoneNumberEditView.getText().toString();

            if (hasFocus) {
                // The text may have become shorter while the field was unfocused, and an EditText
                // selection past the end throws.
                if (mSelection <= number.length()) {
                    mPhoneNumberEditView.setSelection(mSelection);
                }
                mPhoneNumberLabelView.setVisibility(View.INVISIBLE);
                KeyboardUtils.showSoftKeyboard(mPhoneNumberEditView);
            } else {
                mSelection = mPhoneNumberEditView.getSelectionStart();
                // Moves the caret to the start before the text is reformatted, so the unfocused
                // field shows the number from its beginning.
                mPhoneNumberEditView.setSelection(0);
                mPhoneNumberLabelView.setVisibility(View.VISIBLE);
                // Formats what was typed; the nested suspend inside it attaches the listeners
                // again at the end, since the mode is still edit.
                setPhoneNumber(number);
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean consumed;
        // In edit mode a touch-down anywhere on the row moves focus to the editor and is consumed
        // without calling super; other events and modes keep the default handling.
        if (mMode == MODE_EDIT && e.getAction() == MotionEvent.ACTION_DOWN) {
            mPhoneNumberEditView.requestFocus();
            consumed = true;
        } else {
            consumed = super.onTouchEvent(e);
        }
        return consumed;
    }

    /**
     * EditText that draws its content only while it has focus, leaving a label placed under it
     * visible when unfocused.
     */
    public static class EditTextEx extends EditText {

        public EditTextEx(Context context) {
            super(context);
        }

        public EditTextEx(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (isFocused()) {
                super.onDraw(canvas);
            }
        }
    }
}

/*
 * Shows a form that creates or edits a local call profile and returns it to the caller as the
 * KEY_CALL_PROFILE result extra. onCreate reads an existing profile from the saved state or the
 * launching intent. It fills the fields from that profile only on a fresh start; otherwise it
 * restores just the phone number, or pre-fills the email for a new profile. The apply button
 * validates every field, marks invalid ones as selected and shows a message dialog on failure. On
 * success it builds a new profile, carrying over the existing id when editing.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.voipclient.common.tracker.Tracker;
import com.telvovia.voipclient.common.utils.AppUtils;
import com.telvovia.voipclient.common.utils.Contacts;
import com.telvovia.voipclient.common.utils.KeyboardUtils;
import com.telvovia.voipclient.common.utils.PhoneNumberUtils;
import com.telvovia.voipclient.common.utils.Uuid;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.OneButtonDialog;
import com.telvovia.voipclient.fccdialer.common.ui.view.CallProfilePhoneNumberView;
import com.telvovia.voipclient.fccdialer.common.ui.view.NineDigitsEditText;

import java.util.Locale;

public class LocalCallProfileActivity extends AbsMenuActivity {

  /**
   * The profile being edited, or null when creating a new one; it is written to saved state so
   * edit mode survives recreation.
   */
  private LocalCallProfile mCallProfile = null;
  private EditText mEdDescription = null;
  private EditText mEdDisplayName = null;
  private EditText mEdDisplayEmail = null;
  private CallProfilePhoneNumberView mPhoneNumberView = null;
  private NineDigitsEditText mEdAccessCode = null;
  private View mBtnApply = null;

  private final View.OnClickListener mBtnApplyOnClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());
          if (!validateForm()) {
            final Bundle bundle = new Bundle();
            bundle.putString(KEY_MESSAGE, getString(R.string.form_validation_error));
            getDialogsController().showDialog(DLG_MESSAGE, bundle);
            return;
          }
          // A new object is built on every apply, and only the id is copied from mCallProfile, so
          // the result carries the edited profile's identity.
          final LocalCallProfile profile = new LocalCallProfile();
          profile.setDescription(mEdDescription.getText().toString());
          profile.setDisplayName(mEdDisplayName.getText().toString());
          profile.setDisplayEmail(
              mEdDisplayEmail.getText().toString().trim().toLowerCase(Locale.getDefault()));
          profile.setDialInPhoneNumber(mPhoneNumberView.getPhoneNumber());
          profile.setGuestAccessCode(mEdAccessCode.extractDigits());
          if (mCallProfile != null) {
            profile.setId(mCallProfile.getId());
          } else {
            // Fires only in create mode, that is, when no existing profile was passed in.
            Tracker.getInstance().trackEvent(LocalCallProfileActivity.this, "Account", "Account::Create local");
          }
          final Intent intent = new Intent();
          intent.putExtra("KEY_CALL_PROFILE", profile);
          setResult(RESULT_OK, intent);
          finish();
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fcc_local_call_profile);
    // Saved state takes precedence over the intent extras, and both use the same key, so after
    // recreation the profile comes from onSaveInstanceState.
    final Bundle state = (savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
    mCallProfile = (state != null ? (LocalCallProfile) state.getSerializable("KEY_CALL_PROFILE") : null);
    mEdDescription = (EditText) findViewById(R.id.ed_description);
    mEdDisplayName = (EditText) findViewById(R.id.ed_display_name);
    mEdDisplayEmail = (EditText) findViewById(R.id.ed_display_email);
    mPhoneNumberView = (CallProfilePhoneNumberView) findViewById(R.id.phone_number);
    mEdAccessCode = (NineDigitsEditText) findViewById(R.id.ed_access_code);
    mBtnApply = findViewById(R.id.btn_apply);
    mBtnApply.setOnClickListener(mBtnApplyOnClickListener);

    // Fields are filled from the profile only on a first start; after recreation the framework
    // restores EditText contents, and the phone number view is restored explicitly from the bundle
    // instead.
    if (mCallProfile != null && savedInstanceState == null) {
      mEdDescription.setText(mCallProfile.getDescription());
      mEdDisplayName.setText(mCallProfile.getDisplayName());
      mEdDisplayEmail.setText(mCallProfile.getDisplayEmail());
      mPhoneNumberView.setPhoneNumber(mCallProfile.getDialInPhoneNumber());
      mEdAccessCode.setText(mCallProfile.getGuestAccessCode());
    } else if (savedInstanceState != null) {
      mPhoneNumberView.setPhoneNumber(savedInstanceState.getString(KEY_PHONE_NUMBER));
    } else {
      mEdDisplayEmail.setText(Contacts.getGoogleAccountEmail(this));
    }

    // Hide the apply button while the soft keyboard is shown
    final View rootView = findViewById(R.id.root);
    // Runs on every layout pass, so the button's visibility follows the keyboard as it opens and
    // closes.
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        mBtnApply.setVisibility(AppUtils.isSoftKeyboardShown(rootView) ? View.GONE : View.VISIBLE);
      }
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // mCallProfile may be null here, in which case onCreate reads back null and stays in create
    // mode.
    outState.putSerializable("KEY_CALL_PROFILE", mCallProfile);
    outState.putString(KEY_PHONE_NUMBER, mPhoneNumberView.getPhoneNumber());
  }

  private static boolean checkEmail(String email) {
    if (TextUtils.isEmpty(email)) return true;
    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }

  /**
   * Selection marks are cleared first so that fields fixed since the last attempt lose their mark,
   * and all checks run even after a failure so that every bad field is marked. Display name is not
   * checked.
   */
  private boolean validateForm() {
    boolean valid = true;

    mEdDescription.setSelected(false);
    mEdDisplayEmail.setSelected(false);
    mPhoneNumberView.setSelected(false);
    mEdAccessCode.setSelected(false);

    // A description of only spaces, such as "   ", fails as well as an empty one.
    if (TextUtils.isEmpty(mEdDescription.getText()) || TextUtils.isEmpty(mEdDescription.getText().toString().trim())) {
      valid = false;
      mEdDescription.setSelected(true);
    }
    if (!checkEmail(mEdDisplayEmail.getText().toString())) {
      valid = false;
      mEdDisplayEmail.setSelected(true);
    }
    // Passes only if the VALIDATION_PHONE_NUMBER_CONTAINS_DIGITS bit is set in the flags returned
    // by PhoneNumberUtils.validate; other bits are ignored.
    if ((PhoneNumberUtils.validate(mPhoneNumberView.getPhoneNumber().toString()) & PhoneNumberUtils.VALIDATION_PHONE_NUMBER_CONTAINS_DIGITS) == 0) {
      valid = false;
      mPhoneNumberView.setSelected(true);
    }
    if (!validateAccessCode(mEdAccessCode.extractDigits())) {
      valid = false;
      mEdAccessCode.setSelected(true);
    }
    return valid;
  }

  /**
   * An empty string returns true, so the access code may be blank; any non-digit, e.g. "12a",
   * fails. Character.isDigit also accepts non-ASCII Unicode digits.
   */
  public static boolean validateAccessCode(String accessCode) {
    for (int i = 0; i < accessCode.length(); ++i) {
      final char c = accessCode.charAt(i);
      if (!Character.isDigit(c)) return false;
    }
    return true;
  }

  private static final String KEY_MESSAGE = "KEY_MESSAGE";
  private static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";

  /**
   * Set once at class initialisation from Uuid.genAbsIntUuid; createDialog matches on this value.
   */
  private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();

  /**
   * DLG_MESSAGE expects a bundle holding KEY_MESSAGE, as the apply listener supplies; every other
   * id goes to the superclass.
   */
  @Override
  protected Dialog createDialog(int id, Bundle bundle) {
    if (id == DLG_MESSAGE) {
      return OneButtonDialog.createSimpleNotificationDialog(this, bundle.getString(KEY_MESSAGE));
    }
    return super.createDialog(id, bundle);
  }
}

/*
 * Shows a login screen that takes a dial-in phone number, access code and PIN, and builds from
 * them the GetAccountTask that the superclass runs. On a fresh start with an existing online
 * profile, the phone number comes from the first country profile matching "US", else from the
 * active country profile. The access code and PIN come from whichever of the two supported profile
 * types is present. Validation runs the superclass checks first, then requires a phone number with
 * digits and a non-empty access code and PIN.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.os.Bundle;

import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType1;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.utils.PhoneNumberUtils;
import com.telvovia.voipclient.common.utils.TextUtils;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.task.GetAccountTask;
import com.telvovia.voipclient.fccdialer.common.ui.view.CallProfilePhoneNumberView;
import com.telvovia.voipclient.fccdialer.common.ui.view.NineDigitsEditText;

public class LoginNumberAccessCodePinActivity extends AbsLoginActivity {

  private CallProfilePhoneNumberView mEdPhoneNumber = null;
  private NineDigitsEditText mEdAccessCode = null;
  private NineDigitsEditText mEdPin = null;

  @Override
  protected int getActivityResId() {
    return R.layout.fcc_login_with_phone_access_code_pin;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mEdPhoneNumber = (CallProfilePhoneNumberView) findViewById(R.id.ed_phone_number);
    mEdAccessCode = (NineDigitsEditText) findViewById(R.id.ed_access_code);
    mEdPin = (NineDigitsEditText) findViewById(R.id.ed_pin);

    if (savedInstanceState == null &&
        getOnlineCallProfile() != null) {

      // Stays empty if no country matches and there is no active country profile, which leaves the
      // phone number view blank.
      String phoneNumber = "";

      // Prefer the US conference number, fall back to the profile's own country
      if (getOnlineCallProfile().hasCountries()) {
        for (int i = 0; i < getOnlineCallProfile().getCountries().getCountryProfilesCount(); ++i) {
          // The break means the first matching country profile wins, even if later ones also
          // match.
          if (TextUtils.containsIgnoreCase("US", getOnlineCallProfile().getCountries().getCountryProfile(i).getCountryId())) {
            phoneNumber = getOnlineCallProfile().getCountries().getCountryProfile(i).getConferenceNumber();
            break;
          }
        }
      }

      // Also reached when a matching US profile exists but its conference number is empty.
      if (TextUtils.isEmpty(phoneNumber) && getOnlineCallProfile().getActiveCountryProfile() != null) {
        phoneNumber = getOnlineCallProfile().getActiveCountryProfile().getConferenceNumber();
      }

      mEdPhoneNumber.setPhoneNumber(phoneNumber);

      // Other profile types leave access code and PIN blank; FCCType3 puts its access code or
      // meeting id into the same access code field.
      if (getOnlineCallProfile() instanceof OnlineCallProfileFCCType1) {
        mEdAccessCode.setText(((OnlineCallProfileFCCType1) getOnlineCallProfile()).getAccessCode());
        mEdPin.setText(((OnlineCallProfileFCCType1) getOnlineCallProfile()).getPin());
      } else if (getOnlineCallProfile() instanceof OnlineCallProfileFCCType3) {
        mEdAccessCode.setText(((OnlineCallProfileFCCType3) getOnlineCallProfile()).getAccessCodeOrMeetingId());
        mEdPin.setText(((OnlineCallProfileFCCType3) getOnlineCallProfile()).getPin());
      }
    }
  }

  @Override
  protected GetAccountTask createGetAccountTask(AbsAsyncTask.Listener<Void, GetAccountTask.Result> target) {
    // Access code and PIN are passed as the digits extracted by NineDigitsEditText, not as the raw
    // field text.
    return GetAccountTask.create(this, mEdPhoneNumber.getPhoneNumber(), mEdAccessCode.extractDigits(), mEdPin.extractDigits(), target);
  }

  @Override
  protected boolean validateForm() {
    // The superclass checks short-circuit, so these three fields are only reset and checked when
    // those checks pass.
    boolean valid = super.validateForm();
    if (!valid) return false;

    valid = true;
    mEdPhoneNumber.setSelected(false);
    mEdAccessCode.setSelected(false);
    mEdPin.setSelected(false);

    if ((PhoneNumberUtils.validate(mEdPhoneNumber.getPhoneNumber()) & PhoneNumberUtils.VALIDATION_PHONE_NUMBER_CONTAINS_DIGITS) == 0) {
      valid = false;
      mEdPhoneNumber.setSelected(true);
    }
    // Unlike the local call profile form, an empty access code fails here, and so does an empty
    // PIN.
    if (TextUtils.isEmpty(mEdAccessCode.extractDigits())) {
      valid = false;
      mEdAccessCode.setSelected(true);
    }
    if (TextUtils.isEmpty(mEdPin.extractDigits())) {
      valid = false;
      mEdPin.setSelected(true);
    }
    return valid;
  }

  /**
   * There is no client-type check here, because this screen is itself the FCC dialer's
   * forgot-password target in LoginActivity, so it always opens the URL.
   */
  @Override
  protected void onBtnForgotPasswordClick() {
    openForgotPasswordUrl();
  }
}

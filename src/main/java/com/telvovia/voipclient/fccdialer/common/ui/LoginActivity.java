/*
 * Shows a login screen for email and password. The superclass runs the login through the
 * GetAccountTask built here from the two fields. For the FCC dialer client type, forgot password
 * opens LoginNumberAccessCodePinActivity, passing the existing online profile or a new one holding
 * only the description. A call profile returned from there with RESULT_OK is handed straight back
 * as this screen's own result. Other client types open a URL instead.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType1;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.utils.Contacts;
import com.telvovia.voipclient.common.utils.TextUtils;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.config.BuildConfiguration;
import com.telvovia.voipclient.fccdialer.common.task.GetAccountTask;

public class LoginActivity extends AbsLoginActivity {

  private EditText mEdEmail = null;
  private EditText mEdPassword = null;

  @Override
  protected int getActivityResId() {
    return R.layout.fcc_login;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mEdEmail = (EditText) findViewById(R.id.ed_email);
    mEdPassword = (EditText) findViewById(R.id.ed_password);

    // Pre-fill only on a first start; after recreation the typed text is kept.
    if (savedInstanceState == null) {
      if (getOnlineCallProfile() != null) {
        mEdEmail.setText(getOnlineCallProfile().getEmail());
      } else {
        mEdEmail.setText(Contacts.getGoogleAccountEmail(this));
      }
    }
  }

  @Override
  protected void onBtnForgotPasswordClick() {
    if (BuildConfiguration.Instance.getConfiguration().getClientType() == BuildConfiguration.CLIENT_TYPE_FCCDIALER) {
      final Intent intent = new Intent(this, LoginNumberAccessCodePinActivity.class);
      if (getOnlineCallProfile() != null) {
        intent.putExtra("KEY_ONLINE_CALL_PROFILE", getOnlineCallProfile());
      } else if (!TextUtils.isEmpty(getDescription())) {
        final OnlineCallProfileFCCType1 callProfile = new OnlineCallProfileFCCType1();
        callProfile.setDescription(getDescription());
        intent.putExtra("KEY_ONLINE_CALL_PROFILE", callProfile);
      }
      startActivityForResult(intent, REQUEST_CODE_NUMBER_ACCESS_CODE_PIN);
    } else {
      openForgotPasswordUrl();
    }
  }

  @Override
  protected GetAccountTask createGetAccountTask(AbsAsyncTask.Listener<Void, GetAccountTask.Result> target) {
    return GetAccountTask.createForFCC2ByEmailPwd(this, mEdEmail.getText().toString(), mEdPassword.getText().toString(), target);
  }

  @Override
  protected boolean validateForm() {
    // The superclass checks run first and short-circuit, so the email field is only reset and
    // checked when they pass.
    boolean valid = super.validateForm();
    if (!valid) return false;

    valid = true;
    mEdEmail.setSelected(false);

    if (!checkEmail(mEdEmail.getText().toString())) {
      valid = false;
      mEdEmail.setSelected(true);
    }
    return valid;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case REQUEST_CODE_NUMBER_ACCESS_CODE_PIN: {

        // A cancelled result leaves this screen open, and so does RESULT_OK without a
        // KEY_CALL_PROFILE extra.
        if (resultCode != RESULT_OK) {
          break;
        }

        final CallProfile callProfile = (data != null ? (CallProfile) data.getSerializableExtra("KEY_CALL_PROFILE") : null);

        if (callProfile != null) {
          final Intent intent = new Intent();
          intent.putExtra("KEY_CALL_PROFILE", callProfile);
          setResult(RESULT_OK, intent);
          finish();
        }
        break;
      }
    }
  }

  /**
   * The only request code that onActivityResult handles.
   */
  private static final int REQUEST_CODE_NUMBER_ACCESS_CODE_PIN = 0;
}

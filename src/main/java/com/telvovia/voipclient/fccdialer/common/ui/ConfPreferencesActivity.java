/*
 * Shows and edits the conference preferences of one Type 3 online call profile, leaving loading
 * and saving to the preferences view. The view reports state changes, and the activity maps each
 * state to the controls that show and to whether a progress dialog covers the screen. It closes
 * itself once a save is followed by a return to the preferences state. The profile arrives in the
 * intent extras and is kept in the saved instance state, so a recreated activity finds it again.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.MemoryLeaksManager;
import com.telvovia.voipclient.common.utils.Uuid;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.OneButtonDialog;
import com.telvovia.voipclient.fccdialer.common.ui.view.ConfPreferencesView;

public class ConfPreferencesActivity extends AbsMenuActivity {

    private AbsOnlineCallProfile mCallProfile = null;
    private ConfPreferencesView mPreferencesView = null;
    private TextView mMessageText = null;
    private View mBtnApply = null;
    private View mBtnBack = null;
    private View mMenuItemReload = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Raised on leaving the saving state; while it is set, the next arrival at the preferences
     * state closes the screen.
     */
    private boolean mTriedToSave = false;
    /**
     * Set in onDestroy so a late state change cannot open a progress dialog on a finished
     * activity.
     */
    private boolean mIsDestroyed = false;

    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    /**
     * Computed once at class initialization by the project's id generator.
     */
    private final static int DLG_MESSAGE = Uuid.genAbsIntUuid();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemoryLeaksManager.getInstance().monitorObject(this);
        setContentView(R.layout.fcc_conf_preferences);
        mPreferencesView = (ConfPreferencesView)findViewById(R.id.preferences);
        mMessageText = (TextView)findViewById(R.id.message_text);
        mBtnApply = (View)findViewById(R.id.btn_apply);
        mBtnBack = (View)findViewById(R.id.btn_back);
        mMenuItemReload = (View)findViewById(R.id.menu_item_reload);
        mPreferencesView.setListener(new ConfPreferencesView.Listener() {
            @Override
            public void onStateChanged(int oldState, int newState) {
                updateControls(newState);
                // Example: SAVING to INDETERMINATE raises the flag, INDETERMINATE keeps it, and
                // INDETERMINATE to PREFERENCES finishes. SAVING to SAVE_ERROR also raises it, but
                // SAVE_ERROR to LOADING then clears it, so a reload after a failed save does not
                // close the screen.
                if (mTriedToSave && newState == ConfPreferencesView.STATE_PREFERENCES) {
                    finish();
                } else if (oldState == ConfPreferencesView.STATE_SAVING) {
                    mTriedToSave = true;
                } else if (mTriedToSave && newState != ConfPreferencesView.STATE_INDETERMINATE) {
                    mTriedToSave = false;
                }
            }
            @Override
            public void onInfoMarkClick(String info) {
                // The info text travels in the dialog args and is read back in createDialog under
                // the same key.
                final Bundle args = new Bundle();
                args.putString(KEY_MESSAGE, info);
                getDialogsController().showDialog(DLG_MESSAGE, args);
            }
        });
        mBtnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPreferencesView.startPreferencesSaveTask();
            }
        });
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mMenuItemReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                // Hides the menu before reloading; the error-message taps pass the same true
                // argument.
                mPreferencesView.startPreferencesLoadTask(true);
            }
        });
        initState(savedInstanceState);
    }

    private void initState(Bundle savedInstanceState) {
        Bundle bundle;
        // A saved state takes precedence over the intent, so a recreated activity uses the profile
        // it stored in onSaveInstanceState.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            final CallProfile callProfile = (CallProfile)bundle.getSerializable(CallProfileExtra.KEY_CALL_PROFILE);
            if (callProfile instanceof AbsOnlineCallProfile) {
                mCallProfile = (AbsOnlineCallProfile)callProfile;
            }
        }
        // Only Type 3 profiles, which supply the access token, are accepted; a missing profile or
        // any other type closes the screen at once.
        if (mCallProfile instanceof OnlineCallProfileFCCType3) {
            // The view is given the profile only on a fresh start; on recreation the call is
            // skipped.
            if (savedInstanceState == null) {
                mPreferencesView.setProfile(mCallProfile.getOnlineId(), ((OnlineCallProfileFCCType3)mCallProfile).getAccessToken(), true);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set first, so hideProgress leaves no dialog and later callbacks cannot
        // create one.
        mIsDestroyed = true;
        hideProgress();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(CallProfileExtra.KEY_CALL_PROFILE, mCallProfile);
    }

    private void updateControls(int state) {
        // Starts with everything hidden and no progress dialog, so each state shows only its own
        // controls and message click handler.
        hideProgress();

        mBtnApply.setVisibility(View.GONE);
        mBtnBack.setVisibility(View.GONE);
        mPreferencesView.setVisibility(View.GONE);
        mMessageText.setVisibility(View.GONE);
        mMessageText.setOnClickListener(null);

        switch (state) {
            case ConfPreferencesView.STATE_INDETERMINATE:
            case ConfPreferencesView.STATE_LOADING:
            // Waiting states show only the back button under a progress dialog, and cancelling
            // that dialog closes the screen.
            case ConfPreferencesView.STATE_INACCESSIBLE:
                mBtnBack.setVisibility(View.VISIBLE);
                showProgress();
                break;
            case ConfPreferencesView.STATE_PREFERENCES:
                mBtnApply.setVisibility(View.VISIBLE);
                mPreferencesView.setVisibility(View.VISIBLE);
                break;
            case ConfPreferencesView.STATE_SAVING:
                mBtnBack.setVisibility(View.VISIBLE);
                mPreferencesView.setVisibility(View.VISIBLE);
                showProgress();
                break;
            // Tapping the message in either error state reloads the preferences rather than
            // retrying the save.
            case ConfPreferencesView.STATE_LOAD_ERROR:
                mBtnBack.setVisibility(View.VISIBLE);
                mMessageText.setVisibility(View.VISIBLE);
                mMessageText.setText(getString(R.string.conference_preferences_status_load_error));
                mMessageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPreferencesView.startPreferencesLoadTask(true);
                    }
                });
                break;
            case ConfPreferencesView.STATE_SAVE_ERROR:
                mBtnBack.setVisibility(View.VISIBLE);
                mMessageText.setVisibility(View.VISIBLE);
                mMessageText.setText(getString(R.string.conference_preferences_status_save_error));
                mMessageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPreferencesView.startPreferencesLoadTask(true);
                    }
                });
                break;
            // Invalid credentials offer no retry; only the back button remains.
            case ConfPreferencesView.STATE_INVALID_CREDENTIALS:
                mBtnBack.setVisibility(View.VISIBLE);
                mMessageText.setVisibility(View.VISIBLE);
                mMessageText.setText(getString(R.string.err_invalid_credentials));
                mMessageText.setOnClickListener(null);
                break;
            default:
                Assert.ASSERT();
                break;
        }
    }

    private void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void showProgress() {
        // Dismisses any previous dialog first, so the field never holds more than one.
        hideProgress();
        if (!mIsDestroyed) {
            mProgressDialog = new ProgressDialog(this);
            // Back cancels the dialog and finishes the activity, but a touch outside the dialog
            // does not.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getString(R.string.please_wait_message));
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            mProgressDialog.show();
        }
    }

    @Override
    protected Dialog createDialog(int id, Bundle args) {
        // Builds the info dialog from the message stored in its args; other ids go to the base
        // class.
        if (id == DLG_MESSAGE) {
            return OneButtonDialog.createSimpleNotificationDialog(this, args.getString(KEY_MESSAGE));
        }
        return super.createDialog(id, args);
    }
}

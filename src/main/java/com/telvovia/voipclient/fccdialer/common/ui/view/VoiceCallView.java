/*
 * Most setters store a field and call refresh, which redraws the whole panel from the fields;
 * setDuration and setDialinNumber write their text directly. A button click only notifies the
 * Listener, and the panel shows the result once the owner calls a setter back: after a mute click,
 * the label changes only with setMuteState. A parameter click builds an edited copy of mCallParams
 * and hands it to onCallParamsChanged, leaving mCallParams as it was until setCallParams. Keypad
 * presses differ: while connected they append the digit at once.
 */
package com.telvovia.voipclient.fccdialer.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvovia.voipclient.common.media.AudioRouter;
import com.telvovia.voipclient.common.service.CallParams;
import com.telvovia.voipclient.common.service.CallState;
import com.telvovia.voipclient.common.utils.DateTimeUtils;
import com.telvovia.voipclient.common.voipcore.EchoControlStatus;
import com.telvovia.voipclient.fccdialer.common.R;

/**
 * Voice call panel: call state, dial-in number and duration, the mute / hold / audio route / end
 * buttons, a DTMF keypad and the call's audio parameters, on three tabs. Every setter takes effect
 * at once; the user's actions go to the Listener.
 */
public class VoiceCallView extends LinearLayout {

    /**
     * The state values index STATE_TEXTS, so a new state needs its text at the same position; a
     * value outside the array, such as 7 or -1, shows the STATE_PENDING text.
     */
    public static final int STATE_NO_VOICE = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_CALLING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_DROPPED = 5;
    public static final int STATE_REGISTERING = 6;

    /**
     * Exactly one of the three panes is visible; refresh sets the other two to GONE.
     */
    public static final int TAB_CONTROLS = 0;
    public static final int TAB_KEYPAD = 1;
    public static final int TAB_PARAMS = 2;

    private static final int[] STATE_TEXTS = {
            R.string.voice_call_state_no_voice, R.string.voice_call_state_starting,
            R.string.voice_call_state_calling, R.string.voice_call_state_connected,
            R.string.voice_call_state_failed, R.string.voice_call_state_ended,
            R.string.voice_call_state_registering};

    /**
     * Called from the click handlers, so on the UI thread.
     */
    public interface Listener {
        void onDtmfCode(String dtmfCode);
        void onBtnStartVoiceCallClick();
        void onBtnEndVoiceCallClick();
        void onBtnAudioRouteClick();
        void onBtnMuteClick();
        void onBtnHoldClick();
        void onBtnCtrlClick();
        void onCallParamsChanged(CallParams callParams);
    }

    private Listener mListener = null;
    /**
     * Starting as pending hides the start button and disables mute and hold until setState says
     * otherwise.
     */
    private int mState = STATE_PENDING;
    private int mMuteState = 0;
    private int mHoldState = 0;
    private int mAudioRoute = AudioRouter.ROUTE_EARPIECE;
    private int mDuration = 0;
    private boolean mIsHost = false;
    private boolean mConferenceControlEnabled = false;
    /**
     * The view replaces this object only in setCallParams; clicks edit copies and never change it
     * in place.
     */
    private CallParams mCallParams = new CallParams();
    private int mActiveTab = TAB_CONTROLS;

    private TextView mStatus;
    private TextView mDialin;
    private TextView mDurationText;
    private View mControls;
    private View mKeypad;
    private View mParams;
    private Button mBtnStart;
    private Button mBtnMute;
    private Button mBtnHold;
    private Button mBtnRoute;
    private Button mBtnCtrl;
    private TextView mDtmfDigits;
    private Button mCodec;
    private CheckBox mEchoControl;
    private CheckBox mAgc;
    private CheckBox mNoiseSuppression;

    public VoiceCallView(Context context) {
        this(context, null);
    }

    public VoiceCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Attached to this LinearLayout, so the lookups below find the layout's views; each id
        // must exist in voice_call_view or the listener setup below fails on null.
        LayoutInflater.from(context).inflate(R.layout.voice_call_view, this, true);
        mStatus = (TextView) findViewById(R.id.voice_call_status);
        mDialin = (TextView) findViewById(R.id.voice_call_dialin);
        mDurationText = (TextView) findViewById(R.id.voice_call_duration);
        mControls = findViewById(R.id.voice_call_controls);
        mKeypad = findViewById(R.id.voice_call_keypad);
        mParams = findViewById(R.id.voice_call_params);
        mBtnStart = (Button) findViewById(R.id.voice_call_btn_start);
        mBtnMute = (Button) findViewById(R.id.voice_call_btn_mute);
        mBtnHold = (Button) findViewById(R.id.voice_call_btn_hold);
        mBtnRoute = (Button) findViewById(R.id.voice_call_btn_route);
        mBtnCtrl = (Button) findViewById(R.id.voice_call_btn_ctrl);
        mDtmfDigits = (TextView) findViewById(R.id.voice_call_dtmf_digits);
        mCodec = (Button) findViewById(R.id.voice_call_codec);
        mEchoControl = (CheckBox) findViewById(R.id.voice_call_ec);
        mAgc = (CheckBox) findViewById(R.id.voice_call_agc);
        mNoiseSuppression = (CheckBox) findViewById(R.id.voice_call_ns);

        findViewById(R.id.voice_call_tab_controls).setOnClickListener(v -> setActiveTab(TAB_CONTROLS));
        findViewById(R.id.voice_call_tab_keypad).setOnClickListener(v -> setActiveTab(TAB_KEYPAD));
        findViewById(R.id.voice_call_tab_params).setOnClickListener(v -> setActiveTab(TAB_PARAMS));
        mBtnStart.setOnClickListener(v -> {
            if (mListener != null) mListener.onBtnStartVoiceCallClick();
        });
        findViewById(R.id.voice_call_btn_end).setOnClickListener(v -> {
            if (mListener != null) mListener.onBtnEndVoiceCallClick();
        });
        mBtnMute.setOnClickListener(v -> {
            if (mListener != null) mListener.onBtnMuteClick();
        });
        mBtnHold.setOnClickListener(v -> {
            if (mListener != null) mListener.onBtnHoldClick();
        });
        mBtnRoute.setOnClickListener(v -> {
            if (mListener != null) mListener.onBtnAudioRouteClick();
        });
        mBtnCtrl.setOnClickListener(v -> {
            if (mListener != null) mListener.onBtnCtrlClick();
        });

        final ViewGroup keys = (ViewGroup) findViewById(R.id.voice_call_keys);
        // Each child of voice_call_keys is taken as a row ViewGroup, and each child of a row as a
        // Button whose text is the DTMF digit it sends.
        for (int row = 0; row < keys.getChildCount(); row++) {
            final ViewGroup keysRow = (ViewGroup) keys.getChildAt(row);
            for (int i = 0; i < keysRow.getChildCount(); i++) {
                keysRow.getChildAt(i).setOnClickListener(this::onKeyClick);
            }
        }

        mCodec.setOnClickListener(v -> {
            // Steps through automatic (-1) and each available codec.
            final int count = (mCallParams.mAvailableCodecs != null) ? mCallParams.mAvailableCodecs.length : 0;
            final CallParams params = new CallParams(mCallParams);
            // With 3 codecs and preferred 1 a click gives 2, the next -1 (automatic), the next 0;
            // with no codec list count is 0, so every click gives -1.
            params.mPreferredCodec = (mCallParams.mPreferredCodec + 1 < count) ? mCallParams.mPreferredCodec + 1 : -1;
            notifyCallParams(params);
        });
        mEchoControl.setOnClickListener(v -> {
            final CallParams params = new CallParams(mCallParams);
            // The box has already toggled when this runs, so checked means the user turned echo
            // control on; refresh later resets the box from mCallParams.
            params.mEchoControlMode = mEchoControl.isChecked()
                    ? EchoControlStatus.CLIENT_MODE_NORMAL : EchoControlStatus.CLIENT_MODE_DISABLED;
            notifyCallParams(params);
        });
        mAgc.setOnClickListener(v -> {
            final CallParams params = new CallParams(mCallParams);
            params.mMicAgcEnabled = mAgc.isChecked();
            notifyCallParams(params);
        });
        mNoiseSuppression.setOnClickListener(v -> {
            final CallParams params = new CallParams(mCallParams);
            params.mNoiseSuppressionEnabled = mNoiseSuppression.isChecked();
            notifyCallParams(params);
        });
        // Forced once so the duration text is built from 0 and every view matches the initial
        // field values.
        refresh(true);
    }

    private void onKeyClick(View key) {
        final String digit = ((Button) key).getText().toString();
        // A press does nothing unless connected with a listener set; then the digit is both shown
        // and sent.
        if (mState == STATE_CONNECTED && mListener != null) {
            mDtmfDigits.append(digit);
            mListener.onDtmfCode(digit);
        }
    }

    private void notifyCallParams(CallParams params) {
        if (mListener != null) {
            mListener.onCallParamsChanged(params);
        }
    }

    public void setup(Listener listener) {
        mListener = listener;
    }

    public void setState(int state) {
        mState = state;
        refresh(false);
    }

    public void setMuteState(int muteState) {
        mMuteState = muteState;
        refresh(false);
    }

    public void setHoldState(int holdState) {
        mHoldState = holdState;
        refresh(false);
    }

    public void setAudioRoute(int audioRoute) {
        mAudioRoute = audioRoute;
        refresh(false);
    }

    /** The call duration in seconds. */
    public void setDuration(int duration) {
        mDuration = duration;
        // Computed as a long, so 75 seconds becomes 75000 ms and large values do not overflow int.
        mDurationText.setText(DateTimeUtils.getDuration(duration * 1000L, false));
    }

    public void setDialinNumber(String dialinNumber) {
        mDialin.setText(dialinNumber);
    }

    public void setIsHost(boolean isHost) {
        mIsHost = isHost;
        refresh(false);
    }

    public void setConferenceControlEnabled(boolean enabled) {
        mConferenceControlEnabled = enabled;
        refresh(false);
    }

    public void setCallParams(CallParams callParams) {
        mCallParams = callParams;
        refresh(false);
    }

    public void setActiveTab(int tab) {
        mActiveTab = tab;
        refresh(false);
    }

    /** Shows every value set; with force the duration text is rebuilt as well. */
    public void refresh(boolean force) {
        final boolean connected = (mState == STATE_CONNECTED);
        mStatus.setText(STATE_TEXTS[(mState >= 0 && mState < STATE_TEXTS.length) ? mState : STATE_PENDING]);
        // INVISIBLE, not GONE, keeps the duration's space, so the layout does not shift when the
        // call connects.
        mDurationText.setVisibility(connected ? VISIBLE : INVISIBLE);
        if (force) {
            setDuration(mDuration);
        }

        mControls.setVisibility(mActiveTab == TAB_CONTROLS ? VISIBLE : GONE);
        mKeypad.setVisibility(mActiveTab == TAB_KEYPAD ? VISIBLE : GONE);
        mParams.setVisibility(mActiveTab == TAB_PARAMS ? VISIBLE : GONE);

        mBtnStart.setVisibility(mState == STATE_NO_VOICE ? VISIBLE : GONE);
        // A state with bit 0x40000000 is on its way: its button waits for the service's answer.
        mBtnMute.setText((mMuteState == 1 || mMuteState == CallState.PENDING_ON) ? R.string.voice_call_unmute : R.string.voice_call_mute);
        // Disabled while a change is pending, so a second request cannot go out while the first
        // waits; PENDING_ON already shows the unmute label but stays disabled.
        mBtnMute.setEnabled(connected && (mMuteState & CallState.PENDING) == 0);
        mBtnHold.setText((mHoldState == 1 || mHoldState == CallState.PENDING_ON) ? R.string.voice_call_resume : R.string.voice_call_hold);
        mBtnHold.setEnabled(connected && (mHoldState & CallState.PENDING) == 0);
        mBtnRoute.setText(getRouteText(mAudioRoute));
        // Shown only for the host; setConferenceControlEnabled decides separately whether it can
        // be pressed.
        mBtnCtrl.setVisibility(mIsHost ? VISIBLE : GONE);
        mBtnCtrl.setEnabled(mConferenceControlEnabled);

        final String[] codecs = mCallParams.mAvailableCodecs;
        final int codec = mCallParams.mPreferredCodec;
        // A missing list, -1 or an out-of-range index all show the automatic label inside
        // voice_call_codec.
        mCodec.setText(getContext().getString(R.string.voice_call_codec, (codecs != null && codec >= 0 && codec < codecs.length)
                ? codecs[codec] : getContext().getString(R.string.voice_call_codec_auto)));
        // Every echo mode except disabled shows as checked.
        mEchoControl.setChecked(mCallParams.mEchoControlMode != EchoControlStatus.CLIENT_MODE_DISABLED);
        mAgc.setChecked(mCallParams.mMicAgcEnabled);
        mNoiseSuppression.setChecked(mCallParams.mNoiseSuppressionEnabled);
    }

    private static int getRouteText(int route) {
        // Both Bluetooth routes share one label, and any unknown route shows as earpiece.
        switch (route) {
            case AudioRouter.ROUTE_SPEAKER:
                return R.string.voice_call_route_speaker;
            case AudioRouter.ROUTE_HEADSET:
                return R.string.voice_call_route_headset;
            case AudioRouter.ROUTE_BLUETOOTH_A2DP:
            case AudioRouter.ROUTE_BLUETOOTH_SCO:
                return R.string.voice_call_route_bluetooth;
            default:
                return R.string.voice_call_route_earpiece;
        }
    }
}

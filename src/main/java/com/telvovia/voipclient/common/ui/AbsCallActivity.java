/*
 * Binds a call screen to a background VoIP service, mirrors the call's state in fields, and tells
 * subclasses which parts of the screen to redraw. Service events arrive as Handler messages.
 * HanderImpl unpacks each one and routes it either to an on…Changed method, which stores the
 * value, sets a tracking bit and calls updateControls, or to the subclass's
 * ConferenceEventsHandler. The tracking bits gate everything: service commands run only after the
 * engine reports ready, and the getters return real data only once state, params, audio route and
 * readiness have all arrived. Subclasses supply the layout, the views, the redraw logic and the
 * error display.
 */
package com.telvovia.voipclient.common.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telvovia.voipclient.common.conference.Attendee;
import com.telvovia.voipclient.common.conference.Attendees;
import com.telvovia.voipclient.common.conference.Conference;
import com.telvovia.voipclient.common.conference.Groups;
import com.telvovia.voipclient.common.conference.RtMessages;
import com.telvovia.voipclient.common.config.AbsOTAConfiguration;
import com.telvovia.voipclient.common.config.AbsOTAConfigurationFactory;
import com.telvovia.voipclient.common.config.GatewayUrl;
import com.telvovia.voipclient.common.media.AudioRouter;
import com.telvovia.voipclient.common.notification.Notifications;
import com.telvovia.voipclient.common.service.AbsVoipServiceConnector;
import com.telvovia.voipclient.common.service.ActiveSpeakers;
import com.telvovia.voipclient.common.service.CallData;
import com.telvovia.voipclient.common.service.CallParams;
import com.telvovia.voipclient.common.service.CallState;
import com.telvovia.voipclient.common.service.IVoipClientService;
import com.telvovia.voipclient.common.service.VoipServiceConnector;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.tasks.LoadVoipCallConfigurationTask;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.utils.MemoryLeaksManager;

import java.lang.ref.WeakReference;

public abstract class AbsCallActivity extends BaseActivity implements AbsVoipServiceConnector.Listener {

    /**
     * Bit masks passed to updateControls so a subclass redraws only what changed; ALL is -1, so
     * every bit is set and any mask test against it succeeds.
     */
    protected static final int UPDATE_UI_TYPE_ALL = -1;
    protected static final int UPDATE_UI_TYPE_CALL_STATE = 0x0001;
    protected static final int UPDATE_UI_TYPE_CALL_PARAMS = 0x0002;
    protected static final int UPDATE_UI_TYPE_CALL_DURATION = 0x0004;
    protected static final int UPDATE_UI_TYPE_PROXIMITY = 0x0008;

    /**
     * Bits recording which pieces of service state have arrived since the last reset; they are
     * combined in mTrackingFlag.
     */
    private static final int TRACKING_FLAG_VOIP_READY = 0x0001;
    private static final int TRACKING_FLAG_CALL_STATE_VALID = 0x0002;
    private static final int TRACKING_FLAG_CALL_PARAMS_VALID = 0x0004;
    private static final int TRACKING_FLAG_AUDIO_ROUTE_VALID = 0x0008;
    /**
     * All four tracking bits together (0x000F); isInitialized requires mTrackingFlag to equal
     * exactly this value.
     */
    private static final int TRACKING_FLAG_TRACKING = TRACKING_FLAG_VOIP_READY | TRACKING_FLAG_CALL_STATE_VALID | TRACKING_FLAG_CALL_PARAMS_VALID | TRACKING_FLAG_AUDIO_ROUTE_VALID;

    /**
     * Dispatches service messages on the thread whose looper was current at construction; onCreate
     * builds it on the UI thread, so every callback below runs there.
     */
    private static class HanderImpl extends Handler {

        /**
         * Holds the activity weakly so queued messages cannot keep a destroyed activity in memory.
         */
        WeakReference<AbsCallActivity> mActivityRef = null;

        public HanderImpl(AbsCallActivity activity) {
            super();
            mActivityRef = new WeakReference<AbsCallActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AbsCallActivity activity = (mActivityRef != null) ? mActivityRef.get() : null;
            // Messages are dropped once the activity is collected or finishing, so subclasses
            // never update views that are being torn down.
            if ((activity != null) && (!activity.isFinishing())) {
                // Message codes posted by the voip service connector
                switch (msg.what) {
                    case AbsVoipServiceConnector.MSG_TYPE_CALL_STATE_CHANGED:
                        activity.onCallStateChanged((CallState)msg.obj);
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_VOIP_MESSAGE:
                        {
                            // The payload is a transport string; a null or empty decode result is
                            // ignored rather than passed on.
                            RtMessages.AbsIncomingRtMessage[] rtMessages = RtMessages.Factory.decode((String)msg.obj);
                            if ((rtMessages != null) && (rtMessages.length>0)) {
                                activity.onRtMessage(rtMessages);
                            }
                        }
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_AUDIO_ROUTE:
                        activity.onAudioRouteChanged(msg.arg1, msg.arg2);
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_ERROR:
                        activity.showError(msg.arg1);
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_VOIP_ERROR:
                        activity.showVoipError(msg.arg1);
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_VOIP_ENGINE_READINESS:
                        // arg1 carries the readiness as an int, and any non-zero value means the
                        // engine is started.
                        activity.onVoipEngineReadinessChanged(msg.arg1 != 0);
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_CALL_PARAMS:
                        activity.onCallParamsChanged((CallParams)msg.obj);
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_CALL_DURATION:
                        activity.onCallDurationChanged(msg.arg1);
                        break;

                    // Conference events are forwarded only when the subclass returns a handler;
                    // with a null handler they are silently discarded.
                    case AbsVoipServiceConnector.MSG_TYPE_CONFERENCE_CREATED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onConferenceCreated((Conference)msg.obj);
                        }
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_CONFERENCE_UPDATED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onConferenceUpdated((Conference)msg.obj);
                        }
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_ATTENDEES_UPDATE_STARTED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onAttendeesUpdateStarted();
                        }
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_ATTENDEES_UPDATE:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onAttendeesUpdate((Attendees)msg.obj);
                        }
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_ATTENDEES_UPDATE_FINISHED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onAttendeesUpdateFinished();
                        }
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_ATTENDEE_ADDED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onAttendeeAdded((Attendee)msg.obj);
                        }
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_ATTENDEE_UPDATED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onAttendeeUpdated((Attendee)msg.obj);
                        }
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_ATTENDEE_REMOVED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onAttendeeRemoved((Attendee)msg.obj);
                        }
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_GROUPS_UPDATED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onGroupsUpdated((Groups)msg.obj);
                        }
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_SERVER_TIME_SHIFT_CHANGED:
                        if (activity.getConferenceEventsHandler() != null) {
                            // The payload is a boxed Long, which is unboxed for the handler's long
                            // parameter.
                            activity.getConferenceEventsHandler().onServerTimeShiftChanged((Long)msg.obj);
                        }
                        break;
                    case AbsVoipServiceConnector.MSG_TYPE_ACTIVE_SPEAKERS_UPDATE:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onActiveSpeakersUpdate((ActiveSpeakers) msg.obj);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Created in onCreate and destroyed in onDestroy; every service call goes through its
     * getVoipClientService(), which may return null while unbound.
     */
    private VoipServiceConnector mVoipServiceConnector = null;
    private BroadcastReceiver mNotificationReceiver = null;
    /**
     * OR of the TRACKING_FLAG bits received so far; change it only through setTrackingFlag or
     * addTrackingFlag so that onInitialized fires.
     */
    private int mTrackingFlag = 0;
    private SensorManager mSensorManager = null;
    private Sensor mProximitySensor = null;
    private LoadVoipCallConfigurationTask mLoadVoipCallConfigurationTask = null;
    /**
     * Final, and updated in place through assign, so the reference returned by getCallState stays
     * valid for the activity's whole lifetime.
     */
    private final CallState mCallState = new CallState();
    private CallParams mCallParams = null;
    private int mCallDuration = 0;
    private boolean mProximityDetected = false;
    /**
     * Holds ROUTE_SPEAKER until the first audio-route message replaces it.
     */
    private int mCurrentAudioRoute = AudioRouter.ROUTE_SPEAKER;
    /**
     * Route set reported with the current route; stays 0 until the service sends it.
     */
    private int mAvailableAudioRoutes = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the activity with the app's memory-leak monitor as soon as it exists.
        MemoryLeaksManager.getInstance().monitorObject(this);

        //Adjust volume
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Must come before initUi so the subclass can look up views from this layout.
        setContentView(this.getLayoutResId());
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // May be null on devices without a proximity sensor; onResume checks for this before
        // registering.
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        initUi(savedInstanceState);
        // The connector is built after initUi, so service callbacks that redraw controls cannot
        // arrive before the views exist.
        mVoipServiceConnector = new VoipServiceConnector(this, this, new HanderImpl(this));
        // First redraw runs with nothing tracked, so the getters still return 0 or null at this
        // point.
        this.updateControls(UPDATE_UI_TYPE_ALL);
    }

    @Override
    protected void onDestroy() {
        // The players can be stopped only while the engine is marked ready, because each stop
        // method checks isVoipEngineStarted. The connector is destroyed last, after the commands
        // that still need the service.
        super.onDestroy();
        this.stopRingtonePlayer();
        this.stopMediaPlayer();
        this.stopLoadVoipCallConfigurationTask();
        mVoipServiceConnector.destroy();
    }

    /**
     * May return null when the screen has no conference UI; HanderImpl then drops the conference
     * messages.
     */
    protected abstract ConferenceEventsHandler getConferenceEventsHandler();

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the receiver registered in onResume, and the sensor listener is removed so the
        // proximity sensor is not polled in the background.
        Notifications.unregisterDummyNotificationReceiver(this, mNotificationReceiver);
        mNotificationReceiver = null;
        mSensorManager.unregisterListener(mSensorEventListener);

        // Asks the service to refresh its notifications as the screen leaves the foreground;
        // onResume cancels them all again.
        this.updateNotifications(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNotificationReceiver = Notifications.registerDummyNotificationReceiver(this);
        Notifications.cancelAllNotifications(this);

        // Registration is skipped on devices without a proximity sensor, so mProximityDetected
        // then stays false.
        if (mProximitySensor != null) {
            mSensorManager.registerListener(mSensorEventListener, mProximitySensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Turns proximity readings into a boolean and triggers a PROXIMITY redraw only when that
     * boolean flips. For example, readings of 5.0, 0.0 and 0.0 cause one redraw, on the 0.0 after
     * the 5.0.
     */
    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            boolean detected = false;
            if ((event.values != null) && (event.values.length > 0)) {
                detected = (event.values[0] < 0.5f); //A distance below 0.5 counts as near
                // Repeated readings on the same side of the threshold are ignored, so the UI is
                // not redrawn for every sensor event.
                if (mProximityDetected != detected) {
                    mProximityDetected = detected;
                    updateControls(UPDATE_UI_TYPE_PROXIMITY);
                }
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    protected boolean isProximityDetected() {
        return mProximityDetected;
    }

    protected abstract int getLayoutResId();

    protected abstract void initUi(Bundle savedInstanceState);

    /**
     * True only when all four bits are set; a partial set such as 0x0007 (params, state and
     * readiness but no audio route) still counts as not initialized.
     */
    protected boolean isInitialized() {
        return mTrackingFlag == TRACKING_FLAG_TRACKING;
    }

    protected int getCallDuration() {
        // Hides any stale duration until the full state is known, returning 0 instead.
        return isInitialized() ? mCallDuration : 0;
    }

    protected CallParams getCallParams() {
        // Returns null before initialization even if params have already arrived, so callers must
        // handle null.
        return isInitialized() ? mCallParams : null;
    }

    protected CallState getCallState() {
        // Not gated by isInitialized: before the first state message it returns the
        // default-constructed CallState.
        return mCallState;
    }

    protected int getCurrentAudioRoute() {
        return mCurrentAudioRoute;
    }

    protected int getAvailableAudioRoutes() {
        return mAvailableAudioRoutes;
    }

    /**
     * Fires onInitialized only on the transition from incomplete to complete. Setting the same
     * full mask again does not repeat the call, and a reset to 0 followed by a refill fires it
     * once more.
     */
    private void setTrackingFlag(int trackingFlag) {
        boolean wasInitialized = this.isInitialized();
        mTrackingFlag = trackingFlag;
        if ((!wasInitialized) && (this.isInitialized())) {
            this.onInitialized();
        }
    }

    /**
     * Adding bits one at a time reaches completion on the last one. For example, 0x0007 | 0x0008 =
     * 0x000F equals TRACKING_FLAG_TRACKING, so onInitialized is called then.
     */
    private void addTrackingFlag(int trackingFlag) {
        setTrackingFlag(mTrackingFlag | trackingFlag);
    }

    protected abstract void onInitialized();

    protected abstract void updateControls(int updateType);

    @Override
    public void onConnetedToService(IVoipClientService service) {
        // The service is re-read from the connector rather than taken from the parameter, and only
        // readiness is requested here. The other requests happen in onVoipEngineReadinessChanged
        // once the engine reports ready.
        if (mVoipServiceConnector.getVoipClientService() != null) {
            try {
                mVoipServiceConnector.getVoipClientService().requestReadiness();
            } catch (Exception e) {
                Log.e("AbsCallActivity::onConnetedToService: Failed to request call state", e);
            }
        }
    }

    @Override
    public void onDisconnetedFromService() {
        // Losing the service clears every bit, so all getters fall back to 0 or null and every
        // service command becomes a no-op until readiness arrives again.
        setTrackingFlag(0);
        this.updateControls(UPDATE_UI_TYPE_ALL);
    }

    protected abstract void showError(int errorCode);

    protected abstract void showVoipError(int errorCode);

    /**
     * All service commands below follow the same pattern: they do nothing unless the engine is
     * ready and the service is bound, and they log and swallow any exception, so callers get no
     * failure signal.
     */
    protected void startCall(String sipUrl, String baseUrl, boolean withAudio, String callingName, String callingNumber, CallData callData) {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    Log.d("AbsCallActivity::startCall: " + sipUrl + ", base URL: " + baseUrl);
                    mVoipServiceConnector.getVoipClientService().startCall(sipUrl, baseUrl, withAudio, callingName, callingNumber, callData);
                    // Applies an immediate local state change to a copy of the current state and
                    // feeds it through onCallStateChanged, so the UI updates before the service
                    // confirms. The service's later state message overwrites it.
                    CallState callState = mCallState.getTransientCopy();
                    // Sets a fixed call-state code on the copy; this code replaces the whole
                    // call-state value, not one bit of it.
                    callState.setCallState(1610612737);
                    this.onCallStateChanged(callState);
                } catch (Exception e) {
                    Log.e("AbsCallActivity::startCall: Failed to start call: " + sipUrl, e);
                }
            }
        }
    }

    protected void endCall() {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().endCall();
                    CallState callState = mCallState.getTransientCopy();
                    // Same optimistic local update as in startCall, but with a different fixed
                    // call-state code after asking the service to end the call.
                    callState.setCallState(1207959554);
                    this.onCallStateChanged(callState);
                } catch (Exception e) {
                    Log.e("AbsCallActivity::endCall: Failed to end call", e);
                }
            }
        }
    }

    protected void holdCall(boolean value) {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().holdCall(value);
                    CallState callState = mCallState.getTransientCopy();
                    // Marks hold as pending rather than on or off; the final state comes in the
                    // service's next call-state message.
                    callState.setHoldState(value ? CallState.PENDING_ON : CallState.PENDING_OFF);
                    this.onCallStateChanged(callState);
                } catch (Exception e) {
                    Log.e("AbsCallActivity::holdCall: Failed to hold call: " + value, e);
                }
            }
        }
    }

    protected void muteCall(boolean value) {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().muteCall(value);
                    CallState callState = mCallState.getTransientCopy();
                    // Like hold, mute is shown as pending until the service reports the real
                    // state.
                    callState.setMuteState(value ? CallState.PENDING_ON : CallState.PENDING_OFF);
                    this.onCallStateChanged(callState);
                } catch (Exception e) {
                    Log.e("AbsCallActivity::muteCall: Failed to mute call: " + value, e);
                }
            }
        }
    }

    protected void sendDtmf(String dtmf) {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().sendDtmf(dtmf);
                } catch (Exception e) {
                    Log.e("AbsCallActivity::sendDtmf: Failed to send DTMF: " + dtmf, e);
                }
            }
        }
    }

    protected void sendRtMessage(RtMessages.AbsOutgoingRtMessage rtMessage) {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                // Converted outside the try block, so an exception from toTransportRTMessage is
                // not caught here.
                String message = rtMessage.toTransportRTMessage();
                try {
                    mVoipServiceConnector.getVoipClientService().sendMessage(message);
                } catch (Exception e) {
                    Log.e("AbsCallActivity::sendRtMessage: Failed to send DTMF: " + message, e);
                }
            }
        }
    }

    protected void addMedia(int media) {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().addMedia(media);
                } catch (Exception e) {
                    Log.e("AbsCallActivity::addMedia: Failed to add media: " + media, e);
                }
            }
        }
    }

    protected void removeMedia(int media) {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().removeMedia(media);
                } catch (Exception e) {
                    Log.e("AbsCallActivity::removeMedia: Failed to remove media: " + media, e);
                }
            }
        }
    }

    protected void updateNotifications(boolean fromUi) {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().updateNotifications(fromUi);
                } catch (Exception e) {
                    Log.e("AbsCallActivity::updateNotifications: Failed to update notifications", e);
                }
            }
        }
    }

    /**
     * Checks only the readiness bit, so commands can be sent before state, params and route have
     * arrived, while the getters still report uninitialized.
     */
    private boolean isVoipEngineStarted() {
        return (mTrackingFlag & TRACKING_FLAG_VOIP_READY) != 0;
    }

    protected void onCallStateChanged(CallState callState) {
        // Copies into the existing object instead of replacing it, keeping the getCallState
        // reference valid.
        mCallState.assign(callState);
        this.addTrackingFlag(TRACKING_FLAG_CALL_STATE_VALID);
        this.updateControls(UPDATE_UI_TYPE_CALL_STATE);
        // Whenever the state lacks the CALL_ESTABLISHED bit, the duration is reset to 0, which
        // causes a second redraw with the DURATION mask.
        if ((mCallState.getCallState() & CallState.CALL_ESTABLISHED) == 0) {
            //There is no call so reset duration
            onCallDurationChanged(0);
        }
    }

    protected void onRtMessage(RtMessages.AbsIncomingRtMessage[] rtMessages) {}

    protected void requestCallParams() {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().requestCallParams();
                } catch (Exception e) {
                    Log.e("AbsCallActivity::requestCallParams: Failed to request call params", e);
                }
            }
        }
    }

    protected void setCallParams(CallParams callParams) {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().setCallParams(callParams);
                } catch (Exception e) {
                    Log.e("AbsCallActivity::setCallParams: Failed to apply call params", e);
                }
            }
        }
    }

    protected void requestAudioRoute() {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().requestAudioRoute();
                } catch (Exception e) {
                    Log.e("AbsCallActivity::requestAudioRoute: Failed to request audio route", e);
                }
            }
        }
    }

    protected void toggleAudioRoute() {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().toggleAudioRoute();
                } catch (Exception e) {
                    Log.e("AbsCallActivity::toggleAudioRoute: Failed to toggle audio route", e);
                }
            }
        }
    }

    protected void setPrimaryAudioRoute(int route) {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().setPrimaryAudioRoute(route);
                } catch (Exception e) {
                    Log.e("AbsCallActivity::setPrimaryAudioRoute: Failed to set primary audio route", e);
                }
            }
        }
    }

    /**
     * Stored even before initialization, but getCallDuration hides it until all tracking bits are
     * set. No tracking bit is set for duration.
     */
    protected void onCallDurationChanged(int callDuration) {
        mCallDuration = callDuration;
        this.updateControls(UPDATE_UI_TYPE_CALL_DURATION);
    }

    protected void onAudioRouteChanged(int currentRoute, int availableRoutes) {
        mCurrentAudioRoute = currentRoute;
        mAvailableAudioRoutes = availableRoutes;
        // The audio-route reply supplies the last of the four bits that isInitialized needs.
        this.addTrackingFlag(TRACKING_FLAG_AUDIO_ROUTE_VALID);
        // Route changes are reported to subclasses under the CALL_PARAMS mask, not a separate
        // route mask.
        this.updateControls(UPDATE_UI_TYPE_CALL_PARAMS);
    }

    protected void onCallParamsChanged(CallParams callParams) {
        mCallParams = callParams;
        this.addTrackingFlag(TRACKING_FLAG_CALL_PARAMS_VALID);
        this.updateControls(UPDATE_UI_TYPE_CALL_PARAMS);
    }

    /**
     * On ready, adds the readiness bit and requests state, params, duration and route; those
     * replies set the remaining tracking bits. On not-ready, clears all bits.
     */
    protected void onVoipEngineReadinessChanged(boolean isVoipEngineStarted) {
        if (isVoipEngineStarted) {
            this.addTrackingFlag(TRACKING_FLAG_VOIP_READY);
        } else {
            // Clearing to 0 also makes the isVoipEngineStarted check below false, so no requests
            // are sent.
            setTrackingFlag(0);
        }
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().requestCallState();
                    mVoipServiceConnector.getVoipClientService().requestCallParams();
                    mVoipServiceConnector.getVoipClientService().requestCallDuration();
                    mVoipServiceConnector.getVoipClientService().requestAudioRoute();
                } catch (Exception e) {
                    Log.e("AbsCallActivity::onVoipEngineReadinessChanged: Failed to request service state", e);
                }
            }
        }
        // A full redraw happens in both cases, even when the requests above failed.
        this.updateControls(UPDATE_UI_TYPE_ALL);
    }

    protected void startLoadVoipCallConfigurationTask(AbsOTAConfigurationFactory otaFactory, String phoneNumber) {
        // Only one load task runs at a time; a call while one is pending is ignored.
        if (mLoadVoipCallConfigurationTask == null) {
            mLoadVoipCallConfigurationTask = new LoadVoipCallConfigurationTask(this, otaFactory, false, phoneNumber, mLoadVoipCallConfigurationTaskListener);
            mLoadVoipCallConfigurationTask.execute();
        }
    }

    protected void stopLoadVoipCallConfigurationTask() {
        if (mLoadVoipCallConfigurationTask != null) {
            // Clearing the field lets a new load start right away.
            mLoadVoipCallConfigurationTask.cancel();
            mLoadVoipCallConfigurationTask = null;
        }
    }

    private final AbsAsyncTask.Listener<Void, LoadVoipCallConfigurationTask.Result> mLoadVoipCallConfigurationTaskListener = new AbsAsyncTask.Listener<Void, LoadVoipCallConfigurationTask.Result>() {
        @Override
        public void onAsyncTaskFinished(AbsAsyncTask<Void, LoadVoipCallConfigurationTask.Result> task, LoadVoipCallConfigurationTask.Result result) {
            // Cleared before the hook is called, so the hook may start another load.
            mLoadVoipCallConfigurationTask = null;
            if (result != null) {
                onLoadVoipCallConfigurationTaskFinished(result.mConfiguration, result.mGatewayUrl, result.mSbcUrl);
            } else {
                // A null result is reported as three nulls, so overrides must handle null
                // configuration, gateway URL and SBC URL.
                onLoadVoipCallConfigurationTaskFinished(null, null, null);
            }
        }
    };

    /**
     * No-op by default; subclasses override it to use the loaded configuration.
     */
    protected void onLoadVoipCallConfigurationTaskFinished(AbsOTAConfiguration configuration, GatewayUrl gatewayUrl, String sbcUrl) {}

    protected void requestConferenceStatus() {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().requestConferenceStatus();
                } catch (Exception e) {
                    Log.e("AbsCallActivity::requestConferenceStatus: Failed to request call options", e);
                }
            }
        }
    }

    protected void startRingtonePlayer(int ringtoneType) {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().startRingtonePlayer(ringtoneType);
                } catch (Exception e) {
                    Log.e("AbsCallActivity::startRingtonePlayer: Failed to start ringtone player", e);
                }
            }
        }
    }

    /**
     * Called from onDestroy, where it has an effect only if the engine is still marked ready.
     */
    protected void stopRingtonePlayer() {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().stopRingtonePlayer();
                } catch (Exception e) {
                    Log.e("AbsCallActivity::stopRingtonePlayer: Failed to stop ringtone player", e);
                }
            }
        }
    }

    protected void startMediaPlayer(String url) {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().startMediaPlayer(url);
                } catch (Exception e) {
                    Log.e("AbsCallActivity::startMediaPlayer: Failed to start media player", e);
                }
            }
        }
    }

    protected void stopMediaPlayer() {
        if (isVoipEngineStarted()) {
            if (mVoipServiceConnector.getVoipClientService() != null) {
                try {
                    mVoipServiceConnector.getVoipClientService().stopMediaPlayer();
                } catch (Exception e) {
                    Log.e("AbsCallActivity::stopMediaPlayer: Failed to stop media player", e);
                }
            }
        }
    }

    /**
     * Receives conference events forwarded by HanderImpl on the UI thread; each method matches one
     * connector message type, and the payload is cast from the message object.
     */
    public interface ConferenceEventsHandler {
        void onConferenceCreated(Conference conference);
        void onConferenceUpdated(Conference conference);
        void onAttendeesUpdateStarted();
        void onAttendeesUpdate(Attendees attendees);
        void onAttendeesUpdateFinished();
        void onAttendeeAdded(Attendee attendee);
        void onAttendeeUpdated(Attendee attendee);
        void onAttendeeRemoved(Attendee attendee);
        void onGroupsUpdated(Groups groups);
        void onServerTimeShiftChanged(long value);
        void onActiveSpeakersUpdate(ActiveSpeakers activeSpeakers);
    }
}

/*
 * Connects an activity to the VoIP client service from onStart to onStop and turns the service's
 * messages into a single initialized callback. After connecting, it asks for engine readiness.
 * Once the engine is ready, it requests call state, media player state and audio route, and each
 * reply sets one bit in mInitializationFlags. When all three bits are set,
 * onVoipServiceInitialized runs once with the cached values. Stopping, disconnecting or losing
 * readiness clears the flags, so the sequence starts over. Messages arrive through a Handler that
 * holds only a weak reference and drops them once the activity is finishing.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.os.Message;

import com.telvovia.voipclient.common.media.MediaPlayerState;
import com.telvovia.voipclient.common.service.AbsVoipServiceConnector;
import com.telvovia.voipclient.common.service.CallState;
import com.telvovia.voipclient.common.service.IVoipClientService;
import com.telvovia.voipclient.common.service.VoipServiceConnector;
import com.telvovia.voipclient.common.tracker.Tracker;
import com.telvovia.voipclient.common.ui.BaseActivity;
import com.telvovia.voipclient.common.utils.Log;

import java.lang.ref.WeakReference;

public abstract class AbsVoipServiceActivity extends BaseActivity implements
        AbsVoipServiceConnector.Listener {

    // Initialization flags
    private static final int INITIALIZATION_FLAG_CALL_STATE = 1;
    private static final int INITIALIZATION_FLAG_MEDIA_PLAYER_STATE = 2;
    private static final int INITIALIZATION_FLAG_AUDIO_ROUTE = 4;

    //Handler
    private Handler mHandler = null;

    // Service connector
    private boolean mVoipServiceInitialized = false;
    private VoipServiceConnector mVoipServiceConnector = null;

    // Service state
    private final CallState mCallState = new CallState();
    private final MediaPlayerState mMediaPlayerState = new MediaPlayerState();
    private int mCurrentAudioRoute = 0;
    private int mAvailableAudioRoutes = 0;
    /**
     * Collects the flag bits. For example, call state (1) then media state (2) gives 3, and the
     * audio route (4) brings it to 7, the only value that triggers the initialized callback.
     */
    private int mInitializationFlags = 0;


    //**********************************************************************************************
    // Initialization
    //**********************************************************************************************

    public AbsVoipServiceActivity() {
        // Created in the constructor so the handler exists before onStart passes it to the
        // connector.
        mHandler = new Handler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued service messages and any pending delayed finish once the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Track activity
        Tracker.getInstance().trackActivityStart(this);

        // Connector
        mVoipServiceConnector = new VoipServiceConnector(this, this, mHandler);
        // Runs after a fresh connector is built. Because onStop destroys the connector, the
        // connect-and-initialize sequence repeats on every start.
        onVoipServiceCreated();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Track activity
        Tracker.getInstance().trackActivityStop(this);

        if (mVoipServiceConnector != null) {
            mVoipServiceConnector.destroy();
            mVoipServiceConnector = null;
        }

        // Resetting here makes the next start report initialization again instead of relying on
        // old state.
        mVoipServiceInitialized = false;
        mInitializationFlags = 0;
        onVoipServiceDestroyed();
    }

    //**********************************************************************************************
    // Service connector
    //**********************************************************************************************

    @Override
    public void onConnetedToService(IVoipClientService voipPhoneService) {

        // Ignores a connection callback that arrives after onStop has destroyed the connector, or
        // before a service interface is available.
        if (mVoipServiceConnector == null) {
            return;
        }

        if (mVoipServiceConnector.getVoipClientService() == null) {
            return;
        }

        try {
            mVoipServiceConnector.getVoipClientService().requestReadiness();
        } catch (Exception e) {
            Log.e("AbsVoipServiceActivity::onConnetedToService: Failed to request call state", e);
        }
    }

    @Override
    public void onDisconnetedFromService() {
        mVoipServiceInitialized = false;
        mInitializationFlags = 0;
        finish();
    }

    //**********************************************************************************************
    // Service events
    //**********************************************************************************************

    private void onVoipEngineReadinessChanged(final boolean ready) {

        // Cancels a finish scheduled by an earlier not-ready report, so readiness that returns
        // within one second keeps the activity open.
        mHandler.removeCallbacks(mFinishRunnabel);

        if (ready && mVoipServiceConnector != null && mVoipServiceConnector.getVoipClientService() != null) {
            try {
                mVoipServiceConnector.getVoipClientService().requestCallState();
                mVoipServiceConnector.getVoipClientService().requestMediaPlayerState();
                mVoipServiceConnector.getVoipClientService().requestAudioRoute();
            } catch (Exception e) {
                Log.e("AbsVoipServiceActivity::onVoipEngineReadinessChanged: Failed to request service state", e);
            }
        } else {
            mVoipServiceInitialized = false;
            mInitializationFlags = 0;
            // When not ready, or ready with no service, the flags reset and the activity finishes
            // after 1000 ms unless a ready report arrives first.
            mHandler.postDelayed(mFinishRunnabel, 1000);
        }
    }

    private void onCallStateChanged(final CallState callState) {
        // Later updates keep refreshing the cached state, but the initialized callback fires only
        // the first time all three parts are present.
        mCallState.assign(callState);
        mInitializationFlags |= INITIALIZATION_FLAG_CALL_STATE;
        checkVoipServiceInitialization();
    }

    private void onMediaPlayerStateChanged(final MediaPlayerState state) {
        mMediaPlayerState.assign(state);
        mInitializationFlags |= INITIALIZATION_FLAG_MEDIA_PLAYER_STATE;
        checkVoipServiceInitialization();
    }

    private void onAudioRouteChanged(final int currentAudioRoute, final int availableAudioRoutes) {
        mCurrentAudioRoute = currentAudioRoute;
        mAvailableAudioRoutes = availableAudioRoutes;
        mInitializationFlags |= INITIALIZATION_FLAG_AUDIO_ROUTE;
        checkVoipServiceInitialization();
    }

    private void checkVoipServiceInitialization() {
        // Returns early after the first report; only the resets in stop, disconnect or lost
        // readiness allow another one.
        if (mVoipServiceInitialized) {
            return;
        }

        if ((mInitializationFlags & INITIALIZATION_FLAG_CALL_STATE) != 0 &&
                (mInitializationFlags & INITIALIZATION_FLAG_MEDIA_PLAYER_STATE) != 0 &&
                (mInitializationFlags & INITIALIZATION_FLAG_AUDIO_ROUTE) != 0) {
            mVoipServiceInitialized = true;
            onVoipServiceInitialized(mCallState, mMediaPlayerState, mCurrentAudioRoute, mAvailableAudioRoutes);
        }
    }

    protected boolean isVoipServiceInitialized() {
        return mVoipServiceInitialized;
    }

    protected Handler getHandler() {
        return mHandler;
    }

    protected VoipServiceConnector getVoipServiceConnector() {
        return mVoipServiceConnector;
    }

    protected void onVoipServiceCreated() {
    }

    protected void onVoipServiceDestroyed() {
    }

    protected void onVoipServiceInitialized(final CallState callState,
                                            final MediaPlayerState mediaPlayerState,
                                            final int currentAudioRoute,
                                            final int availableAudioRoutes) {
    }

    /**
     * Dispatches on msg.what. Audio route messages carry the current and available routes in arg1
     * and arg2, and readiness treats any nonzero arg1 as ready. State messages carry their object
     * in obj, and unknown types are ignored.
     */
    protected void onVoipServiceMessage(Message msg) {
        switch (msg.what) {
            // Audio route changed
            case AbsVoipServiceConnector.MSG_TYPE_AUDIO_ROUTE:
                onAudioRouteChanged(msg.arg1, msg.arg2);
                break;

            // Voip engine readiness changed
            case AbsVoipServiceConnector.MSG_TYPE_VOIP_ENGINE_READINESS:
                onVoipEngineReadinessChanged(msg.arg1 != 0);
                break;

            // Call state changed
            case AbsVoipServiceConnector.MSG_TYPE_CALL_STATE_CHANGED:
                onCallStateChanged((CallState) msg.obj);
                break;

            // Media player state changed
            case AbsVoipServiceConnector.MSG_TYPE_MEDIA_PLAYER_STATE_UPDATE:
                onMediaPlayerStateChanged((MediaPlayerState) msg.obj);
                break;

            default:
                break;
        }
    }

    private final Runnable mFinishRunnabel = new Runnable() {
        @Override
        public void run() {
            AbsVoipServiceActivity.this.finish();
        }
    };

    /**
     * Static, with a weak reference, so queued messages do not keep a destroyed activity alive.
     */
    protected static class Handler extends android.os.Handler {

        // Ref
        private WeakReference<AbsVoipServiceActivity> mActivityRef = null;

        public Handler(AbsVoipServiceActivity activity) {
            mActivityRef = new WeakReference<AbsVoipServiceActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Ref
            AbsVoipServiceActivity activity = null;
            if (mActivityRef != null) {
                activity = mActivityRef.get();
            }

            // Messages for an activity that has been collected or is finishing are discarded.
            if (activity != null && !activity.isFinishing()) {
                activity.onVoipServiceMessage(msg);
            }
        }
    }
}

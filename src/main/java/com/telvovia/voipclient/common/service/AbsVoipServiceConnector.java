/*
 * Starts and binds to a VoIP client service and relays its call and conference callbacks to the
 * caller's Handler as Messages whose what field is one of the MSG_TYPE codes. The constructor
 * creates the connection and the two binder listener objects, then starts and binds the service
 * through the application context. On connection, both listeners are registered with the service
 * interface and the optional Listener is told. On disconnection, or when destroy runs, queued
 * messages of every type are removed from the Handler; destroy also unregisters the listeners and
 * unbinds. The callback objects reach the connector only through weak references, and each event
 * travels from a binder thread through sendMessage to the Handler's thread.
 */
package com.telvovia.voipclient.common.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvovia.voipclient.common.conference.Attendee;
import com.telvovia.voipclient.common.conference.Attendees;
import com.telvovia.voipclient.common.conference.Conference;
import com.telvovia.voipclient.common.conference.Groups;
import com.telvovia.voipclient.common.media.MediaPlayerState;
import com.telvovia.voipclient.common.utils.Log;

import java.lang.ref.WeakReference;

public abstract class AbsVoipServiceConnector {

    private static final Log.Logger LOGGER = new Log.Logger(AbsVoipServiceConnector.class);

    /**
     * Receives the connect and disconnect events, which ServiceConnection delivers on the main
     * thread.
     */
    public interface Listener {
        void onConnetedToService(IVoipClientService voipService);
        void onDisconnetedFromService();
    }

    /**
     * Message codes run without gaps from MSG_START_INDEX to MSG_END_INDEX; cancelPendingTasks
     * removes exactly this range, so a new code must stay inside it or extend MSG_END_INDEX.
     */
    public static final int MSG_START_INDEX = 1;
    public static final int MSG_TYPE_VOIP_ENGINE_READINESS = 1;
    public static final int MSG_TYPE_CALL_STATE_CHANGED = 2;
    public static final int MSG_TYPE_VOIP_MESSAGE = 3;
    public static final int MSG_TYPE_DTMF = 4;
    public static final int MSG_TYPE_ERROR = 5;
    public static final int MSG_TYPE_VOIP_ERROR = 6;
    public static final int MSG_TYPE_CALL_PARAMS = 7;
    public static final int MSG_TYPE_CALL_DURATION = 8;
    public static final int MSG_TYPE_AUDIO_ROUTE = 9;
    public static final int MSG_TYPE_CONFERENCE_CREATED = 10;
    public static final int MSG_TYPE_CONFERENCE_UPDATED = 11;
    public static final int MSG_TYPE_ATTENDEES_UPDATE_STARTED = 12;
    public static final int MSG_TYPE_ATTENDEES_UPDATE = 13;
    public static final int MSG_TYPE_ATTENDEES_UPDATE_FINISHED = 14;
    public static final int MSG_TYPE_ATTENDEE_ADDED = 15;
    public static final int MSG_TYPE_ATTENDEE_UPDATED = 16;
    public static final int MSG_TYPE_ATTENDEE_REMOVED = 17;
    public static final int MSG_TYPE_GROUPS_UPDATED = 18;
    public static final int MSG_TYPE_SERVER_TIME_SHIFT_CHANGED = 19;
    public static final int MSG_TYPE_ACTIVE_SPEAKERS_UPDATE = 20;
    public static final int MSG_TYPE_MEDIA_PLAYER_STATE_UPDATE = 21;
    /**
     * Equal to the highest code, so the removal loop covers 1 to 21.
     */
    public static final int MSG_END_INDEX = MSG_TYPE_MEDIA_PLAYER_STATE_UPDATE;

    /**
     * Supplied by the subclass and used for every relayed event; its Looper's thread is where the
     * messages are handled.
     */
    private final Handler mHandler;
    private final Context mContext;
    private final Listener mListener;
    /**
     * Null before the connection is made and after disconnection or destroy.
     */
    private IVoipClientService mInterface = null;
    private ServiceConnection mConnection = null;
    private IVoipClientEventListener mServiceListener = null;
    private IVoipClientConferenceEventListener mConferenceServiceListener = null;

    public AbsVoipServiceConnector(
        @NonNull final Context context,
        @NonNull final Intent serviceIntent,
        @Nullable final Listener listener,
        @NonNull final Handler handler
    ){
        super();

        mContext = context;
        mListener = listener;
        mHandler = handler;

        // Create service connection listener:
        mConnection = new ServiceConnectionImpl(this);

        // Service events listener:
        mServiceListener = new StatusChangedListenerImpl(this);

        // Conference events listener:
        mConferenceServiceListener = new ConferenceStatusChangedListenerImpl(this);

        // Starts the service as well as binding to it; BIND_AUTO_CREATE creates the service if it
        // is not running.
        startService(serviceIntent);
    }

    public void destroy() {
        // Removes messages still queued so the Handler does not process events after destroy.
        cancelPendingTasks();

        if (mInterface != null){

            // Unregister listeners:
            try {
                // Failures are logged and swallowed so that the remaining cleanup and the unbind
                // still run.
                mInterface.removeListener(mServiceListener);
            }catch(Exception e){
                LOGGER.e("Failed to remove listener", e);
            }

            try {
                mInterface.removeConferenceListener(mConferenceServiceListener);
            }catch(Exception e){
                LOGGER.e("Failed to remove listener from VoipClientService", e);
            }

            mInterface = null;
        }

        // Disconnect from the service:
        try {
            // Unbinds through the application context, the same context used to bind. Errors are
            // logged instead of thrown, for example when the connection is no longer bound.
            mContext.getApplicationContext().unbindService(mConnection);
        }catch(Exception e){
            LOGGER.e("Failed to unbind VoipClientService", e);
        }
    }

    /**
     * Returns null until the service has connected, and again after disconnection or destroy.
     */
    public IVoipClientService getVoipClientService(){
        return mInterface;
    }

    private void startService(@NonNull final Intent serviceIntent) {
        // Start the service:
        mContext.getApplicationContext().startService(serviceIntent);

        // Bind to service:
        mContext.getApplicationContext().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /** Invoked after connection to the VoipClient service. */
    private void onConnetedToService(final IVoipClientService voipPhoneService){
        // Store service interface:
        mInterface = voipPhoneService;

        // Setup service listeners:
        if(mInterface != null) {
            // Each add is guarded on its own, so a failure to add one listener does not stop the
            // other from being added.
            try {
                mInterface.addListener(mServiceListener);
            }catch(Exception e){
                LOGGER.e("Failed to add listener", e);
            }

            try {
                mInterface.addConferenceListener(mConferenceServiceListener);
            }catch(Exception e){
                LOGGER.e("Failed to add listener", e);
            }
        }

        if (mListener != null) {
            // The Listener is told even when the interface is null.
            mListener.onConnetedToService(voipPhoneService);
        }
    }

    /** Invoked after VoipClient service disconnection. */
    private void onDisconnetedFromService(){

        // Just in case...
        mInterface = null;

        // Events queued before the disconnect are dropped so stale state does not reach the
        // Handler.
        cancelPendingTasks();

        if (mListener != null) {
            mListener.onDisconnetedFromService();
        }
    }

    private void cancelPendingTasks(){
        // Removes each message code in turn, from 1 to 21.
        for(int type = MSG_START_INDEX; type <= MSG_END_INDEX; ++type) {
            mHandler.removeMessages(type);
        }
    }

    /**
     * Binder callback object. Its methods run on binder threads and only post messages. It holds
     * the connector through a WeakReference, so it does not keep the connector alive; once the
     * connector is collected, events are dropped.
     */
    private static class StatusChangedListenerImpl extends IVoipClientEventListener.Stub {

        private WeakReference<AbsVoipServiceConnector> mConnector = null;

        public StatusChangedListenerImpl(AbsVoipServiceConnector connector) {
            super();
            mConnector = new WeakReference<>(connector);
        }

        private void sendMessage(final int what, final Object obj, final int arg1, final int arg2){
            final AbsVoipServiceConnector connector = (mConnector != null ? mConnector.get() : null);
            if (connector != null){
                // obtainMessage takes what, arg1, arg2 and obj, in that order, so each callback
                // packs its values into those fields.
                final Message m = connector.mHandler.obtainMessage(what, arg1, arg2, obj);
                connector.mHandler.sendMessage(m);
            }
        }

        @Override
        public void onVoipEngineStarted() throws RemoteException {
            // arg1 carries readiness: 1 when the engine starts, 0 when it stops.
            sendMessage(MSG_TYPE_VOIP_ENGINE_READINESS, null, 1, 0);
        }

        @Override
        public void onVoipEngineStopped() throws RemoteException {
            sendMessage(MSG_TYPE_VOIP_ENGINE_READINESS, null, 0, 0);
        }

        @Override
        public void onCallStateChanged(CallState state) throws RemoteException {
            sendMessage(MSG_TYPE_CALL_STATE_CHANGED, state, 0, 0);
        }

        @Override
        public void onCallMessage(String body) throws RemoteException {
            sendMessage(MSG_TYPE_VOIP_MESSAGE, body, 0, 0);
        }

        @Override
        public void onDTMFSent() throws RemoteException {
            sendMessage(MSG_TYPE_DTMF, null, 0, 0);
        }

        @Override
        public void onError(int code) throws RemoteException {
            // The error code travels in arg1; obj is null.
            sendMessage(MSG_TYPE_ERROR, null, code, 0);
        }

        @Override
        public void onVoipError(int code) throws RemoteException {
            sendMessage(MSG_TYPE_VOIP_ERROR, null, code, 0);
        }

        @Override
        public void onCallDuration(int duration) throws RemoteException {
            // The duration value is passed in arg1.
            sendMessage(MSG_TYPE_CALL_DURATION, null, duration, 0);
        }

        @Override
        public void onCallParams(CallParams callParams) throws RemoteException {
            sendMessage(MSG_TYPE_CALL_PARAMS, callParams, 0, 0);
        }

        @Override
        public void onAudioRouteChanged(int currentRoute, int availableRoutes) throws RemoteException {
            // The current route goes in arg1 and the available routes in arg2.
            sendMessage(MSG_TYPE_AUDIO_ROUTE, null, currentRoute, availableRoutes);
        }

        @Override
        public void onMediaPlayerStateChanged(MediaPlayerState state) throws RemoteException {
            sendMessage(MSG_TYPE_MEDIA_PLAYER_STATE_UPDATE, state, 0, 0);
        }
    };

    /**
     * Same relay scheme as the call listener, used for conference events.
     */
    private static class ConferenceStatusChangedListenerImpl extends IVoipClientConferenceEventListener.Stub {

        private WeakReference<AbsVoipServiceConnector> mConnector = null;

        public ConferenceStatusChangedListenerImpl(AbsVoipServiceConnector connector) {
            super();
            mConnector = new WeakReference<>(connector);
        }

        private void sendMessage(final int what, final Object obj, final int arg1, final int arg2){
            final AbsVoipServiceConnector connector = (mConnector != null ? mConnector.get() : null);
            if (connector != null){
                final Message m = connector.mHandler.obtainMessage(what, arg1, arg2, obj);
                connector.mHandler.sendMessage(m);
            }
        }

        @Override
        public void onConferenceCreated(Conference conference) throws RemoteException {
            sendMessage(MSG_TYPE_CONFERENCE_CREATED, conference, 0, 0);
        }

        @Override
        public void onConferenceUpdated(Conference conference) throws RemoteException {
            sendMessage(MSG_TYPE_CONFERENCE_UPDATED, conference, 0, 0);
        }

        @Override
        public void onAttendeesUpdateStarted() throws RemoteException {
            sendMessage(MSG_TYPE_ATTENDEES_UPDATE_STARTED, null, 0, 0);
        }

        @Override
        public void onAttendeesUpdate(Attendees atts) throws RemoteException {
            sendMessage(MSG_TYPE_ATTENDEES_UPDATE, atts, 0, 0);
        }

        @Override
        public void onAttendeesUpdateFinished() throws RemoteException {
            sendMessage(MSG_TYPE_ATTENDEES_UPDATE_FINISHED, null, 0, 0);
        }

        @Override
        public void onAttendeeAdded(Attendee att) throws RemoteException {
            sendMessage(MSG_TYPE_ATTENDEE_ADDED, att, 0, 0);
        }

        @Override
        public void onAttendeeUpdated(Attendee att) throws RemoteException {
            sendMessage(MSG_TYPE_ATTENDEE_UPDATED, att, 0, 0);
        }

        @Override
        public void onAttendeeRemoved(Attendee att) throws RemoteException {
            sendMessage(MSG_TYPE_ATTENDEE_REMOVED, att, 0, 0);
        }

        @Override
        public void onGroupsUpdated(final Groups groups) throws RemoteException {
            sendMessage(MSG_TYPE_GROUPS_UPDATED, groups, 0, 0);
        }

        @Override
        public void onServerTimeShiftChanged(final long timeShift) throws RemoteException {
            // The long is autoboxed to a Long and carried in obj, because arg1 and arg2 are ints.
            sendMessage(MSG_TYPE_SERVER_TIME_SHIFT_CHANGED, timeShift, 0, 0);
        }

        @Override
        public void onActiveSpeakersUpdate(final ActiveSpeakers activeSpeakers) throws RemoteException {
            sendMessage(MSG_TYPE_ACTIVE_SPEAKERS_UPDATE, activeSpeakers, 0 ,0);
        }
    };

    /**
     * Forwards the bind result to the connector if it is still reachable.
     */
    private static class ServiceConnectionImpl implements ServiceConnection {

        private WeakReference<AbsVoipServiceConnector> mConnector = null;

        public ServiceConnectionImpl(AbsVoipServiceConnector connector) {
            super();
            mConnector = new WeakReference<>(connector);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final AbsVoipServiceConnector connector = (mConnector != null ? mConnector.get() : null);
            if (connector != null){
                // asInterface wraps the binder in the typed IVoipClientService interface used by
                // the connector.
                connector.onConnetedToService(IVoipClientService.Stub.asInterface(service));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            final AbsVoipServiceConnector connector = (mConnector != null ? mConnector.get() : null);
            if (connector != null){
                connector.onDisconnetedFromService();
            }
        }
    };
}

/*
 * Keeps a client-side model of a conference (conference data, attendees, groups) in a
 * VoipServiceConferenceState and updates it from real-time messages and active-speaker reports.
 * handleRtMessage decodes a string into messages and applies each one in order, changing the state
 * first and then firing the matching listener callback. A conference notification replaces the
 * conference data, records the clock offset, and empties attendees and groups. Attendee messages
 * find their target by session id and log an error when it is unknown. Lock, recording and QA
 * flags are applied only while the conference is valid.
 */
package com.telvovia.voipclient.common.service;

import android.os.SystemClock;

import com.telvovia.voipclient.common.conference.Attendee;
import com.telvovia.voipclient.common.conference.Conference;
import com.telvovia.voipclient.common.conference.Group;
import com.telvovia.voipclient.common.conference.RtMessages;
import com.telvovia.voipclient.common.utils.Listeners;
import com.telvovia.voipclient.common.utils.Log;

import java.lang.ref.WeakReference;

public class VoipServiceConference {

    private static final Log.Logger LOGGER = new Log.Logger(VoipServiceConference.class);

    /**
     * Callbacks run synchronously inside handleRtMessage, handleActiveSpeakers or resetState,
     * after the state has been changed, so a listener reading the state sees the new values.
     */
    public static interface Listener {
        public void onConferenceCreated(Conference conference);
        public void onConferenceUpdated(Conference conference);
        public void onAttendeeAdded(Attendee attendee);
        public void onAttendeeRemoved(Attendee attendee);
        public void onAttendeeUpdated(Attendee attendee);
        public void onActiveSpeakersUpdated(ActiveSpeakers activeSpeakers);
        public void onGroupUpdated(Group group);
    }

    /**
     * Listeners are held weakly: a listener that nothing else references can be collected and then
     * silently stops receiving calls.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
    private final VoipServiceConferenceState mState;
    /* Phone seconds since boot less server seconds, taken when the server's time arrives */
    private long mServerTimeShift = 0;

    public VoipServiceConference(VoipServiceConferenceState state) {
        // A null state starts from empty conference, attendees and groups; passing a restored
        // state resumes from it.
        mState = (state != null ? state : new VoipServiceConferenceState());
    }

    public VoipServiceConference() {
        this(null);
    }

    public void addListener(Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    private void notifyConferenceCreated() {
        // Each notify method walks the weak list and skips references that have already been
        // cleared; listeners receive the live objects from the state, not copies.
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onConferenceCreated(mState.mConference);
            }
        }
    }

    private void notifyConferenceUpdated() {
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onConferenceUpdated(mState.mConference);
            }
        }
    }

    private void notifyAttendeeAdded(Attendee attendee) {
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onAttendeeAdded(attendee);
            }
        }
    }

    private void notifyAttendeeRemoved(Attendee attendee) {
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onAttendeeRemoved(attendee);
            }
        }
    }

    private void notifyAttendeeUpdated(Attendee attendee) {
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onAttendeeUpdated(attendee);
            }
        }
    }

    private void notifyAttendeeActiveSpeakerUpdated(ActiveSpeakers activeSpeakers) {
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onActiveSpeakersUpdated(activeSpeakers);
            }
        }
    }

    private void notifyGroupUpdated(Group group) {
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onGroupUpdated(group);
            }
        }
    }

    /**
     * Seconds; for example, an elapsedRealtime of 500000 ms (500 s) when server time 120 arrives
     * gives 380, so the current server time is about elapsedRealtime / 1000 - 380.
     */
    public long getServerTimeShift() {
        return mServerTimeShift;
    }

    public VoipServiceConferenceState getState() {
        return mState;
    }

    /**
     * Clears the state in place and reports it as an update, not as a creation.
     */
    public void resetState() {
        mState.reset();
        notifyConferenceUpdated();
    }

    public void handleRtMessage(String rtMessage) {
        final RtMessages.AbsRtMessage[] msgs = RtMessages.Factory.decode(rtMessage);
        // A null decode result applies nothing; messages of types not handled below are ignored
        // without logging.
        if (msgs != null) {
            for (final RtMessages.AbsRtMessage msg : msgs) {
                if (msg instanceof RtMessages.NotifyConferenceRtMessage) {
                    // Attendees and groups are emptied after the new conference data is set and
                    // before listeners are told, so onConferenceCreated sees a conference with no
                    // attendees or groups yet.
                    mState.mConference.setConferenceData(((RtMessages.NotifyConferenceRtMessage) msg).mConferenceData);
                    // Integer division truncates the elapsed time to whole seconds before the
                    // server time is subtracted.
                    mServerTimeShift = SystemClock.elapsedRealtime() / 1000 - ((RtMessages.NotifyConferenceRtMessage) msg).mServerTime;
                    mState.mAttendees.reset();
                    mState.mGroups.reset();
                    notifyConferenceCreated();

                } else if (msg instanceof RtMessages.NotifyJoinRtMessage) {
                    final RtMessages.NotifyJoinRtMessage joinMsg = (RtMessages.NotifyJoinRtMessage) msg;
                    final Attendee attendee = new Attendee(joinMsg);
                    // Service attendees are never stored and never announced.
                    if (!attendee.isServiceAttendee()) {
                        mState.mAttendees.updateAttendee(attendee);
                        notifyAttendeeAdded(attendee);
                    }

                } else if (msg instanceof RtMessages.NotifyDropRtMessage) {
                    final RtMessages.NotifyDropRtMessage dropMsg = (RtMessages.NotifyDropRtMessage) msg;
                    final Attendee attendee = mState.mAttendees.removeAttendee(dropMsg.mSessionId);
                    // A drop for an unknown session is ignored without logging, unlike the other
                    // per-attendee messages.
                    if (attendee != null) {
                        notifyAttendeeRemoved(attendee);
                    }

                } else if (msg instanceof RtMessages.NotifyHoldRtMessage) {
                    final RtMessages.NotifyHoldRtMessage holdMsg = (RtMessages.NotifyHoldRtMessage) msg;
                    final Attendee attendee = mState.mAttendees.findAttendee(holdMsg.mSessionId);
                    if (attendee != null) {
                        // The attendee found in the state is changed in place, so everyone holding
                        // that Attendee sees the new hold flags.
                        attendee.getAttendeeData().mHoldActual = holdMsg.mHoldActual;
                        attendee.getAttendeeData().mHoldModerator = holdMsg.mHoldModerator;
                        attendee.getAttendeeData().mHoldSelf = holdMsg.mHoldSelf;
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + holdMsg.mSessionId + ", " + msg.getClass());
                    }

                } else if (msg instanceof RtMessages.NotifyMuteRtMessage) {
                    final RtMessages.NotifyMuteRtMessage muteMsg = (RtMessages.NotifyMuteRtMessage) msg;
                    final Attendee attendee = mState.mAttendees.findAttendee(muteMsg.mSessionId);
                    if (attendee != null) {
                        attendee.getAttendeeData().mMuteTypeSelf = muteMsg.mMuteTypeSelf;
                        attendee.getAttendeeData().mMuteTypeModerator = muteMsg.mMuteTypeModerator;
                        attendee.getAttendeeData().mMuteTypeQa = muteMsg.mMuteTypeQa;
                        attendee.getAttendeeData().mMuteActual = muteMsg.mMuteActual;
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + muteMsg.mSessionId + ", " + msg.getClass());
                    }

                } else if (msg instanceof RtMessages.NotifyLockRtMessage) {
                    final RtMessages.NotifyLockRtMessage notifyMsg = (RtMessages.NotifyLockRtMessage) msg;
                    // A lock notice that arrives before a valid conference is logged and dropped;
                    // recording and QA notices follow the same rule.
                    if (mState.mConference.isValid()) {
                        mState.mConference.getConferenceData().mIsLockActive = notifyMsg.mIsLockActive;
                        notifyConferenceUpdated();
                    } else {
                        LOGGER.e("Unexpected notify lock");
                    }

                } else if (msg instanceof RtMessages.NotifyRecordingRtMessage) {
                    final RtMessages.NotifyRecordingRtMessage notifyMsg = (RtMessages.NotifyRecordingRtMessage) msg;
                    if (mState.mConference.isValid()) {
                        mState.mConference.getConferenceData().mIsRecordingActive = notifyMsg.mIsRecordingActive;
                        notifyConferenceUpdated();
                    } else {
                        LOGGER.e("Unexpected notify recording");
                    }

                } else if (msg instanceof RtMessages.NotifySetCustomNameRtMessage) {
                    final RtMessages.NotifySetCustomNameRtMessage notifyMsg = (RtMessages.NotifySetCustomNameRtMessage) msg;
                    final Attendee attendee = mState.mAttendees.findAttendee(notifyMsg.mSessionId);
                    if (attendee != null) {
                        attendee.getAttendeeData().setCustomName(notifyMsg.mCustomName);
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + notifyMsg.mSessionId + ", " + msg.getClass());
                    }

                } else if (msg instanceof RtMessages.NotifySetRoleRtMessage) {
                    final RtMessages.NotifySetRoleRtMessage notifyMsg = (RtMessages.NotifySetRoleRtMessage) msg;
                    final Attendee attendee = mState.mAttendees.findAttendee(notifyMsg.mSessionId);
                    if (attendee != null) {
                        attendee.getAttendeeData().mRoleType = notifyMsg.mRoleType;
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + notifyMsg.mSessionId + ", " + msg.getClass());
                    }

                } else if (msg instanceof RtMessages.NotifySetGainRtMessage) {
                    final RtMessages.NotifySetGainRtMessage notifyMsg = (RtMessages.NotifySetGainRtMessage) msg;
                    final Attendee attendee = mState.mAttendees.findAttendee(notifyMsg.mSessionId);
                    if (attendee != null) {
                        attendee.getAttendeeData().mGainRx = notifyMsg.mGainRx;
                        attendee.getAttendeeData().mGainTx = notifyMsg.mGainTx;
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + notifyMsg.mSessionId + ", " + msg.getClass());
                    }

                } else if (msg instanceof RtMessages.NotifySetMediaRtMessage) {
                    final RtMessages.NotifySetMediaRtMessage notifyMsg = (RtMessages.NotifySetMediaRtMessage) msg;
                    final Attendee attendee = mState.mAttendees.findAttendee(notifyMsg.mSessionId);
                    if (attendee != null) {
                        attendee.getAttendeeData().mMediaType = notifyMsg.mMediaType;
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + notifyMsg.mSessionId + ", " + msg.getClass());
                    }

                } else if (msg instanceof RtMessages.NotifyQaModeRtMessage) {
                    final RtMessages.NotifyQaModeRtMessage notifyMsg = (RtMessages.NotifyQaModeRtMessage) msg;
                    if (mState.mConference.isValid()) {

                        // Reset QA status
                        if (!notifyMsg.mIsQaActive) {
                            for (int i = 0; i < mState.mAttendees.getAttendeesCount(); i++) {
                                final Attendee attendee = mState.mAttendees.getAttendeeAt(i);
                                attendee.getQaStatusData().mIsQaRequest = false;
                                attendee.getQaStatusData().mIsQaTalk = false;
                            }
                        }

                        mState.mConference.getConferenceData().mIsQaActive = notifyMsg.mIsQaActive;
                        notifyConferenceUpdated();

                    } else {
                        LOGGER.e("Unexpected notify qa mode");
                    }

                } else if (msg instanceof RtMessages.NotifyAssociateRtMessage) {
                    final RtMessages.NotifyAssociateRtMessage notifyMsg = (RtMessages.NotifyAssociateRtMessage) msg;
                    final Attendee attendee = mState.mAttendees.findAttendee(notifyMsg.mSessionId);
                    if (attendee != null) {
                        attendee.getAttendeeData().mAudioKey = notifyMsg.mAudioKey;
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + notifyMsg.mSessionId + ", " + msg.getClass());
                    }

                } else if (msg instanceof RtMessages.NotifyGroupRtMessage) {
                    final RtMessages.NotifyGroupRtMessage notifyMsg = (RtMessages.NotifyGroupRtMessage) msg;
                    // Groups are stored and announced without any validity check, unlike attendee
                    // and conference-flag messages.
                    final Group group = new Group(notifyMsg.mGroupData);
                    mState.mGroups.updateGroup(group);
                    notifyGroupUpdated(group);

                } else if (msg instanceof RtMessages.NotifyQaStatusRtMessage) {
                    final RtMessages.NotifyQaStatusRtMessage notifyMsg = (RtMessages.NotifyQaStatusRtMessage) msg;
                    // The session id comes from the nested QA status data, and assign copies that
                    // data onto the attendee's own QA status.
                    final Attendee attendee = mState.mAttendees.findAttendee(notifyMsg.mQaStatusData.mSessionId);
                    if (attendee != null) {
                        attendee.getQaStatusData().assign(notifyMsg.mQaStatusData);
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + notifyMsg.mQaStatusData.mSessionId + ", " + msg.getClass());
                    }
                }
            }
        }
    }

    /**
     * Updates the level of each attendee found by session id and skips unknown ids without
     * logging; the listener still receives the full report, including unknown ids, and is called
     * even when the count is zero.
     */
    public void handleActiveSpeakers(ActiveSpeakers activeSpeakers) {
        for (int i = 0; i < activeSpeakers.getCount(); i++) {
            final long sessionId = activeSpeakers.getSessionIdAt(i);
            final int level = activeSpeakers.getLevelAt(i);
            final Attendee attendee = mState.mAttendees.findAttendee(sessionId);
            if (attendee != null) {
                attendee.getActiveSpeakerStatusData().update(level);
            }
        }
        notifyAttendeeActiveSpeakerUpdated(activeSpeakers);
    }

}

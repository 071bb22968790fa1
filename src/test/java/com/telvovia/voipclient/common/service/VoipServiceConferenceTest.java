/*
 * Connects a VoipServiceConference to a ConferenceBridge. Each outgoing RT message enters the
 * bridge as transport text. Every text the bridge sends back is logged in mTexts and passed to
 * handleRtMessage, and the tests then read the resulting state. send pairs a request with the
 * response at the end of the bridge's latest text. The tests cover lock, recording, group mute,
 * parceling the state, dropping an attendee, the order of Q&A floor requests, and how the decoder
 * treats unknown message names and text that is not JSON.
 */
package com.telvovia.voipclient.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.telvovia.stubs.engine.ConferenceBridge;
import com.telvovia.voipclient.common.conference.Attendee;
import com.telvovia.voipclient.common.conference.RtMessages;
import com.telvovia.voipclient.common.utils.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The RT messages the app sends, as the conference server answers them, applied by the service's
 * VoipServiceConference.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipServiceConferenceTest {

    /**
     * The session id given to the bridge for the host; that attendee reports role type 1.
     */
    private static final long HOST = 7;

    /**
     * Texts in arrival order; send reads only the last one.
     */
    private final ArrayList<String> mTexts = new ArrayList<String>();
    private final VoipServiceConference mConference = new VoipServiceConference();
    /**
     * send reads mTexts as soon as onMessage returns, so it relies on the bridge calling this back
     * before onMessage returns.
     */
    private final ConferenceBridge mBridge = new ConferenceBridge(HOST, "Host", new ConferenceBridge.Callback() {
        @Override
        public void onRtMessage(String text) {
            mTexts.add(text);
            mConference.handleRtMessage(text);
        }

        @Override
        public void onActiveSpeaker(int participantId, int level) {
        }

        @Override
        public void onDropped() {
        }
    });

    @Before
    public void setUp() {
        Build.initialize(RuntimeEnvironment.getApplication());
    }

    /** Sends the request and returns the response to it. */
    private RtMessages.ResponseRtMessage send(RtMessages.AbsOutgoingRtMessage message) {
        mBridge.onMessage(message.toTransportRTMessage());
        // One text can decode to several messages; the response is expected last, and the cast
        // fails the test if it is not a response.
        final RtMessages.AbsIncomingRtMessage[] answer = RtMessages.Factory.decode(mTexts.get(mTexts.size() - 1));
        final RtMessages.ResponseRtMessage response = (RtMessages.ResponseRtMessage) answer[answer.length - 1];
        // A response with a different request id would belong to another request, so the ids must
        // match.
        assertEquals(message.mRequestId, response.mRequestId);
        return response;
    }

    /**
     * Returns null once the attendee is gone, as after a drop.
     */
    private Attendee attendee(long sessionId) {
        return mConference.getState().mAttendees.findAttendee(sessionId);
    }

    @Test
    public void requestsComeBackAsResponsesAndNotifiesThatApplyThem() throws Exception {
        final VoipServiceConferenceState state = mConference.getState();
        // The state is already valid before any request, filled by the texts the bridge sent when
        // it was built.
        assertTrue(state.mConference.isValid());
        assertEquals(1, attendee(HOST).getAttendeeData().mRoleType);
        assertEquals(3, state.mGroups.getGroupsCount());

        // Code 0 is what these requests get back; an unknown attendee gets 5 in the last test.
        assertEquals(0, send(new RtMessages.LockRtMessage(true)).mResponseCode);
        assertEquals(0, send(new RtMessages.RecordingRtMessage(true)).mResponseCode);
        assertTrue(state.mConference.getConferenceData().mIsLockActive);
        assertTrue(state.mConference.getConferenceData().mIsRecordingActive);

        // dialIn returns the new caller's session id, which is used to look it up below.
        final long caller = mBridge.dialIn("+15550100");
        send(new RtMessages.MuteGroupRtMessage(2, 2));
        assertTrue(attendee(caller).getAttendeeData().mMuteActual);
        assertFalse(attendee(HOST).getAttendeeData().mMuteActual);
        assertEquals(2, state.mGroups.getGroupAt(1).getGroupData().mMuteType);

        // The state crosses the binder as a parcel.
        final Parcel parcel = Parcel.obtain();
        // Write, rewind to position 0, then read back through CREATOR; without the rewind the read
        // would start at the end of the data.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final VoipServiceConferenceState copy = VoipServiceConferenceState.CREATOR.createFromParcel(parcel);
        assertTrue(copy.mConference.getConferenceData().mIsLockActive);
        // The phone number given to dialIn survives the parcel round trip.
        assertEquals("+15550100", copy.mAttendees.findAttendee(caller).getAttendeeData().mPhoneNumber);

        send(new RtMessages.DropRtMessage(caller));
        // A dropped attendee is removed from the state, not just marked.
        assertNull(attendee(caller));
    }

    @Test
    public void qaGivesTheFloorInRequestOrderAndClearsWhenTurnedOff() throws Exception {
        final long first = mBridge.dialIn("+15550101");
        final long second = mBridge.dialIn("+15550102");
        send(new RtMessages.QaModeRtMessage(true));
        // The second caller asks first, so it gets the floor first even though it dialed in later.
        mBridge.requestFloor(second);
        mBridge.requestFloor(first);
        assertTrue(attendee(first).getQaStatusData().mIsQaRequest);

        send(new RtMessages.QaTalkNextRtMessage());
        assertTrue(attendee(second).getQaStatusData().mIsQaTalk);
        // The attendee given the floor is unmuted while the other requester stays muted.
        assertFalse(attendee(second).getAttendeeData().mMuteActual);
        assertTrue(attendee(first).getAttendeeData().mMuteActual);

        // Turning Q&A off clears both the talk flag and the pending request flag.
        send(new RtMessages.QaModeRtMessage(false));
        assertFalse(attendee(second).getQaStatusData().mIsQaTalk);
        assertFalse(attendee(first).getQaStatusData().mIsQaRequest);
    }

    @Test
    public void decodeSkipsUnknownKindsAndRejectsWhatIsNotJson() {
        // 999 matches no attendee's session and the request comes back with code 5.
        assertEquals(5, send(new RtMessages.MuteRtMessage(999, 2)).mResponseCode);
        // Text that is not JSON yields null, not an empty array.
        assertNull(RtMessages.Factory.decode("not json"));
        final RtMessages.AbsIncomingRtMessage[] messages = RtMessages.Factory.decode(
                "[{\"name\":\"Whatever\"},{\"name\":\"NotifyLock\",\"isLockActive\":true}]");
        // The unknown "Whatever" entry is skipped without failing the batch, so only the lock
        // notify is left.
        assertEquals(1, messages.length);
        assertTrue(((RtMessages.NotifyLockRtMessage) messages[0]).mIsLockActive);
    }
}

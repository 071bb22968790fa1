/*
 * STAND-IN for the conference server behind the native VoIP engine's call (the bridge that answers the
 * console's real-time messages). The engine stand-in creates one when a call goes ACTIVE, hands it each
 * jniSendMessage text and passes its texts back to the app as RT messages. It keeps a real conference:
 * the joining caller is the host; every request is applied, answered with a response of its request id
 * and broadcast as the notifies that apply it. The JSON is the app's RtMessages transport form.
 */
package com.telvovia.stubs.engine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ConferenceBridge {

    public interface Callback {
        /** A transport text for the app (engine action 8). */
        void onRtMessage(String text);

        /** A participant's voice level, or 0xFFFFFFF for silence (engine action 10). */
        void onActiveSpeaker(int participantId, int level);

        /** The server dropped the caller's own session: the call ends. */
        void onDropped();
    }

    private static final int ROLE_MODERATOR = 1, ROLE_SPEAKER = 2;
    private static final int MUTE_LECTURE = 1, MUTE_MUTE = 2, MUTE_NONE = 3;
    private static final int SPEAKER_LEVEL = 8, SILENCE = 0xFFFFFFF;

    private final Callback mCallback;
    private final long mHostSessionId;
    private final JSONObject mConference = new JSONObject();
    private final LinkedHashMap<Long, JSONObject> mAttendees = new LinkedHashMap<>();
    private final LinkedHashMap<Long, JSONObject> mQaStatus = new LinkedHashMap<>();
    private final JSONObject[] mGroups = new JSONObject[3];
    private final ArrayList<Long> mSpeaking = new ArrayList<>();
    private long mLastSessionId;
    private long mLastQaOrder = 0;
    private static volatile ConferenceBridge sLatest;

    /** The conference of the latest call, where tests let others call in. */
    public static ConferenceBridge latest() {
        return sLatest;
    }

    public ConferenceBridge(long sessionId, String caller, Callback callback) {
        mCallback = callback;
        mHostSessionId = sessionId;
        mLastSessionId = sessionId;
        sLatest = this;
        try {
            mConference.put("isLockActive", false).put("isRecordingActive", false).put("isQaActive", false)
                    .put("creationTime", now());
            final JSONArray out = new JSONArray();
            out.put(new JSONObject().put("name", "NotifyConference").put("conferenceData", mConference)
                    .put("serverTime", now()));
            for (int role = 1; role <= 3; role++) {
                mGroups[role - 1] = new JSONObject().put("roleType", role).put("muteType", MUTE_NONE).put("isOnHold", false);
                out.put(new JSONObject().put("name", "NotifyGroup").put("groupData", mGroups[role - 1]));
            }
            // The console joins without audio; its audio key lets a phone call of the host join its row.
            join(out, sessionId, ROLE_MODERATOR, 0x20, false, caller, null, (int) (100000 + sessionId % 900000));
            send(out);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A participant calls in by phone as a speaker; returns the new session id. */
    public synchronized long dialIn(String phoneNumber) throws JSONException {
        final JSONArray out = new JSONArray();
        final long sessionId = ++mLastSessionId;
        join(out, sessionId, ROLE_SPEAKER, 1, true, null, phoneNumber, 0);
        applyGroup(out, mGroups[ROLE_SPEAKER - 1]);
        send(out);
        return sessionId;
    }

    /** A participant asks to talk (only while Q&A is on). */
    public synchronized void requestFloor(long sessionId) throws JSONException {
        final JSONObject qa = mQaStatus.get(sessionId);
        if (qa != null && mConference.getBoolean("isQaActive")) {
            final JSONArray out = new JSONArray();
            setQa(out, qa, true, qa.getBoolean("isQaTalk"));
            send(out);
        }
    }

    /** The engine's call ended: the caller's session leaves. */
    public synchronized void end() {
        mSpeaking.clear();
        mAttendees.clear();
    }

    /** A text the app sent with jniSendMessage. */
    public synchronized void onMessage(String text) {
        final JSONArray out = new JSONArray();
        boolean hostDropped = false;
        try {
            final Object value = new JSONTokener(text).nextValue();
            final JSONArray requests = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
            for (int i = 0; i < requests.length(); i++) {
                final JSONObject request = requests.getJSONObject(i);
                String error;
                try {
                    error = apply(out, request);
                } catch (JSONException e) {
                    error = e.getMessage();
                }
                out.put(new JSONObject().put("name", "Response").put("requestId", request.optInt("requestId"))
                        .put("responseCode", error == null ? 0 : 5).put("responseMessage", error));
            }
            hostDropped = !mAttendees.containsKey(mHostSessionId);
        } catch (JSONException | ClassCastException e) {
            return; // a text that isn't a request can't be answered
        }
        send(out);
        if (hostDropped) {
            mCallback.onDropped();
        }
    }

    /** Applies one request; returns null, or the error the response reports. */
    private String apply(JSONArray out, JSONObject request) throws JSONException {
        final String name = request.optString("name");
        if (!request.has("sessionId")) {
            switch (name) {
                case "Recording":
                    mConference.put("isRecordingActive", request.getBoolean("isRecordingActive"));
                    out.put(notify("NotifyRecording").put("isRecordingActive", request.getBoolean("isRecordingActive")));
                    return null;
                case "Lock":
                    mConference.put("isLockActive", request.getBoolean("isLockActive"));
                    out.put(notify("NotifyLock").put("isLockActive", request.getBoolean("isLockActive")));
                    return null;
                case "QaMode":
                    mConference.put("isQaActive", request.getBoolean("isQaActive"));
                    for (JSONObject qa : mQaStatus.values()) {
                        qa.put("isQaRequest", false).put("isQaTalk", false);
                    }
                    out.put(notify("NotifyQaMode").put("isQaActive", request.getBoolean("isQaActive")));
                    for (JSONObject attendee : mAttendees.values()) {
                        applyMute(out, attendee);
                    }
                    return null;
                case "MuteGroup":
                case "HoldGroup": {
                    final int role = request.getInt("roleType");
                    if (role < 1 || role > 3) {
                        return "Unknown role " + role;
                    }
                    if (name.equals("MuteGroup")) {
                        mGroups[role - 1].put("muteType", request.getInt("muteType"));
                    } else {
                        mGroups[role - 1].put("isOnHold", request.getBoolean("isOnHold"));
                    }
                    out.put(notify("NotifyGroup").put("groupData", mGroups[role - 1]));
                    applyGroup(out, mGroups[role - 1]);
                    return null;
                }
                case "QaTalkNext": {
                    JSONObject next = null;
                    for (JSONObject qa : mQaStatus.values()) {
                        if (qa.getBoolean("isQaTalk")) {
                            setQa(out, qa, false, false);
                        }
                        if (qa.getBoolean("isQaRequest") && (next == null || qa.getLong("requestOrder") < next.getLong("requestOrder"))) {
                            next = qa;
                        }
                    }
                    if (next != null) {
                        setQa(out, next, false, true);
                    }
                    return null;
                }
                case "QaClearQueue":
                    for (JSONObject qa : mQaStatus.values()) {
                        if (qa.getBoolean("isQaRequest")) {
                            setQa(out, qa, false, qa.getBoolean("isQaTalk"));
                        }
                    }
                    return null;
                case "ConferenceDrop":
                    for (Long sessionId : new ArrayList<>(mAttendees.keySet())) {
                        drop(out, sessionId);
                    }
                    return null;
                default:
                    return "Unknown request " + name;
            }
        }
        final long sessionId = request.getLong("sessionId");
        final JSONObject attendee = mAttendees.get(sessionId);
        if (attendee == null) {
            return "Unknown session " + sessionId;
        }
        switch (name) {
            case "Mute":
                attendee.put("muteTypeModerator", request.getInt("muteType"));
                applyMute(out, attendee);
                return null;
            case "Hold":
                attendee.put("holdModerator", request.getBoolean("isOnHold"));
                applyHold(out, attendee);
                return null;
            case "QaTalk":
                if (request.getBoolean("isQaTalk")) {
                    for (JSONObject qa : mQaStatus.values()) {
                        if (qa.getBoolean("isQaTalk")) {
                            setQa(out, qa, false, false);
                        }
                    }
                }
                setQa(out, mQaStatus.get(sessionId), false, request.getBoolean("isQaTalk"));
                return null;
            case "SetCustomName":
                attendee.put("customName", request.getString("customName"));
                out.put(notify("NotifySetCustomName").put("sessionId", sessionId).put("customName", request.getString("customName")));
                return null;
            case "Drop":
                drop(out, sessionId);
                return null;
            default:
                return "Unknown request " + name;
        }
    }

    private void join(JSONArray out, long sessionId, int role, int mediaType, boolean pstn, String name,
                      String phoneNumber, int audioKey) throws JSONException {
        final JSONObject attendee = new JSONObject().put("sessionId", sessionId).put("roleType", role)
                .put("mediaType", mediaType).put("isPstn", pstn).put("displayName", name)
                .put("phoneNumber", phoneNumber).put("audioKey", audioKey).put("creationTime", now())
                .put("muteTypeSelf", MUTE_NONE).put("muteTypeModerator", MUTE_NONE).put("muteTypeQa", MUTE_NONE)
                .put("muteActual", false).put("holdActual", false).put("holdModerator", false).put("holdSelf", false);
        mAttendees.put(sessionId, attendee);
        mQaStatus.put(sessionId, new JSONObject().put("sessionId", sessionId).put("isQaRequest", false)
                .put("isQaTalk", false).put("requestOrder", 0));
        out.put(notify("NotifyJoin").put("attendeeData", attendee).put("isServiceAttendee", false));
    }

    private void drop(JSONArray out, long sessionId) throws JSONException {
        mAttendees.remove(sessionId);
        mQaStatus.remove(sessionId);
        out.put(notify("NotifyDrop").put("sessionId", sessionId));
    }

    /** A group's mute and hold apply to each attendee of its role. */
    private void applyGroup(JSONArray out, JSONObject group) throws JSONException {
        for (JSONObject attendee : mAttendees.values()) {
            if (attendee.getInt("roleType") == group.getInt("roleType")) {
                attendee.put("muteTypeModerator", group.getInt("muteType")).put("holdModerator", group.getBoolean("isOnHold"));
                applyMute(out, attendee);
                applyHold(out, attendee);
            }
        }
    }

    /** In Q&A mode every non-moderator is muted except the one who has the floor. */
    private void applyMute(JSONArray out, JSONObject attendee) throws JSONException {
        final long sessionId = attendee.getLong("sessionId");
        final boolean qaMuted = mConference.getBoolean("isQaActive") && attendee.getInt("roleType") != ROLE_MODERATOR
                && !mQaStatus.get(sessionId).getBoolean("isQaTalk");
        attendee.put("muteTypeQa", qaMuted ? MUTE_MUTE : MUTE_NONE);
        boolean muted = false;
        for (String key : new String[]{"muteTypeSelf", "muteTypeModerator", "muteTypeQa"}) {
            muted |= attendee.getInt(key) == MUTE_LECTURE || attendee.getInt(key) == MUTE_MUTE;
        }
        attendee.put("muteActual", muted);
        out.put(notify("NotifyMute").put("sessionId", sessionId).put("muteTypeSelf", attendee.getInt("muteTypeSelf"))
                .put("muteTypeModerator", attendee.getInt("muteTypeModerator")).put("muteTypeQa", attendee.getInt("muteTypeQa"))
                .put("muteActual", muted));
    }

    private void applyHold(JSONArray out, JSONObject attendee) throws JSONException {
        final boolean held = attendee.getBoolean("holdModerator") || attendee.getBoolean("holdSelf");
        attendee.put("holdActual", held);
        out.put(notify("NotifyHold").put("sessionId", attendee.getLong("sessionId")).put("holdActual", held)
                .put("holdModerator", attendee.getBoolean("holdModerator")).put("holdSelf", attendee.getBoolean("holdSelf")));
    }

    private void setQa(JSONArray out, JSONObject qa, boolean request, boolean talk) throws JSONException {
        if (request && !qa.getBoolean("isQaRequest")) {
            qa.put("requestOrder", ++mLastQaOrder);
        }
        qa.put("isQaRequest", request).put("isQaTalk", talk);
        out.put(notify("NotifyQaStatus").put("qaStatusData", qa));
        applyMute(out, mAttendees.get(qa.getLong("sessionId")));
    }

    private static JSONObject notify(String name) throws JSONException {
        return new JSONObject().put("name", name);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Sends the texts, then the voice levels: unmuted audio participants not on hold are heard. */
    private void send(JSONArray out) {
        if (out.length() > 0) {
            mCallback.onRtMessage(out.toString());
        }
        try {
            for (JSONObject attendee : mAttendees.values()) {
                final long sessionId = attendee.getLong("sessionId");
                final boolean heard = (attendee.getInt("mediaType") & 1) != 0 && !attendee.getBoolean("muteActual")
                        && !attendee.getBoolean("holdActual");
                if (heard != mSpeaking.contains(sessionId)) {
                    if (heard) {
                        mSpeaking.add(sessionId);
                    } else {
                        mSpeaking.remove(sessionId);
                    }
                    mCallback.onActiveSpeaker((int) sessionId, heard ? SPEAKER_LEVEL : SILENCE);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Maps conference messages to and from JSON by reflection. Each outgoing message takes a request
 * id from one shared counter when it is built and renders itself through toJson().
 * Factory.decode() parses incoming text, matches each object's "name" against the classes in
 * INCOMING and fills a new instance through fromJson(). Both directions use the same field rules,
 * isTransported() and key(), so a field's JSON key always follows from its Java name.
 */
package com.telvovia.voipclient.common.conference;

import com.telvovia.voipclient.common.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Real-time conference messages and their JSON transport form. A transport text is one JSON object
 * or an array of them. Each object names its kind, the class name without "RtMessage" (for example
 * "MuteGroup", "NotifyMute", "Response"), and carries the public fields of the class under their
 * names without the "m" prefix; data objects travel as nested objects the same way:
 * {"name":"MuteGroup","requestId":17,"muteType":2,"roleType":2}.
 */
public class RtMessages {

    /**
     * Logs encode and decode failures, which callers otherwise see only as a null result.
     */
    private static final Log.Logger LOGGER = new Log.Logger(RtMessages.class);

    public static abstract class AbsRtMessage implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Cuts the nine characters of "RtMessage" off the class name, so "MuteGroupRtMessage"
         * gives "MuteGroup".
         */
        public String getName() {
            final String name = getClass().getSimpleName();
            return name.substring(0, name.length() - "RtMessage".length());
        }
    }

    public static abstract class AbsIncomingRtMessage extends AbsRtMessage {
        private static final long serialVersionUID = 1L;
    }

    public static abstract class AbsOutgoingRtMessage extends AbsRtMessage {
        private static final long serialVersionUID = 1L;
        /**
         * One counter is shared by every outgoing class; it is atomic, so messages built on
         * different threads get distinct ids, starting at 1.
         */
        private static final AtomicInteger sLastRequestId = new AtomicInteger();

        /**
         * Unique for each message; the server answers with a ResponseRtMessage of the same id.
         */
        public final int mRequestId = sLastRequestId.incrementAndGet();

        /**
         * Returns null on any failure after logging it, so callers must check the result before
         * sending.
         */
        public String toTransportRTMessage() {
            try {
                // "name" is put after the fields, so it holds the message kind even if a field
                // mapped to the same key.
                return toJson(this).put("name", getName()).toString();
            } catch (Exception e) {
                LOGGER.e("toTransportRTMessage: " + getName(), e);
                return null;
            }
        }
    }

    public static class Factory {
        /**
         * Only these classes can be decoded; an incoming kind not listed here is skipped like an
         * unknown one.
         */
        private static final Class<?>[] INCOMING = {ResponseRtMessage.class,
                NotifyConferenceRtMessage.class, NotifyJoinRtMessage.class,
                NotifyDropRtMessage.class, NotifyHoldRtMessage.class, NotifyMuteRtMessage.class,
                NotifyLockRtMessage.class, NotifyRecordingRtMessage.class,
                NotifySetCustomNameRtMessage.class, NotifySetRoleRtMessage.class,
                NotifySetGainRtMessage.class, NotifySetMediaRtMessage.class,
                NotifyQaModeRtMessage.class, NotifyAssociateRtMessage.class,
                NotifyGroupRtMessage.class, NotifyQaStatusRtMessage.class};

        /**
         * Returns the messages of the text in order, skipping unknown kinds, or null when the text
         * can't be parsed.
         */
        public static AbsIncomingRtMessage[] decode(String json) {
            final ArrayList<AbsIncomingRtMessage> messages = new ArrayList<AbsIncomingRtMessage>();
            try {
                final Object value = new JSONTokener(json).nextValue();
                // A lone object is wrapped in a one-element array, so one loop handles both forms.
                final JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
                for (int i = 0; i < array.length(); i++) {
                    // An element that is not an object throws, and the whole text then decodes to
                    // null, including the messages already read.
                    final JSONObject jo = array.getJSONObject(i);
                    for (Class<?> clz : INCOMING) {
                        // An object without "name" gives "" and matches no class.
                        if (clz.getSimpleName().equals(jo.optString("name") + "RtMessage")) {
                            // A class that can't be created or filled throws here, and the whole
                            // decode returns null.
                            messages.add((AbsIncomingRtMessage) fromJson(jo, clz));
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.e("decode: " + json, e);
                return null;
            }
            return messages.toArray(new AbsIncomingRtMessage[messages.size()]);
        }
    }

    /**
     * Drops the leading "m" and lowercases the next letter, so "mRequestId" gives "requestId".
     */
    private static String key(Field field) {
        return Character.toLowerCase(field.getName().charAt(1)) + field.getName().substring(2);
    }

    /**
     * Static fields such as counters never travel; only public fields are reached at all, because
     * the callers use getFields().
     */
    private static boolean isTransported(Field field) {
        return !Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("m");
    }

    private static JSONObject toJson(Object object) throws JSONException, IllegalAccessException {
        final JSONObject jo = new JSONObject();
        // getFields() includes inherited public fields, so every outgoing message carries its
        // mRequestId.
        for (Field field : object.getClass().getFields()) {
            if (isTransported(field)) {
                final Object value = field.get(object);
                // Null, numbers, booleans and strings go in as JSON values; any other object
                // becomes a nested object under the same rules.
                final boolean plain = value == null || value instanceof Number || value instanceof Boolean
                        || value instanceof String;
                jo.put(key(field), plain ? (value == null ? JSONObject.NULL : value) : toJson(value));
            }
        }
        return jo;
    }

    private static Object fromJson(JSONObject jo, Class<?> clz) throws Exception {
        // Needs a public no-argument constructor, both for this class and for each nested data
        // type it reaches.
        final Object object = clz.newInstance();
        for (Field field : clz.getFields()) {
            final String key = key(field);
            // A key the JSON lacks leaves its field at the constructed value: zero, false or null.
            if (!isTransported(field) || !jo.has(key)) {
                continue;
            }
            final Class<?> type = field.getType();
            // Primitives are checked first, so a JSON null for one of them reaches getInt, getLong
            // or getBoolean and throws, which fails the decode.
            if (type == int.class) {
                field.setInt(object, jo.getInt(key));
            } else if (type == long.class) {
                field.setLong(object, jo.getLong(key));
            } else if (type == boolean.class) {
                field.setBoolean(object, jo.getBoolean(key));
            } else if (jo.isNull(key)) {
                field.set(object, null);
            } else if (type == String.class) {
                field.set(object, jo.getString(key));
            } else {
                // Nested objects are built by recursion: "groupData" in a group notification
                // becomes a GroupData.
                field.set(object, fromJson(jo.getJSONObject(key), type));
            }
        }
        return object;
    }

    /* Incoming messages */

    public static class ResponseRtMessage extends AbsIncomingRtMessage {
        /**
         * 0 OK, 1 permission denied, 2 connection error, 3 server error, 5 exception (see message).
         */
        public int mRequestId;
        /**
         * Echoes the mRequestId of the outgoing message it answers.
         */
        public int mResponseCode;
        public String mResponseMessage;
    }

    public static class NotifyConferenceRtMessage extends AbsIncomingRtMessage {
        /**
         * Arrives as a nested "conferenceData" object.
         */
        public Conference.ConferenceData mConferenceData;
        /**
         * The server's current time in seconds, from which the service's time shift is taken.
         */
        public long mServerTime;
    }

    public static class NotifyJoinRtMessage extends AbsIncomingRtMessage {
        /**
         * Arrives as a nested "attendeeData" object.
         */
        public Attendee.AttendeeData mAttendeeData;
        public boolean mIsServiceAttendee;
    }

    public static class NotifyDropRtMessage extends AbsIncomingRtMessage {
        public long mSessionId;
    }

    public static class NotifyHoldRtMessage extends AbsIncomingRtMessage {
        public long mSessionId;
        public boolean mHoldActual;
        public boolean mHoldModerator;
        public boolean mHoldSelf;
    }

    public static class NotifyMuteRtMessage extends AbsIncomingRtMessage {
        public long mSessionId;
        public int mMuteTypeSelf;
        public int mMuteTypeModerator;
        public int mMuteTypeQa;
        public boolean mMuteActual;
    }

    public static class NotifyLockRtMessage extends AbsIncomingRtMessage {
        public boolean mIsLockActive;
    }

    public static class NotifyRecordingRtMessage extends AbsIncomingRtMessage {
        public boolean mIsRecordingActive;
    }

    public static class NotifySetCustomNameRtMessage extends AbsIncomingRtMessage {
        public long mSessionId;
        public String mCustomName;
    }

    public static class NotifySetRoleRtMessage extends AbsIncomingRtMessage {
        public long mSessionId;
        public int mRoleType;
    }

    public static class NotifySetGainRtMessage extends AbsIncomingRtMessage {
        public long mSessionId;
        public int mGainRx;
        public int mGainTx;
    }

    public static class NotifySetMediaRtMessage extends AbsIncomingRtMessage {
        public long mSessionId;
        public int mMediaType;
    }

    public static class NotifyQaModeRtMessage extends AbsIncomingRtMessage {
        public boolean mIsQaActive;
    }

    public static class NotifyAssociateRtMessage extends AbsIncomingRtMessage {
        public long mSessionId;
        public int mAudioKey;
    }

    public static class NotifyGroupRtMessage extends AbsIncomingRtMessage {
        /**
         * Decoded into a complete GroupData for one role.
         */
        public GroupData mGroupData;
    }

    public static class NotifyQaStatusRtMessage extends AbsIncomingRtMessage {
        public Attendee.QaStatusData mQaStatusData;
    }

    /* Outgoing messages. Mute types: 1 lecture, 2 mute, 3 unmuted. Roles: 1 moderator, 2 speaker, 3 listener. */

    public static class QaModeRtMessage extends AbsOutgoingRtMessage {
        /**
         * The final fields are still public, so toJson() finds them and sends "isQaActive".
         */
        public final boolean mIsQaActive;

        public QaModeRtMessage(boolean isQaActive) {
            mIsQaActive = isQaActive;
        }
    }

    public static class MuteGroupRtMessage extends AbsOutgoingRtMessage {
        public final int mMuteType;
        public final int mRoleType;

        /**
         * Values follow the note above: muteType 2 with roleType 3 mutes the listeners.
         */
        public MuteGroupRtMessage(int muteType, int roleType) {
            mMuteType = muteType;
            mRoleType = roleType;
        }
    }

    public static class HoldGroupRtMessage extends AbsOutgoingRtMessage {
        public final boolean mIsOnHold;
        public final int mRoleType;

        public HoldGroupRtMessage(boolean isOnHold, int roleType) {
            mIsOnHold = isOnHold;
            mRoleType = roleType;
        }
    }

    public static class RecordingRtMessage extends AbsOutgoingRtMessage {
        public final boolean mIsRecordingActive;

        public RecordingRtMessage(boolean isRecordingActive) {
            mIsRecordingActive = isRecordingActive;
        }
    }

    public static class LockRtMessage extends AbsOutgoingRtMessage {
        public final boolean mIsLockActive;

        public LockRtMessage(boolean isLockActive) {
            mIsLockActive = isLockActive;
        }
    }

    /**
     * Ends the conference for everyone.
     */
    public static class ConferenceDropRtMessage extends AbsOutgoingRtMessage {
    }

    public static class MuteRtMessage extends AbsOutgoingRtMessage {
        public final long mSessionId;
        public final int mMuteType;

        public MuteRtMessage(long sessionId, int muteType) {
            mSessionId = sessionId;
            mMuteType = muteType;
        }
    }

    public static class HoldRtMessage extends AbsOutgoingRtMessage {
        public final long mSessionId;
        public final boolean mIsOnHold;

        public HoldRtMessage(long sessionId, boolean isOnHold) {
            mSessionId = sessionId;
            mIsOnHold = isOnHold;
        }
    }

    /**
     * Gives the floor to the next questioner.
     */
    public static class QaTalkNextRtMessage extends AbsOutgoingRtMessage {
    }

    /**
     * Has no fields of its own, so its JSON holds only "requestId" and "name".
     */
    public static class QaClearQueueRtMessage extends AbsOutgoingRtMessage {
    }

    public static class QaTalkRtMessage extends AbsOutgoingRtMessage {
        public final long mSessionId;
        public final boolean mIsQaTalk;

        public QaTalkRtMessage(long sessionId, boolean isQaTalk) {
            mSessionId = sessionId;
            mIsQaTalk = isQaTalk;
        }
    }

    public static class SetCustomNameRtMessage extends AbsOutgoingRtMessage {
        public final long mSessionId;
        public final String mCustomName;

        /**
         * A null name is sent as JSON null.
         */
        public SetCustomNameRtMessage(long sessionId, String customName) {
            mSessionId = sessionId;
            mCustomName = customName;
        }
    }

    /**
     * Drops one session from the conference.
     */
    public static class DropRtMessage extends AbsOutgoingRtMessage {
        public final long mSessionId;

        public DropRtMessage(long sessionId) {
            mSessionId = sessionId;
        }
    }
}

/*
 * Keeps its own copies of the attendees, one per session id, and groups those copies into
 * BundledAttendee objects by audio key. updateAttendees, updateAttendee and removeAttendee change
 * the session list first and then call rebundle. rebundle reuses the BundledAttendee already
 * stored under each key, so a caller holding one sees it refilled rather than replaced. Bundles
 * follow the order in which their first session appears in the list.
 */
package com.telvovia.voipclient.common.conference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Copies of the conference's attendees, bundled by shared audio key. A person keeps the same
 * BundledAttendee instance across updates as long as the bundle's key stays.
 */
public class BundledAttendees {

    private final ArrayList<Attendee> mAttendees = new ArrayList<Attendee>();
    /**
     * The key is "k" plus the audio key, or "s" plus the session id for a session with no audio
     * key; the prefixes keep audio key 5 and session 5 apart.
     */
    private LinkedHashMap<String, BundledAttendee> mBundles = new LinkedHashMap<String, BundledAttendee>();

    public BundledAttendees() {
    }

    public void clear() {
        mAttendees.clear();
        mBundles.clear();
    }

    public void updateAttendees(Attendees attendees) {
        for (int i = 0; i < attendees.getAttendeesCount(); i++) {
            // Sessions missing from the argument stay; only removeAttendee drops a session.
            putAttendee(attendees.getAttendeeAt(i));
        }
        rebundle();
    }

    public void updateAttendee(Attendee attendee) {
        putAttendee(attendee);
        rebundle();
    }

    public void removeAttendee(Attendee attendee) {
        // Only the argument's session id is used; for an unknown session nothing changes and no
        // rebundle runs.
        final int index = indexOf(attendee.getAttendeeData().mSessionId);
        if (index != -1) {
            mAttendees.remove(index);
            rebundle();
        }
    }

    public Attendee findAttendeeBySessionId(long sessionId) {
        final int index = indexOf(sessionId);
        return index != -1 ? mAttendees.get(index) : null;
    }

    public BundledAttendee findBundledAttendeeBySessionId(long sessionId) {
        for (BundledAttendee bundledAttendee : mBundles.values()) {
            if (bundledAttendee.findAttendeeIndexBySessionId(sessionId) != -1) {
                return bundledAttendee;
            }
        }
        return null;
    }

    /**
     * True when the session is bundled with other sessions.
     */
    public boolean isBundledAttendeeExists(long sessionId) {
        final BundledAttendee bundledAttendee = findBundledAttendeeBySessionId(sessionId);
        return bundledAttendee != null && bundledAttendee.getAttendeesCount() > 1;
    }

    public void resetQaMode() {
        // Changes the copies held here, not the attendees they were copied from; the bundles see
        // the change because they hold these same copies.
        for (Attendee attendee : mAttendees) {
            attendee.getQaStatusData().mIsQaRequest = false;
            attendee.getQaStatusData().mIsQaTalk = false;
        }
    }

    /**
     * The number of sessions, or of persons when sessions is false.
     */
    public int getCount(boolean sessions) {
        return sessions ? mAttendees.size() : mBundles.size();
    }

    /**
     * Fills out, cleared first, with the bundles that pass the filter, in the filter's order.
     */
    public void filterBundledAttendees(BundledAttendeesFilter filter, ArrayList<BundledAttendee> out) {
        out.clear();
        for (BundledAttendee bundledAttendee : mBundles.values()) {
            // out receives the live bundles, which a later rebundle may empty and refill.
            if (filter.accept(bundledAttendee)) {
                out.add(bundledAttendee);
            }
        }
        if (filter.getComparator() != null) {
            Collections.sort(out, filter.getComparator());
        }
    }

    private int indexOf(long sessionId) {
        for (int i = 0; i < mAttendees.size(); i++) {
            if (mAttendees.get(i).getAttendeeData().mSessionId == sessionId) {
                return i;
            }
        }
        return -1;
    }

    private void putAttendee(Attendee attendee) {
        // The copy keeps later changes to the caller's attendee out of this list until that
        // attendee is passed in again.
        final Attendee copy = new Attendee(attendee);
        final int index = indexOf(attendee.getAttendeeData().mSessionId);
        if (index != -1) {
            mAttendees.set(index, copy);
        } else {
            mAttendees.add(copy);
        }
    }

    private void rebundle() {
        final LinkedHashMap<String, BundledAttendee> bundles = new LinkedHashMap<String, BundledAttendee>();
        for (Attendee attendee : mAttendees) {
            // Example: sessions 10 and 11 with audio key 7 and session 12 with key 0 give "k7"
            // holding 10 and 11, and "s12" holding 12.
            final String key = attendee.getAttendeeData().mAudioKey != 0 ?
                    "k" + attendee.getAttendeeData().mAudioKey : "s" + attendee.getAttendeeData().mSessionId;
            BundledAttendee bundledAttendee = bundles.get(key);
            if (bundledAttendee == null) {
                bundledAttendee = mBundles.get(key);
                if (bundledAttendee == null) {
                    bundledAttendee = new BundledAttendee();
                }
                // A reused bundle is emptied when its key first comes up in this pass, so its old
                // sessions don't linger; later sessions with the same key find it in the new map
                // and are appended.
                bundledAttendee.removeAllAttendees();
                bundles.put(key, bundledAttendee);
            }
            bundledAttendee.addAttendee(attendee);
        }
        // Bundles whose key no session uses any more are dropped along with the old map.
        mBundles = bundles;
    }
}

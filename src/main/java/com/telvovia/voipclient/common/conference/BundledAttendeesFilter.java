/*
 * Decides which conference attendees a list shows and in what order. accept() applies up to three
 * filters in turn, and each is set by its own setter and kept until changed. The comparator passed
 * to setComparator is handed back unchanged for the list to sort with. The comparators chain: the
 * active-speaker order falls back to the generic role-and-name order, while the Q&A order stands
 * on its own.
 */
package com.telvovia.voipclient.common.conference;

import android.content.Context;
import android.text.TextUtils;

import java.util.Comparator;
import java.util.Locale;

/**
 * Which bundled attendees a list shows, and in what order.
 */
public class BundledAttendeesFilter {

    /**
     * Keeps the Context so subclasses can ask an attendee for its display name; the Q&A comparator
     * holds it without reading it.
     */
    public static abstract class AbsAttendeeComparator implements Comparator<BundledAttendee> {
        protected final Context mContext;

        public AbsAttendeeComparator(Context context) {
            mContext = context;
        }
    }

    /**
     * By role, then by name.
     */
    public static class GenericAttendeeComparator extends AbsAttendeeComparator {
        public GenericAttendeeComparator(Context context) {
            super(context);
        }

        @Override
        public int compare(BundledAttendee a, BundledAttendee b) {
            // The smaller role value sorts first, so role 1 comes before role 3 whatever the
            // names.
            if (a.getRoleType() != b.getRoleType()) {
                return a.getRoleType() < b.getRoleType() ? -1 : 1;
            }
            // Within the same role, names are ordered ignoring case, so "ann" comes before "Bob";
            // names that differ only in case compare as 0.
            return a.getUIPrimaryIdentifier(mContext).compareToIgnoreCase(b.getUIPrimaryIdentifier(mContext));
        }
    }

    /**
     * Speaking now first, then by level, then as the generic order.
     */
    public static class ActiveSpeakersAttendeeComparator extends GenericAttendeeComparator {
        public ActiveSpeakersAttendeeComparator(Context context) {
            super(context);
        }

        @Override
        public int compare(BundledAttendee a, BundledAttendee b) {
            // The smaller speaker state value sorts first.
            if (a.peekActiveSpeakerState() != b.peekActiveSpeakerState()) {
                return a.peekActiveSpeakerState() < b.peekActiveSpeakerState() ? -1 : 1;
            }
            if (a.getActiveSpeakerLevel() != b.getActiveSpeakerLevel()) {
                // With equal states, the higher level sorts first, so level 7 comes before level
                // 3.
                return a.getActiveSpeakerLevel() > b.getActiveSpeakerLevel() ? -1 : 1;
            }
            return super.compare(a, b);
        }
    }

    /**
     * The one talking first, then in the order the questions were asked.
     */
    public static class QaAttendeeComparator extends AbsAttendeeComparator {
        public QaAttendeeComparator(Context context) {
            super(context);
        }

        @Override
        public int compare(BundledAttendee a, BundledAttendee b) {
            // An attendee talking in Q&A sorts ahead of any attendee who is not.
            if (a.isQaTalk() != b.isQaTalk()) {
                return a.isQaTalk() ? -1 : 1;
            }
            // Otherwise the order is ascending by request order; Long.compare gives the sign
            // without the overflow that subtracting two longs could cause.
            return Long.compare(a.getQaRequestOrder(), b.getQaRequestOrder());
        }
    }

    private final Context mContext;
    private boolean mActiveSpeakersOnly = false;
    private boolean mQaRequestsOnly = false;
    /**
     * Lowercased search text, or null when no text filter applies.
     */
    private String mPattern = null;
    /**
     * Null until setComparator is called; this class only stores it.
     */
    private AbsAttendeeComparator mComparator = null;

    public BundledAttendeesFilter(Context context) {
        mContext = context;
    }

    public void setFilterParamActiveSpeakersOnly(boolean activeSpeakersOnly) {
        mActiveSpeakersOnly = activeSpeakersOnly;
    }

    public void setFilterParamQaRequestsOnly(boolean qaRequestsOnly) {
        mQaRequestsOnly = qaRequestsOnly;
    }

    /**
     * Null or "" shows all; otherwise a case-insensitive part of a name or identifier.
     */
    public void setFilterParamPattern(String pattern) {
        // Lowercased here with the same default locale that accept() uses on the attendee text, so
        // both sides match case-insensitively.
        mPattern = TextUtils.isEmpty(pattern) ? null : pattern.toLowerCase(Locale.getDefault());
    }

    public void setComparator(AbsAttendeeComparator comparator) {
        mComparator = comparator;
    }

    public AbsAttendeeComparator getComparator() {
        return mComparator;
    }

    /**
     * Filters run in order: speaker state, then Q&A, then text, and the first that fails rejects.
     * With no pattern, an attendee that passes the flags is accepted.
     */
    public boolean accept(BundledAttendee bundledAttendee) {
        if (mActiveSpeakersOnly && bundledAttendee.peekActiveSpeakerState() == Attendee.ActiveSpeakerStatusData.STATE_NONE) {
            return false;
        }
        // With the Q&A flag on, an attendee passes if it has asked a question or is talking.
        if (mQaRequestsOnly && !bundledAttendee.isQaRequest() && !bundledAttendee.isQaTalk()) {
            return false;
        }
        if (mPattern == null) {
            return true;
        }
        final String[] identifiers = bundledAttendee.extractNetworkIdentifiers(false);
        // Newlines between the fields keep a pattern without one from matching across two fields:
        // "ann" then "lee" gives "ann\nlee", which "nl" does not match.
        final StringBuilder text = new StringBuilder(bundledAttendee.getUIPrimaryIdentifier(mContext));
        text.append('\n').append(bundledAttendee.getUISecondaryIdentifier(mContext));
        // Null identifiers leave only the two display fields to search.
        if (identifiers != null) {
            text.append('\n').append(TextUtils.join("\n", identifiers));
        }
        return text.toString().toLowerCase(Locale.getDefault()).contains(mPattern);
    }
}

/*
 * Backs an Android list of conference attendees. It holds a filtered copy of a bundled attendee
 * set and draws each entry as a row of identifier text plus status and role icons, and it can add
 * one invitation row at the end. Callers change fields on the shared Params object returned by
 * getParams and then call refresh. refresh(true) rebuilds the filtered list through
 * updateBundledAttendees, while refresh(false) only redraws rows from the current list. getView
 * tags each attendee row with its BundledAttendee, so the static refreshDuration and
 * refreshActiveSpeakers can later update an existing row without rebinding the whole list.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvovia.voipclient.common.conference.Attendee;
import com.telvovia.voipclient.common.conference.BundledAttendee;
import com.telvovia.voipclient.common.conference.BundledAttendees;
import com.telvovia.voipclient.common.conference.BundledAttendeesFilter;
import com.telvovia.voipclient.common.ui.view.ActiveSpeakerLevelView;
import com.telvovia.voipclient.common.ui.view.ContactImageView;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.DateTimeUtils;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.ui.conference.ConfControlCallActivity;

import java.util.ArrayList;

public class ConfBundledAttendeesListAdapter extends BaseAdapter {
    public static final int ITEM_TYPE_ATTENDEE = 0;
    public static final int ITEM_TYPE_INVITATION = 1;

    /**
     * Filtered copy of mParams.mBundledAttendees that only updateBundledAttendees refills, so
     * Params changes reach it only after refresh(true).
     */
    private final ArrayList<BundledAttendee> mBundledAttendees = new ArrayList<BundledAttendee>();
    private final LayoutInflater mLayoutInflater;
    /**
     * Created here and handed out by getParams for callers to change; getView reads its fields
     * each time a row is drawn.
     */
    private final Params mParams;

    //
    // Public
    //

    public static class Params {
        /**
         * Source set for the filter; while it is null, updateBundledAttendees leaves the list
         * empty.
         */
        public BundledAttendees mBundledAttendees = null;
        /**
         * Session id of the local call; a row whose bundle contains an attendee with this id also
         * considers mCallMuteState and mCallHoldState.
         */
        public long mSessionId = 0;
        public int mCallMuteState = 0;
        public int mCallHoldState = 0;
        /**
         * Seconds subtracted from elapsed uptime when refreshDuration computes a row's duration.
         */
        public long mTimeShift = 0;
        /**
         * When true, one invitation row follows all attendee rows; getCount counts it and
         * getItemViewType gives it ITEM_TYPE_INVITATION.
         */
        public boolean mShowInviteItem = false;
        public final BundledAttendeesFilter mFilter;

        public Params(Context context) {
            mFilter = new BundledAttendeesFilter(context);
        }
    }

    public ConfBundledAttendeesListAdapter(Context context) {
        mLayoutInflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mParams = new Params(context);
        // Params starts with no attendee set, so this only leaves the list empty and notifies
        // observers.
        updateBundledAttendees();
    }

    public Params getParams() {
        return mParams;
    }

    /**
     * Pass true after changing the source set or the filter; false is enough when only mute, hold,
     * time or the invite flag changed.
     */
    public void refresh(boolean reApplyFilter) {
        if (reApplyFilter) {
            updateBundledAttendees();
        } else {
            notifyDataSetChanged();
        }
    }

    //
    // BaseAdapter
    //

    @Override
    public int getCount() {
        // With 3 attendees and the invite row on, the count is 4 and position 3 is the invitation
        // row.
        int count = mBundledAttendees.size();
        if (mParams.mShowInviteItem) {
            ++count;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Gives null for the invitation row and for positions out of range, so only attendee
        // positions yield an item.
        return 0 <= position && position < mBundledAttendees.size() ? mBundledAttendees.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a rebuilt filtered list can give an id to a different
        // attendee.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position < mBundledAttendees.size() ? ITEM_TYPE_ATTENDEE : ITEM_TYPE_INVITATION;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two item types, so recycled views reaching getView always have the layout
        // that their position needs.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int itemType = getItemViewType(position);

        // View holder creation
        if (null == convertView) {
            // Inflates only when nothing is recycled; a recycled view keeps the old values of its
            // widgets, which the code below overwrites.
            switch (itemType) {
                case ITEM_TYPE_ATTENDEE:
                    convertView = mLayoutInflater.inflate(R.layout.conf_attendee_item, parent, false);
                    break;
                case ITEM_TYPE_INVITATION:
                    convertView = mLayoutInflater.inflate(R.layout.conf_attendee_item_invite, parent, false);
                    break;
                default:
                    Assert.ASSERT();
                    break;
            }
        }

        // Processing
        final Context context = mLayoutInflater.getContext();

        switch (itemType) {
            case ITEM_TYPE_ATTENDEE: {
                final BundledAttendee bundledAttendee = (BundledAttendee) getItem(position);
                // The tag lets refreshDuration and refreshActiveSpeakers find the attendee from
                // the row view alone.
                convertView.setTag(bundledAttendee);

                // Buddy Icon
                final ContactImageView contactImageView =
                        (ContactImageView) convertView.findViewById(R.id.img_photo);

                // Participant Identifiers
                final TextView textAttendee1 = (TextView) convertView.findViewById(R.id.text_attendee1);
                final TextView textAttendee2 = (TextView) convertView.findViewById(R.id.text_attendee2);
                final TextView textRole = (TextView) convertView.findViewById(R.id.text_role);

                // Status Icons
                final ImageView imgMuted = (ImageView) convertView.findViewById(R.id.img_muted);
                final ImageView imgOnHold = (ImageView) convertView.findViewById(R.id.img_on_hold);
                final ImageView imgQaQuestion = (ImageView) convertView.findViewById(R.id.img_qa_question);
                final ImageView imgQaTalk = (ImageView) convertView.findViewById(R.id.img_qa_talk);

                // Role Icons
                final ImageView imgRoleConsole = (ImageView) convertView.findViewById(R.id.img_role_console);
                final ImageView imgRoleVoicePstn = (ImageView) convertView.findViewById(R.id.img_role_voice_pstn);
                final ImageView imgRoleVoiceVoip = (ImageView) convertView.findViewById(R.id.img_role_voice_voip);
                final ImageView imgRoleScreenSharing = (ImageView) convertView.findViewById(R.id.img_role_screen_sharing);
                final ImageView imgRoleVideo = (ImageView) convertView.findViewById(R.id.img_role_video);

                final ImageView imgBundle = (ImageView) convertView.findViewById(R.id.img_bundle);

                // Contact image
                contactImageView.setDefaultImgResId(R.drawable.conf_attendee_item_default_pict);
                contactImageView.setIdentifiers(bundledAttendee.extractNetworkIdentifiers(false));

                // Participant Identifiers
                textAttendee1.setText(bundledAttendee.getUIPrimaryIdentifier(context));
                textAttendee2.setText(bundledAttendee.getUISecondaryIdentifier(context));
                // An empty identifier hides its line instead of leaving a blank gap.
                textAttendee1.setVisibility(0 < textAttendee1.getText().length() ? View.VISIBLE : View.GONE);
                textAttendee2.setVisibility(0 < textAttendee2.getText().length() ? View.VISIBLE : View.GONE);
                textRole.setText(ConfControlCallActivity.getRoleString(mLayoutInflater.getContext(), bundledAttendee.getRoleType()));

                // Status Icons (own call state 1 also shows the icon)
                if (-1 != bundledAttendee.findAttendeeIndexBySessionId(mParams.mSessionId)) {
                    // Either source can turn the icon on, and neither can hide an icon the other
                    // one shows.
                    imgMuted.setVisibility(bundledAttendee.isMuteActual() || 1 == mParams.mCallMuteState ? View.VISIBLE : View.GONE);
                    imgOnHold.setVisibility(bundledAttendee.isHoldActual() || 1 == mParams.mCallHoldState ? View.VISIBLE : View.GONE);
                } else {
                    imgMuted.setVisibility(bundledAttendee.isMuteActual() ? View.VISIBLE : View.GONE);
                    imgOnHold.setVisibility(bundledAttendee.isHoldActual() ? View.VISIBLE : View.GONE);
                }

                // Talking wins over a raised question, so the question icon hides while the
                // attendee talks.
                if (bundledAttendee.isQaTalk()) {
                    imgQaQuestion.setVisibility(View.GONE);
                    imgQaTalk.setVisibility(View.VISIBLE);
                } else {
                    imgQaQuestion.setVisibility(bundledAttendee.isQaRequest() ? View.VISIBLE : View.GONE);
                    imgQaTalk.setVisibility(View.GONE);
                }

                // Role Icons (media type is a bit mask; 0 means console only)
                final int mediaType = bundledAttendee.getMediaType();
                // With no media bits set, only the console icon is shown.
                if (mediaType == 0) {
                    imgRoleConsole.setVisibility(View.VISIBLE);
                    imgRoleVoicePstn.setVisibility(View.GONE);
                    imgRoleVoiceVoip.setVisibility(View.GONE);
                    imgRoleScreenSharing.setVisibility(View.GONE);
                    imgRoleVideo.setVisibility(View.GONE);
                } else {
                    // Each icon follows its own check, so several role icons can show at once.
                    imgRoleConsole.setVisibility(bundledAttendee.hasControlFacilities() ? View.VISIBLE : View.GONE);
                    imgRoleVoicePstn.setVisibility(bundledAttendee.hasPstnAudioMediaType() ? View.VISIBLE : View.GONE);
                    imgRoleVoiceVoip.setVisibility(bundledAttendee.hasVoipAudioMediaType() ? View.VISIBLE : View.GONE);
                    // A value of 2 or 4 shows screen sharing and 8 or 0x10 shows video; mediaType
                    // 6 shows screen sharing but not video, since 6 has neither 8 nor 0x10 set.
                    imgRoleScreenSharing.setVisibility(0 != (mediaType & 2) || 0 != (mediaType & 4) ? View.VISIBLE : View.GONE);
                    imgRoleVideo.setVisibility(0 != (mediaType & 8) || 0 != (mediaType & 0x10) ? View.VISIBLE : View.GONE);
                }

                // The bundle icon marks a row that merges more than one attendee.
                imgBundle.setVisibility(1 < bundledAttendee.getAttendeesCount() ? View.VISIBLE : View.GONE);

                // Both helpers read the tag, so they must run after setTag above.
                refreshDuration(convertView, mParams.mTimeShift);
                refreshActiveSpeakers(convertView);
            }
            break;
            case ITEM_TYPE_INVITATION:
                break;
            default:
                Assert.ASSERT();
                break;
        }

        return convertView;
    }

    //
    // Private
    //

    private void updateBundledAttendees() {
        // Clearing first matters because filterBundledAttendees adds into the list it is given,
        // and the rows of a previous filter would otherwise stay.
        mBundledAttendees.clear();
        if (null != mParams.mBundledAttendees) {
            mParams.mBundledAttendees.filterBundledAttendees(mParams.mFilter, mBundledAttendees);
        }
        notifyDataSetChanged();
    }

    /**
     * Static and driven by the row's tag, so a caller can refresh visible rows on a timer without
     * going through getView.
     */
    public static void refreshDuration(final View view, final long timeShift) {
        // Get holder and bundled attendee
        if (null == view || !(view.getTag() instanceof BundledAttendee)) {
            return;
        }

        final BundledAttendee bundledAttendee = (BundledAttendee) view.getTag();
        // Views without this widget, or with a null tag, are left unchanged.
        final TextView textDuration = (TextView) view.findViewById(R.id.text_duration);

        // Refresh
        if (null == textDuration || null == bundledAttendee) {
            return;
        }

        // Uptime 1000 s, creation time 900 and shift 40 give 60 s, passed on as 60000 ms; a
        // negative difference is clamped to 0.
        final long uptimeSeconds = SystemClock.elapsedRealtime() / 1000;
        textDuration.setText(DateTimeUtils.
                getDuration(Math.max((uptimeSeconds - bundledAttendee.getCreationTime() - timeShift) * 1000, 0), false));
    }

    /**
     * Like refreshDuration, this works on any row view tagged with a BundledAttendee and ignores
     * all other views.
     */
    public static void refreshActiveSpeakers(final View view) {
        // Get holder and bundled attendee
        if (null == view || !(view.getTag() instanceof BundledAttendee)) {
            return;
        }

        final BundledAttendee bundledAttendee = (BundledAttendee) view.getTag();
        final ActiveSpeakerLevelView activeSpeakerView = (ActiveSpeakerLevelView) view.findViewById(R.id.img_volume);

        // Refresh
        if (null == activeSpeakerView || null == bundledAttendee) {
            return;
        }

        // 0: current speaker, 1: last speaker, 2: not present
        final int activeSpeakerState = bundledAttendee.peekActiveSpeakerState();
        // The current speaker shows an active level, the last speaker keeps its level shown as
        // inactive, and no speaker resets the level to 0.
        switch (activeSpeakerState) {
            case Attendee.ActiveSpeakerStatusData.STATE_CURRENT:
                activeSpeakerView.setActive(true);
                activeSpeakerView.setLevel(bundledAttendee.getActiveSpeakerLevel());
                break;
            case Attendee.ActiveSpeakerStatusData.STATE_LAST:
                activeSpeakerView.setActive(false);
                activeSpeakerView.setLevel(bundledAttendee.getActiveSpeakerLevel());
                break;
            case Attendee.ActiveSpeakerStatusData.STATE_NONE:
                activeSpeakerView.setActive(false);
                activeSpeakerView.setLevel(0);
                break;
            default:
                Assert.ASSERT();
                break;
        }

    }
}

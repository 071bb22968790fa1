/*
 * Runs the host's conference control screen on top of an existing call. It takes conference,
 * attendee, group, time-shift and active-speaker events through one handler object and keeps
 * mConference, mGroups, mServerTimeShift and an AttendeesController as shared state, then redraws
 * the screen from that state. All redraw requests go through updateControls, which ORs a type mask
 * into mUpdateControlsType and reposts a single runnable, so a burst of events becomes one
 * refresh. User actions become outgoing real-time messages; each send records the message and
 * raises a progress-dialog bit, which a response with the same request id clears. Pending progress
 * dialogs are a bit set, and only the highest-priority bit is shown. The views, the tab table and
 * the attendee controller are null until initUi runs, and the event handlers and refresh methods
 * all read them.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType1;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.common.conference.Attendee;
import com.telvovia.voipclient.common.conference.Attendees;
import com.telvovia.voipclient.common.conference.BundledAttendee;
import com.telvovia.voipclient.common.conference.BundledAttendeesFilter;
import com.telvovia.voipclient.common.conference.Conference;
import com.telvovia.voipclient.common.conference.GroupData;
import com.telvovia.voipclient.common.conference.Groups;
import com.telvovia.voipclient.common.conference.RtMessages;
import com.telvovia.voipclient.common.media.AudioRouter;
import com.telvovia.voipclient.common.service.ActiveSpeakers;
import com.telvovia.voipclient.common.service.CallParams;
import com.telvovia.voipclient.common.service.CallState;
import com.telvovia.voipclient.common.tracker.Tracker;
import com.telvovia.voipclient.common.ui.view.ContactImageView;
import com.telvovia.voipclient.common.utils.ActivityUtils;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.DateTimeUtils;
import com.telvovia.voipclient.common.utils.Uuid;
import com.telvovia.voipclient.common.voipcore.VoipClientWrapper;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.preferences.Preferences;
import com.telvovia.voipclient.fccdialer.common.ui.AbsCallActivity;
import com.telvovia.voipclient.fccdialer.common.ui.VoiceCallActivity;
import com.telvovia.voipclient.fccdialer.common.ui.conference.dialog.ConfAbsListDialog;
import com.telvovia.voipclient.fccdialer.common.ui.conference.dialog.ConfLeaveDialog;
import com.telvovia.voipclient.fccdialer.common.ui.conference.view.ConfTabAttendeesView;
import com.telvovia.voipclient.fccdialer.common.ui.conference.view.ConfTabHelpView;
import com.telvovia.voipclient.fccdialer.common.ui.conference.view.ConfTabHostInterface;
import com.telvovia.voipclient.fccdialer.common.ui.conference.view.ConfTabPreferencesView;
import com.telvovia.voipclient.fccdialer.common.ui.conference.view.ConfTabQaAttendeesView;
import com.telvovia.voipclient.fccdialer.common.ui.conference.view.ConfTabViewInterface;
import com.telvovia.voipclient.fccdialer.common.ui.conference.view.ConfToggleButtonView;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.OneButtonDialog;
import com.telvovia.voipclient.fccdialer.common.ui.view.NineDigitsTextView;
import com.telvovia.voipclient.fccdialer.common.ui.view.VoiceCallView;

import java.util.ArrayList;

/**
 * The screen stays usable only while the user's own attendee has role type 1. checkAttendeeRole
 * ends the call for any other role. Tab switching, the voice panel and the leave dialog are all
 * driven from here.
 */
public class ConfControlCallActivity extends AbsCallActivity {

    /* String extras definitions */
    private static final String KEY_MESSAGE = "MESSAGE";
    /**
     * KEY_MESSAGE above carries the error text in the DLG_MESSAGE argument bundle. These three
     * keys hold the selected tab, the attendees tab's active-speakers mode and its filter text,
     * which onSaveInstanceState writes and initUi reads back.
     */
    private static final String KEY_CURRENT_TAB = "KEY_CURRENT_TAB";
    private static final String KEY_ACTIVE_SPEAKERS_MODE = "ACTIVE_SPEAKERS_MODE";
    private static final String KEY_ALL_ATTENDEES_FILTER = "ALL_ATTENDEES_FILTER";

    /* Dialog ids definitions */
    private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();
    /**
     * Both dialog ids come from Uuid.genAbsIntUuid when the class loads, not from fixed numbers.
     * createDialog matches them with ==, and any other id is passed to the superclass.
     */
    private static final int DLG_HANG_UP_ACTIONS = Uuid.genAbsIntUuid();

    /* Progress dialog type */
    private static final int PROGRESS_DIALOG_TYPE_NONE = 0;
    /**
     * Each type is a distinct bit, so several can be pending at once in mProgressDialogType.
     * getTopProgressDialog picks the one to show by a fixed priority, not by numeric size: for
     * example, JOIN (2) | WAIT_CONFERENCE (4) = 6 shows the join dialog.
     */
    private static final int PROGRESS_DIALOG_TYPE_PROCESS_REQUEST = 1;
    private static final int PROGRESS_DIALOG_TYPE_JOIN = 2;
    private static final int PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE = 4;
    private static final int PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT = 8;
    private static final int PROGRESS_DIALOG_TYPE_TERMINATING_CONFERENCE = 16;
    private static final int PROGRESS_DIALOG_TYPE_TERMINATING_CALL = 32;

    /**
     * Tab ids are stored in each TabInfo and saved in the instance state; doSetCurrentTab compares
     * them against mCurrentTab.
     */
    private static final int TAB_ATTENDEES = 0;
    private static final int TAB_QA = 1;
    private static final int TAB_PREFERENCES = 2;
    private static final int TAB_HELP = 3;

    /* Mute mode constants */
    private static final int MUTE_MODE_INDEX_OFF = 0;
    /**
     * These values, with MUTE_MODE_INDEX_OFF above, are spinner positions. onItemSelected switches
     * on the position, and getConferenceMuteModeIndex returns one to select, so
     * R.array.conference_mute_mode_array must list the modes in this order.
     */
    private static final int MUTE_MODE_INDEX_MUTE = 1;
    private static final int MUTE_MODE_INDEX_LECTURE = 2;
    private static final int MUTE_MODE_INDEX_QA = 3;

    /* Attendee notification timeout */
    private static final int ATTENDEE_NOTIFICATION_TIMEOUT = 5 * 1000;

    /* Tab views */
    private ConfTabAttendeesView mAttendeesTabView = null;
    private ConfTabQaAttendeesView mQaAttendeesTabView = null;
    private ConfTabPreferencesView mPreferencesTabView = null;
    private ConfTabHelpView mHelpTabView = null;

    /**
     * Built by initTabs in the order attendees, Q&A, preferences, help. The refresh methods and
     * onDestroy iterate it, so it must exist before any of them runs.
     */
    private TabInfo[] mTabs = null;
    /**
     * Written only by doSetCurrentTab. onActiveSpeakersUpdate also reads it to decide whether the
     * active-speakers list is on screen.
     */
    private int mCurrentTab = TAB_ATTENDEES;

    /**
     * One instance is kept and overwritten with assign on each create or update event. This lets
     * the handlers compare the old state with the incoming one before copying it.
     */
    private final Conference mConference = new Conference();

    /**
     * Holds the attendee list and the bundled attendees built from it. It is created in initUi
     * with the application context and cleared whenever the conference is created, becomes invalid
     * or starts a full attendee reload.
     */
    private AttendeesController mAttendeesController = null;

    /**
     * Filled by onGroupsUpdated. getConferenceMuteModeIndex and getConferenceHold derive the
     * spinner position and the hold toggle from these groups.
     */
    private final Groups mGroups = new Groups();

    /**
     * Only the most recent outgoing message is kept. A response is treated as "ours" only when its
     * request id matches this message, so errors for earlier messages show as a toast instead of a
     * dialog.
     */
    private RtMessages.AbsOutgoingRtMessage mLastOutgoingRtMessage = null;

    /* Time shift between phone and server time */
    private long mServerTimeShift = 0;

    /**
     * Bit set of PROGRESS_DIALOG_TYPE_* values still wanted. Change it only through
     * showProgressDialog and hideProgressDialog, which rebuild the dialog when the top bit
     * changes.
     */
    private int mProgressDialogType = PROGRESS_DIALOG_TYPE_NONE;
    /**
     * The one progress dialog on screen, or null. doShowProgressDialog replaces it and
     * doHideProgressDialog dismisses it.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Created once and then reused with setText, so a new message replaces the one on screen
     * instead of queuing another toast.
     */
    private Toast mToast = null;

    /* Animations */
    private Animation mSlideInRightAnimation = null;
    private Animation mSlideOutRightAnimation = null;
    private Animation mSlideInTopAnimation = null;
    private Animation mSlideOutTopAnimation = null;

    /* Update controls */
    private int mUpdateControlsType = 0;

    /* Conference group controls */
    private View mConfControlGroup = null;
    private View mDoubleAccessCodeGroup = null;
    private View mSingleAccessCodeGroup = null;
    private View mMeetingIdGroup = null;
    private View mPinGroup = null;
    private TextView mTextDialInNumber = null;
    private NineDigitsTextView mTextHostAccessCode = null;
    private NineDigitsTextView mTextParticipantAccessCode = null;
    private NineDigitsTextView mTextSingleAccessCode = null;
    private NineDigitsTextView mTextMeetingId = null;
    private NineDigitsTextView mTextPin = null;
    private TextView mTextAudioKeyLabel = null;
    private TextView mTextAudioKey = null;
    private Spinner mSpinnerMuteMode = null;
    private TextView mTextParticipantsCount = null;
    private View mTextQuestionsCountGroup = null;
    private TextView mTextQuestionsCount = null;
    private TextView mTextDuration = null;
    private TextView mTextQaToolbarNote = null;
    private ConfToggleButtonView mToggleBtnRecord = null;
    private ConfToggleButtonView mToggleBtnHold = null;
    private ConfToggleButtonView mToggleBtnLock = null;

    /* Voice call group */
    private View mVoiceCallBtn = null;
    private ImageView mVoiceCallBtnImage = null;

    /* Attendee notification */
    private View mAttendeeNotificationGroup = null;

    /* Voice panel */
    private VoiceCallView mVoicePanel = null;

    /* Proximity view */
    private View mProximityView = null;

    /**
     * Scrolled to the bottom once, when the conference first becomes valid (see
     * scrollConferenceView).
     */
    private ScrollView mConfScrollView = null;

    /**
     * UI update runnable
     */
    private final Runnable mUpdateControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // mUpdateControlsType holds the UPDATE_UI_TYPE_* bits that updateControls ORed in
            // since the last run. When only the duration and/or proximity bits are set, a cheap
            // path runs instead of the full redraw. For example, a time-shift change sets
            // CALL_DURATION alone, which redraws just the timers and returns.
            if (mUpdateControlsType != 0) {
                // Only server time (4) and proximity (8) updates requested
                if ((mUpdateControlsType & ~(UPDATE_UI_TYPE_CALL_DURATION | UPDATE_UI_TYPE_PROXIMITY)) == 0) {
                    //Update timer label
                    if ((mUpdateControlsType & UPDATE_UI_TYPE_CALL_DURATION) != 0) {
                        refreshDuration();
                    }
                    //Update proximity view
                    if ((mUpdateControlsType & UPDATE_UI_TYPE_PROXIMITY) != 0) {
                        // With the proximity bit set, a full redraw happens only if the wanted
                        // proximity state differs from the cover view's current visibility.
                        // Otherwise the request is dropped here.
                        boolean shouldBeProximityViewActivated = isProximityViewShouldBeActivated();
                        boolean isActivated = isProximityViewActivated();
                        if (shouldBeProximityViewActivated == isActivated) {
                            mUpdateControlsType = 0;
                            return;
                        }
                    } else {
                        // A duration-only request is finished at this point. Returning skips the
                        // full redraw below.
                        mUpdateControlsType = 0;
                        return;
                    }
                }
                // Proximity is settled first because, while the cover view is up, nothing else is
                // redrawn. The skipped views are brought up to date on the next request after the
                // cover hides.
                refreshProximty();
                if (!isProximityViewActivated()) {
                    // The tab views get the current state before the toolbar and conference
                    // summary are drawn, because those two read the Q&A tab view's adapter count
                    // for their question counters.
                    refreshTabs();
                    refreshToolbar();
                    refreshConference();
                    refreshDuration();
                    refreshVoicePanel();
                    refreshVoiceToolbar();
                    refreshActiveSpeakers();
                    // Progress dialogs are recomputed last, from the call state, the activity
                    // state and whether the conference is valid.
                    refreshProgressDialogs();
                }
            }
            // Cleared on every path, so the next updateControls starts a fresh mask.
            mUpdateControlsType = 0;
        }
    };

    /**
     * Mute spinner listener
     */
    private final AdapterView.OnItemSelectedListener mOnSpennerMuteModeItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each non-Q&A mode first turns Q&A off and then sends two group mute messages
                    // that differ in their first argument. The Q&A mode sends only the Q&A switch.
                    // Every send replaces mLastOutgoingRtMessage, so only the response to the last
                    // message sent clears the request progress dialog.
                    switch (position) {
                        case MUTE_MODE_INDEX_OFF:
                            sendRtMessage(new RtMessages.QaModeRtMessage(false));
                            sendRtMessage(new RtMessages.MuteGroupRtMessage(3, 2));
                            sendRtMessage(new RtMessages.MuteGroupRtMessage(3, 1));
                            break;
                        case MUTE_MODE_INDEX_MUTE:
                            sendRtMessage(new RtMessages.QaModeRtMessage(false));
                            sendRtMessage(new RtMessages.MuteGroupRtMessage(2, 2));
                            sendRtMessage(new RtMessages.MuteGroupRtMessage(3, 1));
                            break;
                        case MUTE_MODE_INDEX_LECTURE:
                            sendRtMessage(new RtMessages.QaModeRtMessage(false));
                            sendRtMessage(new RtMessages.MuteGroupRtMessage(1, 2));
                            sendRtMessage(new RtMessages.MuteGroupRtMessage(3, 1));
                            break;
                        case MUTE_MODE_INDEX_QA:
                            sendRtMessage(new RtMessages.QaModeRtMessage(true));
                            break;
                        default:
                            // Reached only if the spinner array holds more entries than the four
                            // MUTE_MODE_INDEX_* values.
                            Assert.ASSERT();
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    /**
     * Terminate call progress dialog listener
     */
    private final DialogInterface.OnCancelListener mTerminateCallProgressDialogOnCancelListener =
            new DialogInterface.OnCancelListener() {
                // Attached to the join, wait-conference and registering dialogs. Cancelling any of
                // them with back ends the call instead of leaving the user on a half-joined
                // screen.
                @Override
                public void onCancel(DialogInterface dialog) {
                    dropCall();
                }
            };

    /**
     * Hide attendee notification runnable
     */
    private final Runnable mHideAttendeeNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            // Visibility is set first so that showAttendeeNotification, which checks for VISIBLE,
            // slides the next notice in again. INVISIBLE keeps the view's space in the layout
            // while the slide-out animation plays.
            mAttendeeNotificationGroup.setVisibility(View.INVISIBLE);
            mAttendeeNotificationGroup.startAnimation(mSlideOutRightAnimation);
        }
    };

    /**
     * Attendee on click listener. Switch to attendees tab and select attendee
     */
    private final View.OnClickListener mAttendeeNotificationOnClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the attendee that showAttendeeNotification stored.
                    // Active-speakers mode is switched off so the full list is shown, and the
                    // selection is posted so it runs on a later handler pass, after the tab
                    // switch.
                    if (v.getTag() instanceof Attendee) {
                        setCurrentTab(TAB_ATTENDEES);
                        mAttendeesTabView.setActiveSpeakersMode(ConfTabAttendeesView.MODE_ACTIVE_SPEAKERS_OFF);
                        final Attendee attendee = (Attendee) v.getTag();
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mAttendeesTabView.selectAttendeeBySessionId(attendee.getAttendeeData()
                                        .mSessionId);
                            }
                        });
                    }
                }
            };

    /**
     * Attendee notification listener. Switch to question tab and select attendee
     */
    private final View.OnClickListener mQaAttendeeNotificationOnClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as the attendee notice, but the attendee is selected in the Q&A
                    // tab. Active-speakers mode is not changed.
                    if (v.getTag() instanceof Attendee) {
                        setCurrentTab(TAB_QA);
                        final Attendee attendee = (Attendee) v.getTag();
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mQaAttendeesTabView.selectAttendeeBySessionId(attendee.getAttendeeData()
                                        .mSessionId);
                            }
                        });
                    }
                }
            };

    /**
     * The base class receives conference events through getConferenceEventsHandler and delivers
     * them here. Most callbacks update the shared state and then request a full redraw, which runs
     * later on the handler.
     */
    private final com.telvovia.voipclient.common.ui.AbsCallActivity.ConferenceEventsHandler
            mConferenceEventsHandler =
            new com.telvovia.voipclient.common.ui.AbsCallActivity.ConferenceEventsHandler() {
        // The previous and new shown-speaker lists are reused across updates. They are compared by
        // object identity to detect when the visible active-speakers list has changed.
        private final ArrayList<BundledAttendee> mPrevActiveSpeakersBundledAttendeesList =
                new ArrayList<BundledAttendee>();
        private final ArrayList<BundledAttendee> mNewActiveSpeakersBundledAttendeesList =
                new ArrayList<BundledAttendee>();
        // Built on the first active-speakers update, because the filter needs the activity as its
        // context.
        private BundledAttendeesFilter mFilter = null;

        @Override
        public void onConferenceCreated(Conference conference) {
            // The Q&A-change and scroll checks compare the stored conference with the incoming
            // one, so both must run before assign overwrites mConference.
            checkConferenceQaModeChange(mConference, conference);
            scrollConferenceView(mConference, conference);
            mConference.assign(conference);
            // A newly created conference starts with an empty attendee list; the attendee events
            // that follow refill it.
            mAttendeesController.clear();
            updateControls(UPDATE_UI_TYPE_ALL);
        }

        @Override
        public void onConferenceUpdated(Conference conference) {
            checkConferenceQaModeChange(mConference, conference);
            scrollConferenceView(mConference, conference);
            mConference.assign(conference);
            // Attendees are kept while the conference stays valid and dropped once it does not.
            if (!mConference.isValid()) {
                mAttendeesController.clear();
            }
            updateControls(UPDATE_UI_TYPE_ALL);
        }

        @Override
        public void onAttendeesUpdateStarted() {
            // A full attendee reload begins. The controller is emptied so that the following
            // onAttendeesUpdate calls rebuild it from scratch.
            mAttendeesController.clear();
            updateControls(UPDATE_UI_TYPE_ALL);
        }

        @Override
        public void onAttendeesUpdate(Attendees attendees) {
            // The user's own attendee is checked before the batch is applied. If the role check
            // ends the call, the batch is discarded. If the user is not in the batch, findAttendee
            // gives null, and a null attendee passes the check.
            final Attendee myAttendee = attendees.findAttendee(getCallState().getSessionId());
            if (checkAttendeeRole(myAttendee)) {
                mAttendeesController.updateAttendees(attendees);
                updateControls(UPDATE_UI_TYPE_ALL);
            }
        }

        @Override
        public void onAttendeesUpdateFinished() {
            updateControls(UPDATE_UI_TYPE_ALL);
        }

        @Override
        public void onAttendeeAdded(Attendee attendee) {
            if (checkAttendeeRole(attendee)) {
                mAttendeesController.updateAttendee(attendee);
                // The join notice is shown only for other attendees whose creation time is later
                // than the user's own. Attendees already present when the user joined, or who
                // arrive while the user's own record is still unknown, produce no notice.
                if (attendee.getAttendeeData().mSessionId != getCallState().getSessionId()) {
                    final Attendee myAttendee = mAttendeesController
                            .findAttendeeBySessionId(getCallState().getSessionId());
                    if (myAttendee != null) {
                        if (attendee.getAttendeeData().mCreationTime >
                                myAttendee.getAttendeeData().mCreationTime) {
                            showAttendeeNotificationJoin(attendee);
                        }
                    }
                }
                updateControls(UPDATE_UI_TYPE_ALL);
            }
        }

        @Override
        public void onAttendeeUpdated(Attendee attendee) {
            if (checkAttendeeRole(attendee)) {
                // checkQaAttendeeQa compares the incoming attendee with the copy still stored in
                // the controller, so it must run before updateAttendee replaces that copy.
                checkQaAttendeeQa(attendee);
                mAttendeesController.updateAttendee(attendee);
                updateControls(UPDATE_UI_TYPE_ALL);
            }
        }

        @Override
        public void onAttendeeRemoved(Attendee attendee) {
            // Removal is applied even for the user's own attendee, and no role check is made. Only
            // other attendees trigger the drop notice.
            mAttendeesController.removeAttendee(attendee);
            if (attendee.getAttendeeData().mSessionId != getCallState().getSessionId()) {
                showAttendeeNotificationDrop(attendee);
            }
            updateControls(UPDATE_UI_TYPE_ALL);
        }

        @Override
        public void onGroupsUpdated(Groups groups) {
            // Copied into the single mGroups instance. The spinner position and the hold toggle
            // are derived from it on the next redraw.
            mGroups.assign(groups);
            updateControls(UPDATE_UI_TYPE_ALL);
        }

        @Override
        public void onServerTimeShiftChanged(long serverTimeShift) {
            // Only the timers depend on the shift, so a duration-only redraw is requested, which
            // the runnable handles on its cheap path.
            mServerTimeShift = serverTimeShift;
            updateControls(UPDATE_UI_TYPE_CALL_DURATION);
        }

        @Override
        public void onActiveSpeakersUpdate(ActiveSpeakers activeSpeakers) {
            // The filter keeps active speakers only and sorts them with
            // ActiveSpeakersAttendeeComparator, so both its membership and its order can change
            // between updates.
            if (mFilter == null) {
                mFilter = new BundledAttendeesFilter(ConfControlCallActivity.this);
                mFilter.setFilterParamActiveSpeakersOnly(true);
                mFilter.setComparator(new BundledAttendeesFilter.ActiveSpeakersAttendeeComparator(ConfControlCallActivity.this));
            }

            int i;

            /* Update active speaker level */
            for (i = 0; i < activeSpeakers.getCount(); i++) {
                // Levels are applied only to attendees the controller already knows; session ids
                // with no matching attendee are ignored.
                Attendee attendee = mAttendeesController.findAttendeeBySessionId(activeSpeakers.getSessionIdAt(i));
                if (attendee != null) {
                    attendee.getActiveSpeakerStatusData().update(activeSpeakers.getLevelAt(i));
                    mAttendeesController.updateAttendee(attendee);
                }
            }

            /* Active speakers list is shown only on attendees tab in active speakers mode */
            final boolean isActiveSpeakersViewVisible = mCurrentTab == TAB_ATTENDEES &&
                    mAttendeesTabView.getActiveSpeakersMode() == ConfTabAttendeesView.MODE_ACTIVE_SPEAKERS_ON;

            //Check if list of displayed attendees changed
            boolean refreshTabsRequired = false;
            // The shown list is rebuilt and compared with the previous one, element by element and
            // by reference. A different size or a different object at any index forces a tab
            // refresh; for example, previous [A, B] and new [B, A] refreshes. While the view is
            // hidden, the previous list is left as it was.
            if (isActiveSpeakersViewVisible) {
                mAttendeesController.filterBundledAttendees(mFilter, mNewActiveSpeakersBundledAttendeesList);
                if (mPrevActiveSpeakersBundledAttendeesList.size() ==
                        mNewActiveSpeakersBundledAttendeesList.size()) {
                    for (i = 0; i < mPrevActiveSpeakersBundledAttendeesList.size(); i++) {
                        if (mPrevActiveSpeakersBundledAttendeesList.get(i) !=
                                mNewActiveSpeakersBundledAttendeesList.get(i)) {
                            refreshTabsRequired = true;
                            break;
                        }
                    }
                } else {
                    refreshTabsRequired = true;
                }
                // A copy is taken, because the new list is refilled on the next update.
                mPrevActiveSpeakersBundledAttendeesList.clear();
                mPrevActiveSpeakersBundledAttendeesList.addAll(mNewActiveSpeakersBundledAttendeesList);
            }

            /* Update user interface */
            if (!isProximityViewActivated()) {
                // Speaker levels are redrawn on every update, but the heavier tab refresh runs
                // only when the shown list changed. Neither runs while the proximity cover is up.
                if (refreshTabsRequired) {
                    refreshTabs();
                }
                refreshActiveSpeakers();
            }
        }

        // Only the user's own attendee is checked, matched by session id. If its role type is not
        // 1, a permission toast is shown, the call is dropped and false is returned. A null
        // attendee or any other attendee returns true.
        private boolean checkAttendeeRole(Attendee attendee) {
            boolean valid = true;
            if (attendee != null && attendee.getAttendeeData().mSessionId == getCallState().getSessionId()) {
                if (attendee.getAttendeeData().mRoleType != 1) {
                    showToast(getString(R.string.conference_permission_denied));
                    dropCall();
                    valid = false;
                }
            }
            return valid;
        }

        // Runs only while Q&A is active, and only for an attendee who is requesting or talking. A
        // question notice appears when no stored copy exists or the stored copy was not yet
        // requesting. The Q&A tab selects the attendee when it newly starts talking, and that
        // selection is posted to run on a later handler pass.
        private void checkQaAttendeeQa(Attendee attendee) {
            if (mConference.isValid() && mConference.getConferenceData().mIsQaActive) {
                if (attendee.getQaStatusData().mIsQaRequest || attendee.getQaStatusData().mIsQaTalk) {
                    final long sessionId = attendee.getAttendeeData().mSessionId;

                    final Attendee oldAttendee =
                            mAttendeesController.findAttendeeBySessionId(sessionId);

                    if (oldAttendee == null || !oldAttendee.getQaStatusData().mIsQaRequest) {
                        showAttendeeNotificationQuestion(attendee);
                    }

                    if (attendee.getQaStatusData().mIsQaTalk &&
                            (oldAttendee == null || !oldAttendee.getQaStatusData().mIsQaTalk)) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mQaAttendeesTabView.selectAttendeeBySessionId(sessionId);
                            }
                        });
                    }
                }
            }
        }

        // Only a change from Q&A active to inactive resets the controller's Q&A state. Turning Q&A
        // on needs no reset, and an unchanged state does nothing.
        private void checkConferenceQaModeChange(Conference oldConference, Conference newConference) {
            final boolean oldIsQaActive = oldConference.isValid() && oldConference
                    .getConferenceData().mIsQaActive;
            final boolean newIsQaActive = newConference.isValid() && newConference
                    .getConferenceData().mIsQaActive;
            if (oldIsQaActive != newIsQaActive) {
                if (!newIsQaActive) {
                    mAttendeesController.resetQaMode();
                }
            }
        }

        // Triggers only when the conference goes from invalid to valid. The 100 ms delayed post
        // runs after the redraw that updateControls posts with no delay, so the control group is
        // already visible when the view scrolls down.
        private void scrollConferenceView(final Conference oldConference, final Conference newConference) {
            if (!oldConference.isValid() && newConference.isValid()) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mConfScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }, 100);
            }
        }

    };

    /* VoiceCall view listener */
    private final VoiceCallView.Listener mVoiceCallViewListener = new VoiceCallView.Listener() {
        // Tones are sent only while audio media is active. Otherwise the digit is ignored.
        @Override
        public void onDtmfCode(String dtmfCode) {
            if ((getCallState().getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0) {
                sendDtmf(dtmfCode);
            }
        }

        @Override
        public void onBtnStartVoiceCallClick() {
            startVoiceCall();
        }

        @Override
        public void onBtnEndVoiceCallClick() {
            endVoiceCall();
        }

        @Override
        public void onBtnAudioRouteClick() {
            toggleAudioRoute();
        }

        @Override
        public void onBtnMuteClick() {
            toggleVoiceCallMuteState();
        }

        @Override
        public void onBtnHoldClick() {
            toggleVoiceCallHoldState();
        }

        @Override
        public void onBtnCtrlClick() {
            switchToVoiceCallActivity();
        }

        // The new parameters are stored locally first, then requested back through the base class.
        @Override
        public void onCallParamsChanged(CallParams callParams) {
            setCallParams(callParams);
            requestCallParams();
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.conf_control_call;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs that the console screen was opened.
        Tracker.getInstance().trackEvent(this, "Console", "Console::Open");
    }

    @Override
    protected void onDestroy() {
        // Passing -1 clears every bit (the mask becomes ~-1 = 0), so any progress dialog is
        // dismissed before the window goes away.
        hideProgressDialog(-1);
        // The tab hosts are set to null, removing each tab view's link back to this activity.
        for (TabInfo tab : mTabs) {
            tab.mTabView.setTabHost(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ContactImageView.contactsUpdated();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A full redraw on resume picks up any changes from while the screen was paused, when
        // toasts were also suppressed.
        updateControls(UPDATE_UI_TYPE_ALL);
        // Records that the last call screen used was the control console.
        Preferences.setLastCallType(this, Preferences.CALL_TYPE_CONTROL);
        ContactImageView.contactsUpdated();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tab view's own active-speakers mode and filter text are saved along with the tab, so
        // all three can be restored in initUi.
        outState.putInt(KEY_CURRENT_TAB, mCurrentTab);
        outState.putInt(KEY_ACTIVE_SPEAKERS_MODE, mAttendeesTabView.getActiveSpeakersMode());
        outState.putString(KEY_ALL_ATTENDEES_FILTER, mAttendeesTabView.getFilterPattern());
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {
        super.initUi(savedInstanceState);

        mSlideInRightAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        mSlideOutRightAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

        mSlideInTopAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        mSlideOutTopAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);

        // Uses the application context, so the controller does not depend on this activity's
        // context.
        mAttendeesController = new AttendeesController(getApplicationContext());

        /* Initialize tab views */
        mAttendeesTabView = (ConfTabAttendeesView) findViewById(R.id.conf_tab_attendees);
        mQaAttendeesTabView = (ConfTabQaAttendeesView) findViewById(R.id.conf_tab_qa_attendees);
        mPreferencesTabView = (ConfTabPreferencesView) findViewById(R.id.conf_tab_preferences);
        mHelpTabView = (ConfTabHelpView) findViewById(R.id.conf_tab_help);

        /* Initialize conference control group */
        mConfControlGroup = findViewById(R.id.conf_control_group);
        mDoubleAccessCodeGroup = findViewById(R.id.conf_double_access_code_group);
        mSingleAccessCodeGroup = findViewById(R.id.conf_single_access_code_group);
        mMeetingIdGroup = findViewById(R.id.conf_meeting_id_group);
        mPinGroup = findViewById(R.id.conf_pin_group);
        mTextDialInNumber = (TextView) findViewById(R.id.conf_text_dialin_number);
        mTextHostAccessCode = (NineDigitsTextView) findViewById(R.id.conf_text_host_code);
        mTextParticipantAccessCode = (NineDigitsTextView) findViewById(R.id.conf_text_participant_code);
        mTextSingleAccessCode = (NineDigitsTextView) findViewById(R.id.conf_text_single_access_code);
        mTextMeetingId = (NineDigitsTextView) findViewById(R.id.conf_text_meeting_id);
        mTextPin = (NineDigitsTextView) findViewById(R.id.conf_text_pin);
        mTextAudioKeyLabel = (TextView) findViewById(R.id.conf_text_audiokey_label);
        mTextAudioKey = (TextView) findViewById(R.id.conf_text_audiokey);
        mSpinnerMuteMode = (Spinner) findViewById(R.id.conf_spinner_mute_mode);
        mTextParticipantsCount = (TextView) findViewById(R.id.conf_text_participants_count);
        mTextQuestionsCountGroup = findViewById(R.id.conf_text_questions_count_group);
        mTextQuestionsCount = (TextView) findViewById(R.id.conf_text_questions_count);
        mTextDuration = (TextView) findViewById(R.id.conf_text_duration);
        mTextQaToolbarNote = (TextView) findViewById(R.id.conf_toolbar_text_qa_note);
        mToggleBtnRecord = (ConfToggleButtonView) findViewById(R.id.conf_btn_record);
        mToggleBtnHold = (ConfToggleButtonView) findViewById(R.id.conf_btn_hold);
        mToggleBtnLock = (ConfToggleButtonView) findViewById(R.id.conf_btn_lock);

        mVoiceCallBtn = findViewById(R.id.btn_conference_voice);
        mVoiceCallBtnImage = (ImageView) findViewById(R.id.btn_conference_voice_image);

        /* Attendee notification */
        mAttendeeNotificationGroup = findViewById(R.id.conf_attendee_notification);

        /* Voice panel */
        mVoicePanel = (VoiceCallView) findViewById(R.id.conf_voice_panel);

        /* Proximity view */
        mProximityView = findViewById(R.id.proximity);

        mConfScrollView = (ScrollView) findViewById(R.id.conf_conference_scroll);

        // Must run after the four tab views are found, since each TabInfo stores its view and that
        // view's toolbar button.
        initTabs();

        mToggleBtnRecord.setListener(new ConfToggleButtonView.Listener() {
            @Override
            public void onToggle(ConfToggleButtonView btn, boolean checked) {
                // Each toggle sends its new state straight to the server through sendRtMessage,
                // which shows the request progress dialog until the response comes back.
                sendRtMessage(new RtMessages.RecordingRtMessage(checked));
            }
        });

        mToggleBtnHold.setListener(new ConfToggleButtonView.Listener() {
            @Override
            public void onToggle(ConfToggleButtonView btn, boolean checked) {
                // Sends two group hold messages with the same flag and different second arguments.
                // Only the response to the second one clears the request progress dialog.
                sendRtMessage(new RtMessages.HoldGroupRtMessage(checked, 3));
                sendRtMessage(new RtMessages.HoldGroupRtMessage(checked, 2));
            }
        });

        mToggleBtnLock.setListener(new ConfToggleButtonView.Listener() {
            @Override
            public void onToggle(ConfToggleButtonView btn, boolean checked) {
                sendRtMessage(new RtMessages.LockRtMessage(checked));
            }
        });

        /* Initialize spinner */
        final String[] muteModeItems = getResources().getStringArray(R.array.conference_mute_mode_array);
        final ArrayAdapter<String> muteModeAdapter = new ArrayAdapter<String>(this,
                R.layout.conf_spinner, muteModeItems);
        muteModeAdapter.setDropDownViewResource(R.layout.fcc_spinner_dropdown_item);
        mSpinnerMuteMode.setAdapter(muteModeAdapter);
        // The initial selection is made before any listener exists. The listener is attached after
        // a 100 ms delay by setupSpinnerMuteModeListener, so this selection does not send mute
        // messages.
        mSpinnerMuteMode.setSelection(0);
        setupSpinnerMuteModeListener();

        mVoicePanel.setup(mVoiceCallViewListener);

        // With no saved state, the screen opens on the attendees tab, with active speakers off and
        // no filter.
        final int currentTab = savedInstanceState != null ?
                savedInstanceState.getInt(KEY_CURRENT_TAB, TAB_ATTENDEES) : TAB_ATTENDEES;
        final int activeSpeakersMode = savedInstanceState != null ?
                savedInstanceState.getInt(KEY_ACTIVE_SPEAKERS_MODE, ConfTabAttendeesView.MODE_ACTIVE_SPEAKERS_OFF) : ConfTabAttendeesView.MODE_ACTIVE_SPEAKERS_OFF;
        final String allAttendeesFilter = savedInstanceState != null ?
                savedInstanceState.getString(KEY_ALL_ATTENDEES_FILTER) : null;

        // doSetCurrentTab is used instead of setCurrentTab because the latter skips a tab equal to
        // mCurrentTab. initTabs leaves every button unselected, and the default tab's button would
        // stay that way.
        doSetCurrentTab(currentTab);
        mAttendeesTabView.setActiveSpeakersMode(activeSpeakersMode);
        mAttendeesTabView.setFilterPattern(allAttendeesFilter);
    }

    private void initTabs() {
        //Initialize tabs info
        mTabs = new TabInfo[]{
                new TabInfo(TAB_ATTENDEES, mAttendeesTabView,
                        findViewById(R.id.conf_toolbar_text_attendees)),
                new TabInfo(TAB_QA, mQaAttendeesTabView,
                        findViewById(R.id.conf_toolbar_text_qa)),
                new TabInfo(TAB_PREFERENCES, mPreferencesTabView,
                        findViewById(R.id.conf_toolbar_text_preferences)),
                new TabInfo(TAB_HELP, mHelpTabView,
                        findViewById(R.id.conf_toolbar_text_help)),
        };
        // Only the current tab's view is visible. Each button is tagged with its TabInfo so the
        // shared click code can recover the tab id.
        for (TabInfo tab : mTabs) {
            ((View) tab.mTabView).setVisibility(tab.mId == mCurrentTab ? View.VISIBLE : View.GONE);
            ((View) tab.mTabView).setClickable(true);
            tab.mTabButton.setSelected(false);
            tab.mTabButton.setTag(tab);
            tab.mTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        setCurrentTab(((TabInfo) v.getTag()).mId);
                    }
                }
            });
            // Each tab view reaches the activity only through this host. Its messages pass through
            // this class's sendRtMessage override, so they update mLastOutgoingRtMessage and show
            // the request progress dialog.
            tab.mTabView.setTabHost(new ConfTabHostInterface() {
                @Override
                public void sendRtMessage(RtMessages.AbsOutgoingRtMessage message) {
                    ConfControlCallActivity.this.sendRtMessage(message);
                }

                @Override
                public void unMuteCall() {
                    muteCall(false);
                }

                @Override
                public void unHoldCall() {
                    holdCall(false);
                }

                @Override
                public CallProfile getCallProfile() {
                    return ConfControlCallActivity.this.getCallProfile();
                }
            });
        }
    }

    /**
     * Initialized callback. Requests conference status and sets primary audio route
     */
    @Override
    protected void onInitialized() {
        super.onInitialized();
        // Skipped when the activity is already finishing, for example after a failed call.
        // Otherwise the conference status is requested and audio is routed to the speaker.
        if (!isFinishing()) {
            requestConferenceStatus();
            setPrimaryAudioRoute(AudioRouter.ROUTE_SPEAKER);
        }
    }

    /**
     * Call state changed handler
     */
    @Override
    protected void onCallStateChanged(CallState callState) {
        // The old media types are read before super applies the new state, so an audio start or
        // stop can be detected. Audio stopping hides the voice panel, and audio starting shows it.
        final int oldActiveMediaTypes = getCallState().getActiveMediaTypes();
        super.onCallStateChanged(callState);
        updateControls(UPDATE_UI_TYPE_ALL);
        if ((oldActiveMediaTypes & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0 &&
                (getCallState().getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) == 0) {
            hideVoicePanel();
        } else if ((oldActiveMediaTypes & VoipClientWrapper.MEDIA_TYPE_AUDIO) == 0 &&
                (getCallState().getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0) {
            showVoicePanel();
        }
    }

    private void setCurrentTab(int tab) {
        // Re-selecting the current tab does nothing.
        if (mCurrentTab != tab) {
            doSetCurrentTab(tab);
        }
    }

    private void doSetCurrentTab(int tab) {
        mCurrentTab = tab;
        for (TabInfo tabInfo : mTabs) {
            ((View) tabInfo.mTabView).setVisibility(tabInfo.mId == mCurrentTab ? View.VISIBLE : View.GONE);
            tabInfo.mTabButton.setSelected(tabInfo.mId == mCurrentTab);
        }
    }

    @Override
    protected void notifyUserCallFailed() {
        // A failed call simply closes the console.
        finish();
    }

    @Override
    protected void updateControls(int updateControlsType) {

        // Bits from several calls accumulate until the runnable runs. Removing any pending post
        // before posting again keeps at most one queued, so a burst of events is redrawn once.
        mUpdateControlsType |= updateControlsType;

        getHandler().removeCallbacks(mUpdateControlsRunnable);
        getHandler().post(mUpdateControlsRunnable);
    }

    /**
     * Check if proximity view should be activated
     */
    private boolean isProximityViewShouldBeActivated() {
        // The cover is needed only when everything holds: initialized, routed to the earpiece,
        // audio active, hold state 0, and the proximity sensor reports something close.
        boolean shouldBeProximityViewActivated = isInitialized() &&
                getCurrentAudioRoute() == AudioRouter.ROUTE_EARPIECE &&
                (getCallState().getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0 &&
                getCallState().getHoldState() == 0;
        shouldBeProximityViewActivated = shouldBeProximityViewActivated && isProximityDetected();
        return shouldBeProximityViewActivated;
    }

    /**
     * Check if proximity view activated
     */
    private boolean isProximityViewActivated() {
        // The cover view's visibility is the only record of whether proximity mode is on.
        return mProximityView.getVisibility() == View.VISIBLE;
    }

    /**
     * Update proximity view visibility. Show proximity view
     */
    private void refreshProximty() {
        if (isProximityViewShouldBeActivated()) {
            // Open dialogs are hidden and the window goes full screen while the cover is up. Both
            // are reversed when the cover goes away.
            getDialogsController().hideAllDialogs();
            mProximityView.setVisibility(View.VISIBLE);
            ActivityUtils.ScreenModeFactory.getScreenMode().setFullScreen(this, true);
        } else {
            mProximityView.setVisibility(View.GONE);
            ActivityUtils.ScreenModeFactory.getScreenMode().setFullScreen(this, false);
        }
    }

    /**
     * Update questions count note in toolbar
     */
    private void refreshToolbar() {
        // The note shows the Q&A tab's question count only while Q&A is active and the count is
        // above zero. In all other cases it is hidden.
        if (mConference.isValid() && mConference.getConferenceData().mIsQaActive) {
            final int questionsCount = mQaAttendeesTabView.getBundledAttendeeListAdapterCount();
            if (questionsCount > 0) {
                mTextQaToolbarNote.setText(String.valueOf(questionsCount));
                mTextQaToolbarNote.setVisibility(View.VISIBLE);
            } else {
                mTextQaToolbarNote.setVisibility(View.GONE);
            }
        } else {
            mTextQaToolbarNote.setVisibility(View.GONE);
        }
    }

    /**
     * Update conference info
     */
    private void refreshConference() {
        // The profile type decides which code rows show. FCC type 1 shows a single access code and
        // a PIN; FCC type 3 shows a meeting id and a PIN; a local profile shows only its guest
        // access code as the single code; any other profile clears the dial-in number and hides
        // all rows.
        final CallProfile callProfile = getCallProfile();
        if (getCallProfile() instanceof AbsOnlineCallProfile) {
            final AbsOnlineCallProfile onlineCallProfile = (AbsOnlineCallProfile) callProfile;
            mTextDialInNumber.setText(onlineCallProfile.getActiveCountryProfile().getDisplayConferenceNumberEx());
            if (getCallProfile() instanceof OnlineCallProfileFCCType1) {
                final OnlineCallProfileFCCType1 profile = (OnlineCallProfileFCCType1) callProfile;
                mDoubleAccessCodeGroup.setVisibility(View.GONE);
                mSingleAccessCodeGroup.setVisibility(View.VISIBLE);
                mMeetingIdGroup.setVisibility(View.GONE);
                mPinGroup.setVisibility(View.VISIBLE);
                mTextSingleAccessCode.setText(profile.getAccessCode());
                mTextPin.setText(profile.getPin());
            } else if (getCallProfile() instanceof OnlineCallProfileFCCType3) {
                final OnlineCallProfileFCCType3 profile = (OnlineCallProfileFCCType3) callProfile;
                mDoubleAccessCodeGroup.setVisibility(View.GONE);
                mSingleAccessCodeGroup.setVisibility(View.GONE);
                mMeetingIdGroup.setVisibility(View.VISIBLE);
                mPinGroup.setVisibility(View.VISIBLE);
                mTextMeetingId.setText(profile.getAccessCode());
                mTextPin.setText(profile.getPin());
            } else {
                // Online profiles other than the two FCC types are not expected. For them, the
                // dial-in number is set but the code rows keep their previous visibility.
                Assert.ASSERT();
            }
        } else if (callProfile instanceof LocalCallProfile) {
            final LocalCallProfile profile = (LocalCallProfile) callProfile;
            mDoubleAccessCodeGroup.setVisibility(View.GONE);
            mSingleAccessCodeGroup.setVisibility(View.VISIBLE);
            mMeetingIdGroup.setVisibility(View.GONE);
            mPinGroup.setVisibility(View.GONE);
            mTextDialInNumber.setText(profile.getDialInPhoneNumber());
            mTextSingleAccessCode.setText(profile.getGuestAccessCode());
        } else {
            mDoubleAccessCodeGroup.setVisibility(View.GONE);
            mSingleAccessCodeGroup.setVisibility(View.GONE);
            mMeetingIdGroup.setVisibility(View.GONE);
            mPinGroup.setVisibility(View.GONE);
            mTextDialInNumber.setText("");
        }

        // The control group is shown only for a valid conference. Otherwise it is hidden and its
        // fields are left untouched.
        if (mConference.isValid()) {
            mConfControlGroup.setVisibility(View.VISIBLE);
            mTextAudioKey.setText(getAudioKey());
            mToggleBtnRecord.setIsOn(mConference.getConferenceData().mIsRecordingActive, false);
            mToggleBtnHold.setIsOn(getConferenceHold(), false);
            mToggleBtnLock.setIsOn(mConference.getConferenceData().mIsLockActive, false);
            // The listener is removed before the selection is set and re-attached 100 ms later.
            // This keeps a state change from the server from being sent back as a new mute-mode
            // choice.
            mSpinnerMuteMode.setOnItemSelectedListener(null);
            mSpinnerMuteMode.setSelection(getConferenceMuteModeIndex());
            setupSpinnerMuteModeListener();
            mTextParticipantsCount.setText(String.valueOf(mAttendeesController.getCount(false)));
            mTextQuestionsCountGroup.setVisibility(mConference.getConferenceData().mIsQaActive ?
                    View.VISIBLE : View.GONE);
            // Shows 0 questions whenever Q&A is inactive, whatever the Q&A tab currently holds.
            mTextQuestionsCount.setText(String.valueOf(
                            mConference.getConferenceData().mIsQaActive ? mQaAttendeesTabView
                                    .getBundledAttendeeListAdapterCount() : 0)
            );
            mTextDuration.setText(getDuration());
        } else {
            mConfControlGroup.setVisibility(View.GONE);
        }

        //Update audio key field visibility
        if (mConference.isValid() && isAudioKeyVisible()) {
            // The audio key label and value show only for a valid conference and when
            // isAudioKeyVisible allows it.
            mTextAudioKeyLabel.setVisibility(View.VISIBLE);
            mTextAudioKey.setVisibility(View.VISIBLE);
        } else {
            mTextAudioKeyLabel.setVisibility(View.GONE);
            mTextAudioKey.setVisibility(View.GONE);
        }
    }

    /**
     * Update tabs
     */
    private void refreshTabs() {
        // The online id is passed only for online profiles and the access token only for FCC type
        // 3. Otherwise both are null.
        final String onlineProfileId = getCallProfile() instanceof AbsOnlineCallProfile ?
                ((AbsOnlineCallProfile) getCallProfile()).getOnlineId() : null;
        final String accessToken = getCallProfile() instanceof OnlineCallProfileFCCType3 ?
                ((OnlineCallProfileFCCType3) getCallProfile()).getAccessToken() : null;
        for (TabInfo tabInfo : mTabs) {
            tabInfo.mTabView.refresh(onlineProfileId, accessToken, getCallState().getSessionId(),
                    mConference, mAttendeesController, getCallState().getMuteState(), getCallState()
                            .getHoldState());
            // Each tab view receives the same shared state and the same server time shift.
            tabInfo.mTabView.refreshDuration(mServerTimeShift);
        }
    }

    /**
     * Refresh progress dialogs
     */
    private void refreshProgressDialogs() {
        // Chooses which waits are pending. Terminated shows the terminating-call dialog.
        // Registering shows the registering dialog. Calling shows the wait-conference dialog until
        // the conference is valid. Any other state shows the join dialog. Once the activity is
        // finishing, every dialog is cleared.
        if (isFinishing()) {
            hideProgressDialog(-1);
        } else {
            if (isCallTerminated()) {
                hideProgressDialog(PROGRESS_DIALOG_TYPE_JOIN);
                hideProgressDialog(PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE);
                hideProgressDialog(PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT);
                showProgressDialog(PROGRESS_DIALOG_TYPE_TERMINATING_CALL);
            } else {
                hideProgressDialog(PROGRESS_DIALOG_TYPE_TERMINATING_CALL);
                // The terminating-call bit is cleared before this, so a call that is no longer
                // terminated stops blocking the lower-priority dialogs.
                if (getState() == STATE_REGISTERING_ACCOUNT) {
                    hideProgressDialog(PROGRESS_DIALOG_TYPE_JOIN);
                    hideProgressDialog(PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE);
                    showProgressDialog(PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT);
                } else if (getState() == STATE_CALLING) {
                    hideProgressDialog(PROGRESS_DIALOG_TYPE_JOIN);
                    if (mConference.isValid()) {
                        hideProgressDialog(PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE);
                        hideProgressDialog(PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT);
                    } else {
                        showProgressDialog(PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE);
                        hideProgressDialog(PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT);
                    }
                } else {
                    // The fallback branch covers every state before calling and registering, so
                    // the join dialog shows until the state advances.
                    showProgressDialog(PROGRESS_DIALOG_TYPE_JOIN);
                    hideProgressDialog(PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE);
                    hideProgressDialog(PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT);
                }
            }
        }
    }

    /**
     * Update duration label
     */
    private void refreshDuration() {
        // Also called on the runnable's duration-only path, so it updates only the timer label and
        // the tabs' timers.
        mTextDuration.setText(getDuration());
        for (TabInfo tabInfo : mTabs) {
            tabInfo.mTabView.refreshDuration(mServerTimeShift);
        }
    }

    /**
     * The panel state follows the call flags. With no pending flag, it is connected or no-voice
     * depending on audio; pending with established or connecting shows calling; any other pending
     * state shows pending. Mute and hold show 1 when the call's own flag is not pending and the
     * user's bundled attendee reports that state on the server.
     */
    private void refreshVoicePanel() {
        final BundledAttendee bundledAttendee = mAttendeesController
                .findBundledAttendeeBySessionId(getCallState().getSessionId());
        final boolean isInVoiceCall = (getCallState().getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0;
        int muteState = getCallState().getMuteState();
        int holdState = getCallState().getHoldState();
        if (bundledAttendee != null) {
            if ((muteState & CallState.PENDING) == 0
                    && bundledAttendee.isMuteActual()) {
                muteState = 1;
            }
            if ((holdState & CallState.PENDING) == 0
                    && bundledAttendee.isHoldActual()) {
                holdState = 1;
            }
        }
        int panelState = isInVoiceCall ? VoiceCallView.STATE_CONNECTED : VoiceCallView.STATE_NO_VOICE;
        if ((getCallState().getCallState() & CallState.PENDING) != 0) {
            if ((getCallState().getCallState() & CallState.CALL_ESTABLISHED) != 0 ||
                    (getCallState().getCallState() & CallState.CALL_CONNECTING) != 0) {
                panelState = VoiceCallView.STATE_CALLING;
            } else {
                panelState = VoiceCallView.STATE_PENDING;
            }
        }
        mVoicePanel.setState(panelState);
        mVoicePanel.setMuteState(muteState);
        mVoicePanel.setHoldState(holdState);
        mVoicePanel.setAudioRoute(getCurrentAudioRoute());
        mVoicePanel.setIsHost(true);
        mVoicePanel.setConferenceControlEnabled(true);
        // A default CallParams is passed when none has been set, so the panel always gets a
        // non-null object.
        mVoicePanel.setCallParams(getCallParams() != null ? getCallParams() : new CallParams());
    }

    /**
     * The click listener and icon are swapped to match the panel's visibility, so the one toolbar
     * button toggles the panel.
     */
    private void refreshVoiceToolbar() {
        if (mVoicePanel.getVisibility() == View.VISIBLE) {
            mVoiceCallBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideVoicePanel();
                }
            });
            mVoiceCallBtnImage.setImageResource(R.drawable.conf_btn_hide_voice_panel_selector);
        } else {
            mVoiceCallBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVoicePanel();
                }
            });
            mVoiceCallBtnImage.setImageResource(R.drawable.conf_btn_show_voice_panel_selector);
        }
    }

    private void refreshActiveSpeakers() {
        for (TabInfo tabInfo : mTabs) {
            tabInfo.mTabView.refreshActiveSpeakers();
        }
    }

    /**
     * Attaching the listener after a 100 ms post keeps the spinner's reaction to a programmatic
     * setSelection from being reported as a user choice.
     */
    private void setupSpinnerMuteModeListener() {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSpinnerMuteMode.setOnItemSelectedListener(mOnSpennerMuteModeItemSelectedListener);
            }
        }, 100);
    }

    @Override
    protected Dialog createDialog(int dialogId, Bundle args) {
        Dialog dialog = null;
        if (dialogId == DLG_MESSAGE) {
            dialog = OneButtonDialog.createSimpleNotificationDialog(this,
                    args.getString(KEY_MESSAGE));
        } else if (dialogId == DLG_HANG_UP_ACTIONS) {
            // Whether the user is in a voice call is read once, when the dialog is built, and
            // passed into ConfLeaveDialog.
            final boolean isInVoiceCall =
                    (getCallState().getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0;
            dialog = ConfLeaveDialog.create(this, new ConfAbsListDialog.Listener() {
                @Override
                public void onActionSelected(int action) {
                    handleHangUpAction(action);
                }
            }, isInVoiceCall);
        } else {
            dialog = super.createDialog(dialogId, args);
        }
        return dialog;
    }

    /**
     * Return current conference mute mode
     */
    private int getConferenceMuteModeIndex() {
        // Active Q&A always wins. Otherwise, the first group whose role type is not 3 and whose
        // mute type is 1 or 2 decides the mode. For example, groups [role 3 with mute 2, role 2
        // with mute 1] give LECTURE, because the first group is skipped. With no such group, the
        // mode is OFF.
        if (mConference.isValid() && mConference.getConferenceData().mIsQaActive) {
            return MUTE_MODE_INDEX_QA;
        }

        for (int i = 0; i < mGroups.getGroupsCount(); i++) {
            final GroupData group = mGroups.getGroupAt(i).getGroupData();
            if (group.mRoleType != 3) {
                if (group.mMuteType == 1) {
                    return MUTE_MODE_INDEX_LECTURE;
                } else if (group.mMuteType == 2) {
                    return MUTE_MODE_INDEX_MUTE;
                }
            }
        }

        return MUTE_MODE_INDEX_OFF;
    }

    /**
     * Get conference audio key string
     */
    private String getAudioKey() {
        // Shows the empty-value text when the user's own attendee is not known yet or its audio
        // key is 0. Otherwise the key is formatted into the value string.
        final Attendee attendee = mAttendeesController.findAttendeeBySessionId(getCallState()
                .getSessionId());
        if (attendee != null) {
            return attendee.getAttendeeData().mAudioKey == 0 ?
                    getString(R.string.conference_audiokey_empty_value) :
                    getString(R.string.conference_audiokey_value, String.valueOf(attendee
                            .getAttendeeData()
                            .mAudioKey));
        } else {
            return getString(R.string.conference_audiokey_empty_value);
        }
    }

    /**
     * Check if audio key should be visible
     */
    private boolean isAudioKeyVisible() {
        // Visible only when the user's session has no bundled entry and its own attendee has media
        // type 0 or 32. Every other case returns false.
        final long sessionId = getCallState().getSessionId();
        if (!mAttendeesController.isBundledAttendeeExists(sessionId)) {
            final Attendee attendee = mAttendeesController.findAttendeeBySessionId(sessionId);
            if (attendee != null) {
                return attendee.getAttendeeData().mMediaType == 0 ||
                        attendee.getAttendeeData().mMediaType == 32;
            }
        }
        return false;
    }

    /**
     * Return conference hold state
     */
    private boolean getConferenceHold() {
        // The conference counts as on hold if any group is on hold. No groups means not on hold.
        boolean onHold = false;
        for (int i = 0; i < mGroups.getGroupsCount(); i++) {
            if (mGroups.getGroupAt(i).getGroupData().mIsOnHold) {
                onHold = true;
                break;
            }
        }
        return onHold;
    }

    /**
     * Return formated string of conference duration
     */
    private String getDuration() {
        // Elapsed realtime in seconds, minus the conference creation time, minus the server shift,
        // converted to milliseconds. For example, 5000 s − 4700 − 100 gives 200 s, or 200000 ms. A
        // negative result shows as 0, and an invalid conference shows 0.
        long duration = 0;
        if (mConference.isValid()) {
            duration = (SystemClock.elapsedRealtime() / 1000 -
                    mConference.getConferenceData().mCreationTime -
                    mServerTimeShift) * 1000;
        }
        return DateTimeUtils.getDuration(Math.max(duration, 0), false);
    }

    /**
     * Hide progress dialog
     */
    private void doHideProgressDialog() {
        // Dismisses and forgets the dialog. The bit set is not changed here.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Show progress dialog
     *
     * @param text         Message to display in progress dialog
     * @param cancelable   Is progress dialog cancelable
     * @param cancelListsn Cancel listener
     */
    private void doShowProgressDialog(final int type, String text, boolean cancelable,
                                      DialogInterface.OnCancelListener cancelListsn) {
        // Any dialog on screen is dismissed first, so only one progress dialog exists at a time.
        doHideProgressDialog();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(text);
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(cancelListsn);
        // Whenever the dialog is dismissed, this type's bit is cleared through hideProgressDialog.
        // A user cancel therefore also updates mProgressDialogType.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hideProgressDialog(type);
            }
        });
        mProgressDialog.show();
    }

    /**
     * Adds the bit and rebuilds the dialog only when the top type changes. For example, with JOIN
     * shown, adding PROCESS_REQUEST (lower priority) leaves the join dialog as is.
     */
    private void showProgressDialog(int type) {
        final int oldTopProgressDialog = getTopProgressDialog();
        mProgressDialogType = mProgressDialogType | type;
        final int newTopProgressDialog = getTopProgressDialog();
        if (oldTopProgressDialog != newTopProgressDialog) {
            updateProgressDialog();
        }
    }

    /**
     * Clears the bit and rebuilds only when the top type changes. For example, with
     * TERMINATING_CALL | JOIN set, hiding TERMINATING_CALL brings the join dialog up.
     */
    private void hideProgressDialog(int type) {
        final int oldTopProgressDialog = getTopProgressDialog();
        mProgressDialogType = mProgressDialogType & (~type);
        final int newTopProgressDialog = getTopProgressDialog();
        if (oldTopProgressDialog != newTopProgressDialog) {
            updateProgressDialog();
        }
    }

    /**
     * Only the terminating-call dialog cannot be cancelled. Cancelling join, wait-conference or
     * registering drops the call, while cancelling the other two simply closes that dialog. When
     * no bit is left, the dialog is dismissed.
     */
    private void updateProgressDialog() {
        final int topProgressDialog = getTopProgressDialog();
        switch (topProgressDialog) {
            case PROGRESS_DIALOG_TYPE_PROCESS_REQUEST:
                doShowProgressDialog(topProgressDialog, getString(R.string.please_wait_message), true, null);
                break;
            case PROGRESS_DIALOG_TYPE_JOIN:
                doShowProgressDialog(topProgressDialog, getString(R.string.conference_joining),
                        true, mTerminateCallProgressDialogOnCancelListener);
                break;
            case PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE:
                doShowProgressDialog(topProgressDialog, getString(R.string.conference_waiting_conference_info),
                        true, mTerminateCallProgressDialogOnCancelListener);
                break;
            case PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT:
                doShowProgressDialog(topProgressDialog, getString(R.string.conference_registering_account),
                        true, mTerminateCallProgressDialogOnCancelListener);
                break;
            case PROGRESS_DIALOG_TYPE_TERMINATING_CONFERENCE:
                doShowProgressDialog(topProgressDialog, getString(R.string.please_wait_message),
                        true, null);
                break;
            case PROGRESS_DIALOG_TYPE_TERMINATING_CALL:
                doShowProgressDialog(topProgressDialog, getString(R.string.please_wait_message),
                        false, null);
                break;
            default:
                doHideProgressDialog();
                break;
        }
    }

    /**
     * The checks run in priority order, which differs from the numeric order. For example,
     * REGISTERING_ACCOUNT (8) ranks below JOIN (2).
     */
    private int getTopProgressDialog() {
        //Terminating call -> terminating conference -> join -> wait conference -> regestering account -> process command
        if ((mProgressDialogType & PROGRESS_DIALOG_TYPE_TERMINATING_CALL) != 0) {
            return PROGRESS_DIALOG_TYPE_TERMINATING_CALL;
        }
        if ((mProgressDialogType & PROGRESS_DIALOG_TYPE_TERMINATING_CONFERENCE) != 0) {
            return PROGRESS_DIALOG_TYPE_TERMINATING_CONFERENCE;
        }
        if ((mProgressDialogType & PROGRESS_DIALOG_TYPE_JOIN) != 0) {
            return PROGRESS_DIALOG_TYPE_JOIN;
        }
        if ((mProgressDialogType & PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE) != 0) {
            return PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE;
        }
        if ((mProgressDialogType & PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT) != 0) {
            return PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT;
        }
        if ((mProgressDialogType & PROGRESS_DIALOG_TYPE_PROCESS_REQUEST) != 0) {
            return PROGRESS_DIALOG_TYPE_PROCESS_REQUEST;
        }
        return PROGRESS_DIALOG_TYPE_NONE;
    }

    /**
     * Account registration is reported inactive when the last sent message is a conference drop request
     */
    @Override
    protected boolean isAccountRegistrationActive() {
        // Once the last message sent is a conference drop, account registration is reported
        // inactive whatever the base class says.
        if (mLastOutgoingRtMessage instanceof RtMessages.ConferenceDropRtMessage) {
            return false;
        }
        return super.isAccountRegistrationActive();
    }

    /**
     * Handle back pressed
     */
    @Override
    public void onBackPressed() {
        // Back leaves normally only after the call is terminated. Before that, it opens the
        // leave-conference dialog.
        if (isCallTerminated()) {
            super.onBackPressed();
        } else {
            getDialogsController().showDialog(DLG_HANG_UP_ACTIONS, null);
        }
    }

    /**
     * Handle key up events
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the same leave dialog and consumes the event. Other keys go to the
        // superclass.
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                getDialogsController().showDialog(DLG_HANG_UP_ACTIONS, null);
                result = true;
                break;
        }
        return result || super.onKeyUp(keyCode, event);
    }

    /**
     * Handle leave conference dialog actions
     *
     * @param action Conference leave dialog action
     */
    private void handleHangUpAction(int action) {
        // Dropping the conference sends the drop message under the terminating-conference dialog
        // instead of the request dialog. Dropping the call shows the terminating-call dialog
        // before hanging up. Switching opens the voice call screen.
        switch (action) {
            case ConfLeaveDialog.ACTION_DROP_CONFERNCE:
                sendRtMessage(new RtMessages.ConferenceDropRtMessage(),
                        PROGRESS_DIALOG_TYPE_TERMINATING_CONFERENCE);
                break;
            case ConfLeaveDialog.ACTION_DROP_CALL:
                showProgressDialog(PROGRESS_DIALOG_TYPE_TERMINATING_CALL);
                dropCall();
                break;
            case ConfLeaveDialog.ACTION_SWITCH:
                switchToVoiceCallActivity();
                break;
            default:
                Assert.ASSERT();
                break;
        }
    }

    /**
     * Send rt message
     */
    @Override
    protected void sendRtMessage(RtMessages.AbsOutgoingRtMessage message) {
        // Every plain send shows the generic request-progress dialog.
        sendRtMessage(message, PROGRESS_DIALOG_TYPE_PROCESS_REQUEST);
    }

    /**
     * Send rt message with progress dialog type
     */
    private void sendRtMessage(RtMessages.AbsOutgoingRtMessage message, int progressDialogType) {
        // The message is recorded before it is sent, so a response arriving for this request id is
        // matched against it.
        mLastOutgoingRtMessage = message;
        showProgressDialog(progressDialogType);
        super.sendRtMessage(message);
    }

    /**
     * Handle rt message
     */
    @Override
    protected void onRtMessage(RtMessages.AbsIncomingRtMessage[] messages) {
        // Only response messages are handled here; other incoming message types are ignored.
        for (RtMessages.AbsIncomingRtMessage message : messages) {
            if (message instanceof RtMessages.ResponseRtMessage) {
                onRtResponse((RtMessages.ResponseRtMessage) message);
            }
        }
    }

    /**
     * Handle rt responce
     */
    private void onRtResponse(RtMessages.ResponseRtMessage rtResponse) {
        // A nonzero code means failure. For the latest request, the detailed text is shown in a
        // dialog. For an older request that was superseded, only a generic toast is shown.
        if (rtResponse.mResponseCode != 0) {
            if (mLastOutgoingRtMessage != null &&
                    mLastOutgoingRtMessage.mRequestId == rtResponse.mRequestId) {
                final Bundle bundle = new Bundle();
                bundle.putString(KEY_MESSAGE, responseErrorToString(rtResponse.mResponseCode,
                        rtResponse.mResponseMessage));
                getDialogsController().showDialog(DLG_MESSAGE, bundle);
            } else {
                showToast(getString(R.string.conference_rt_response_toast_error));
            }
        }
        // The request dialog is cleared only by the response to the latest message, whether it
        // succeeded or failed.
        if (mLastOutgoingRtMessage != null &&
                mLastOutgoingRtMessage.mRequestId == rtResponse.mRequestId) {
            hideProgressDialog(PROGRESS_DIALOG_TYPE_PROCESS_REQUEST);
        }
    }

    /**
     * Return text desctiption for responce error
     */
    private String responseErrorToString(int responseCode, String message) {
        // Codes 1, 2, 3 and 5 have their own texts, and 5 also includes the server's message. Any
        // other code falls back to the internal-error text.
        String text;
        switch (responseCode) {
            case 1:
                text = getString(R.string.conference_rt_response_permission_denied);
                break;
            case 2:
                text = getString(R.string.conference_rt_response_connection_error);
                break;
            case 3:
                text = getString(R.string.conference_rt_response_server_error);
                break;
            case 5:
                text = getString(R.string.conference_rt_response_exception, message);
                break;
            default:
                text = getString(R.string.conference_rt_response_internal_error);
                break;
        }
        return text;
    }

    /**
     * Show toast if activity is not paused
     */
    private void showToast(String text) {
        // Nothing is shown while the activity is paused; the text is not kept for later.
        if (!isActivityPaused()) {
            if (mToast == null) {
                mToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            } else {
                mToast.setText(text);
            }
            mToast.show();
        }
    }

    /**
     * Show attendee join notification
     */
    private void showAttendeeNotificationJoin(Attendee attendee) {
        // A shared temporary bundle is emptied and filled with this one attendee, just to get its
        // display name for the message text.
        BundledAttendee.getTempInstance().removeAllAttendees();
        BundledAttendee.getTempInstance().addAttendee(attendee);
        showAttendeeNotification(attendee,
                getString(R.string.conference_attendee_notification_join, BundledAttendee.getTempInstance().
                        getUIPrimaryIdentifier(this)),
                mAttendeeNotificationOnClickListener);
    }

    /**
     * Show attendee drop notification
     */
    private void showAttendeeNotificationDrop(Attendee attendee) {
        BundledAttendee.getTempInstance().removeAllAttendees();
        BundledAttendee.getTempInstance().addAttendee(attendee);
        showAttendeeNotification(attendee,
                getString(R.string.conference_attendee_notification_drop, BundledAttendee.getTempInstance().
                        getUIPrimaryIdentifier(this)),
                mAttendeeNotificationOnClickListener);
    }

    /**
     * Show attendee question notification
     */
    private void showAttendeeNotificationQuestion(Attendee attendee) {
        BundledAttendee.getTempInstance().removeAllAttendees();
        BundledAttendee.getTempInstance().addAttendee(attendee);
        showAttendeeNotification(attendee,
                getString(R.string.conference_attendee_notification_question, BundledAttendee.getTempInstance().
                        getUIPrimaryIdentifier(this)),
                mQaAttendeeNotificationOnClickListener);
    }

    /**
     * Show attendee notification
     *
     * @param attendee     Attendee to display
     * @param message      Message to display
     * @param clickListsn  Click on notification listener
     */
    private void showAttendeeNotification(Attendee attendee, String message,
                                          View.OnClickListener clickListsn) {
        // The slide-in plays only when the notice is not already showing. A newer notice replaces
        // the text, the tag and the click action, and restarts the five-second hide timer.
        if (mAttendeeNotificationGroup.getVisibility() != View.VISIBLE) {
            mAttendeeNotificationGroup.setVisibility(View.VISIBLE);
            mAttendeeNotificationGroup.startAnimation(mSlideInRightAnimation);
        }
        mAttendeeNotificationGroup.setTag(attendee);
        ((TextView) mAttendeeNotificationGroup.findViewById(R.id.text_message)).setText(message);
        ((TextView) mAttendeeNotificationGroup.findViewById(R.id.text_footer)).setText(getRoleString
                (this, attendee.getAttendeeData().mRoleType));
        // Removing the pending hide first means only the newest notice's timer counts.
        getHandler().removeCallbacks(mHideAttendeeNotificationRunnable);
        getHandler().postDelayed(mHideAttendeeNotificationRunnable, ATTENDEE_NOTIFICATION_TIMEOUT);
        mAttendeeNotificationGroup.setOnClickListener(clickListsn);
    }

    /**
     * Get localized text presentation of attendee role
     *
     * @param context  Context
     */
    static public String getRoleString(Context context, int roleType) {
        // Role types 1, 2 and 3 map to moderator, speaker and listener strings. Any other value
        // gives an empty string.
        String text;
        switch (roleType) {
            case 1:
                text = context.getString(R.string.conference_role_moderator);
                break;
            case 2:
                text = context.getString(R.string.conference_role_speaker);
                break;
            case 3:
                text = context.getString(R.string.conference_role_listener);
                break;
            default:
                text = "";
                break;
        }
        return text;
    }

    @Override
    protected com.telvovia.voipclient.common.ui.AbsCallActivity.ConferenceEventsHandler getConferenceEventsHandler() {
        return mConferenceEventsHandler;
    }

    @Override
    protected boolean audioMediaRequiredOnCallStart() {
        // The console does not ask for audio at call start. startVoiceCall adds audio later
        // through addMedia.
        return false;
    }

    private void startVoiceCall() {
        // Audio is added only if it is not already active. The toolbar button is redrawn in either
        // case.
        if ((getCallState().getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) == 0) {
            addMedia(VoipClientWrapper.MEDIA_TYPE_AUDIO);
        }
        refreshVoiceToolbar();
    }

    private void endVoiceCall() {
        if ((getCallState().getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0) {
            removeMedia(VoipClientWrapper.MEDIA_TYPE_AUDIO);
        }
        refreshVoiceToolbar();
    }

    private void showVoicePanel() {
        // The panel always opens on its controls tab, and the slide-in animation plays only when
        // the panel was not already visible.
        if (mVoicePanel.getVisibility() != View.VISIBLE) {
            mVoicePanel.setActiveTab(VoiceCallView.TAB_CONTROLS);
            mVoicePanel.setVisibility(View.VISIBLE);
            mVoicePanel.startAnimation(mSlideInTopAnimation);
        }
        refreshVoiceToolbar();
    }

    private void hideVoicePanel() {
        if (mVoicePanel.getVisibility() == View.VISIBLE) {
            // INVISIBLE lets the slide-out animation play where the panel was; refreshVoiceToolbar
            // then checks for VISIBLE to pick the button action.
            mVoicePanel.setVisibility(View.INVISIBLE);
            mVoicePanel.startAnimation(mSlideOutTopAnimation);
        }
        refreshVoiceToolbar();
    }

    /**
     * Acts only with active audio and no pending mute change. The user counts as muted when the
     * local mute state is 1 or the server reports the bundled attendee muted. The local mute is
     * flipped, and when the server mute was on, a mute message with value 3 is sent for each
     * attendee in the bundle.
     */
    private void toggleVoiceCallMuteState() {
        if ((getCallState().getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0) {
            final int muteState = getCallState().getMuteState();
            if ((muteState & CallState.PENDING) == 0) {
                final BundledAttendee bundledAttendee = mAttendeesController.findBundledAttendeeBySessionId
                        (getCallState().getSessionId());
                final boolean isMute = muteState == 1 ||
                        bundledAttendee != null && bundledAttendee.isMuteActual();
                muteCall(!isMute);
                if (bundledAttendee != null && bundledAttendee.isMuteActual()) {
                    for (int i = 0; i < bundledAttendee.getAttendeesCount(); i++) {
                        final Attendee attendee = bundledAttendee.getAttendeeAt(i);
                        sendRtMessage(new RtMessages.MuteRtMessage(attendee.getAttendeeData().mSessionId,
                                3));
                    }
                }
            }
        }
    }

    /**
     * Same flow as mute. The local hold is flipped, and when the server reports the bundle on
     * hold, a hold-off message is sent for each attendee in it.
     */
    private void toggleVoiceCallHoldState() {
        if ((getCallState().getActiveMediaTypes() & VoipClientWrapper.MEDIA_TYPE_AUDIO) != 0) {
            final int holdState = getCallState().getHoldState();
            if ((holdState & CallState.PENDING) == 0) {
                final BundledAttendee bundledAttendee = mAttendeesController
                        .findBundledAttendeeBySessionId
                                (getCallState().getSessionId());
                final boolean isHold = holdState == 1 ||
                        bundledAttendee != null && bundledAttendee.isHoldActual();
                holdCall(!isHold);
                if (bundledAttendee != null && bundledAttendee.isHoldActual()) {
                    for (int i = 0; i < bundledAttendee.getAttendeesCount(); i++) {
                        final Attendee attendee = bundledAttendee.getAttendeeAt(i);
                        sendRtMessage(new RtMessages.HoldRtMessage(attendee.getAttendeeData().mSessionId,
                                false));
                    }
                }
            }
        }
    }

    private void switchToVoiceCallActivity() {
        // The console finishes before the voice call screen is started, so the two screens are not
        // stacked.
        finish();
        startActivity(new Intent(this, VoiceCallActivity.class));
    }

    /**
     * Ties a tab id to its content view and its toolbar button. The button's tag holds this object
     * so a click can be mapped back to the tab.
     */
    private static class TabInfo {
        private final int mId;
        private final ConfTabViewInterface mTabView;
        private final View mTabButton;

        public TabInfo(int id, ConfTabViewInterface tabView, View tabButton) {
            mId = id;
            mTabView = tabView;
            mTabButton = tabButton;
        }
    }
}

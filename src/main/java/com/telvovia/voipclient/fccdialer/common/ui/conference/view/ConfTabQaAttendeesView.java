/*
 * Shows the conference's question-and-answer queue as a filtered attendee list with moderator
 * controls. Construction inflates the layout, binds the buttons to real-time Q&A messages sent
 * through sendRtMessage, and routes list taps to dialogs. Each refresh first re-applies the
 * QA-only filter and comparator to the list adapter. It then uses the conference's QA flag and the
 * resulting row count to enable the buttons and to switch between the queue list and the prompt
 * that turns Q&A on.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvovia.voipclient.common.conference.BundledAttendee;
import com.telvovia.voipclient.common.conference.BundledAttendeesFilter;
import com.telvovia.voipclient.common.conference.RtMessages;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.fccdialer.common.R;

public class ConfTabQaAttendeesView extends ConfTabAbsAttendeesView {
    /**
     * Ordering used for the queue; built once in init and handed to the adapter's filter on every
     * list refresh.
     */
    private BundledAttendeesFilter.AbsAttendeeComparator mQaAttendeeComparator = null;
    private View mBtnQaNextQuestion = null;
    private View mBtnQaClearQueue = null;
    private View mBtnQaExitQa = null;
    private TextView mQaMessageView = null;
    private TextView mQaMessageBtnView = null;

    public ConfTabQaAttendeesView(final Context context) {
        super(context);
        init();
    }

    public ConfTabQaAttendeesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfTabQaAttendeesView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mQaAttendeeComparator = new BundledAttendeesFilter.QaAttendeeComparator(getContext());

        // Inflates directly into this view, so the findViewById calls below resolve against the
        // new children; they must come after this line or they return null.
        View.inflate(getContext(), R.layout.conf_control_call_tab_qa_attendees, this);

        mListView = (ListView) this.findViewById(R.id.conf_list_attendees);
        mBtnQaNextQuestion = this.findViewById(R.id.conf_qa_btn_next_question);
        mBtnQaClearQueue = this.findViewById(R.id.conf_qa_btn_clear_queue);
        mBtnQaExitQa = this.findViewById(R.id.conf_qa_btn_exit_qa);
        mQaMessageView = (TextView) this.findViewById(R.id.conf_qa_message_text);
        mQaMessageBtnView = (TextView) this.findViewById(R.id.conf_qa_message_button);

        // Next-question and clear-queue send their own messages; exit sends a QA-mode message with
        // false, and the prompt's button below sends the same message with true to start Q&A.
        mBtnQaNextQuestion.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { sendRtMessage(new RtMessages.QaTalkNextRtMessage()); } });
        mBtnQaClearQueue.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { sendRtMessage(new RtMessages.QaClearQueueRtMessage()); } });
        mBtnQaExitQa.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { sendRtMessage(new RtMessages.QaModeRtMessage(false)); } });
        mQaMessageBtnView.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { sendRtMessage(new RtMessages.QaModeRtMessage(true)); } });

        // Taps are handled only when the list's adapter is the bundled-attendee adapter, and they
        // branch on that adapter's row type for the tapped position.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Adapter adapter = parent.getAdapter();
                if (adapter instanceof ConfBundledAttendeesListAdapter) {
                    final ConfBundledAttendeesListAdapter attendeesListAdapter = (ConfBundledAttendeesListAdapter) adapter;
                    final int itemType = attendeesListAdapter.getItemViewType(position);
                    final Bundle arguments = new Bundle();
                    switch (itemType) {
                        // Invite item
                        case ConfBundledAttendeesListAdapter.ITEM_TYPE_INVITATION: {
                            // Nothing opens unless a host with a call profile is attached; the
                            // profile travels to the invite dialog under CALL_PROFILE.
                            if (null != mTabHost && null != mTabHost.getCallProfile()) {
                                arguments.putSerializable("CALL_PROFILE", mTabHost.getCallProfile());
                                mDialogsController.showDialog(DLG_INVITE_ATTENDEE, arguments);
                            }
                        } break;

                        // Bundled attendee item
                        case ConfBundledAttendeesListAdapter.ITEM_TYPE_ATTENDEE: {
                            // The row's item is cast to BundledAttendee and passed as a parcelable
                            // under ATTENDEE_REF for the actions dialog.
                            final BundledAttendee bundledAttendee = (BundledAttendee) mListView.getItemAtPosition(position);
                            arguments.putParcelable("ATTENDEE_REF", bundledAttendee);
                            mDialogsController.showDialog(DLG_ATTENDEES_ACTIONS, arguments);
                        } break;

                        default: {
                            // Any other row type is unexpected here and goes to Assert.ASSERT()
                            // without opening a dialog.
                            Assert.ASSERT();
                        } break;
                    }
                }
            }
        });
    }

    /**
     * Sets the same settings on every call: QA requests only, no active-speaker restriction, a
     * null pattern, the QA comparator and no invite row. The base refresh runs last so the list is
     * rebuilt with these settings.
     */
    @Override
    protected void refreshAttendeeList() {
        // Get adapter
        final ConfBundledAttendeesListAdapter adapter = getBundledAttendeeListAdapter();

        // Get params
        ConfBundledAttendeesListAdapter.Params params = adapter.getParams();

        // Set params
        params.mFilter.setFilterParamActiveSpeakersOnly(false);
        params.mFilter.setFilterParamQaRequestsOnly(true);
        params.mFilter.setFilterParamPattern(null);
        params.mFilter.setComparator(mQaAttendeeComparator);
        params.mShowInviteItem = false;

        super.refreshAttendeeList();
    }

    /**
     * The list is refreshed before adapter.getCount() is read, so the button states reflect the
     * freshly filtered queue.
     */
    @Override
    protected void  refresh() {
        refreshAttendeeList();

        final ConfBundledAttendeesListAdapter adapter = getBundledAttendeeListAdapter();

        // An invalid conference counts as Q&A inactive, and conference data is read only when
        // isValid() is true.
        final boolean isQaActive = mConference.isValid() && mConference.getConferenceData().mIsQaActive;
        // Example: Q&A active with 3 queued rows enables all three buttons; active with 0 rows
        // enables only exit; inactive disables all three.
        final boolean haveQuestions = isQaActive && adapter.getCount() > 0;

        mBtnQaNextQuestion.setEnabled(haveQuestions);
        mBtnQaClearQueue.setEnabled(haveQuestions);
        mBtnQaExitQa.setEnabled(isQaActive);

        // The list and the prompt with its button are mutually exclusive: active shows only the
        // list, inactive shows only the prompt.
        mListView.setVisibility(isQaActive ? View.VISIBLE : View.GONE);
        mQaMessageView.setVisibility(isQaActive ? View.GONE : View.VISIBLE);
        mQaMessageBtnView.setVisibility(isQaActive ? View.GONE : View.VISIBLE);
    }
}

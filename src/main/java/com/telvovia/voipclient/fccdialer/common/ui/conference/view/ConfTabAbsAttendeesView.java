/*
 * The tab host pushes conference state in through refresh. It stores the session, mute and hold
 * values and copies them into the adapter's params before the list reloads. refreshDuration and
 * refreshActiveSpeakers update only the rows currently on screen. Dialogs open through
 * mDialogsController with a Bundle, and the factory rebuilds each one by id from that Bundle, so
 * the extras that the id reads must be present. A chosen attendee action becomes a local call
 * change through the host, a contacts insert, or one real-time message for each of the attendee's
 * sessions.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.voipclient.common.conference.BundledAttendee;
import com.telvovia.voipclient.common.conference.Conference;
import com.telvovia.voipclient.common.conference.RtMessages;
import com.telvovia.voipclient.common.ui.dialog.DialogsController;
import com.telvovia.voipclient.common.utils.Uuid;
import com.telvovia.voipclient.fccdialer.common.ui.conference.AttendeesController;
import com.telvovia.voipclient.fccdialer.common.ui.conference.dialog.ConfAbsListDialog;
import com.telvovia.voipclient.fccdialer.common.ui.conference.dialog.ConfAttendeeCustomNameDialog;
import com.telvovia.voipclient.fccdialer.common.ui.conference.dialog.ConfAttendeesDialog;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.InviteDialog;

/**
 * Base of the tabs that list bundled attendees: the list adapter, the refresh contract and the
 * attendee action and invite dialogs. Subclasses inflate their layout and set mListView.
 */
public abstract class ConfTabAbsAttendeesView extends RelativeLayout implements ConfTabAttendeesViewInterface {

	/**
	 * These ids are made at class load by Uuid.genAbsIntUuid and are not compile-time constants,
	 * so createDialog tells them apart with an if chain, not a switch.
	 */
	protected static final int DLG_ATTENDEES_ACTIONS = Uuid.genAbsIntUuid();
	protected static final int DLG_INVITE_ATTENDEE = Uuid.genAbsIntUuid();
	private static final int DLG_CUSTOM_NAME = Uuid.genAbsIntUuid();

	protected ListView mListView = null;
	protected ConfTabHostInterface mTabHost = null;
	protected Conference mConference = new Conference();

	private ConfBundledAttendeesListAdapter mAdapter = null;
	private long mSessionId = 0;
	private int mCallMuteState = 0;
	private int mCallHoldState = 0;

	/**
	 * Kept here because DialogsController holds its factory weakly.
	 */
	private final DialogsController.Factory mDialogsControllerFactory = new DialogsController.Factory() {
		@Override
		public Dialog createDialog(int id, final Bundle args) {
			if (id == DLG_ATTENDEES_ACTIONS) {
				final BundledAttendee attendee = args.getParcelable("ATTENDEE_REF");
				// The session, mute and hold values are passed by value, so an open dialog keeps
				// the ones from the last refresh before it was created.
				return ConfAttendeesDialog.create(getContext(), attendee, mSessionId, mCallMuteState, mCallHoldState,
						new ConfAbsListDialog.Listener() {
							@Override
							public void onActionSelected(int actionId) {
								// The same args Bundle goes on, so ACTION_CUSTOM_NAME can open the
								// name dialog with the same ATTENDEE_REF.
								onAttendeeAction(attendee, actionId, args);
							}
						});
			} else if (id == DLG_CUSTOM_NAME) {
				final BundledAttendee attendee = args.getParcelable("ATTENDEE_REF");
				return ConfAttendeeCustomNameDialog.create(getContext(), attendee, new ConfAttendeeCustomNameDialog.Listener() {
					@Override
					public void onAttendeeSetCustomName(String customName) {
						// The name is sent once per session of the bundled attendee: an attendee
						// with 3 sessions gets 3 SetCustomNameRtMessages.
						for (int i = 0; i < attendee.getAttendeesCount(); i++) {
							sendRtMessage(new RtMessages.SetCustomNameRtMessage(
									attendee.getAttendeeAt(i).getAttendeeData().mSessionId, customName));
						}
					}
				});
			} else if (id == DLG_INVITE_ATTENDEE) {
				// Whoever opens DLG_INVITE_ATTENDEE must put a CallProfile under CALL_PROFILE; a
				// missing extra passes null to InviteDialog.create.
				return InviteDialog.create(getContext(), (CallProfile) args.getSerializable("CALL_PROFILE"));
			}
			return null;
		}
	};

	/**
	 * Field initializers run in text order, so the factory above already exists here; placing this
	 * line above it would hand the controller null.
	 */
	protected final DialogsController mDialogsController = new DialogsController(mDialogsControllerFactory);

	public ConfTabAbsAttendeesView(Context context) {
		super(context);
	}

	public ConfTabAbsAttendeesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ConfTabAbsAttendeesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void onAttendeeAction(BundledAttendee attendee, int actionId, Bundle args) {
		// True when one of the bundled sessions is the session given to the last refresh; only
		// then do unmute and unhold also change the local call.
		final boolean isOwn = attendee.findAttendeeIndexBySessionId(mSessionId) != -1;
		switch (actionId) {
			case ConfAttendeesDialog.ACTION_CUSTOM_NAME:
				mDialogsController.showDialog(DLG_CUSTOM_NAME, args);
				return;
			case ConfAttendeesDialog.ACTION_ADD_TO_CONTACTS: {
				final String[] identifiers = attendee.extractNetworkIdentifiers(false);
				final Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
				intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
				intent.putExtra(ContactsContract.Intents.Insert.NAME, attendee.getUIPrimaryIdentifier(getContext()));
				for (String identifier : identifiers) {
					// An identifier containing @ goes in as an email, any other as a phone.
					// putExtra replaces a value under the same key, so with two phone numbers only
					// the second reaches the contact form.
					intent.putExtra(identifier.contains("@") ? ContactsContract.Intents.Insert.EMAIL
							: ContactsContract.Intents.Insert.PHONE, identifier);
				}
				getContext().startActivity(intent);
				return;
			}
			// Unmute and unhold break instead of returning: the local call changes for the user's
			// own entry, and the loop below still sends the request for every session.
			case ConfAttendeesDialog.ACTION_UNMUTE:
				if (isOwn && mTabHost != null) {
					mTabHost.unMuteCall();
				}
				break;
			case ConfAttendeesDialog.ACTION_UNHOLD:
				if (isOwn && mTabHost != null) {
					mTabHost.unHoldCall();
				}
				break;
		}
		// The other actions are requests for each session of the person.
		for (int i = 0; i < attendee.getAttendeesCount(); i++) {
			final long sessionId = attendee.getAttendeeAt(i).getAttendeeData().mSessionId;
			switch (actionId) {
				case ConfAttendeesDialog.ACTION_ALLOW_TALK:
				case ConfAttendeesDialog.ACTION_DISALLOW_TALK:
					sendRtMessage(new RtMessages.QaTalkRtMessage(sessionId, actionId == ConfAttendeesDialog.ACTION_ALLOW_TALK));
					break;
				case ConfAttendeesDialog.ACTION_MUTE:
				case ConfAttendeesDialog.ACTION_UNMUTE:
					sendRtMessage(new RtMessages.MuteRtMessage(sessionId, actionId == ConfAttendeesDialog.ACTION_MUTE ? 2 : 3));
					break;
				case ConfAttendeesDialog.ACTION_HOLD:
				case ConfAttendeesDialog.ACTION_UNHOLD:
					sendRtMessage(new RtMessages.HoldRtMessage(sessionId, actionId == ConfAttendeesDialog.ACTION_HOLD));
					break;
				case ConfAttendeesDialog.ACTION_DROP:
					sendRtMessage(new RtMessages.DropRtMessage(sessionId));
					break;
			}
		}
	}

	protected ConfBundledAttendeesListAdapter getBundledAttendeeListAdapter() {
		if (mAdapter == null) {
			mAdapter = new ConfBundledAttendeesListAdapter(getContext());
		}
		// The adapter is created once and attached only when mListView is set and not yet showing
		// it. Calls made before a subclass sets mListView therefore still work, and the first call
		// after that attaches it.
		if (mListView != null && mListView.getAdapter() != mAdapter) {
			mListView.setAdapter(mAdapter);
		}
		return mAdapter;
	}

	public int getBundledAttendeeListAdapterCount() {
		return getBundledAttendeeListAdapter().getCount();
	}

	protected void refreshAttendeeList() {
		getBundledAttendeeListAdapter().refresh(true);
	}

	/**
	 * Runs at the end of the public refresh, after the params are set; a subclass can override it
	 * to redraw more than the list.
	 */
	protected void refresh() {
		refreshAttendeeList();
	}

	protected void sendRtMessage(RtMessages.AbsOutgoingRtMessage message) {
		// Without a tab host the message is dropped, so setTabHost must come before any attendee
		// action.
		if (mTabHost != null) {
			mTabHost.sendRtMessage(message);
		}
	}

	@Override
	public void setTabHost(ConfTabHostInterface tabHost) {
		mTabHost = tabHost;
	}

	@Override
	public void refresh(String profileId, String accessToken, long sessionId, Conference conference,
						AttendeesController attendeesController, int callMuteState, int callHoldState) {
		mConference = conference;
		mSessionId = sessionId;
		mCallMuteState = callMuteState;
		mCallHoldState = callHoldState;
		final ConfBundledAttendeesListAdapter.Params params = getBundledAttendeeListAdapter().getParams();
		params.mBundledAttendees = attendeesController;
		params.mSessionId = sessionId;
		params.mCallMuteState = callMuteState;
		params.mCallHoldState = callHoldState;
		refresh();
	}

	@Override
	public void refreshDuration(long serverTimeShift) {
		// Storing the shift in params covers rows bound later, and the loop updates the rows
		// already on screen, which would otherwise show stale durations until they are rebound.
		getBundledAttendeeListAdapter().getParams().mTimeShift = serverTimeShift;
		for (int i = 0; i < mListView.getChildCount(); i++) {
			ConfBundledAttendeesListAdapter.refreshDuration(mListView.getChildAt(i), serverTimeShift);
		}
	}

	@Override
	public void refreshActiveSpeakers() {
		for (int i = 0; i < mListView.getChildCount(); i++) {
			ConfBundledAttendeesListAdapter.refreshActiveSpeakers(mListView.getChildAt(i));
		}
	}

	@Override
	public void selectAttendeeBySessionId(long sessionId) {
		final ConfBundledAttendeesListAdapter adapter = getBundledAttendeeListAdapter();
		// Selects the first row whose bundle holds the session; items that are not BundledAttendee
		// are skipped, and with no match the selection stays as it was.
		for (int i = 0; i < adapter.getCount(); i++) {
			final Object item = adapter.getItem(i);
			if (item instanceof BundledAttendee && ((BundledAttendee) item).findAttendeeIndexBySessionId(sessionId) != -1) {
				mListView.setSelection(i);
				return;
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// No dialog outlives the view's window.
		mDialogsController.hideAllDialogs();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final SavedState ss = new SavedState(super.onSaveInstanceState());
		// Only the dialog controller's state is added; the attendee data is not saved and comes
		// back with the next refresh.
		ss.mDialogsControllerState = mDialogsController.saveState();
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Other state types pass through unchanged, since only SavedState carries the dialog
		// bundle.
		if (state instanceof SavedState) {
			final SavedState ss = (SavedState) state;
			super.onRestoreInstanceState(ss.getSuperState());
			mDialogsController.restoreState(ss.mDialogsControllerState);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	protected static class SavedState extends BaseSavedState {

		private Bundle mDialogsControllerState = null;

		private SavedState(Parcel parcel) {
			super(parcel);
			// Reads in the same order as writeToParcel: the superclass fields first, then the
			// bundle.
			mDialogsControllerState = parcel.readBundle(SavedState.class.getClassLoader());
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeBundle(mDialogsControllerState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}

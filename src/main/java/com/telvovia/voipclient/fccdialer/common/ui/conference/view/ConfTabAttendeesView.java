/*
 * Shows the conference attendee list in one of two modes: all attendees with a text search, or
 * active speakers only. The mode buttons, the search field, its clear action and the search button
 * all lead to setActiveSpeakersMode or setFilterPattern. These store the new state and call
 * refresh. refresh switches which controls are visible for the mode. refreshAttendeeList then
 * writes the mode, pattern and comparator into the inherited adapter's filter params before the
 * superclass refreshes the list, and the empty-list text is chosen last. Tapping a row opens the
 * attendee actions dialog or the invite dialog through the inherited dialogs controller.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvovia.voipclient.common.conference.BundledAttendee;
import com.telvovia.voipclient.common.conference.BundledAttendeesFilter;
import com.telvovia.voipclient.common.ui.view.AbsActionsEditText;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.KeyboardUtils;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.ui.view.ConfEditText;

public class ConfTabAttendeesView extends ConfTabAbsAttendeesView {

	/**
	 * Values for mActiveSpeakersMode. OFF is the default and lists attendees with search; ON lists
	 * only active speakers and hides the search controls.
	 */
	public static final int MODE_ACTIVE_SPEAKERS_OFF = 0;
	public static final int MODE_ACTIVE_SPEAKERS_ON = 1;

	private int mActiveSpeakersMode = MODE_ACTIVE_SPEAKERS_OFF;
	/**
	 * Search text for the list. Null or empty means no text filtering and lets the invite row
	 * appear.
	 */
	private String mFilterPattern = null;
	/**
	 * Both comparators are built once in init; refreshAttendeeList picks one of them on every
	 * refresh according to the mode.
	 */
	private BundledAttendeesFilter.AbsAttendeeComparator mGenericAttendeeComparator = null;
	private BundledAttendeesFilter.AbsAttendeeComparator mActiveSpeakerAttendeeComparator = null;

	// Controls

	private TextView mBtnActiveSpeakersOn = null;
	private TextView mBtnActiveSpeakersOff = null;
	private TextView mEmptyListTextView = null;
	private ConfEditText mEditSearchView = null;
	private View mBtnSearch = null;

	public ConfTabAttendeesView(Context context) {
		super(context);
		init();
	}

	public ConfTabAttendeesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ConfTabAttendeesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		mGenericAttendeeComparator = new BundledAttendeesFilter.GenericAttendeeComparator(getContext());
		mActiveSpeakerAttendeeComparator = new BundledAttendeesFilter.ActiveSpeakersAttendeeComparator(getContext());

		View.inflate(getContext(), R.layout.conf_control_call_tab_attendees, this);

		mListView = (ListView) findViewById(R.id.conf_list_attendees);
		mBtnActiveSpeakersOn = (TextView) findViewById(R.id.conf_attendees_btn_show_active_speakers_on);
		mBtnActiveSpeakersOff = (TextView) findViewById(R.id.conf_attendees_btn_show_active_speakers_off);
		mEmptyListTextView = (TextView) findViewById(R.id.conf_text_empty_attendees_list);

		mEditSearchView = (ConfEditText) findViewById(R.id.conf_attendees_text_search);

		mBtnSearch = findViewById(R.id.conf_attendees_btn_search);

		// Show the empty text while the list has no items
		mListView.setEmptyView(findViewById(R.id.conf_text_empty_attendees_list));

		// Rows are told apart by the adapter's item view type. Nothing happens unless the list's
		// adapter is a ConfBundledAttendeesListAdapter.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = parent.getAdapter();
				if (adapter instanceof ConfBundledAttendeesListAdapter) {
					final int itemType = adapter.getItemViewType(position);
					final Bundle bundle = new Bundle();
					switch (itemType) {
						case ConfBundledAttendeesListAdapter.ITEM_TYPE_ATTENDEE: {
							// The attendee goes into the bundle as a Parcelable under
							// ATTENDEE_REF, which is how the actions dialog receives it.
							final BundledAttendee attendee = (BundledAttendee) mListView.getItemAtPosition(position);
							bundle.putParcelable("ATTENDEE_REF", attendee);
							mDialogsController.showDialog(DLG_ATTENDEES_ACTIONS, bundle);
							break;
						}
						case ConfBundledAttendeesListAdapter.ITEM_TYPE_INVITATION:

							// Invite item

							if ((mTabHost != null) && (mTabHost.getCallProfile() != null)) {
								bundle.putSerializable("CALL_PROFILE", mTabHost.getCallProfile());
								mDialogsController.showDialog(DLG_INVITE_ATTENDEE, bundle);
							}
							break;

						default:
							// Any other row type is not expected here.
							Assert.ASSERT();
							break;
					}
				}
			}
		});

		mBtnActiveSpeakersOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setActiveSpeakersMode(MODE_ACTIVE_SPEAKERS_ON);
			}
		});

		mBtnActiveSpeakersOff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setActiveSpeakersMode(MODE_ACTIVE_SPEAKERS_OFF);
			}
		});

		mEditSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only the keyboard's Done action applies the typed text. Returning false leaves
				// the action unconsumed, so the editor's default handling still runs.
				if (actionId
						== EditorInfo.IME_ACTION_DONE) {
					setFilterPattern(mEditSearchView.getText().toString());
				}

				return false;
			}
		});

		// Clearing the field sets the pattern to null, which removes text filtering and lets the
		// invite row return in OFF mode.
		mEditSearchView.addListener(new AbsActionsEditText.Listener() {

			@Override
			public void onAction(AbsActionsEditText sender, int action) {
				if (action == ConfEditText.ACTION_CLEAR_INPUT) {
					setFilterPattern(null);
				}
			}
		});

		mBtnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFilterPattern(mEditSearchView.getText().toString());
			}
		});
	}

	/**
	 * Passing the current mode again does nothing; a different mode updates the controls and the
	 * list through refresh.
	 */
	public void setActiveSpeakersMode(int mode) {

		if (mActiveSpeakersMode != mode) {
			mActiveSpeakersMode = mode;
			refresh();
		}
	}

	/**
	 * The list is refreshed even when the pattern is unchanged, so pressing search twice runs the
	 * filter again. Afterwards focus and the soft keyboard are taken from the search field.
	 */
	public void setFilterPattern(String pattern) {

		mFilterPattern = pattern;
		updateEmptyText();

		refresh();

		// And clear focus from the filter widget
		mEditSearchView.clearFocus();
		KeyboardUtils.hideSoftKeyboard(mEditSearchView);
	}

	public String getFilterPattern() {
		return mFilterPattern;
	}

	public int getActiveSpeakersMode() {
		return mActiveSpeakersMode;
	}

	/**
	 * Chooses the empty-list message. In OFF mode it depends on the pattern: null or "" gives the
	 * plain empty text, while "bob" gives the filter text. Any other mode uses the active speakers
	 * text.
	 */
	private void updateEmptyText() {

		if (mActiveSpeakersMode == MODE_ACTIVE_SPEAKERS_OFF) {

			if (TextUtils.isEmpty(mFilterPattern)) {
				mEmptyListTextView.setText(R.string.conference_empty_attendees_list);
			} else {
				mEmptyListTextView.setText(R.string.conference_empty_attendees_list_filter);
			}

		} else {

			mEmptyListTextView.setText(R.string.conference_empty_attendees_list_active_speakers);
		}
	}

	/**
	 * Copies this view's state into the adapter's shared params before delegating. Filtering to QA
	 * requests is always switched off for this tab.
	 */
	@Override
	protected void refreshAttendeeList() {

		final ConfBundledAttendeesListAdapter adapter = getBundledAttendeeListAdapter();
		final ConfBundledAttendeesListAdapter.Params params = adapter.getParams();

		params.mFilter.setFilterParamActiveSpeakersOnly(mActiveSpeakersMode == MODE_ACTIVE_SPEAKERS_ON);
		params.mFilter.setFilterParamQaRequestsOnly(false);
		params.mFilter.setFilterParamPattern(mFilterPattern);
		params.mFilter.setComparator((mActiveSpeakersMode == MODE_ACTIVE_SPEAKERS_ON) ? mActiveSpeakerAttendeeComparator : mGenericAttendeeComparator);

		// The invite row appears only in OFF mode with no pattern. For example, a null pattern
		// shows it and the pattern "a" hides it.
		params.mShowInviteItem = (mActiveSpeakersMode == MODE_ACTIVE_SPEAKERS_OFF)
				&& (TextUtils.isEmpty(mFilterPattern));

		// Called after the params are set, so the superclass works with the updated values.
		super.refreshAttendeeList();
	}

	/**
	 * In active-speakers mode the search field and button are hidden, but mFilterPattern is kept
	 * and is still passed to the filter.
	 */
	@Override
	protected void refresh() {

		if (mActiveSpeakersMode == MODE_ACTIVE_SPEAKERS_OFF) {
			mBtnActiveSpeakersOn.setVisibility(View.VISIBLE);
			mBtnActiveSpeakersOff.setVisibility(View.GONE);
			mEditSearchView.setVisibility(View.VISIBLE);
			mBtnSearch.setVisibility(View.VISIBLE);
		} else {
			mBtnActiveSpeakersOn.setVisibility(View.GONE);
			mBtnActiveSpeakersOff.setVisibility(View.VISIBLE);
			mEditSearchView.setVisibility(View.GONE);
			mBtnSearch.setVisibility(View.GONE);
		}

		refreshAttendeeList();
		// Runs after the list refresh and uses the current mode and pattern.
		updateEmptyText();
	}
}

/*
 * Preferences tab that wraps a ConfPreferencesView and sets the surrounding controls to match that
 * view's state. The inner view reports each state change through its listener, and updateControls
 * sets the progress view, message view, Reload and Save for that state. Loading starts when the
 * tab is shown. refresh passes the profile and the current shown flag to the inner view. Info
 * texts from the labels and from the inner view open a one-button dialog. The dialog controller's
 * state is kept across instance save and restore, and its dialogs are closed when the view leaves
 * the window.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvovia.voipclient.common.conference.Conference;
import com.telvovia.voipclient.common.ui.dialog.DialogsController;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.Uuid;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.ui.conference.AttendeesController;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.OneButtonDialog;
import com.telvovia.voipclient.fccdialer.common.ui.view.ConfPreferencesView;

public class ConfTabPreferencesView extends RelativeLayout implements ConfTabViewInterface {

	private static final String DLG_BUNDLE_KEY_MESSAGE = "MESSAGE";
	/**
	 * Generated once when the class loads and shared by every instance. The factory and both info
	 * handlers use it for the message dialog.
	 */
	private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();

	/**
	 * Set at the end of init. Visibility callbacks before then are ignored, because the inner
	 * views have not been looked up yet.
	 */
	private boolean mInitialized = false;

	protected DialogsController mDialogsController = null;

	private ConfPreferencesView mPreferencesView = null;
	private View mProgressView = null;
	private View mMessageView = null;
	private TextView mMessageTextView = null;
	private View mBtnReload = null;
	private View mBtnSave = null;

	/**
	 * Builds dialogs on request for the controller. Only DLG_MESSAGE is handled, with its text
	 * read from the MESSAGE key; any other id returns null.
	 */
	private final DialogsController.Factory mDialogsControllerFactory =
					new DialogsController.Factory() {

						@Override
						public Dialog createDialog(int id, Bundle args) {
							String message;
							if (id == DLG_MESSAGE) {
								message = args.getString(DLG_BUNDLE_KEY_MESSAGE);
								return OneButtonDialog.createSimpleNotificationDialog(getContext(), message);
							}
							return null;
						}
					};

	public ConfTabPreferencesView(Context context) {
		super(context);
		init();
	}

	public ConfTabPreferencesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ConfTabPreferencesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		mDialogsController = new DialogsController(mDialogsControllerFactory);

		View.inflate(getContext(), R.layout.conf_control_call_tab_preferences, this);

		mPreferencesView = (ConfPreferencesView) findViewById(R.id.conf_pref_preferences);
		mProgressView = findViewById(R.id.conf_pref_progress);
		mMessageView = findViewById(R.id.conf_pref_message);
		mMessageTextView = (TextView) findViewById(R.id.conf_pref_message_text);

		mBtnReload = findViewById(R.id.conf_pref_btn_reload);
		mBtnSave = findViewById(R.id.conf_pref_btn_save);

		// The inner view drives the tab: each state change sets the controls again, and its info
		// marks open the message dialog.
		mPreferencesView.setListener(new ConfPreferencesView.Listener() {

			@Override
			public void onStateChanged(int oldState, int newState) {
				updateControls(newState);
			}

			@Override
			public void onInfoMarkClick(String info) {
				Bundle bundle = new Bundle();
				bundle.putString(DLG_BUNDLE_KEY_MESSAGE, info);
				mDialogsController.showDialog(DLG_MESSAGE, bundle);
			}
		});

		// Each label gets the info-mark icon on its last character. The text shown in the dialog
		// comes from the label's tag.
		setupLabel((TextView) findViewById(R.id.conf_pref_label_entry_exit_tones));
		setupLabel((TextView) findViewById(R.id.conf_pref_label_announce_caller_count));
		setupLabel((TextView) findViewById(R.id.conf_pref_label_display_all));
		setupLabel((TextView) findViewById(R.id.conf_pref_label_ask_job_code));
		setupLabel((TextView) findViewById(R.id.conf_pref_label_wait_for_host));
		setupLabel((TextView) findViewById(R.id.conf_pref_label_continue_without_host));

		// Reload passes true while the visibility handler passes false; ConfPreferencesView
		// defines what the flag means.
		mBtnReload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPreferencesView.startPreferencesLoadTask(true);
			}
		});

		mBtnSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPreferencesView.startPreferencesSaveTask();
			}
		});

		mInitialized = true;
	}

	/**
	 * The ImageSpan covers the final character, so the label text must not be empty; with length 0
	 * the span would start at -1. A click shows the tag in the message dialog only when the tag is
	 * a String, and other labels ignore clicks.
	 */
	private void setupLabel(final TextView label) {

		final SpannableString line = new SpannableString(label.getText());
		final int length = line.length();
		line.setSpan(new ImageSpan(getContext(), R.drawable.conf_info_mark_selector), length - 1, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		label.setText(line);
		label.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Object tag = v.getTag();
				if (tag instanceof String) {
					Bundle bundle = new Bundle();
					bundle.putString(DLG_BUNDLE_KEY_MESSAGE, (String) v.getTag());
					mDialogsController.showDialog(DLG_MESSAGE, bundle);
				}
			}
		});
	}

	/**
	 * Closes any dialog opened from this tab once the view leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mDialogsController.hideAllDialogs();
	}

	/**
	 * First hides the content views, disables both buttons and clears click handlers, so each case
	 * lists only what it turns on. For example, STATE_SAVING shows the preferences and the
	 * progress view and leaves both buttons disabled.
	 */
	private void updateControls(int state) {
		mPreferencesView.setVisibility(View.GONE);
		mProgressView.setVisibility(View.GONE);
		mMessageView.setVisibility(View.GONE);
		mMessageTextView.setVisibility(View.GONE);
		mBtnReload.setEnabled(false);
		mBtnSave.setEnabled(false);
		mProgressView.setOnClickListener(null);
		mMessageView.setOnClickListener(null);

		switch (state) {
			case ConfPreferencesView.STATE_INDETERMINATE:
				mMessageView.setVisibility(View.VISIBLE);
				break;
			case ConfPreferencesView.STATE_PREFERENCES:
				mPreferencesView.setVisibility(View.VISIBLE);
				mBtnReload.setEnabled(true);
				mBtnSave.setEnabled(true);
				break;
			case ConfPreferencesView.STATE_LOADING:
				mProgressView.setVisibility(View.VISIBLE);
				break;
			case ConfPreferencesView.STATE_SAVING:
				mPreferencesView.setVisibility(View.VISIBLE);
				mProgressView.setVisibility(View.VISIBLE);
				break;
			case ConfPreferencesView.STATE_INACCESSIBLE: {
				mMessageView.setVisibility(View.VISIBLE);
				mMessageTextView.setVisibility(View.VISIBLE);
				mMessageTextView.setText(getContext()
						.getString(R.string.conference_preferences_status_inaccessible));
				break;
			}
			// On a load or save error, tapping the message starts a reload with true. Reload stays
			// enabled and Save does not.
			case ConfPreferencesView.STATE_LOAD_ERROR:
				mMessageView.setVisibility(View.VISIBLE);
				mMessageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mPreferencesView.startPreferencesLoadTask(true);
					}
				});
				mMessageTextView.setVisibility(View.VISIBLE);
				mMessageTextView.setText(getContext()
						.getString(R.string.conference_preferences_status_load_error));
				mBtnReload.setEnabled(true);
				break;
			case ConfPreferencesView.STATE_SAVE_ERROR:
				mMessageView.setVisibility(View.VISIBLE);
				mMessageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mPreferencesView.startPreferencesLoadTask(true);
					}
				});
				mMessageTextView.setVisibility(View.VISIBLE);
				mMessageTextView.setText(getContext()
						.getString(R.string.conference_preferences_status_save_error));
				mBtnReload.setEnabled(true);
				break;
			// Invalid credentials show a message that has no tap action, with both buttons
			// disabled.
			case ConfPreferencesView.STATE_INVALID_CREDENTIALS:
				mMessageView.setVisibility(View.VISIBLE);
				mMessageView.setOnClickListener(null);
				mMessageTextView.setVisibility(View.VISIBLE);
				mMessageTextView.setText(getContext()
						.getString(R.string.err_invalid_credentials));
				break;
			default:
				// An unknown state leaves all the controls hidden and disabled.
				Assert.ASSERT();
				break;
		}
	}

	/**
	 * Once init has finished, becoming shown starts a load with false. This includes an ancestor
	 * becoming visible.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if (mInitialized) {
			if (isShown()) {
				mPreferencesView.startPreferencesLoadTask(false);
			}
		}
	}

	@Override
	public void setTabHost(ConfTabHostInterface host) {
	}

	@Override
	public void refresh(String profileId, String profileAccessToken, long sessionId, Conference conference, AttendeesController attendeesController, int callMuteState,
							   int callHoldState) {
		// Only the profile id and access token are used, together with the current shown flag. The
		// other conference values are ignored by this tab.
		mPreferencesView.setProfile(profileId, profileAccessToken, isShown());
	}

	@Override
	public void refreshDuration(long serverTimeShift) {
	}

	@Override
	public void refreshActiveSpeakers() {
	}

	/**
	 * Adds the dialog controller state on top of the superclass state.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		final SavedState ss = new SavedState(super.onSaveInstanceState());
		ss.mDialogsControllerState = mDialogsController.saveState();
		return ss;
	}

	/**
	 * The superclass must receive the unwrapped super state. Any other Parcelable is passed to it
	 * unchanged.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof SavedState) {
			SavedState ss = (SavedState) state;
			super.onRestoreInstanceState(ss.getSuperState());
			mDialogsController.restoreState(ss.mDialogsControllerState);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	protected static class SavedState extends BaseSavedState {

		private Bundle mDialogsControllerState = null;

		/**
		 * Reads in the same order writeToParcel writes: superclass state first, then the dialog
		 * bundle.
		 */
		private SavedState(Parcel parcel) {
			super(parcel);
			mDialogsControllerState = parcel.readBundle();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeBundle(mDialogsControllerState);
		}

		/**
		 * Parcelable requires this creator to rebuild SavedState from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
						new Parcelable.Creator<SavedState>() {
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

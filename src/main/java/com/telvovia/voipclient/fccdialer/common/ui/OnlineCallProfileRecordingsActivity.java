/*
 * Shows a paged list of recordings for an online call profile and plays a tapped recording through
 * the VoIP service's media player. The profile comes from saved state or intent extras, and the
 * screen finishes when there is none. Pages of PAGE_SIZE are fetched by GetRecordingsTask, first
 * on create when nothing was saved, then whenever the list scrolls to its end while the adapter
 * shows its loading row; each result is appended to the adapter's item list, which is the only
 * store of loaded recordings. The running task sits in a static field, so a recreated instance
 * reattaches its listener instead of starting over. It is cancelled when a new load replaces it or
 * when the screen is finishing.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType1;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.sipphone.fcccommon.model.Recording;
import com.telvovia.voipclient.common.media.MediaPlayerState;
import com.telvovia.voipclient.common.service.AbsVoipServiceConnector;
import com.telvovia.voipclient.common.service.CallState;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.tracker.Tracker;
import com.telvovia.voipclient.common.ui.view.AbsDatePicker;
import com.telvovia.voipclient.common.utils.AppUtils;
import com.telvovia.voipclient.common.utils.KeyboardUtils;
import com.telvovia.voipclient.common.utils.Uuid;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.task.GetRecordingsTask;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.OneButtonDialog;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.SelectDateTimeDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OnlineCallProfileRecordingsActivity extends AbsMenuActivity {

    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_RECORDINGS = "KEY_RECORDINGS";
    private static final String KEY_LOADING_FINISHED = "KEY_LOADING_FINISHED";
    private static final String KEY_FILTER_CALENDAR = "KEY_FILTER_CALENDAR";

    /**
     * Recordings requested per page; a returned page smaller than this marks the end, e.g. 20
     * returned keeps the loading row, 7 returned removes it.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * 1000 * 30 = 30000 ms between redraws of the list, which keeps the relative timestamps in the
     * rows current.
     */
    private static final int TIMING_REFRESH_DELAY = (1000 * 30);

    private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();
    private static final int DLG_SET_FILTER = Uuid.genAbsIntUuid();

    /**
     * Static so a load started by one instance outlives recreation of the activity; null means no
     * load is in flight, and the scroll listener checks this to avoid a second concurrent request.
     */
    private static GetRecordingsTask sGetRecordingsTask = null;

    private AbsOnlineCallProfile mCallProfile = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Its millisecond value goes into every request, after a 0 argument; it defaults to the
     * creation time and is replaced by the date chosen in the filter dialog.
     */
    private Calendar mFilterCalendar = Calendar.getInstance();
    /**
     * Last player state seen; each update is compared with it so the list refresh and the player
     * launch happen only when the state or media id actually changes.
     */
    private final MediaPlayerState mMediaPlayerState = new MediaPlayerState();

    private View mBtnBack = null;
    private View mMenuItemSetFilter = null;
    private ListView mRecordingsListView = null;
    private View mNoRecordingsView = null;

    private final AbsAsyncTask.Listener<Void, GetRecordingsTask.Result> mGetRecordingsTaskListener = new AbsAsyncTask.Listener<Void, GetRecordingsTask.Result>() {
        @Override
        public void onAsyncTaskFinished(AbsAsyncTask<Void, GetRecordingsTask.Result> task, GetRecordingsTask.Result result) {
            // Cleared first so updateProgressDialog and the scroll check below both see that no
            // load is in flight.
            sGetRecordingsTask = null;
            updateProgressDialog();
            if (result != null && result.mError == null && result.mRecordings != null) {
                mNoRecordingsView.setVisibility(View.GONE);
                mRecordingsListView.setEmptyView(mNoRecordingsView);
                // A full page (size >= PAGE_SIZE) means more may follow, so loading is not
                // finished; a shorter page ends paging.
                addRecordingsToListView(result.mRecordings.getRecordings(), result.mRecordings.getRecordings().size() >= PAGE_SIZE ? false : true);
            } else {
                mNoRecordingsView.setVisibility(View.GONE);
                mRecordingsListView.setEmptyView(mNoRecordingsView);
                // Failure counts as finished, which drops the loading row so scrolling cannot
                // immediately fire the same failing request again.
                updateListViewRecordings(true);
                if (result != null && result.mError != null) {
                    showError(result.mError.getDescription(OnlineCallProfileRecordingsActivity.this));
                } else {
                    showError(getString(R.string.err_internal));
                }
            }
        }
    };

    private final Runnable mTimingRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            getListViewAdapter().notifyDataSetChanged();
            // Reposts itself; onPause removes it, so the loop runs only while the screen is
            // resumed.
            getHandler().postDelayed(mTimingRefreshRunnable, TIMING_REFRESH_DELAY);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        setContentView(R.layout.fcc_online_call_profile_recordings);
        // initUi must run first because initState reads and fills the adapter that initUi
        // installs.
        initUi();

        initState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        hideCustomProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same key as the intent extra, so initState reads the profile the same way from
        // either bundle.
        outState.putSerializable("KEY_CALL_PROFILE", mCallProfile);
        outState.putSerializable(KEY_FILTER_CALENDAR, mFilterCalendar);
        // Saving loaded recordings lets a recreated screen restore the list without fetching
        // again.
        outState.putParcelableArray(KEY_RECORDINGS, getListViewRecordings().toArray(new Recording[getListViewRecordings().size()]));
        // The loading row is shown exactly while more pages are expected, so its absence is stored
        // as loading finished.
        outState.putBoolean(KEY_LOADING_FINISHED, !getListViewAdapter().getShowLoadingItem());
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateProgressDialog();
        getHandler().post(mTimingRefreshRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only when leaving for good are the load cancelled and playback stopped; on recreation
        // the static task keeps running for the next instance, and only the dialog is dismissed.
        if (isFinishing()) {
            stopGetRecordingsTask();

            if (getVoipServiceConnector() != null && getVoipServiceConnector().getVoipClientService() != null) {
                try {
                    getVoipServiceConnector().getVoipClientService().stopMediaPlayer();
                } catch (Exception e) {
                }
            }

        } else {
            hideCustomProgressDialog();
        }
        getHandler().removeCallbacks(mTimingRefreshRunnable);
    }

    private void initUi() {
        mBtnBack = findViewById(R.id.btn_back);
        mMenuItemSetFilter = findViewById(R.id.menu_item_set_filter);
        mRecordingsListView = (ListView) findViewById(R.id.list_recordings);
        mNoRecordingsView = findViewById(R.id.text_no_recordings);

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mMenuItemSetFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());
                getDialogsController().showDialog(DLG_SET_FILTER, null);
                hideMenu();
            }
        });

        mRecordingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Tracker.getInstance().trackEvent(OnlineCallProfileRecordingsActivity.this, "Recordings", "Recordings::Play");
                final Recording recording = (Recording) parent.getItemAtPosition(position);
                // Taps are ignored without a connected service, and for recordings with no
                // positive duration, no URL, or marked deleted.
                if (getVoipServiceConnector() == null
                        || getVoipServiceConnector().getVoipClientService() == null
                        || recording == null
                        || recording.getDuration() <= 0
                        || TextUtils.isEmpty(recording.getUrl())
                        || recording.isDeleted()) {
                    return;
                }
                try {
                    // Playback start is reported back as a media player state message, handled in
                    // onMediaPlayerStateUpdated, which opens the player screen.
                    getVoipServiceConnector().getVoipClientService().startMediaPlayer(recording.getUrl());
                } catch (Exception e) {
                }
            }
        });

        mRecordingsListView.setAdapter(new OnlineCallProfileRecordingsAdapter(this));
        mRecordingsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last row is visible; with the loading row present the count is
                // items + 1, so reaching that row requests the next page.
                if (firstVisibleItem + visibleItemCount >= totalItemCount
                        && sGetRecordingsTask == null
                        && getListViewAdapter().getShowLoadingItem()) {
                    startGetRecordingsTask();
                }
            }
        });

        // A task left by a previous instance: its old listener is swapped for this instance's so
        // the result lands in this list.
        if (sGetRecordingsTask != null) {
            sGetRecordingsTask.detach();
            sGetRecordingsTask.attach(mGetRecordingsTaskListener);
            updateProgressDialog();

        } else {
            mNoRecordingsView.setVisibility(View.GONE);
            mRecordingsListView.setEmptyView(mNoRecordingsView);
        }

        final View rootView = findViewById(R.id.root);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The back button is hidden while the soft keyboard is shown.
                mBtnBack.setVisibility(AppUtils.isSoftKeyboardShown(rootView) ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void initState(Bundle savedInstanceState) {
        // Saved state wins over intent extras, so filter and list survive recreation.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            mCallProfile = (AbsOnlineCallProfile) bundle.getSerializable("KEY_CALL_PROFILE");
            final Object filterCalendar = bundle.getSerializable(KEY_FILTER_CALENDAR);
            if (filterCalendar instanceof Calendar) {
                mFilterCalendar = (Calendar) filterCalendar;
            }
        }
        // bundle is non-null here because mCallProfile could only be read from it.
        if (mCallProfile != null) {
            final ArrayList<Recording> recordings = new ArrayList<>();
            final Parcelable[] recParcelables = bundle.getParcelableArray(KEY_RECORDINGS);
            final boolean loadingFinished = bundle.getBoolean(KEY_LOADING_FINISHED, false);
            if (recParcelables != null) {
                for (Parcelable recParcelable : recParcelables) {
                    if (recParcelable instanceof Recording) {
                        recordings.add((Recording) recParcelable);
                    }
                }
            }
            // The list is still empty here, so this hides the loading row; addRecordingsToListView
            // then sets it for the restored items. With nothing restored and loading unfinished,
            // the first page is fetched.
            updateListViewRecordings(loadingFinished);
            if (recordings.size() > 0) {
                addRecordingsToListView(recordings, loadingFinished);
            } else if (!loadingFinished) {
                startGetRecordingsTask();
            }
        } else {
            finish();
        }
    }

    /**
     * An existing dialog is reused; cancelling it with back finishes the whole screen, since
     * nothing is shown without the first page.
     */
    private void showCustomProgressDialog() {
        if (mProgressDialog != null) {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.please_wait_message));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    OnlineCallProfileRecordingsActivity.this.finish();
                }
            });
            mProgressDialog.show();
        }
    }

    private void hideCustomProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The dialog covers the screen until the service is initialized and while the first page loads
     * (task running, empty list); later pages use the in-list loading row instead.
     */
    private void updateProgressDialog() {
        if (isFinishing()) {
            hideCustomProgressDialog();
            return;
        }
        if (!isVoipServiceInitialized()
                || (sGetRecordingsTask != null && getListViewRecordingsCount() == 0)) {
            showCustomProgressDialog();
        } else {
            hideCustomProgressDialog();
        }
    }

    private void showError(String errorMessage) {
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_MESSAGE, errorMessage);
        getDialogsController().showDialog(DLG_MESSAGE, bundle);
    }

    /**
     * Any running load is cancelled first. offset is the loaded count, e.g. 40 loaded gives offset
     * 40 and limit 20. Only the two profile types shown produce a task; for any other the field
     * stays null and nothing runs.
     */
    private void startGetRecordingsTask() {
        stopGetRecordingsTask();
        final int offset = getListViewRecordingsCount();
        if (mCallProfile instanceof OnlineCallProfileFCCType1) {
            sGetRecordingsTask = GetRecordingsTask.createForFCC1(this, ((OnlineCallProfileFCCType1) mCallProfile).getOnlineId(), offset, PAGE_SIZE, 0l, mFilterCalendar.getTimeInMillis(), mGetRecordingsTaskListener);

        } else if (mCallProfile instanceof OnlineCallProfileFCCType3) {
            sGetRecordingsTask = GetRecordingsTask.createForFCC2(this, ((OnlineCallProfileFCCType3) mCallProfile).getOnlineId(), ((OnlineCallProfileFCCType3) mCallProfile).getAccessToken(), offset, PAGE_SIZE, 0l, mFilterCalendar.getTimeInMillis(), mGetRecordingsTaskListener);
        }
        if (sGetRecordingsTask != null) {
            sGetRecordingsTask.execute();
        }
        mNoRecordingsView.setVisibility(View.GONE);
        // With no empty view during a load, the list does not show the no-recordings text before
        // results arrive.
        mRecordingsListView.setEmptyView(null);
        updateProgressDialog();
    }

    private void stopGetRecordingsTask() {
        if (sGetRecordingsTask != null) {
            sGetRecordingsTask.cancel();
            sGetRecordingsTask = null;
        }
        mNoRecordingsView.setVisibility(View.GONE);
        // Restores the empty view so a list left empty after the load shows the no-recordings
        // text.
        mRecordingsListView.setEmptyView(mNoRecordingsView);
        updateProgressDialog();
    }

    private void onMediaPlayerStateUpdated(MediaPlayerState state) {
        if (mMediaPlayerState.getState() != state.getState()
                || !TextUtils.equals(mMediaPlayerState.getMediaId(), state.getMediaId())) {
            mMediaPlayerState.assign(state);
            // A non-idle state marks the row whose URL equals the media id and brings the player
            // screen forward, reusing an existing instance through REORDER_TO_FRONT; idle clears
            // the mark.
            if (mMediaPlayerState.getState() != MediaPlayerState.STATE_IDLE) {
                getListViewAdapter().setPlayingMediaId(mMediaPlayerState.getMediaId());
                final Intent intent = new Intent(this, RecordingPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } else {
                getListViewAdapter().setPlayingMediaId(null);
            }
            getListViewAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onVoipServiceInitialized(CallState state, MediaPlayerState mediaPlayerState, int currentRoute, int availableRoutes) {
        updateProgressDialog();
    }

    @Override
    protected void onVoipServiceMessage(Message msg) {
        super.onVoipServiceMessage(msg);
        // Messages are dropped before the service is initialized and while the screen is
        // finishing.
        if (!isVoipServiceInitialized() || isFinishing()) {
            return;
        }
        final Object obj = msg.obj;
        switch (msg.what) {
            // Media player state update
            case AbsVoipServiceConnector.MSG_TYPE_MEDIA_PLAYER_STATE_UPDATE:
                onMediaPlayerStateUpdated((MediaPlayerState) obj);
                break;
        }
    }

    @Override
    protected Dialog createDialog(int id, Bundle args) {
        if (id == DLG_MESSAGE) {
            return OneButtonDialog.createSimpleNotificationDialog(this, args.getString(KEY_MESSAGE));

        } else if (id == DLG_SET_FILTER) {
            return SelectDateTimeDialog.create(this, AbsDatePicker.MODE_PAST, new SelectDateTimeDialog.Listener() {
                @Override
                public void onDateTimeSelected(Calendar calendar) {
                    // A new filter discards loaded pages; because the reset empties the list
                    // before startGetRecordingsTask reads the count, the reload starts at offset
                    // 0.
                    mFilterCalendar = calendar;
                    resetListViewRecordings();
                    startGetRecordingsTask();
                }
            });

        } else {
            return super.createDialog(id, args);
        }
    }

    private OnlineCallProfileRecordingsAdapter getListViewAdapter() {
        return (OnlineCallProfileRecordingsAdapter) mRecordingsListView.getAdapter();
    }

    private void addRecordingsToListView(List<Recording> recordings, boolean loadFinished) {
        for (Recording rec : recordings) {
            getListViewRecordings().add(rec);
        }
        updateListViewRecordings(loadFinished);
        getListViewAdapter().notifyDataSetChanged();
    }

    private void updateListViewRecordings(boolean loadFinished) {
        // The loading row needs both unfinished paging and at least one loaded item; an empty list
        // relies on the progress dialog instead.
        getListViewAdapter().setShowLoadingItem(!loadFinished && getListViewRecordingsCount() > 0);
        getListViewAdapter().notifyDataSetChanged();
    }

    private void resetListViewRecordings() {
        getListViewAdapter().setItems(null);
        getListViewAdapter().setShowLoadingItem(false);
        getListViewAdapter().notifyDataSetChanged();
    }

    /**
     * The adapter's own list is returned and mutated in place by addRecordingsToListView.
     */
    private List<Recording> getListViewRecordings() {
        return getListViewAdapter().getItems();
    }

    private int getListViewRecordingsCount() {
        return getListViewRecordings().size();
    }
}

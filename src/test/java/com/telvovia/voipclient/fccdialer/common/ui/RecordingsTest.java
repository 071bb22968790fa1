/*
 * Drives the recordings screen end to end under Robolectric. Each test stores an account profile
 * obtained through GetAccountTask, opens Main, dismisses the dialog Main shows first, and follows
 * its menu's Recordings entry to the activity that the menu starts for a result. The open helper
 * leaves mController pointing at that screen and waits for one full page; later helpers read the
 * list and its adapter back from the views instead of keeping them. Paging and filtering are
 * checked against recording times that step down by a day, and playback is checked on the player
 * screen the list starts, through its drawables, texts and seek bar.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.Recording;
import com.telvovia.voipclient.common.utils.DateTimeUtils;
import com.telvovia.voipclient.fccdialer.AppHost;
import com.telvovia.voipclient.fccdialer.LaunchActivity;
import com.telvovia.voipclient.fccdialer.MainActivity;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.db.DbHelper;
import com.telvovia.voipclient.fccdialer.common.task.GetAccountTask;
import com.telvovia.voipclient.fccdialer.common.task.TaskTestSupport;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.SelectDateTimeDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/**
 * The recordings of the server stand-in's accounts (25 each, one a day back from
 * 1700000000 s, the third of the FCC2 account deleted), opened from Main's menu, listed, and played
 * through the service; the app's start returns to the player while one plays.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    /**
     * Time of the newest recording in milliseconds; each expected list steps down from it by DAY.
     */
    private static final long NEWEST = 1700000000000L;
    /**
     * One day in milliseconds, the spacing between consecutive recordings that assertNewestFirst
     * checks.
     */
    private static final long DAY = 86400000L;

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Application context passed to the login tasks and used to store the profile.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set by open and kept so the recreation test can recreate the same screen through it.
     */
    private ActivityController<OnlineCallProfileRecordingsActivity> mController;

    /**
     * TaskTestSupport runs the task with its listener l and returns the result; only the call
     * profile is kept.
     */
    private AbsOnlineCallProfile fcc2() throws Exception {
        return TaskTestSupport.<GetAccountTask.Result>run(l -> GetAccountTask.createForFCC2ByEmailPwd(mApp, "ann@example.com", "secret1", l)).mCallProfile;
    }

    /**
     * The FCC1 login goes through GetAccountTask.create with a phone number and two numeric codes,
     * where FCC2 logs in by e-mail and password.
     */
    private AbsOnlineCallProfile fcc1() throws Exception {
        return TaskTestSupport.<GetAccountTask.Result>run(l -> GetAccountTask.create(mApp, "+1 212 555 0199", "654321", "1111", l)).mCallProfile;
    }

    /** Main with the profile stored, its menu's Recordings, and the screen it opens with its first page loaded. */
    private OnlineCallProfileRecordingsActivity open(final AbsOnlineCallProfile profile) {
        // Stored before Main is set up, so the account is in the database when Main starts.
        DbHelper.updateCallProfile(mApp, profile);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles so Main's start-up work finishes and its first dialog is showing before the clicks
        // below.
        host.idle();
        // Dismisses that dialog with its left button; the menu clicks come only after it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        main.findViewById(R.id.btn_menu).performClick();
        main.findViewById(R.id.menu_item_recordings).performClick();
        // Robolectric does not launch started activities itself, so the intent the menu started
        // for a result is taken from the shadow and used to build the recordings screen.
        final Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        mController = Robolectric.buildActivity(OnlineCallProfileRecordingsActivity.class, intent).setup();
        final OnlineCallProfileRecordingsActivity activity = mController.get();
        // The callers rely on the first page being complete, PAGE_SIZE items, before they check
        // anything.
        assertTrue(host.waitFor(() -> adapter(activity).getItems().size() == OnlineCallProfileRecordingsActivity.PAGE_SIZE));
        return activity;
    }

    private static OnlineCallProfileRecordingsAdapter adapter(final Activity activity) {
        return (OnlineCallProfileRecordingsAdapter) list(activity).getAdapter();
    }

    private static ListView list(final Activity activity) {
        return activity.findViewById(R.id.list_recordings);
    }

    /**
     * Item i must have time newest - i * DAY: with NEWEST and i = 3 that is NEWEST minus three
     * days. An empty list passes.
     */
    private static void assertNewestFirst(final List<Recording> recordings, final long newest) {
        for (int i = 0; i < recordings.size(); i++) {
            assertEquals(newest - i * DAY, recordings.get(i).getTime());
        }
    }

    private void listsPagesAndFilters(final AbsOnlineCallProfile profile) {
        final OnlineCallProfileRecordingsActivity activity = open(profile);
        final OnlineCallProfileRecordingsAdapter adapter = adapter(activity);
        // The loading row is still shown after the first page, so more pages remain.
        assertTrue(adapter.getShowLoadingItem());
        assertNewestFirst(adapter.getItems(), NEWEST);

        // Scrolling to the loading row fetches the rest: 5 more, and paging ends.
        list(activity).setSelection(adapter.getCount() - 2);
        // Lets the list react to the new selection before waiting for the next page.
        host.idleFor(100);
        // 25 is every recording of the account, after which the loading row must be gone.
        assertTrue(host.waitFor(() -> adapter.getItems().size() == 25));
        assertFalse(adapter.getShowLoadingItem());
        assertNewestFirst(adapter.getItems(), NEWEST);

        // Filter up to an hour before the 11th recording: the list reloads from the 12th.
        setFilter(activity, NEWEST - 10 * DAY - 3600000L);
        // With the filter at NEWEST - 10 days - 1 hour, items 0 to 10 are newer and drop out,
        // leaving 25 - 11 = 14, one page, so no loading row remains.
        assertTrue(host.waitFor(() -> adapter.getItems().size() == 14 && !adapter.getShowLoadingItem()));
        assertNewestFirst(adapter.getItems(), NEWEST - 11 * DAY);
    }

    /**
     * Opens the filter dialog through the screen's menu, sets its calendar to the time in
     * milliseconds and confirms with the right button.
     */
    private void setFilter(final Activity activity, final long time) {
        activity.findViewById(R.id.btn_menu).performClick();
        activity.findViewById(R.id.menu_item_set_filter).performClick();
        // Idles so the SelectDateTimeDialog is showing before it is fetched as the latest dialog.
        host.idle();
        final SelectDateTimeDialog dialog = (SelectDateTimeDialog) ShadowDialog.getLatestDialog();
        final Calendar filter = Calendar.getInstance();
        filter.setTimeInMillis(time);
        dialog.setCalendar(filter);
        host.idle();
        dialog.findViewById(R.id.btn_right).performClick();
    }

    @Test
    public void listsPagesAndFiltersTheRecordingsOfAnFcc2Account() throws Exception {
        listsPagesAndFilters(fcc2());
    }

    @Test
    public void listsPagesAndFiltersTheRecordingsOfAnFcc1Account() throws Exception {
        listsPagesAndFilters(fcc1());
    }

    @Test
    public void theFilterOutlivesRecreationAndTheNextPageFollowsIt() throws Exception {
        // A filter one hour before the newest recording drops only that one, so the list should
        // start at NEWEST - DAY and hold 24.
        setFilter(open(fcc2()), NEWEST - 3600000L);
        final List<Recording> firstPage = adapter(mController.get()).getItems();
        // A full first page topped by NEWEST - DAY shows that the filter was applied.
        assertTrue(host.waitFor(() -> firstPage.size() == OnlineCallProfileRecordingsActivity.PAGE_SIZE && firstPage.get(0).getTime() == NEWEST - DAY));
        // Recreates through the same controller; the new instance must keep the filter, since its
        // next page is checked against it.
        final OnlineCallProfileRecordingsActivity activity = mController.recreate().get();
        final OnlineCallProfileRecordingsAdapter adapter = adapter(activity);
        list(activity).setSelection(adapter.getCount() - 2);
        host.idleFor(100);
        assertTrue(host.waitFor(() -> !adapter.getShowLoadingItem()));
        // 24 = 25 minus the recording the filter excludes, loaded across two pages after
        // recreation.
        assertEquals(24, adapter.getItems().size());
        assertNewestFirst(adapter.getItems(), NEWEST - DAY);
    }

    /**
     * Gives the resource id the image's drawable was created from, or 0 when it has none, so icons
     * can be compared with drawable ids.
     */
    private static int imageOf(final Activity player, final int id) {
        final ImageView image = player.findViewById(id);
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Taps the row and returns the player screen that the list opens once the service plays it. */
    private RecordingPlayerActivity play(final OnlineCallProfileRecordingsActivity activity, final int position) {
        final ListView list = list(activity);
        // Clears earlier starts so the peek below sees only the activity this tap starts.
        shadowOf(activity).clearNextStartedActivities();
        list.performItemClick(list.getChildAt(position), position, position);
        // The player starts asynchronously after the click, so the test waits for it.
        assertTrue(host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        final RecordingPlayerActivity player = Robolectric.buildActivity(RecordingPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The pause icon on the play/pause button means playback has begun.
        assertTrue(host.waitFor(() -> imageOf(player, R.id.btn_play_pause) == R.drawable.fcc_ic_recording_pause_selector));
        return player;
    }

    @Test
    public void aTappedRecordingPlaysPausesSeeksStopsAndAnotherPlaysAfterIt() throws Exception {
        final OnlineCallProfileRecordingsActivity activity = open(fcc2());
        final OnlineCallProfileRecordingsAdapter adapter = adapter(activity);
        // The deleted third recording can't be tapped.
        assertFalse(adapter.isEnabled(2));

        final RecordingPlayerActivity player = play(activity, 0);
        // The adapter identifies the playing item by its URL.
        assertEquals(adapter.getItems().get(0).getUrl(), adapter.getPlayingMediaId());
        final SeekBar seekBar = player.findViewById(R.id.playback_progress);
        assertEquals(View.VISIBLE, player.findViewById(R.id.playback_controls_group).getVisibility());
        // The seek bar's range is in milliseconds, above 29 s for this recording.
        assertTrue(seekBar.getMax() > 29000);
        // While it plays, the position and the seek bar follow it.
        final TextView position = player.findViewById(R.id.text_playback_position);
        // After 2 s of playback the progress should be at least 1000 ms and the position text
        // should equal DateTimeUtils.getDuration of that progress.
        host.idleFor(2000);
        assertTrue(host.waitFor(() -> seekBar.getProgress() >= 1000
                && DateTimeUtils.getDuration(seekBar.getProgress(), false).equals(position.getText().toString())));

        player.findViewById(R.id.btn_play_pause).performClick();
        // The play icon returning shows the click paused playback.
        assertTrue(host.waitFor(() -> imageOf(player, R.id.btn_play_pause) == R.drawable.fcc_ic_recording_play_selector));

        // Seeks as a drag would: start tracking, set the progress to 15000 ms, stop tracking.
        final SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        seekBar.setProgress(15000);
        seek.onStopTrackingTouch(seekBar);
        // After seeking while paused, the position reads 15 s and the icon stays on play, so the
        // seek does not resume playback.
        assertTrue(host.waitFor(() -> DateTimeUtils.getDuration(15000, false).equals(position.getText().toString())
                && imageOf(player, R.id.btn_play_pause) == R.drawable.fcc_ic_recording_play_selector));

        player.findViewById(R.id.btn_stop).performClick();
        // Stop closes the player and clears the adapter's playing id.
        assertTrue(host.waitFor(player::isFinishing));
        assertTrue(host.waitFor(() -> adapter.getPlayingMediaId() == null));

        // A second recording plays after the first was stopped.
        play(activity, 1);
        assertEquals(adapter.getItems().get(1).getUrl(), adapter.getPlayingMediaId());
        // The playing row marks its play image selected.
        assertTrue(list(activity).getChildAt(1).findViewById(R.id.img_play).isSelected());

        // While it plays, the app's start goes back to the player.
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // LaunchActivity finishes, and the activity it started is checked by class name to be the
        // player.
        assertTrue(host.waitFor(launch::isFinishing));
        assertEquals(RecordingPlayerActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Tests the conference console, ConfControlCallActivity, and ConfPreferencesActivity, both started
 * with an intent carrying an FCC type 3 profile that setUp gets by logging in after starting the
 * server. The console counts as joined once its control group shows; callers then dial in through
 * ConferenceBridge.latest(), and row finds the list entry holding a session id so mute, Q&A and
 * the toggles the bridge applies can be checked. Dialog actions go through choose, which matches
 * items by their visible text. The preference tests compare each screen with what
 * GetAccountPreferencesTask reads back from the server.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.stubs.engine.ConferenceBridge;
import com.telvovia.voipclient.common.conference.BundledAttendee;
import com.telvovia.voipclient.fccdialer.AppHost;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.task.GetAccountPreferencesTask;
import com.telvovia.voipclient.fccdialer.common.task.GetAccountTask;
import com.telvovia.voipclient.fccdialer.common.task.TaskTestSupport;
import com.telvovia.voipclient.fccdialer.common.ui.ConfPreferencesActivity;
import com.telvovia.voipclient.fccdialer.common.ui.conference.view.ConfToggleButtonView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The conference console and the conference preferences, started as Main starts them, against the
 * engine's conference bridge and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfControlCallActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Cast from the login result; both screens receive it through the intent.
     */
    private OnlineCallProfileFCCType3 mProfile;
    private ConfControlCallActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The server is started before the login task runs against it.
        TaskTestSupport.startServer();
        final GetAccountTask.Result login = TaskTestSupport.run(l -> GetAccountTask.createForFCC2ByEmailPwd(
                RuntimeEnvironment.getApplication(), "ann@example.com", "secret1", l));
        mProfile = (OnlineCallProfileFCCType3) login.mCallProfile;
    }

    private Intent intent(Class<?> activity) {
        return new Intent(RuntimeEnvironment.getApplication(), activity).putExtra("KEY_CALL_PROFILE", mProfile);
    }

    private void join() {
        mActivity = Robolectric.buildActivity(ConfControlCallActivity.class, intent(ConfControlCallActivity.class)).setup().get();
        assertTrue(host.waitFor(() -> mActivity.findViewById(R.id.conf_control_group).getVisibility() == View.VISIBLE));
    }

    /**
     * Unchecked cast to the type the caller assigns; a wrong type fails at the assignment.
     */
    private <T extends View> T view(int id) {
        return (T) mActivity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Each tab has its own conf_list_attendees list, so the search starts from the tab's view.
     */
    private ListView list(int tab) {
        return (ListView) view(tab).findViewById(R.id.conf_list_attendees);
    }

    /**
     * Returns the first row whose bundle holds an attendee with the session id, or null; rows that
     * aren't BundledAttendee are skipped.
     */
    private BundledAttendee row(int tab, long sessionId) {
        final ListAdapter adapter = list(tab).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof BundledAttendee
                    && ((BundledAttendee) adapter.getItem(i)).findAttendeeIndexBySessionId(sessionId) != -1) {
                return (BundledAttendee) adapter.getItem(i);
            }
        }
        return null;
    }

    private long dialIn(String number) throws Exception {
        // Dials in on the latest bridge, then waits until the attendees tab shows the new session.
        final long sessionId = ConferenceBridge.latest().dialIn(number);
        assertTrue(host.waitFor(() -> row(R.id.conf_tab_attendees, sessionId) != null));
        return sessionId;
    }

    /** Picks the item of the latest list dialog that has the text. */
    private void choose(String action) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final ListView list = (ListView) dialog.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each item view through the adapter to read its text_action label; an
            // AssertionError naming the action follows when none matches.
            final View item = list.getAdapter().getView(i, null, list);
            if (action.equals(((TextView) item.findViewById(R.id.text_action)).getText().toString())) {
                list.performItemClick(item, i, i);
                host.idle();
                return;
            }
        }
        throw new AssertionError("no " + action);
    }

    /** Lets the time pass (the screen closes a moment after its call ends). */
    private boolean finishes() {
        // Each poll idles one more second before checking, so the delayed finish can happen while
        // waiting.
        return host.waitFor(() -> {
            host.idleFor(1000);
            return mActivity.isFinishing();
        });
    }

    private boolean requestDone() {
        // True when the latest dialog is not a ProgressDialog or no longer shows, taken as the
        // request having finished.
        return !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void joinShowsTheConferenceAndItsAttendees() throws Exception {
        join();
        // Right after joining only the host is counted.
        assertEquals("1", text(R.id.conf_text_participants_count));
        // Non-digits are stripped from the meeting id text before comparing.
        assertEquals("123456", text(R.id.conf_text_meeting_id).replaceAll("\\D", ""));
        // The first row, the host, has role type 1.
        assertEquals(1, ((BundledAttendee) list(R.id.conf_tab_attendees).getAdapter().getItem(0)).getRoleType());

        // Only those joining later than the host, in server seconds, are announced.
        Thread.sleep(1100);
        dialIn("+15550100");
        assertEquals("2", text(R.id.conf_text_participants_count));
        // The announcement names the caller's number.
        assertTrue(text(R.id.text_message).contains("+15550100"));
    }

    @Test
    public void recordLockAndMuteModeComeBackFromTheBridge() throws Exception {
        join();
        final long caller = dialIn("+15550101");
        ((ConfToggleButtonView) view(R.id.conf_btn_record)).performClick();
        ((ConfToggleButtonView) view(R.id.conf_btn_lock)).performClick();
        // Gives the toggle requests time before the mute mode changes.
        host.idleFor(200);
        final Spinner muteMode = view(R.id.conf_spinner_mute_mode);
        // Calls the spinner's listener directly with position 1, as a user selection would.
        muteMode.getOnItemSelectedListener().onItemSelected(muteMode, null, 1, 1);
        // Waits until the caller is actually muted and no progress dialog still shows.
        assertTrue(host.waitFor(() -> row(R.id.conf_tab_attendees, caller).isMuteActual() && requestDone()));

        // A later refresh shows what the bridge applied.
        dialIn("+15550102");
        // The dial-in triggers the refresh; after it the toggles and spinner must reflect what the
        // bridge applied.
        host.idleFor(200);
        assertTrue(((ConfToggleButtonView) view(R.id.conf_btn_record)).isOn());
        assertTrue(((ConfToggleButtonView) view(R.id.conf_btn_lock)).isOn());
        assertEquals(1, muteMode.getSelectedItemPosition());
    }

    @Test
    public void attendeeActionAndQaNextQuestionThenLeave() throws Exception {
        join();
        final long caller = dialIn("+15550103");
        final ListView attendees = list(R.id.conf_tab_attendees);
        // Finds the caller's row by identity and clicks it, which opens the attendee action
        // dialog.
        for (int i = 0; i < attendees.getAdapter().getCount(); i++) {
            if (attendees.getAdapter().getItem(i) == row(R.id.conf_tab_attendees, caller)) {
                attendees.performItemClick(null, i, i);
            }
        }
        host.idle();
        choose("Mute");
        assertTrue(host.waitFor(() -> row(R.id.conf_tab_attendees, caller).isMuteActual()));

        // Opens the Q&A tab and sends its message button; exit Q&A becomes enabled once Q&A is on.
        view(R.id.conf_toolbar_text_qa).performClick();
        view(R.id.conf_qa_message_button).performClick();
        assertTrue(host.waitFor(() -> view(R.id.conf_qa_btn_exit_qa).isEnabled()));
        // The caller's floor request on the bridge enables next question, and pressing it gives
        // that caller the floor in the Q&A list.
        ConferenceBridge.latest().requestFloor(caller);
        assertTrue(host.waitFor(() -> view(R.id.conf_qa_btn_next_question).isEnabled()));
        view(R.id.conf_qa_btn_next_question).performClick();
        assertTrue(host.waitFor(() -> row(R.id.conf_tab_qa_attendees, caller).isQaTalk()));

        // Back opens a dialog of leave actions; dropping this call must close the screen.
        mActivity.onBackPressed();
        host.idle();
        choose(mActivity.getString(R.string.conference_action_drop_call));
        assertTrue(finishes());
    }

    @Test
    public void endForAllDropsEveryone() throws Exception {
        join();
        mActivity.onBackPressed();
        host.idle();
        // Dropping the whole conference also closes the screen.
        choose(mActivity.getString(R.string.conference_action_drop_conference));
        assertTrue(finishes());
    }

    /**
     * Reads the stored preferences from the server with the profile's id and access token, apart
     * from either screen.
     */
    private GetAccountPreferencesTask.Result storedPreferences() throws Exception {
        return TaskTestSupport.run(l -> new GetAccountPreferencesTask(RuntimeEnvironment.getApplication(),
                mProfile.getOnlineId(), mProfile.getAccessToken(), l));
    }

    @Test
    public void preferencesLoadAndSaveFromTheConsoleTab() throws Exception {
        join();
        view(R.id.conf_toolbar_text_preferences).performClick();
        // Save becomes enabled once the preferences have loaded.
        assertTrue(host.waitFor(() -> view(R.id.conf_pref_btn_save).isEnabled()));
        final boolean tones = ((ConfToggleButtonView) view(R.id.conf_pref_btn_entry_exit_tones)).isOn();
        assertEquals(storedPreferences().mAttributes.getEntryExitTonesAttributeValue(), tones);

        // Conference events refresh the tab, which keeps its form.
        dialIn("+15550104");
        // After the dial-in refreshes the tab, the form stays loaded with save enabled.
        host.idleFor(200);
        assertTrue(view(R.id.conf_pref_btn_save).isEnabled());

        ((ConfToggleButtonView) view(R.id.conf_pref_btn_entry_exit_tones)).performClick();
        // Saves the flipped tone setting, then waits for save to be enabled again before reading
        // it back.
        view(R.id.conf_pref_btn_save).performClick();
        assertTrue(host.waitFor(() -> view(R.id.conf_pref_btn_save).isEnabled()));
        assertEquals(!tones, storedPreferences().mAttributes.getEntryExitTonesAttributeValue());
    }

    @Test
    public void preferencesLoadAndSaveFromTheirScreen() throws Exception {
        final ConfPreferencesActivity screen = Robolectric.buildActivity(ConfPreferencesActivity.class,
                intent(ConfPreferencesActivity.class)).setup().get();
        // The spinner's positions map to the values in the array below, so its selection can be
        // compared with the stored value.
        final Spinner wait = (Spinner) screen.findViewById(R.id.conf_pref_btn_wait_for_host);
        // The screen shows its apply button once the preferences are loaded (the button is never disabled).
        assertTrue(host.waitFor(() -> screen.findViewById(R.id.btn_apply).getVisibility() == View.VISIBLE));
        assertEquals(storedPreferences().mAttributes.getStartWaitAttributeValue(),
                new int[]{0, 1, 5, 10, 20, 30, 45}[wait.getSelectedItemPosition()]);

        // Position 6 is 45, the last value.
        wait.setSelection(6);
        screen.findViewById(R.id.btn_apply).performClick();
        // Apply saves and closes the screen.
        assertTrue(host.waitFor(screen::isFinishing));
        assertEquals(45, storedPreferences().mAttributes.getStartWaitAttributeValue());
    }
}

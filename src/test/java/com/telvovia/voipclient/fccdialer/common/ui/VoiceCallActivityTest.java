/*
 * Exercises VoiceCallActivity under Robolectric with an intent that carries a LocalCallProfile and
 * the single-top and reorder-to-front flags. Each test starts the screen through call, then clicks
 * controls and waits through the AppHost rule for texts to change, since the service and
 * VoipEngine answer asynchronously. The keypad check reads the tones the engine recorded, and the
 * failure test captures every MediaPlayer created to find the looping busy tone.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.stubs.engine.VoipEngine;
import com.telvovia.voipclient.fccdialer.AppHost;
import com.telvovia.voipclient.fccdialer.common.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A voice call from VoiceCallActivity, started as Main starts it, through the service and the
 * engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Set by call; text, shows, settles and click all read it, so call must run first.
     */
    private VoiceCallActivity mActivity;

    /**
     * The profile holds only the dial-in number and guest access code and travels under the extra
     * key KEY_CALL_PROFILE.
     */
    private void call(String dialIn, String accessCode) {
        final LocalCallProfile profile = new LocalCallProfile();
        profile.setDialInPhoneNumber(dialIn);
        profile.setGuestAccessCode(accessCode);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceCallActivity.class)
                .putExtra("KEY_CALL_PROFILE", profile)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mActivity = Robolectric.buildActivity(VoiceCallActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Waits only for the text to match the string resource, unlike settles, which also needs the
     * view enabled.
     */
    private boolean shows(int id, int resId) {
        return host.waitFor(() -> text(id).equals(mActivity.getString(resId)));
    }

    /** The button shows the text and is enabled again: the service has answered. */
    private boolean settles(int id, int resId) {
        return host.waitFor(() -> text(id).equals(mActivity.getString(resId)) && mActivity.findViewById(id).isEnabled());
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Idles so the work the click posts runs before the next check.
        host.idle();
    }

    @Test
    public void callConnectsAndCountsItsDuration() {
        call("+1 555 0100", "123456");
        assertTrue(shows(R.id.voice_call_status, R.string.voice_call_state_connected));
        // Two seconds of idle after connecting make the duration read 00:02.
        host.idleFor(2000);
        assertEquals("00:02", text(R.id.voice_call_duration));
    }

    @Test
    public void controlsReachTheEngineAndComeBack() {
        call("+1 555 0100", "123456");
        assertTrue(shows(R.id.voice_call_status, R.string.voice_call_state_connected));

        click(R.id.voice_call_btn_mute);
        assertTrue(settles(R.id.voice_call_btn_mute, R.string.voice_call_unmute));
        click(R.id.voice_call_btn_hold);
        assertTrue(settles(R.id.voice_call_btn_hold, R.string.voice_call_resume));
        click(R.id.voice_call_btn_hold);
        assertTrue(settles(R.id.voice_call_btn_hold, R.string.voice_call_hold));

        // Captures the tones played so far, so the check below needs exactly "5" appended.
        final String played = VoipEngine.dtmfPlayed();
        click(R.id.voice_call_tab_keypad);
        // The middle key of the second row: 5
        ((ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.voice_call_keys)).getChildAt(1)).getChildAt(1).performClick();
        assertTrue(host.waitFor(() -> VoipEngine.dtmfPlayed().equals(played + "5")));

        // A phone starts on the earpiece.
        assertTrue(shows(R.id.voice_call_btn_route, R.string.voice_call_route_earpiece));
        click(R.id.voice_call_btn_route);
        assertTrue(shows(R.id.voice_call_btn_route, R.string.voice_call_route_speaker));

        // Ending shows the ended state, and one more second later the screen is finishing.
        click(R.id.voice_call_btn_end);
        assertTrue(shows(R.id.voice_call_status, R.string.voice_call_state_ended));
        host.idleFor(1000);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void failedCallPlaysTheBusyTone() {
        final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Collects every MediaPlayer created, so the tone's player can be found without reaching
        // into the activity.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Gives every media source a 1000 ms duration and no preparation delay, so the players can
        // be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // No dial-in number nor code: the engine refuses the SIP URL.
        call("", "");
        assertTrue(shows(R.id.voice_call_status, R.string.voice_call_state_failed));
        host.idleFor(1000);
        // The busy tone is a looping player in the STARTED state.
        assertTrue(host.waitFor(() -> players.stream().anyMatch(p -> p.isLooping()
                && shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED)));

        // After 5 s the tone stops and the screen closes.
        host.idleFor(5000);
        // No player may still be started once the tone has stopped.
        assertTrue(host.waitFor(() -> players.stream().noneMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED)));
        assertTrue(mActivity.isFinishing());
    }
}

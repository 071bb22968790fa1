/*
 * Plays recordings through the service's media player and follows the states it reports. A
 * listener copies each reported MediaPlayerState into mState, which await polls through
 * host.waitFor. ShadowMediaPlayer is given a duration for each of two URLs so Robolectric can
 * prepare and play them. The test goes through prepare, play, pause, seek while paused, resume and
 * stop. It then plays the shorter recording to its end and starts the first one again.
 */
package com.telvovia.voipclient.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvovia.voipclient.common.media.MediaPlayerState;
import com.telvovia.voipclient.fccdialer.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    /**
     * These URLs are only keys for the media info registered with ShadowMediaPlayer.
     */
    private static final String FIRST = "http://127.0.0.1/recordings/1.mp3";
    private static final String SECOND = "http://127.0.0.1/recordings/2.mp3";

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Holds the last state the service reported; assertions and await read it.
     */
    private final MediaPlayerState mState = new MediaPlayerState();

    /**
     * Only onMediaPlayerStateChanged records anything; every other callback is empty.
     */
    private final IVoipClientEventListener mListener = new IVoipClientEventListener.Stub() {
        @Override public void onVoipEngineStarted() {}
        @Override public void onVoipEngineStopped() {}
        @Override public void onCallStateChanged(CallState state) {}
        @Override public void onCallMessage(String message) {}
        @Override public void onDTMFSent() {}
        @Override public void onError(int error) {}
        @Override public void onVoipError(int error) {}
        @Override public void onCallParams(CallParams callParams) {}
        @Override public void onCallDuration(int duration) {}
        @Override public void onAudioRouteChanged(int currentRoute, int availableRoutes) {}
        @Override public void onMediaPlayerStateChanged(MediaPlayerState state) {
            // mState is final, so each report is applied through assign instead of by replacing
            // the reference the lambdas capture.
            mState.assign(state);
        }
    };

    /**
     * On timeout the message shows the expected state and the last one reported.
     */
    private void await(int state) {
        assertTrue("state " + state + ", have " + mState.getState(), host.waitFor(() -> mState.getState() == state));
    }

    @Test
    public void recordingPlaysPausesSeeksStopsAndTheNextPlaysAfterIt() throws Exception {
        // MediaInfo takes a duration and a preparation delay in milliseconds: 60000 ms here and
        // 3000 ms for SECOND, both with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(3000, 0));
        final IVoipClientService service = host.binder();
        service.addListener(mListener);

        service.startMediaPlayer(FIRST);
        // PREPARING is checked without waiting, so it must be reported before startMediaPlayer
        // returns.
        assertEquals(MediaPlayerState.STATE_PREPARING, mState.getState());
        assertEquals(FIRST, mState.getMediaId());
        await(MediaPlayerState.STATE_PLAYING);
        // The reported duration is the 60000 ms registered for FIRST.
        assertEquals(60000, mState.getDuration());

        service.pauseMediaPlayer();
        await(MediaPlayerState.STATE_PAUSED);
        service.seekMediaPlayer(30000);
        // The wait covers both state and position, since the new position may arrive in a later
        // report.
        assertTrue(host.waitFor(() -> mState.getState() == MediaPlayerState.STATE_PAUSED && mState.getPosition() == 30000));
        service.resumeMediaPlayer();
        await(MediaPlayerState.STATE_PLAYING);

        service.stopMediaPlayer();
        // IDLE is checked without waiting, so stop must report it before it returns.
        assertEquals(MediaPlayerState.STATE_IDLE, mState.getState());

        // The second recording plays to its end, and the first plays again after it.
        service.startMediaPlayer(SECOND);
        await(MediaPlayerState.STATE_PLAYING);
        assertEquals(SECOND, mState.getMediaId());
        // 4000 ms is more than SECOND's 3000 ms, so playback reaches its end.
        host.idleFor(4000);
        await(MediaPlayerState.STATE_IDLE);
        service.startMediaPlayer(FIRST);
        await(MediaPlayerState.STATE_PLAYING);
        assertEquals(FIRST, mState.getMediaId());
    }
}

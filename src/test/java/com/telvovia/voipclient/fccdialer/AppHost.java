package com.telvovia.voipclient.fccdialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.telvovia.stubs.server.StandInServer;
import com.telvovia.voipclient.common.media.AudioManager;
import com.telvovia.voipclient.common.media.AudioRouter;
import com.telvovia.voipclient.common.service.IVoipClientService;
import com.telvovia.voipclient.common.service.VoipClientService;
import com.telvovia.voipclient.fccdialer.common.task.TaskTestSupport;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test host of the app, as a JUnit rule. Before each test it starts the server stand-in once, on a
 * free port, resets it and points the app's configuration URL at it (TaskTestSupport.startServer);
 * lets Robolectric's media player play the server's recordings (their length read from the MP3
 * frames); builds VoipClientService (Robolectric creates no services) and registers its binder for
 * every bind request, as Android would. After the test it destroys the service, which ends any call
 * and stops the engine. The main looper is paused: idle() runs what is due, waitFor() lets
 * background work (engine, player, tasks) go on.
 *
 *     @Rule public final AppHost host = new AppHost();
 */
public class AppHost extends ExternalResource {

    private static StandInServer sServer;

    private ServiceController<VoipClientService> mService;

    @Override
    protected void before() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        sServer = TaskTestSupport.startServer();
        // The app starts afresh in each test: no audio singleton bound to an earlier test's app
        // and route (AudioRouter restores the route of the last call)
        ReflectionHelpers.setStaticField(AudioManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AudioRouter.class, "sInstance", null);
        final String base = "http://127.0.0.1:" + sServer.getPort() + "/";
        // DataSource keeps its URL in a private field and has no toString.
        ShadowMediaPlayer.setMediaInfoProvider(source -> ReflectionHelpers.<String>getField(source, "dataSource").startsWith(base)
                ? mp3Info(ReflectionHelpers.getField(source, "dataSource")) : null);
        mService = Robolectric.buildService(VoipClientService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VoipClientService.class), mService.get().onBind(null));
        idle();
    }

    @Override
    protected void after() {
        mService.destroy();
        idle();
    }

    /** The server's MP3, 144-byte frames of 36 ms (32 kbit/s, 32 kHz); null when it can't be had. */
    private static ShadowMediaPlayer.MediaInfo mp3Info(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new ShadowMediaPlayer.MediaInfo(in.readAllBytes().length / 144 * 36, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public StandInServer server() {
        return sServer;
    }

    public VoipClientService service() {
        return mService.get();
    }

    /** The service's binder, as a screen gets it. */
    public IVoipClientService binder() {
        return IVoipClientService.Stub.asInterface(mService.get().onBind(null));
    }

    /** Runs the main looper's due work. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the clock by ms, running what falls due (timers, delayed posts). */
    public void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper while background threads work, until the condition holds (5 s at most). */
    public boolean waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}

package com.telvovia.voipclient.fccdialer.common.task;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvovia.stubs.server.StandInServer;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.utils.Build;
import com.telvovia.voipclient.fccdialer.FccDialerBuildConfiguration;
import com.telvovia.voipclient.fccdialer.common.config.BuildConfiguration;

import java.lang.ref.Reference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.robolectric.RuntimeEnvironment;

/**
 * The server stand-in, started once in this process on a free port and reset for each test, with
 * the app's configuration pointed at it; and tasks run as the screens run them, the main looper
 * idled until they finish.
 */
public final class TaskTestSupport {

    public static StandInServer startServer() throws Exception {
        // What the app's start sets up first, for the logs
        Build.initialize(RuntimeEnvironment.getApplication());
        final StandInServer server = StandInServer.start(0);
        // One server serves every test of the process: each test starts from its first accounts
        server.reset();
        useConfigurationUrl(server.getConfigurationUrl());
        return server;
    }

    public static void useConfigurationUrl(final String url) {
        BuildConfiguration.Instance.assign(new FccDialerBuildConfiguration(RuntimeEnvironment.getApplication()) {
            @Override
            public String getConfigurationUrl() {
                return url;
            }
        });
    }

    public static <R> R run(final Function<AbsAsyncTask.Listener<Void, R>, ? extends AbsAsyncTask<Void, R>> create) throws Exception {
        final AtomicBoolean finished = new AtomicBoolean();
        final AtomicReference<R> result = new AtomicReference<>();
        // Tasks hold their listener weakly, as screens hold theirs in a field: keep it reachable
        final AbsAsyncTask.Listener<Void, R> listener = (task, r) -> {
            result.set(r);
            finished.set(true);
        };
        create.apply(listener).execute();
        final long end = System.currentTimeMillis() + 20000;
        while (!finished.get()) {
            if (System.currentTimeMillis() > end) {
                fail("task did not finish");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Reference.reachabilityFence(listener);
        return result.get();
    }
}

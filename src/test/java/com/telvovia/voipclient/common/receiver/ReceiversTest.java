/*
 * Sends broadcasts to the app's receivers and checks how they react. An install-referrer broadcast
 * must log exactly one analytics event named after its utm_source value. A media-button broadcast
 * must reach a low-priority test receiver outside a call. During a call it must stop before
 * reaching that receiver, and after the call ends it must reach it again. passesOn sends one
 * ordered broadcast and reports whether the test receiver's counter moved.
 */
package com.telvovia.voipclient.common.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.flurry.android.FlurryAgent;
import com.telvovia.voipclient.fccdialer.AppHost;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Rule
    public final AppHost host = new AppHost();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void installReferrerTracksItsSource() {
        // Clearing the list means the size check below counts only this broadcast.
        FlurryAgent.EVENTS.clear();
        // Setting the package sends the broadcast only to receivers in this app.
        mContext.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(mContext.getPackageName())
                .putExtra("referrer", "utm_source=newsletter&utm_medium=email"));
        host.idle();
        assertEquals(1, FlurryAgent.EVENTS.size());
        // The name keeps the source "newsletter" and leaves out utm_medium.
        assertEquals("Install::Referrer::newsletter", FlurryAgent.EVENTS.get(0).name);
    }

    @Test
    public void mediaButtonIsTakenOnlyDuringACall() throws Exception {
        final AtomicInteger passedOn = new AtomicInteger();
        final IntentFilter below = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Priority -100 ranks this receiver below any receiver at the default priority 0. In an
        // ordered broadcast it therefore hears the button only if no receiver ahead of it aborts
        // the broadcast.
        below.setPriority(-100);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn.incrementAndGet();
            }
        }, below);
        final Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);

        // With no call running, the button reaches the test receiver.
        assertTrue(passesOn(button, passedOn));

        host.binder().startCall("sip:5551234_123456@localhost", "https://localhost/sbc", true, "Ann", "ann@example.com", null);
        // The call starts asynchronously, so the check is polled; each poll sends a fresh
        // broadcast.
        assertTrue(host.waitFor(() -> !passesOn(button, passedOn)));

        host.binder().endCall();
        assertTrue(host.waitFor(() -> passesOn(button, passedOn)));
    }

    private boolean passesOn(Intent button, AtomicInteger passedOn) {
        final int before = passedOn.get();
        // An ordered broadcast lets a receiver with higher priority stop delivery; the null means
        // no receiver permission is required.
        mContext.sendOrderedBroadcast(button, null);
        host.idle();
        // Comparing with the count taken before sending keeps earlier deliveries out of the
        // result.
        return passedOn.get() > before;
    }
}

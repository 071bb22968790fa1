/*
 * Drives a call through the bound service and reads what Robolectric's notification manager holds.
 * A notification titled for the active call appears, and its content intent opens the launch
 * activity. Its title changes when the call is put on hold. Once a receiver is registered through
 * Notifications.registerDummyNotificationReceiver, ending the call posts nothing.
 */
package com.telvovia.voipclient.common.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvovia.stubs.engine.VoipEngine;
import com.telvovia.voipclient.common.service.IVoipClientService;
import com.telvovia.voipclient.fccdialer.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallNotificationReceiverTest {

    /**
     * The AppHost rule supplies the service binder and the waitFor and idle helpers that the test
     * uses.
     */
    @Rule
    public final AppHost host = new AppHost();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager mNotifications =
            shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Gives the title only when exactly one notification is posted, and otherwise a count such as
     * "0 shown" or "2 shown". No title matches a count string, so waitFor keeps polling until one
     * notification alone is showing.
     */
    private String shownTitle() {
        final List<Notification> all = mNotifications.getAllNotifications();
        return all.size() == 1 ? all.get(0).extras.getString(Notification.EXTRA_TITLE) : all.size() + " shown";
    }

    @Test
    public void callShowsItsNotificationsWhileNoScreenIsInFront() throws Exception {
        final IVoipClientService service = host.binder();
        // The call is started with a null last argument.
        service.startCall("sip:5551234_123456@127.0.0.1", "https://127.0.0.1/sbc", true, "Ann", "ann@example.com", null);
        // The notification shows while the call connects; the engine holds only an established call.
        assertTrue(host.waitFor(() -> "On a call".equals(shownTitle()) && VoipEngine.jniGetActiveCodec() != null));
        // Reads back the Intent stored in the notification's content PendingIntent, so the target
        // activity can be checked.
        final Intent open = shadowOf(mNotifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("com.telvovia.voipclient.fccdialer.LaunchActivity", open.getComponent().getClassName());

        service.holdCall(true);
        assertTrue(host.waitFor(() -> "Call on hold".equals(shownTitle())));

        // A screen in front takes the broadcasts: the ended call shows nothing.
        final BroadcastReceiver screen = Notifications.registerDummyNotificationReceiver(mContext);
        // Removes the notifications from the call so far, so the count checked after endCall
        // covers only what the end of the call posts.
        Notifications.cancelAllNotifications(mContext);
        service.endCall();
        // The short sleep and host.idle() give the end of the call time to post something before
        // the count is checked.
        Thread.sleep(200);
        host.idle();
        assertEquals(0, mNotifications.getAllNotifications().size());
        // Unregisters the receiver that was registered above, so it does not outlast this test.
        Notifications.unregisterDummyNotificationReceiver(mContext, screen);
    }
}

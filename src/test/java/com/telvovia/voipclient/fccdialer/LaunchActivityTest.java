package com.telvovia.voipclient.fccdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telvovia.stubs.engine.VoipEngine;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.ui.VoiceCallActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /** The launcher waits for the service, opens Main and finishes; Main shows the add-account page. */
    @Test
    public void launcherReachesMain() {
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // waitFor idles the main looper and polls for up to 5 s, returning false on timeout; the
        // started intent is read only after the launcher has finished.
        assertTrue(host.waitFor(launch::isFinishing));
        final Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Main is built from the launcher's own intent, so any extras the launcher put on it reach
        // Main.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        host.idle();
        assertEquals(main.getString(R.string.add_account), ((TextView) main.findViewById(R.id.header)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_no_stored_accounts).getVisibility());
    }

    /** With a call going on, the launcher returns to the call screen instead of Main. */
    @Test
    public void launcherReturnsToAnActiveCall() throws Exception {
        host.binder().startCall("sip:5551234_123456@localhost", "https://localhost/sbc", true, "Ann", "ann@example.com", null);
        assertTrue(host.waitFor(() -> VoipEngine.jniGetActiveCodec() != null));
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(host.waitFor(launch::isFinishing));
        assertEquals(VoiceCallActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A forced version older than the app's shows no prompt; a newer one, forced (third part) or not,
     * shows the update prompt; OK opens the store and closes Main.
     */
    @Test
    public void updateRequiredFromNewerOtaVersion() {
        host.server().setAppVersion("0.9.0", true);
        final MainActivity current = launchToMain();
        // mOTAConfiguration is set once Main has the server's configuration; waiting for it means
        // the missing prompt shows the older version was checked and accepted, not just not yet
        // checked.
        assertTrue(host.waitFor(() -> ReflectionHelpers.getField(current, "mOTAConfiguration") != null));
        final String prompt = current.getString(R.string.app_update_required_dlg);
        // The latest dialog may be some other dialog; its message, or null when it has none, must
        // differ from the update prompt.
        assertFalse(prompt.equals(text(ShadowDialog.getLatestDialog(), R.id.text_message)));
        assertFalse(current.isFinishing());

        // 1.0.1 is sent as forced and 9.0 as not forced, so the prompt is checked both ways.
        for (String newer : new String[] {"1.0.1", "9.0"}) {
            host.server().setAppVersion(newer, newer.equals("1.0.1"));
            final MainActivity main = launchToMain();
            assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && prompt.equals(text(ShadowDialog.getLatestDialog(), R.id.text_message))));
            // The prompt's button starts a VIEW intent for the store and finishes Main.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn).performClick();
            final Intent market = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertTrue(main.isFinishing());
        }
    }

    private MainActivity launchToMain() {
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(host.waitFor(launch::isFinishing));
        return Robolectric.buildActivity(MainActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
    }

    /**
     * Gives null when the view is missing or isn't a TextView, so a comparison just fails instead
     * of the cast throwing.
     */
    private static String text(Dialog dialog, int id) {
        final View view = dialog.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}

package com.telvovia.voipclient.fccdialer.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.common.utils.PlatformConfig;
import com.telvovia.voipclient.fccdialer.AppHost;
import com.telvovia.voipclient.fccdialer.LaunchActivity;
import com.telvovia.voipclient.fccdialer.MainActivity;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.db.DbHelper;
import com.telvovia.voipclient.fccdialer.common.ui.view.CallProfilePhoneNumberView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/** The account jobs, each started from the launcher and driven through the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Set by launchToMain; every helper that reads pages, requests or results goes through it, so
     * launchToMain must run first.
     */
    private MainActivity mMain;

    /** Two stored accounts are two pages before the add page; a number is copied; one is deleted. */
    @Test
    public void storedAccountsShownAsPages() {
        // Stored before Main starts, so its pages include them, ahead of the add page.
        store(local("Team call", "+12125550100", "4455"));
        store(local("Board call", "+442079460100", "7788"));
        launchToMain();
        final ViewPager pager = (ViewPager) mMain.findViewById(R.id.view_pager);
        // Two stored accounts plus the add page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(mMain.getString(R.string.account_information), text(mMain, R.id.header));
        assertEquals("Team call", pageText(R.id.text_description));

        // This account has one dial-in number, so a tap copies it at once; the clip is checked by
        // prefix only.
        currentPage().findViewById(R.id.phone_number).performClick();
        assertEquals(mMain.getString(R.string.phone_number_copied), text(dialog(), R.id.text_message));
        final ClipboardManager clipboard = (ClipboardManager) mMain.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("+12125550100"));
        dialog().findViewById(R.id.btn).performClick();

        mMain.findViewById(R.id.btn_menu).performClick();
        // Delete acts on the current page, the first stored account; the right button confirms.
        mMain.findViewById(R.id.menu_item_delete).performClick();
        assertEquals(mMain.getString(R.string.delete_account_confirmation), text(dialog(), R.id.text_message));
        dialog().findViewById(R.id.btn_right).performClick();
        // idle runs Main's queued work before the pager and database are checked.
        host.idle();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, DbHelper.getCallProfiles(mMain).size());
        assertEquals("Board call", pageText(R.id.text_description));
    }

    /** A guest account added from the add page is stored, with the first-account note; editing keeps its id. */
    @Test
    public void guestProfileAddedAndEdited() {
        launchToMain();
        // With no stored accounts the add page is current, holding the guest, create and login
        // buttons.
        currentPage().findViewById(R.id.btn_guest).performClick();
        LocalCallProfileActivity guest = open(LocalCallProfileActivity.class);
        setText(guest, R.id.ed_description, "Guest call");
        setText(guest, R.id.ed_display_name, "Tom");
        ((CallProfilePhoneNumberView) guest.findViewById(R.id.phone_number)).setPhoneNumber("+12125550100");
        setText(guest, R.id.ed_access_code, "246810");
        guest.findViewById(R.id.btn_apply).performClick();
        // Main stores the returned profile; as the first stored account it brings up the
        // first-account note.
        returnResult(guest);

        assertEquals(mMain.getString(R.string.app_first_account), text(dialog(), R.id.text_message));
        dialog().findViewById(R.id.btn).performClick();
        assertEquals("Guest call", pageText(R.id.text_description));
        assertEquals("Tom", pageText(R.id.text_display_name));
        // Kept to show that editing updates this row rather than adding another.
        final int id = DbHelper.getCallProfiles(mMain).get(0).getId();

        mMain.findViewById(R.id.btn_menu).performClick();
        mMain.findViewById(R.id.menu_item_edit).performClick();
        guest = open(LocalCallProfileActivity.class);
        assertEquals("Guest call", ((EditText) guest.findViewById(R.id.ed_description)).getText().toString());
        setText(guest, R.id.ed_description, "Guest call 2");
        guest.findViewById(R.id.btn_apply).performClick();
        returnResult(guest);

        final List<CallProfile> profiles = DbHelper.getCallProfiles(mMain);
        assertEquals(1, profiles.size());
        assertEquals(id, profiles.get(0).getId());
        assertEquals("Guest call 2", pageText(R.id.text_description));
    }

    /** Sign-up creates an account on the server, which is stored and shown; the same e-mail again is refused as taken. */
    @Test
    public void signup() {
        launchToMain();
        currentPage().findViewById(R.id.btn_create).performClick();
        final SignupActivity signup = open(SignupActivity.class);
        setText(signup, R.id.ed_description, "My new account");
        setText(signup, R.id.ed_email, "carol@example.com");
        signup.findViewById(R.id.btn_apply).performClick();
        // Sign-up waits for the server's reply on a background task, so waitFor lets it run until
        // the screen finishes.
        assertTrue(host.waitFor(signup::isFinishing));
        returnResult(signup);

        final AbsOnlineCallProfile profile = (AbsOnlineCallProfile) DbHelper.getCallProfiles(mMain).get(0);
        assertEquals("carol@example.com", profile.getEmail());
        assertTrue(profile.hasOnlineId());
        assertEquals("My new account", pageText(R.id.text_description));

        final ViewPager pager = (ViewPager) mMain.findViewById(R.id.view_pager);
        // The add page is last; jumping there without smooth scrolling and idling makes it
        // current, so currentPage finds its view.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        host.idle();
        currentPage().findViewById(R.id.btn_create).performClick();
        final SignupActivity again = open(SignupActivity.class);
        setText(again, R.id.ed_description, "Again");
        setText(again, R.id.ed_email, "carol@example.com");
        again.findViewById(R.id.btn_apply).performClick();
        final String taken = again.getString(R.string.err_account_duplicate);
        // The server refuses the taken e-mail; the screen stays open and nothing more is stored.
        assertTrue(host.waitFor(() -> taken.equals(text(dialog(), R.id.text_message))));
        assertFalse(again.isFinishing());
        assertEquals(1, DbHelper.getCallProfiles(mMain).size());
    }

    /** An obsolete FCC2 account (no access code) asks for a relogin, which logs in by its meeting id and replaces it. */
    @Test
    public void obsoleteAccountLoggedInAgain() throws Exception {
        // Built in the server's JSON shape with a meeting_id but no access code; its e-mail, PIN
        // and number are seed account 1001's.
        final CallProfile obsolete = OnlineCallProfileFCCType3.createFromJsonObject(new JSONObject("{retcode:0,access_token:'old',"
                + "subscription:{id:'1001',meeting_id:'5550001',email:'ann@example.com',subscriber_pin:'7890',toll_numbers:[{country_code:'US',"
                + "country_name:'United States',international_format:'+1 212 555 0100',dial_in_number:'+12125550100'}]}}"));
        obsolete.setDescription("Ann's calls");
        store(obsolete);
        launchToMain();
        mMain.findViewById(R.id.btn_menu).performClick();
        mMain.findViewById(R.id.menu_item_edit).performClick();
        assertEquals(mMain.getString(R.string.account_obsolete_format), text(dialog(), R.id.text_message));
        // Confirming opens the number, access code and PIN screen, which finishes with no input
        // typed here, logging in from the stored details.
        dialog().findViewById(R.id.btn).performClick();

        final LoginNumberAccessCodePinActivity login = open(LoginNumberAccessCodePinActivity.class);
        assertTrue(host.waitFor(login::isFinishing));
        returnResult(login);
        final List<CallProfile> profiles = DbHelper.getCallProfiles(mMain);
        assertEquals(1, profiles.size());
        // Still one row, so the relogin replaced the obsolete profile, now with 1001's access
        // code.
        assertEquals("123456", ((OnlineCallProfileFCCType3) profiles.get(0)).getAccessCode());
    }

    /** A wrong password is shown as wrong credentials; the right one logs in; a number is copied from the country list. */
    @Test
    public void loginByEmailAndPassword() {
        launchToMain();
        currentPage().findViewById(R.id.btn_login).performClick();
        final LoginActivity login = open(LoginActivity.class);
        setText(login, R.id.ed_description, "Ann's calls");
        setText(login, R.id.ed_email, "ann@example.com");
        setText(login, R.id.ed_password, "wrong");
        login.findViewById(R.id.btn_apply).performClick();
        final String wrong = login.getString(R.string.err_invalid_credentials);
        // The wrong password leaves the screen open with an error dialog, dismissed before the
        // retry.
        assertTrue(host.waitFor(() -> wrong.equals(text(dialog(), R.id.text_message))));
        dialog().findViewById(R.id.btn).performClick();
        assertFalse(login.isFinishing());

        setText(login, R.id.ed_password, "secret1");
        login.findViewById(R.id.btn_apply).performClick();
        assertTrue(host.waitFor(login::isFinishing));
        returnResult(login);
        assertEquals("Ann's calls", pageText(R.id.text_description));
        dialog().findViewById(R.id.btn).performClick();

        currentPage().findViewById(R.id.phone_number).performClick();
        // With two countries the tap shows a list rather than copying; idle lets the list fill.
        final ListView countries = (ListView) dialog().findViewById(R.id.list);
        host.idle();
        assertEquals(2, countries.getAdapter().getCount());
        // Picking the second country copies its number and shows the copied message.
        countries.performItemClick(null, 1, 1);
        final ClipboardManager clipboard = (ClipboardManager) mMain.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(mMain.getString(R.string.phone_number_copied), text(dialog(), R.id.text_message));
        assertNotNull(clipboard.getPrimaryClip());
    }

    /** Login's "forgot password" leads to the number, access code and PIN screen; an FCC1 account is found there. */
    @Test
    public void loginByNumberAccessCodeAndPin() {
        launchToMain();
        currentPage().findViewById(R.id.btn_login).performClick();
        final LoginActivity login = open(LoginActivity.class);
        setText(login, R.id.ed_description, "Bob's calls");
        login.findViewById(R.id.btn_forgot_password).performClick();
        // Forgot password is started for a result by Login, not Main, so the request comes from
        // Login's shadow instead of open.
        final ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginNumberAccessCodePinActivity.class.getName(), request.intent.getComponent().getClassName());
        final LoginNumberAccessCodePinActivity number = Robolectric.buildActivity(LoginNumberAccessCodePinActivity.class, request.intent).setup().get();
        // The description typed on Login travels in the request intent.
        assertEquals("Bob's calls", ((EditText) number.findViewById(R.id.ed_description)).getText().toString());
        ((CallProfilePhoneNumberView) number.findViewById(R.id.ed_phone_number)).setPhoneNumber("+12125550199");
        setText(number, R.id.ed_access_code, "654321");
        setText(number, R.id.ed_pin, "1111");
        number.findViewById(R.id.btn_apply).performClick();
        assertTrue(host.waitFor(number::isFinishing));
        // Login gets the number screen's result by hand and finishes with it; returnResult then
        // hands Login's result to Main against the request open kept.
        shadowOf(login).receiveResult(request.intent, shadowOf(number).getResultCode(), shadowOf(number).getResultIntent());
        assertTrue(login.isFinishing());
        returnResult(login);

        final AbsOnlineCallProfile profile = (AbsOnlineCallProfile) DbHelper.getCallProfiles(mMain).get(0);
        assertEquals("Bob's calls", profile.getDescription());
        // The e-mail the server holds for the FCC1 account found by that number.
        assertEquals("bob@example.com", profile.getEmail());
    }

    /** Editing an online account's name saves it on the server: a reload brings it back. */
    @Test
    public void onlineAccountSaved() {
        launchToMain();
        currentPage().findViewById(R.id.btn_create).performClick();
        final SignupActivity signup = open(SignupActivity.class);
        setText(signup, R.id.ed_description, "Dave");
        setText(signup, R.id.ed_email, "dave@example.com");
        signup.findViewById(R.id.btn_apply).performClick();
        assertTrue(host.waitFor(signup::isFinishing));
        returnResult(signup);
        // Dismisses the dialog Main shows after storing this first account.
        dialog().findViewById(R.id.btn).performClick();

        final String name = "Dave Jones";
        mMain.findViewById(R.id.btn_menu).performClick();
        mMain.findViewById(R.id.menu_item_edit).performClick();
        OnlineCallProfileActivity edit = open(OnlineCallProfileActivity.class);
        setText(edit, R.id.ed_name, name);
        edit.findViewById(R.id.btn_apply).performClick();
        // A final copy for the lambda, since edit is reassigned below.
        final OnlineCallProfileActivity saving = edit;
        assertTrue(host.waitFor(saving::isFinishing));
        returnResult(edit);
        assertEquals(name, pageText(R.id.text_name));

        mMain.findViewById(R.id.btn_menu).performClick();
        mMain.findViewById(R.id.menu_item_edit).performClick();
        edit = open(OnlineCallProfileActivity.class);
        setText(edit, R.id.ed_name, "someone else");
        edit.findViewById(R.id.btn_menu).performClick();
        // Reload fetches the profile from the server, replacing the typed name with the saved one.
        edit.findViewById(R.id.menu_item_reload).performClick();
        final OnlineCallProfileActivity reloading = edit;
        assertTrue(host.waitFor(() -> name.equals(text(reloading, R.id.ed_name))));
    }

    /** The PSTN button asks about extra charges until told not to, then calls at once. */
    @Test
    public void pstnCallBehindExtraChargesDialog() {
        // A dial handler is installed so the PSTN option can start an activity.
        handler(new ComponentName("com.example.dialer", "com.example.dialer.Call"), Intent.ACTION_DIAL, "tel");
        store(local("Team call", "+12125550100", "4455"));
        launchToMain();
        // Events logged during the launch are cleared, so the first event recorded is the call's.
        FlurryAgent.EVENTS.clear();

        mMain.findViewById(R.id.btn_call).performClick();
        // Only digits are compared, as the button may format the number its own way.
        assertEquals(mMain.getString(R.string.call_pstn, "+1 212-555-0100").replaceAll("\\D", ""),
                text(mMain, R.id.btn_call_pstn).replaceAll("\\D", ""));
        mMain.findViewById(R.id.btn_call_pstn).performClick();
        final Dialog charges = dialog();
        // While the charges dialog is open no call has started.
        assertNull(shadowOf(mMain).getNextStartedActivity());
        ((CheckBox) charges.findViewById(R.id.checkbox)).setChecked(true);
        charges.findViewById(R.id.btn_right).performClick();
        final Intent call = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        assertTrue(call.getData().getSchemeSpecificPart().startsWith("+12125550100"));
        assertEquals("PSTN::Start", FlurryAgent.EVENTS.get(0).name);

        // With the box ticked the next PSTN call starts at once, and the old dialog is no longer
        // showing.
        mMain.findViewById(R.id.btn_call).performClick();
        mMain.findViewById(R.id.btn_call_pstn).performClick();
        assertEquals(Intent.ACTION_CALL, shadowOf(mMain).getNextStartedActivity().getAction());
        assertFalse(charges.isShowing());
    }

    /** Invite: SMS with the dial-in details, and e-mail through a chooser. */
    @Test
    public void inviteIntents() {
        // An SMS handler is installed so the SMS option can start an activity.
        handler(new ComponentName("com.example.sms", "com.example.sms.Compose"), Intent.ACTION_VIEW, "sms");
        store(local("Team call", "+12125550100", "4455"));
        launchToMain();

        mMain.findViewById(R.id.btn_menu).performClick();
        mMain.findViewById(R.id.menu_item_invite).performClick();
        assertEquals(mMain.getString(R.string.sms), text(dialog(), R.id.btn_left));
        dialog().findViewById(R.id.btn_left).performClick();
        final Intent sms = shadowOf(mMain).getNextStartedActivity();
        assertEquals("sms", sms.getData().getScheme());
        assertTrue(sms.getStringExtra("sms_body").contains("4455"));

        mMain.findViewById(R.id.btn_menu).performClick();
        mMain.findViewById(R.id.menu_item_invite).performClick();
        dialog().findViewById(R.id.btn_right).performClick();
        final Intent chooser = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the e-mail intent in EXTRA_INTENT.
        final Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("4455"));
    }

    /** About, from the menu, shows the version and the service's site. */
    @Test
    public void about() {
        launchToMain();
        mMain.findViewById(R.id.btn_menu).performClick();
        mMain.findViewById(R.id.menu_item_about).performClick();
        final Intent intent = shadowOf(mMain).getNextStartedActivity();
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("1.0.0", text(about, R.id.text_version));
        assertEquals(about.getString(R.string.config_service_url), text(about, R.id.text_url));
        about.findViewById(R.id.btn_back).performClick();
        assertTrue(about.isFinishing());
    }

    //**********************************************************************************************

    /** Starts the launcher, follows it to Main and closes the migration note as "later". */
    private void launchToMain() {
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(host.waitFor(launch::isFinishing));
        mMain = Robolectric.buildActivity(MainActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
        host.idle();
        // Each launch here shows the migration note first; the left button closes it as later.
        assertEquals(mMain.getString(R.string.migration_note), text(dialog(), R.id.text_message));
        dialog().findViewById(R.id.btn_left).performClick();
    }

    /**
     * Request intent of the screen last opened, which returnResult passes back to Main with that
     * screen's result.
     */
    private Intent mRequest;

    /** The screen Main (or the last opened screen's caller) started for a result. */
    private <T extends Activity> T open(final Class<T> type) {
        // Fails when Main started a different screen, so each test checks which screen its click
        // opened.
        final ShadowActivity.IntentForResult request = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        mRequest = request.intent;
        final T activity = Robolectric.buildActivity(type, request.intent).setup().get();
        host.idle();
        return activity;
    }

    /** Hands the finished screen's result back to Main, as Android would. */
    private void returnResult(final Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(mMain).receiveResult(mRequest, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        host.idle();
    }

    private void store(final CallProfile profile) {
        DbHelper.updateCallProfile(RuntimeEnvironment.getApplication(), profile);
    }

    private static LocalCallProfile local(final String description, final String number, final String accessCode) {
        final LocalCallProfile profile = new LocalCallProfile();
        profile.setDescription(description);
        profile.setDialInPhoneNumber(number);
        profile.setGuestAccessCode(accessCode);
        return profile;
    }

    /** Installs an app whose activity handles the action on the scheme. */
    private static void handler(final ComponentName component, final String action, final String scheme) {
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        final ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
        // PlatformConfig caches what the device can handle; the reset makes it see the new
        // handler.
        PlatformConfig.resetCache();
    }

    private View currentPage() {
        final ViewPager pager = (ViewPager) mMain.findViewById(R.id.view_pager);
        // Pager children need not be in page order, and each page view carries its adapter item as
        // its tag, matched here by identity.
        final Object page = ((CallProfilesAdapter) pager.getAdapter()).getItemAt(pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag() == page) {
                return pager.getChildAt(i);
            }
        }
        // Thrown when the current page has no view yet, such as after a page change without
        // idling.
        throw new AssertionError("no view for the current page");
    }

    private String pageText(final int id) {
        return ((TextView) currentPage().findViewById(id)).getText().toString();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void setText(final Activity activity, final int id, final String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(final Dialog dialog, final int id) {
        // A null dialog or a missing or non-text view gives null, so waitFor conditions can poll
        // before the dialog appears.
        final View view = dialog == null ? null : dialog.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}

package com.telvovia.voipclient.fccdialer.common.task;

import static com.telvovia.voipclient.fccdialer.common.task.TaskTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.ConferenceAttributes;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType1;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.sipphone.fcccommon.model.Recording;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The account tasks against the server stand-in. Its seed: FCC2 account 1001 (ann@example.com /
 * secret1, +1 212 555 0100, access code 123456, PIN 7890) and FCC1 account 7001 (+1 212 555 0199,
 * access code 654321, PIN 1111), 25 recordings each.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        TaskTestSupport.startServer();
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Casts to CallProfileError: an error of another type fails the test with a
     * ClassCastException, and a null error with a NullPointerException.
     */
    private static Errors.CallProfileError.Code codeOf(final Errors.AbsError error) {
        return ((Errors.CallProfileError) error).getCode();
    }

    /**
     * Signs up through CreateAccountTask and requires no error; the FCC2 profile returned has the
     * online id and access token that later tasks need.
     */
    private OnlineCallProfileFCCType3 createAccount(final String email) throws Exception {
        final CreateAccountTask.Result result = run(l -> new CreateAccountTask(mContext, email, l));
        assertNull(result.mError);
        return (OnlineCallProfileFCCType3) result.mCallProfile;
    }

    @Test
    public void logsInWithEmailAndPassword() throws Exception {
        GetAccountTask.Result result = run(l -> GetAccountTask.createForFCC2ByEmailPwd(mContext, "ann@example.com", "secret1", l));
        final OnlineCallProfileFCCType3 profile = (OnlineCallProfileFCCType3) result.mCallProfile;
        assertEquals("1001", profile.getOnlineId());
        assertEquals("Ann Lee", profile.getName());
        // The seeded account has two country dial-in profiles, and its active number comes back in
        // E.164 form.
        assertEquals(2, profile.getCountries().getCountryProfilesCount());
        assertEquals("+12125550100", profile.getActiveDialInPhoneNumber());
        assertEquals("123456", profile.getAccessCode());

        result = run(l -> GetAccountTask.createForFCC2ByEmailPwd(mContext, "ann@example.com", "wrong", l));
        assertEquals(Errors.CallProfileError.Code.CODE_INVALID_CREDENTIALS, codeOf(result.mError));
        result = run(l -> GetAccountTask.createForFCC2ByEmailPwd(mContext, "nobody@example.com", "secret1", l));
        assertEquals(Errors.CallProfileError.Code.CODE_NOT_FOUND, codeOf(result.mError));
    }

    @Test
    public void logsInWithNumberAccessCodeAndPinFallingBackToFcc1() throws Exception {
        // The number typed with spaces, parentheses and a dash still finds account 1001, so those
        // characters don't affect the lookup.
        GetAccountTask.Result result = run(l -> GetAccountTask.create(mContext, "+1 (212) 555-0100", "123456", "7890", l));
        assertEquals("1001", ((OnlineCallProfileFCCType3) result.mCallProfile).getOnlineId());

        // 7001 exists only as an FCC1 account, so create falls back from FCC2 and returns an
        // OnlineCallProfileFCCType1.
        result = run(l -> GetAccountTask.create(mContext, "+1 212 555 0199", "654321", "1111", l));
        final OnlineCallProfileFCCType1 profile = (OnlineCallProfileFCCType1) result.mCallProfile;
        assertEquals("7001", profile.getOnlineId());
        assertEquals("+12125550199", profile.getActiveDialInPhoneNumber());

        // A wrong PIN on the FCC2 account gives invalid credentials, unlike the wrong FCC1 PIN
        // below.
        result = run(l -> GetAccountTask.create(mContext, "+1 212 555 0100", "123456", "0000", l));
        assertEquals(Errors.CallProfileError.Code.CODE_INVALID_CREDENTIALS, codeOf(result.mError));
        // FCC2 doesn't know it, and FCC1 answers a wrong PIN with an error that the proxy reports as not found
        result = run(l -> GetAccountTask.create(mContext, "+1 212 555 0199", "654321", "0000", l));
        assertEquals(Errors.CallProfileError.Code.CODE_NOT_FOUND, codeOf(result.mError));
    }

    @Test
    public void createsAccountThroughTheSignedRetryAndReloadsIt() throws Exception {
        // nanoTime keeps the e-mail apart from accounts made by earlier tests or runs on the same
        // server.
        final String email = "new" + System.nanoTime() + "@example.com";
        final OnlineCallProfileFCCType3 created = createAccount(email);
        assertEquals(email, created.getEmail());
        assertFalse(created.getAccessToken().isEmpty());

        // The token from sign-up works at once for a reload by id; the token "0" is refused as
        // invalid credentials.
        final GetAccountTask.Result reloaded = run(l -> GetAccountTask.createForFCC2ByIdAccessToken(mContext, created.getOnlineId(), created.getAccessToken(), l));
        assertEquals(email, reloaded.mCallProfile.getEmail());
        final GetAccountTask.Result wrongToken = run(l -> GetAccountTask.createForFCC2ByIdAccessToken(mContext, created.getOnlineId(), "0", l));
        assertEquals(Errors.CallProfileError.Code.CODE_INVALID_CREDENTIALS, codeOf(wrongToken.mError));
    }

    @Test
    public void savesFcc2AndFcc1Accounts() throws Exception {
        final OnlineCallProfileFCCType3 profile = createAccount("save" + System.nanoTime() + "@example.com");
        // The double space comes back as one in the reloaded name.
        profile.setName("Carla  de Vries");
        profile.setPin("4321");
        SaveAccountTask.Result result = run(l -> new SaveAccountTask(mContext, profile, l));
        assertNull(result.mError);
        final GetAccountTask.Result reloaded = run(l -> GetAccountTask.createForFCC2ByIdAccessToken(mContext, profile.getOnlineId(), profile.getAccessToken(), l));
        assertEquals("Carla de Vries", reloaded.mCallProfile.getName());
        assertEquals("4321", ((OnlineCallProfileFCCType3) reloaded.mCallProfile).getPin());

        // FCC1 accounts are loaded by id alone, with no token.
        final GetAccountTask.Result loaded = run(l -> GetAccountTask.createForFCC1(mContext, "7001", l));
        final AbsOnlineCallProfile fcc1 = loaded.mCallProfile;
        fcc1.setEmail("bob.stone@example.com");
        result = run(l -> new SaveAccountTask(mContext, fcc1, l));
        // The save result holds both the new e-mail and the name the server keeps for 7001, so it
        // is the server's saved profile, not just the one sent.
        assertEquals("bob.stone@example.com", result.mCallProfile.getEmail());
        assertEquals("Bob Stone", result.mCallProfile.getName());
    }

    @Test
    public void loadsAndSavesConferencePreferences() throws Exception {
        final OnlineCallProfileFCCType3 profile = createAccount("prefs" + System.nanoTime() + "@example.com");
        // Defaults of a new account are checked first, so the reload after saving shows the change
        // took effect.
        GetAccountPreferencesTask.Result loaded = run(l -> new GetAccountPreferencesTask(mContext, profile.getOnlineId(), profile.getAccessToken(), l));
        assertTrue(loaded.mAttributes.getEntryExitTonesAttributeValue());
        assertFalse(loaded.mAttributes.getAskJobCodeAttributeValue());
        assertEquals(5, loaded.mAttributes.getStartWaitAttributeValue());
        assertEquals(0, loaded.mAttributes.getStopWaitAttributeValue());

        // Attributes go by index: 0 to 3 are on/off and 4 and 5 are times. The reload maps 0 to
        // entry/exit tones, 1 to announce count, 2 to show all, 3 to ask job code, 4 to start wait
        // and 5 to stop wait.
        final ConferenceAttributes changed = new ConferenceAttributes();
        changed.addAttribute(new ConferenceAttributes.OnOffAttribute(0, false));
        changed.addAttribute(new ConferenceAttributes.OnOffAttribute(1, true));
        changed.addAttribute(new ConferenceAttributes.OnOffAttribute(2, false));
        changed.addAttribute(new ConferenceAttributes.OnOffAttribute(3, true));
        changed.addAttribute(new ConferenceAttributes.TimeAttribute(4, 0));
        changed.addAttribute(new ConferenceAttributes.TimeAttribute(5, 30));
        final SaveAccountAttributesTask.Result saved = run(l -> new SaveAccountAttributesTask(mContext, profile.getOnlineId(), profile.getAccessToken(), changed, l));
        assertNull(saved.mError);

        loaded = run(l -> new GetAccountPreferencesTask(mContext, profile.getOnlineId(), profile.getAccessToken(), l));
        assertFalse(loaded.mAttributes.getEntryExitTonesAttributeValue());
        assertTrue(loaded.mAttributes.getAnnounceParticipantsCountAttributeValue());
        assertFalse(loaded.mAttributes.getShowAllParticipantsAttributeValue());
        assertTrue(loaded.mAttributes.getAskJobCodeAttributeValue());
        assertEquals(0, loaded.mAttributes.getStartWaitAttributeValue());
        assertEquals(30, loaded.mAttributes.getStopWaitAttributeValue());
    }

    @Test
    public void pagesRecordingsNewestFirstUpToTheFilterDate() throws Exception {
        final GetAccountTask.Result login = run(l -> GetAccountTask.createForFCC2ByEmailPwd(mContext, "ann@example.com", "secret1", l));
        final String token = ((OnlineCallProfileFCCType3) login.mCallProfile).getAccessToken();
        final long now = System.currentTimeMillis();
        // Offset 0, 20 per page, up to now, so every seeded recording counts.
        GetRecordingsTask.Result page = run(l -> GetRecordingsTask.createForFCC2(mContext, "1001", token, 0, 20, 0, now, l));
        List<Recording> recordings = page.mRecordings.getRecordings();
        assertEquals(20, recordings.size());
        // The newest comes first and times fall from there; the third is marked deleted yet still
        // listed.
        assertEquals(1700000000000L, recordings.get(0).getTime());
        assertTrue(recordings.get(1).getTime() > recordings.get(2).getTime());
        assertTrue(recordings.get(2).isDeleted());
        assertTrue(recordings.get(0).getUrl().endsWith(".mp3"));
        page = run(l -> GetRecordingsTask.createForFCC2(mContext, "1001", token, 20, 20, 0, now, l));
        // Offset 20 of 25 recordings leaves 5 for the second page.
        assertEquals(5, page.mRecordings.getRecordings().size());
        // Up to a day before the newest: one fewer
        page = run(l -> GetRecordingsTask.createForFCC2(mContext, "1001", token, 20, 20, 0, 1700000000000L - 86400000L, l));
        // With the newest left out, 24 remain, and offset 20 leaves 4.
        assertEquals(4, page.mRecordings.getRecordings().size());

        // FCC1 recordings need no token; offset 20 of its 25 leaves 5.
        page = run(l -> GetRecordingsTask.createForFCC1(mContext, "7001", 20, 20, 0, now, l));
        recordings = page.mRecordings.getRecordings();
        assertEquals(5, recordings.size());
        assertEquals(1700000000000L - 20 * 86400000L, recordings.get(0).getTime());
        // 330000 ms is 5 min 30 s.
        assertEquals(330000L, recordings.get(0).getDuration());
    }
}

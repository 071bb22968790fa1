/*
 * Shows the stored call profiles in a ViewPager, one page per profile followed by a last page that
 * is not an account page, and keeps the header, page indicator, menu and call-button group in step
 * with whichever page is current. refreshProfiles rebuilds the pager adapter from DbHelper and
 * tries to keep the same profile on screen; updateControls and refreshMenu then set visibility
 * from the current page. Every profile action reads the profile through getCurrentCallProfile, and
 * actions on an OnlineCallProfileFCCType3 with an empty access code go to the relogin dialog
 * instead. onResume starts the OTA configuration load, reloads the profiles and restores the saved
 * page, and onPause saves the page and cancels the load. ViewPagerAnimator plays a short bounce on
 * the pager.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.common.config.AbsOTAConfiguration;
import com.telvovia.voipclient.common.notification.Notifications;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.tasks.LoadOTAConfigurationTask;
import com.telvovia.voipclient.common.tracker.Tracker;
import com.telvovia.voipclient.common.ui.view.AbsViewPagerIndicator;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.Clipboard;
import com.telvovia.voipclient.common.utils.Dimension;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.utils.PlatformConfig;
import com.telvovia.voipclient.common.utils.TextUtils;
import com.telvovia.voipclient.common.utils.Uuid;
import com.telvovia.voipclient.common.utils.ViewUtils;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.config.BuildConfiguration;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfiguration;
import com.telvovia.voipclient.fccdialer.common.config.OTAConfigurationFactory;
import com.telvovia.voipclient.fccdialer.common.db.DbHelper;
import com.telvovia.voipclient.fccdialer.common.preferences.Preferences;
import com.telvovia.voipclient.fccdialer.common.ui.conference.ConfControlCallActivity;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.CallProfileCountriesDialog;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.ExtraChargesDialog;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.FirstAccountDialog;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.InviteDialog;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.OneButtonDialog;
import com.telvovia.voipclient.fccdialer.common.ui.dialog.TwoButtonsDialog;
import com.telvovia.voipclient.fccdialer.common.ui.view.PageIndicator;

abstract public class AbsMainActivity extends AbsMenuActivity {

    /**
     * Dialog ids are matched with == in createDialog, and any id not matched goes to the
     * superclass, so each id must differ from the others and from the ids the superclass handles.
     */
    private static final int DLG_DELETE_CONFIRMATION = Uuid.genAbsIntUuid();
    private static final int DLG_INVITE_PARTICIPANT = Uuid.genAbsIntUuid();
    private static final int DLG_APP_UPDATE_REQUIRED = Uuid.genAbsIntUuid();
    private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();
    private static final int DLG_MIGRATION_PROMPT = Uuid.genAbsIntUuid();
    private static final int DLG_REVIEW_PROMPT = Uuid.genAbsIntUuid();
    private static final int DLG_FIRST_ACCOUNT = Uuid.genAbsIntUuid();
    private static final int DLG_PSTN_CALL = Uuid.genAbsIntUuid();
    private static final int DLG_INTERNATIONAL_NUMBERS = Uuid.genAbsIntUuid();
    private static final int DLG_RELOGIN = Uuid.genAbsIntUuid();

    private static final Log.Logger LOGGER = new Log.Logger("AbsMainActivity");

    /**
     * Bundle key for the text of the DLG_MESSAGE dialog; createDialog reads it from args without a
     * null check, so whoever shows DLG_MESSAGE must supply it.
     */
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    /**
     * Saved-state flag; onSaveInstanceState always stores false under it, so onPostCreate does not
     * show the migration prompt again after the activity is recreated.
     */
    private static final String KEY_SHOW_MIGRATION_NOTE = "KEY_SHOW_MIGRATION_NOTE";

    /**
     * Results for REQUEST_CODE_COMMON reload the profiles and may save a returned profile; results
     * for REQUEST_CODE_CALL only drive the review prompt check.
     */
    private static final int REQUEST_CODE_COMMON = 0;
    private static final int REQUEST_CODE_CALL = 1;

    /**
     * Registered in onResume and unregistered and cleared in onPause, so it is non-null only while
     * the activity is resumed.
     */
    private BroadcastReceiver mNotificationReceiver = null;

    private OTAConfiguration mOTAConfiguration = null;
    /**
     * Non-null only while a load is running; the finish listener and stopLoadOTAConfigurationTask
     * both clear it, which lets startLoadOTAConfigurationTask start a new load later.
     */
    private LoadOTAConfigurationTask mLoadOTAConfigurationTask = null;
    // Kept here: the loader holds its factory only weakly
    private final OTAConfigurationFactory mOTAConfigurationFactory = new OTAConfigurationFactory();

    private final ViewPagerAnimator mViewPagerAnimator = new ViewPagerAnimator();
    /**
     * Cleared after the first tap-triggered bounce and never set back, so tapping a page plays the
     * bounce at most once per activity instance.
     */
    private boolean mAnimatePageTap = true;
    /**
     * The review prompt is shown once the stored sessions counter is greater than this value, so
     * on returning from the 11th counted call.
     */
    private static final int SHOW_REVIEW_PROMPT_COUNTER = 10;
    private int mCounter = 0;

    private ViewPager mViewPager = null;
    private PageIndicator mPageIndicator = null;
    private TextView mHeader = null;
    private View mMenuItemConfPrefs = null;
    private View mMenuItemRecordings = null;
    private View mMenuItemInvite = null;
    private View mMenuItemEdit = null;
    private View mMenuItemDelete = null;
    private ImageButton mBtnCall = null;
    private View mCallBtnsGroupView = null;
    private Button mBtnPstnCall = null;
    private View mBtnConfCall = null;
    private View mBtnVoipCall = null;

    private final ViewPager.OnPageChangeListener mViewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {

            // The animator scrolls the pager directly with scrollTo, so it is stopped before the
            // newly selected page is used, or it would keep moving the pager.
            mViewPagerAnimator.stop();

            updateControls();
            // The menu and the call-button group were filled for the previous page's profile, so
            // they are closed rather than left showing stale items.
            hideMenu();
            hideCallButtonsGroup();
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }
    };

    private final CallProfilesAdapter.Listener mCallProfilesAdapterListener = new CallProfilesAdapter.Listener() {
        @Override
        public void onPageTap(final int x, final int y) {
            // Only pagers with more than one page bounce. The side follows the tap: on a
            // 1080-pixel-wide pager, x = 600 is at or past 540 and picks SIDE_RIGHT.
            // ViewPagerAnimator.start may still override the side on the first or last page.
            if (mAnimatePageTap && mViewPager.getAdapter() != null
                    && mViewPager.getAdapter().getCount() > 1) {
                mAnimatePageTap = false;
                mViewPagerAnimator.start(x >= (mViewPager.getWidth() / 2) ? ViewPagerAnimator.SIDE_RIGHT
                        : ViewPagerAnimator.SIDE_LEFT);
            }
        }

        @Override
        public void onBtnLoginClick() {
            startActivityForResult(new Intent(AbsMainActivity.this, LoginActivity.class), REQUEST_CODE_COMMON);
        }

        @Override
        public void onBtnCreateAccountClick() {
            startActivityForResult(new Intent(AbsMainActivity.this, SignupActivity.class), REQUEST_CODE_COMMON);
        }

        @Override
        public void onBtnAddGuestAccountClick() {
            startActivityForResult(new Intent(AbsMainActivity.this, LocalCallProfileActivity.class), REQUEST_CODE_COMMON);
        }

        // Online profiles with more than one country profile open a country chooser whose choice
        // is copied; every other profile copies its active dial-in PSTN URL straight to the
        // clipboard.
        @Override
        public void onPhoneNumberViewClick() {
            final CallProfile callProfile = getCurrentCallProfile();
            if (callProfile instanceof AbsOnlineCallProfile) {
                if (((AbsOnlineCallProfile)callProfile).hasCountries() && ((AbsOnlineCallProfile)callProfile).getCountries().getCountryProfilesCount() > 1) {
                    final Bundle args = new Bundle();
                    args.putSerializable("KEY_CALL_PROFILE", callProfile);
                    getDialogsController().showDialog(DLG_INTERNATIONAL_NUMBERS, args);
                } else {
                    copyCallProfilePstnUrl(callProfile.getActiveDialinPstnUrl(AbsMainActivity.this));
                }
            } else {
                copyCallProfilePstnUrl(callProfile.getActiveDialinPstnUrl(AbsMainActivity.this));
            }
        }
    };

    private final View.OnClickListener mBtnPstnCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            hideCallButtonsGroup();

            final CallProfile callProfile = getCurrentCallProfile();
            // An OnlineCallProfileFCCType3 with an empty access code must log in again first;
            // otherwise, while the extra-charges preference is on, the call waits for that
            // dialog's right button, and when it is off the call starts at once.
            if (callProfile instanceof OnlineCallProfileFCCType3 && TextUtils.isEmpty(((OnlineCallProfileFCCType3) callProfile).getAccessCode())) {
                getDialogsController().showDialog(DLG_RELOGIN);
            } else if (callProfile != null && Preferences.getShowExtraChargesDlg(AbsMainActivity.this)) {
                final Bundle args = new Bundle();
                args.putSerializable("KEY_CALL_PROFILE", callProfile);
                getDialogsController().showDialog(DLG_PSTN_CALL, args);
            } else if (callProfile != null) {
                startPstnCall(callProfile);
            }
        }
    };

    private final View.OnClickListener mBtnConfCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            hideCallButtonsGroup();
            startConfCall();
        }
    };

    private final View.OnClickListener mBtnVoipCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            hideCallButtonsGroup();
            startVoipCall();
        }
    };

    private final View.OnClickListener mMenuItemConfPrefsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            hideMenu();
            final CallProfile callProfile = getCurrentCallProfile();
            // Conference preferences exist only for OnlineCallProfileFCCType3; other profiles do
            // nothing here, and refreshMenu shows this item only for that type.
            if (callProfile instanceof OnlineCallProfileFCCType3 && TextUtils.isEmpty(((OnlineCallProfileFCCType3) callProfile).getAccessCode())) {
                getDialogsController().showDialog(DLG_RELOGIN);
            } else if (callProfile instanceof OnlineCallProfileFCCType3) {
                final Intent intent = new Intent(AbsMainActivity.this, ConfPreferencesActivity.class);
                intent.putExtra("KEY_CALL_PROFILE", callProfile);
                startActivityForResult(intent, REQUEST_CODE_COMMON);
            }
        }
    };

    private final View.OnClickListener mMenuItemInviteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            hideMenu();
            final CallProfile callProfile = getCurrentCallProfile();
            if (callProfile instanceof OnlineCallProfileFCCType3 && TextUtils.isEmpty(((OnlineCallProfileFCCType3) callProfile).getAccessCode())) {
                getDialogsController().showDialog(DLG_RELOGIN);
            } else if (callProfile != null) {
                final Bundle args = new Bundle();
                args.putSerializable("KEY_CALL_PROFILE", callProfile);
                getDialogsController().showDialog(DLG_INVITE_PARTICIPANT, args);
            }
        }
    };

    private final View.OnClickListener mMenuItemRecordingsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            hideMenu();
            final CallProfile callProfile = getCurrentCallProfile();
            if (callProfile instanceof OnlineCallProfileFCCType3 && TextUtils.isEmpty(((OnlineCallProfileFCCType3) callProfile).getAccessCode())) {
                getDialogsController().showDialog(DLG_RELOGIN);
            } else if (callProfile instanceof AbsOnlineCallProfile) {
                final Intent intent = new Intent(AbsMainActivity.this, OnlineCallProfileRecordingsActivity.class);
                intent.putExtra("KEY_CALL_PROFILE", callProfile);
                startActivityForResult(intent, REQUEST_CODE_COMMON);
            } else {
                Assert.ASSERT();
            }
        }
    };

    private final View.OnClickListener mMenuItemEditOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            hideMenu();
            final CallProfile callProfile = getCurrentCallProfile();
            if (callProfile instanceof OnlineCallProfileFCCType3 && TextUtils.isEmpty(((OnlineCallProfileFCCType3) callProfile).getAccessCode())) {
                getDialogsController().showDialog(DLG_RELOGIN);
            } else if (callProfile instanceof AbsOnlineCallProfile) {
                final Intent intent = new Intent(AbsMainActivity.this, OnlineCallProfileActivity.class);
                intent.putExtra("KEY_CALL_PROFILE", callProfile);
                startActivityForResult(intent, REQUEST_CODE_COMMON);
            } else if (callProfile instanceof LocalCallProfile) {
                final Intent intent = new Intent(AbsMainActivity.this, LocalCallProfileActivity.class);
                intent.putExtra("KEY_CALL_PROFILE", callProfile);
                startActivityForResult(intent, REQUEST_CODE_COMMON);
            } else {
                Assert.ASSERT();
            }
        }
    };

    private final View.OnClickListener mMenuItemDeleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            hideMenu();
            // The profile travels in the args, so the confirmation deletes the profile that was
            // current when the dialog opened, even if the page changes meanwhile.
            final CallProfile callProfile = getCurrentCallProfile();
            if (callProfile != null) {
                final Bundle args = new Bundle();
                args.putSerializable("KEY_CALL_PROFILE", callProfile);
                getDialogsController().showDialog(DLG_DELETE_CONFIRMATION, args);
            }
        }
    };

    private final View.OnClickListener mBtnCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The call button both opens and closes the group; while the group is open it shows
            // the back icon set in showCallButtonsGroup.
            toggleCallButtonsGroup();
        }
    };

    private final AbsViewPagerIndicator.Listener mPageIndicatorListener = new AbsViewPagerIndicator.Listener() {
        @Override
        public void onPageClick(final int pageIndex) {
            final PagerAdapter adapter = mViewPager.getAdapter();
            // Indices outside the adapter's range are ignored, e.g. a click reported for page 5 of
            // a 3-page adapter.
            if (adapter != null && pageIndex >= 0 && pageIndex < adapter.getCount()) {
                mViewPager.setCurrentItem(pageIndex, true);
            }
        }
    };

    private final AbsAsyncTask.Listener<Void, AbsOTAConfiguration> mLoadOTAConfigurationTaskListener = new AbsAsyncTask.Listener<Void, AbsOTAConfiguration>() {
        @Override
        public void onAsyncTaskFinished(final AbsAsyncTask<Void, AbsOTAConfiguration> task,
                                        final AbsOTAConfiguration result) {

            // Cleared first, whatever the result, so startLoadOTAConfigurationTask can start a new
            // load later.
            mLoadOTAConfigurationTask = null;

            // Results that are not an OTAConfiguration, including null, leave the previous
            // configuration in place.
            if (result instanceof OTAConfiguration) {
                mOTAConfiguration = (OTAConfiguration) result;

                // The update-required dialog appears only in release builds; its single button
                // opens the store and finishes the activity.
                if (BuildConfiguration.Instance.getConfiguration().isRelease() && mOTAConfiguration.isAppUpdateRequired(AbsMainActivity.this)) {
                    getDialogsController().showDialog(DLG_APP_UPDATE_REQUIRED, null);
                }
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcc_main);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mPageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        mHeader = (TextView)findViewById(R.id.header);
        mMenuItemConfPrefs = findViewById(R.id.menu_item_conf_prefs);
        mMenuItemRecordings = findViewById(R.id.menu_item_recordings);
        mMenuItemInvite = findViewById(R.id.menu_item_invite);
        mMenuItemEdit = findViewById(R.id.menu_item_edit);
        mMenuItemDelete = findViewById(R.id.menu_item_delete);
        mBtnCall = (ImageButton) findViewById(R.id.btn_call);
        mCallBtnsGroupView = findViewById(R.id.call_buttons_group);
        mBtnPstnCall = (Button) findViewById(R.id.btn_call_pstn);
        mBtnConfCall = findViewById(R.id.btn_call_conf);
        mBtnVoipCall = findViewById(R.id.btn_call_sip);

        // Keeps one page on each side of the current one built, and separates pages with a 20 dp
        // margin drawn with the page-margin drawable.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setPageMarginDrawable(R.drawable.fcc_page_margin);
        mViewPager.setPageMargin(Dimension.dpToPixels(this, 20));

        // Listeners are attached once here; the pager adapter is set only later, by
        // refreshProfiles.
        mMenuItemConfPrefs.setOnClickListener(mMenuItemConfPrefsOnClickListener);
        mMenuItemRecordings.setOnClickListener(mMenuItemRecordingsOnClickListener);
        mMenuItemInvite.setOnClickListener(mMenuItemInviteOnClickListener);
        mMenuItemEdit.setOnClickListener(mMenuItemEditOnClickListener);
        mMenuItemDelete.setOnClickListener(mMenuItemDeleteOnClickListener);
        mBtnCall.setOnClickListener(mBtnCallOnClickListener);
        mBtnPstnCall.setOnClickListener(mBtnPstnCallOnClickListener);
        mBtnConfCall.setOnClickListener(mBtnConfCallOnClickListener);
        mBtnVoipCall.setOnClickListener(mBtnVoipCallOnClickListener);

        mPageIndicator.setListener(mPageIndicatorListener);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // On a fresh start no adapter is set yet, so pagesCount is 0 and the screen shows its
        // non-account state until onResume reloads the profiles.
        updateControls();

        if (Preferences.getShowMigrationPrompt1(this)) {
            // A null state means a fresh start; a recreated activity finds false stored by
            // onSaveInstanceState, so while the preference is on the prompt appears once per fresh
            // start.
            final boolean showMigrationNote = (savedInstanceState == null) || savedInstanceState.getBoolean(KEY_SHOW_MIGRATION_NOTE, true);
            if (showMigrationNote) {
                getDialogsController().showDialog(DLG_MIGRATION_PROMPT, null);
            }
        }
    }

    @Override
    protected void onDestroy() {

        // isFinishing is false when the activity is destroyed only to be recreated, such as on a
        // configuration change, so the adapter cache is dropped only when the screen really goes
        // away.
        if (isFinishing()) {
            if (mViewPager.getAdapter() instanceof CallProfilesAdapter) {
                ((CallProfilesAdapter) mViewPager.getAdapter()).invalidateCache();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Read back at the end of onResume, after the profiles have been reloaded.
        Preferences.setProfilesActivePageIndex(this, mViewPager.getCurrentItem());

        Notifications.unregisterDummyNotificationReceiver(this, mNotificationReceiver);
        mNotificationReceiver = null;

        // Stopping the bounce removes its pending runnable, so it does not keep scrolling a paused
        // pager.
        stopLoadOTAConfigurationTask();
        mViewPagerAnimator.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        PlatformConfig.resetCache();

        mNotificationReceiver = Notifications.registerDummyNotificationReceiver(this);
        Notifications.cancelAllNotifications(this);

        startLoadOTAConfigurationTask();
        // Order matters: refreshProfiles installs a fresh adapter from the database before the
        // saved index can be applied, and that stored index then wins over the profile
        // refreshProfiles tried to keep.
        refreshProfiles();

        showCallProfileByIndex(Preferences.getProfilesActivePageIndex(this));
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the saved state so that a recreated activity skips the migration prompt in
        // onPostCreate.
        outState.putBoolean(KEY_SHOW_MIGRATION_NOTE, false);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {

        // A touch-down outside the open call-button group only closes the group and is consumed,
        // so the tap does not also reach the view underneath; the hit test uses raw screen
        // coordinates. Touches inside the group, or while it is hidden, pass through as usual.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getRawX();
            final int y = (int) ev.getRawY();
            if (mCallBtnsGroupView.getVisibility() == View.VISIBLE && !ViewUtils.viewHitTest(x, y, mCallBtnsGroupView)) {
                hideCallButtonsGroup();
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    private void updateControls() {

        final int currentIndex = mViewPager.getCurrentItem();
        final int pagesCount = mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
        // The last adapter page is not an account page. With 3 pages, indices 0 and 1 are accounts
        // and index 2 is not; with no adapter pagesCount is 0 and no page counts as an account
        // page.
        final boolean accountPage = (currentIndex >= 0) && (currentIndex < (pagesCount - 1));

        // The call button, the enabled page indicator and the account header appear only on
        // account pages; the last page gets the add-account header.
        mBtnCall.setVisibility(accountPage ? View.VISIBLE : View.GONE);
        mPageIndicator.updateParams(mViewPager);
        mPageIndicator.setEnabled(accountPage);
        mHeader.setText(accountPage ? R.string.account_information : R.string.add_account);

        refreshMenu();
    }

    @Override
    protected void refreshMenu() {

        final CallProfile callProfile = getCurrentCallProfile();
        final boolean isCallProfile = callProfile != null ? true : false;
        final boolean isOnlineCallProfile = callProfile instanceof AbsOnlineCallProfile;

        // Conference preferences need an OnlineCallProfileFCCType3 that has an online id, in any
        // client type except FCCI; recordings need any online profile in the FCCDIALER client
        // type. Invite, edit and delete appear on every profile page and hide on the last page,
        // where getCurrentCallProfile returns null.
        final boolean showConfPrefs = isOnlineCallProfile
                && (((AbsOnlineCallProfile)callProfile).hasOnlineId())
                && (callProfile instanceof OnlineCallProfileFCCType3)
                && BuildConfiguration.Instance.getConfiguration().getClientType() != BuildConfiguration.CLIENT_TYPE_FCCI;
        final boolean showRecordings = isOnlineCallProfile
                && (BuildConfiguration.Instance.getConfiguration().getClientType() == BuildConfiguration.CLIENT_TYPE_FCCDIALER);

        mMenuItemConfPrefs.setVisibility(showConfPrefs ? View.VISIBLE : View.GONE);
        mMenuItemRecordings.setVisibility(showRecordings ? View.VISIBLE : View.GONE);
        mMenuItemInvite.setVisibility(isCallProfile ? View.VISIBLE : View.GONE);
        mMenuItemEdit.setVisibility(isCallProfile ? View.VISIBLE : View.GONE);
        mMenuItemDelete.setVisibility(isCallProfile ? View.VISIBLE : View.GONE);
    }

    private void refreshProfiles() {

        // Read before the adapter is replaced, since getCurrentCallProfile looks the page up in
        // the current adapter.
        final CallProfile callProfile = getCurrentCallProfile();
        final int currentPageIndex = mViewPager.getCurrentItem();

        // The old adapter's cache is invalidated before a new adapter, built from
        // DbHelper.getCallProfiles, replaces it.
        if (mViewPager.getAdapter() instanceof CallProfilesAdapter) {
            ((CallProfilesAdapter) mViewPager.getAdapter()).invalidateCache();
        }
        mViewPager.setAdapter(new CallProfilesAdapter(this, DbHelper.getCallProfiles(this),
                mCallProfilesAdapterListener));
        mViewPager.setOnPageChangeListener(mViewPagerOnPageChangeListener);

        boolean currentItemHasBeenSet = false;
        // An id of -1 marks a profile without a stored id, so it cannot be found again by id; in
        // that case, or when the profile is gone, the old page index is reused and clamped by
        // showCallProfileByIndex.
        if (callProfile != null) {
            if (callProfile.getId() != -1) {
                currentItemHasBeenSet = showCallProfileById(callProfile.getId());
            }
        }

        if (!currentItemHasBeenSet) {
            showCallProfileByIndex(currentPageIndex);
        }

        updateControls();
    }

    /**
     * Scans the pages for a CallProfilePage whose profile has the given id and jumps there without
     * animation, returning false when none matches or there is no adapter. It casts the adapter to
     * CallProfilesAdapter, the only adapter type refreshProfiles installs.
     */
    private boolean showCallProfileById(final int id) {
        final PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); ++i) {
                final CallProfilesAdapter.Pages.Page page = (CallProfilesAdapter.Pages.Page) ((CallProfilesAdapter) adapter).getItemAt(i);
                if (page instanceof CallProfilesAdapter.Pages.CallProfilePage) {
                    if (((CallProfilesAdapter.Pages.CallProfilePage) page).mCallProfile.getId() == id) {
                        mViewPager.setCurrentItem(i, false);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean showCallProfileByIndex(final int index) {
        boolean currentItemHasBeenSet = false;
        if (mViewPager.getAdapter() != null) {
            if (mViewPager.getAdapter().getCount() > 1) {
                // Clamps the index into range: with 3 pages, 7 becomes 2 and -1 becomes 0. With a
                // single page only the last non-account page exists, so nothing changes and false
                // is returned.
                final int pageIndex = Math.max(0, Math.min(index, mViewPager.getAdapter().getCount() - 1));
                mViewPager.setCurrentItem(pageIndex, false);
                currentItemHasBeenSet = true;
            }
        }
        return currentItemHasBeenSet;
    }

    @Override
    public void onBackPressed() {

        // Back closes the menu first, then the call-button group, then moves from the last page to
        // the last account page, and only then finishes. With 4 pages, Back on index 3 animates to
        // index 2.
        if (isMenuVisible()) {
            hideMenu();
            return;
        }

        if (mCallBtnsGroupView.getVisibility() == View.VISIBLE) {
            hideCallButtonsGroup();
            return;
        }

        if (mViewPager.getAdapter() != null && mViewPager.getAdapter().getCount() > 1) {
            if (mViewPager.getCurrentItem() == mViewPager.getAdapter().getCount() - 1) {
                mViewPager.setCurrentItem(mViewPager.getAdapter().getCount() - 2, true);
                return;
            }
        }

        finish();
    }

    /**
     * Returns null when there is no CallProfilesAdapter or the current page is not a
     * CallProfilePage, such as the last page.
     */
    private CallProfile getCurrentCallProfile() {

        final PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter instanceof CallProfilesAdapter) {
            final CallProfilesAdapter.Pages.Page page = (CallProfilesAdapter.Pages.Page) ((CallProfilesAdapter) adapter).getItemAt(mViewPager.getCurrentItem());
            if (page instanceof CallProfilesAdapter.Pages.CallProfilePage) {
                return ((CallProfilesAdapter.Pages.CallProfilePage) page).mCallProfile;
            }
        }

        return null;
    }

    private void startPstnCall(final CallProfile callProfile) {
        // The event is tracked before the attempt, so it is counted even when the call fails to
        // start.
        Tracker.getInstance().trackEvent(AbsMainActivity.this, "PSTN", "PSTN::Start");

        try {
            // Dials the profile's active dial-in number with ACTION_CALL; exceptions, such as no
            // activity handling the intent or the call permission being refused, are logged and
            // the call is dropped without a message.
            final Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", callProfile.getActiveDialinPstnUrl(AbsMainActivity.this), null));
            startActivity(intent);
        } catch (final Exception e) {
            Log.e("MainActivity::startPstnCall: Failed to start PSTN call", e);
        }
    }

    private void startConfCall() {
        final CallProfile callProfile = getCurrentCallProfile();
        if (callProfile instanceof OnlineCallProfileFCCType3 && TextUtils.isEmpty(((OnlineCallProfileFCCType3) callProfile).getAccessCode())) {
            getDialogsController().showDialog(DLG_RELOGIN);
        } else if (callProfile != null) {
            final Intent intent = new Intent(this, ConfControlCallActivity.class);
            intent.putExtra("KEY_CALL_PROFILE", callProfile);
            // SINGLE_TOP with REORDER_TO_FRONT brings an already running call activity forward
            // instead of stacking a second one; its return through REQUEST_CODE_CALL triggers the
            // review prompt check in onActivityResult.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, REQUEST_CODE_CALL);

            // Sessions are counted only while the review prompt is still enabled; onActivityResult
            // compares this counter with SHOW_REVIEW_PROMPT_COUNTER.
            if (Preferences.getShowReviewPrompt(this)) {
                Preferences.incrementSessionsCounter(this);
            }
        }
    }

    private void startVoipCall() {
        final CallProfile callProfile = getCurrentCallProfile();
        if (callProfile instanceof OnlineCallProfileFCCType3 && TextUtils.isEmpty(((OnlineCallProfileFCCType3) callProfile).getAccessCode())) {
            getDialogsController().showDialog(DLG_RELOGIN);
        } else if (callProfile != null) {
            final Intent intent = new Intent(AbsMainActivity.this, VoiceCallActivity.class);
            intent.putExtra("KEY_CALL_PROFILE", callProfile);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Same flags and request code as the conference call, so returning from a VoIP call
            // also counts toward the review prompt.
            startActivityForResult(intent, REQUEST_CODE_CALL);

            if (Preferences.getShowReviewPrompt(this)) {
                Preferences.incrementSessionsCounter(this);
            }
        }
    }

    private void toggleCallButtonsGroup() {
        if (mCallBtnsGroupView.getVisibility() != View.VISIBLE) {
            showCallButtonsGroup();
        } else {
            hideCallButtonsGroup();
        }
    }

    private void showCallButtonsGroup() {
        if (mCallBtnsGroupView.getVisibility() != View.VISIBLE) {
            final CallProfile callProfile = getCurrentCallProfile();
            final boolean isCallProfile = callProfile != null ? true : false;
            final boolean isOnlineCallProfile = callProfile instanceof AbsOnlineCallProfile;
            // The buttons are chosen afresh for the current profile each time the group opens:
            // VoIP for every profile, conference for an OnlineCallProfileFCCType3 with an online
            // id outside the FCCI client type, and PSTN only when a calling app is installed,
            // labelled with the profile's dial-in number or with an empty string when there is no
            // profile.
            final boolean showConfCall = isOnlineCallProfile
                    && (((AbsOnlineCallProfile)callProfile).hasOnlineId())
                    && (callProfile instanceof OnlineCallProfileFCCType3)
                    && BuildConfiguration.Instance.getConfiguration().getClientType() != BuildConfiguration.CLIENT_TYPE_FCCI;
            final boolean showConfControlCall = showConfCall
                    && (callProfile instanceof OnlineCallProfileFCCType3);

            mBtnVoipCall.setVisibility(isCallProfile ? View.VISIBLE : View.GONE);
            mBtnConfCall.setVisibility(showConfControlCall ? View.VISIBLE : View.GONE);
            mBtnPstnCall.setVisibility(isCallProfile && PlatformConfig.isCallingAppInstalled(this) ? View.VISIBLE : View.GONE);
            mBtnPstnCall.setText(getString(R.string.call_pstn, isCallProfile ? callProfile.getActiveDisplayDialInPhoneNumber() : ""));

            // While the group is open the call button shows the back icon; hideCallButtonsGroup
            // puts the call icon back.
            mBtnCall.setImageResource(R.drawable.fcc_ic_back_selector);
            mCallBtnsGroupView.setVisibility(View.VISIBLE);
        }
    }

    private void hideCallButtonsGroup() {
        if (mCallBtnsGroupView.getVisibility() == View.VISIBLE) {
            mBtnCall.setImageResource(R.drawable.fcc_ic_call_selector);
            // INVISIBLE rather than GONE keeps the group's layout space; since show and hide both
            // test for VISIBLE, repeated calls do nothing.
            mCallBtnsGroupView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected Dialog createDialog(final int id, final Bundle args) {

        // args may be null, as for the update, migration, review and first-account dialogs, so the
        // profile is optional and callProfileId falls back to -1.
        final CallProfile callProfile = args != null && args.containsKey("KEY_CALL_PROFILE")
                ? ((CallProfile) args.getSerializable("KEY_CALL_PROFILE")) : null;
        final int callProfileId = callProfile != null ? callProfile.getId() : -1;

        Dialog dialog = null;

        if (id == DLG_DELETE_CONFIRMATION) {
            final int profileId = callProfileId;
            dialog = TwoButtonsDialog.create(this, true, getString(R.string.delete_account_confirmation),
                    getString(R.string.cancel), getString(R.string.ok), new TwoButtonsDialog.Listener() {
                        @Override
                        public void onLeftBtnClick() {
                        }

                        @Override
                        public void onRightBtnClick() {
                            // The id is captured when the dialog is built; -1 means no profile was
                            // passed, and then nothing is deleted.
                            if (profileId != -1) {
                                Tracker.getInstance().trackEvent(AbsMainActivity.this, "Account", "Account::Delete");
                                DbHelper.deleteCallProfile(AbsMainActivity.this, profileId);
                                // With more than two pages (at least two profiles plus the last
                                // page), deleting while on the last profile first steps back one
                                // page, so refreshProfiles keeps that profile by id. Example: 4
                                // pages, current index 2; index 1 is shown, the profile at index 2
                                // is deleted, and the pager stays on the profile that was at index
                                // 1.
                                if (mViewPager.getAdapter() != null && mViewPager.getAdapter().getCount() > 2) {
                                    if (mViewPager.getCurrentItem() >= mViewPager.getAdapter().getCount() - 2) {
                                        showCallProfileByIndex(mViewPager.getAdapter().getCount() - 3);
                                    }
                                }
                                refreshProfiles();
                            }
                        }
                    });
        }

        else if (id == DLG_INVITE_PARTICIPANT) {
            dialog = InviteDialog.create(this, callProfile);
        }

        else if (id == DLG_APP_UPDATE_REQUIRED) {
            // redirectToMarket(false) uses the market URL only when the Google Play app is
            // installed, and the service URL otherwise.
            dialog = OneButtonDialog.create(this, false, getString(R.string.app_update_required_dlg),
                    getString(R.string.ok), new OneButtonDialog.Listener() {
                        @Override
                        public void onBtnClick() {
                            redirectToMarket(false);
                            finish();
                        }
                    });
        }

        else if (id == DLG_MESSAGE) {
            // Requested by copyCallProfilePstnUrl, which puts the message into args under
            // KEY_MESSAGE.
            dialog = OneButtonDialog.createSimpleNotificationDialog(this, args.getString(KEY_MESSAGE));
        }

        else if (id == DLG_MIGRATION_PROMPT) {
            dialog = TwoButtonsDialog.create(this, false, getString(R.string.migration_note),
                    getString(R.string.install_later), getString(R.string.install_now), new TwoButtonsDialog.Listener() {
                        @Override
                        public void onLeftBtnClick() {
                        }

                        @Override
                        public void onRightBtnClick() {
                            // The migration and review prompts both pass true, which forces the
                            // market URL, and then finish the activity.
                            redirectToMarket(true);
                            finish();
                        }
                    });
        }

        else if (id == DLG_REVIEW_PROMPT) {
            dialog = TwoButtonsDialog.create(this, false, getString(R.string.review_app_prompt, getString(R.string.app_name)),
                    getString(R.string.cancel), getString(R.string.ok), new TwoButtonsDialog.Listener() {
                        @Override
                        public void onLeftBtnClick() {

                        }

                        @Override
                        public void onRightBtnClick() {
                            redirectToMarket(true);
                            finish();
                        }
                    });
        }

        else if (id == DLG_FIRST_ACCOUNT) {
            dialog = FirstAccountDialog.create(this, new FirstAccountDialog.Listener() {
                @Override
                public void onBtnClick() {
                    // Bounces the pager toward the right, the same animation a page tap can
                    // trigger.
                    mViewPagerAnimator.start(ViewPagerAnimator.SIDE_RIGHT);
                }
            });
        }

        else if (id == DLG_PSTN_CALL) {
            dialog = ExtraChargesDialog.create(this, new ExtraChargesDialog.Listener() {
                @Override
                public void onLeftBtnClick() {
                }

                @Override
                public void onRightBtnClick() {
                    // Uses the profile captured from args when the dialog opened, not the page
                    // that is current at click time.
                    if (callProfile != null) {
                        startPstnCall(callProfile);
                    }
                }
            });
        }

        else if (id == DLG_INTERNATIONAL_NUMBERS) {
            // Requested from onPhoneNumberViewClick only for online profiles with more than one
            // country profile; the chosen country's dial-in URL is copied.
            dialog = CallProfileCountriesDialog.create(this, (AbsOnlineCallProfile) callProfile, new CallProfileCountriesDialog.Listener() {
                @Override
                public void onCountrySelected(final CountryProfile countryProfile) {
                    copyCallProfilePstnUrl((AbsOnlineCallProfile) callProfile, countryProfile);
                }
            });
        }

        else if (id == DLG_RELOGIN) {
            dialog = OneButtonDialog.create(this, true, getString(R.string.account_obsolete_format),
                    getString(R.string.ok), new OneButtonDialog.Listener() {
                        @Override
                        public void onBtnClick() {
                            // DLG_RELOGIN is shown without args, so the profile is read again at
                            // click time; only online profiles are sent to the login screen, with
                            // auto-login on.
                            final CallProfile callProfile = getCurrentCallProfile();
                            if (callProfile instanceof AbsOnlineCallProfile) {
                                final Intent intent = new Intent(AbsMainActivity.this, LoginNumberAccessCodePinActivity.class);
                                intent.putExtra("KEY_ONLINE_CALL_PROFILE", callProfile);
                                intent.putExtra("KEY_AUTO_LOGIN", true);
                                startActivityForResult(intent, REQUEST_CODE_COMMON);
                            }
                        }
                    });
        }

        else {
            dialog = super.createDialog(id, args);
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked: any return from a REQUEST_CODE_COMMON screen reloads the
        // profiles, and a returned profile is saved first.
        if (requestCode == REQUEST_CODE_COMMON) {
            if (data != null) {
                final CallProfile callProfile = (CallProfile) data.getSerializableExtra("KEY_CALL_PROFILE");
                if (callProfile != null) {
                    // Computed before saving: a count of 1 means only the last non-account page
                    // existed, so the returned profile is the first account and the first-account
                    // dialog follows.
                    final boolean firstAccount = mViewPager.getAdapter() != null && mViewPager.getAdapter().getCount() == 1;
                    final long id = DbHelper.updateCallProfile(this, callProfile);
                    // An id of -1 from updateCallProfile skips the reload here; otherwise the
                    // pager is rebuilt and moved to the saved profile.
                    if (id != -1) {
                        refreshProfiles();
                        showCallProfileById((int) id);
                    }
                    if (firstAccount) {
                        getDialogsController().showDialog(DLG_FIRST_ACCOUNT, null);
                    }
                } else {
                    refreshProfiles();
                }
            } else {
                refreshProfiles();
            }
        }

        else if (requestCode == REQUEST_CODE_CALL) {
            // Example: once the counter has reached 11 and a call screen returns, the preference
            // is cleared before the dialog opens, so the prompt is offered only once.
            if (Preferences.getShowReviewPrompt(this) && Preferences.getSessionsCounter(this) > SHOW_REVIEW_PROMPT_COUNTER) {
                Preferences.setShowReviewPrompt(this, false);
                getDialogsController().showDialog(DLG_REVIEW_PROMPT, null);
            }
        }
    }

    /**
     * Country-specific variant, used by the international numbers dialog.
     */
    private void copyCallProfilePstnUrl(final AbsOnlineCallProfile callProfile, final CountryProfile countryProfile) {
        copyCallProfilePstnUrl(callProfile.getActiveDialinPstnUrl(this, countryProfile));
    }

    private void copyCallProfilePstnUrl(final String url) {
        // Copies the text, then confirms the copy with a DLG_MESSAGE dialog.
        Clipboard.copyTextToClipboard(this, url);

        final Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, getString(R.string.phone_number_copied));
        getDialogsController().showDialog(DLG_MESSAGE, args);
    }

    private void redirectToMarket(final boolean redirectToGooglePlayUrl) {
        try {
            // The market URL is used when forced or when the Google Play app is installed, and the
            // service URL otherwise; failures such as no app handling the URL are logged and
            // ignored.
            final String url = redirectToGooglePlayUrl
                    || PlatformConfig.isGooglePlayAppInstalled(this)
                    ? BuildConfiguration.Instance.getConfiguration().getMarketUrl()
                    : BuildConfiguration.Instance.getConfiguration().getServiceUrl();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (final Exception e) {
            LOGGER.e("Failed to redirect to market", e);
        }
    }

    /**
     * Public, so starting and stopping can be driven outside the resume and pause pair; cancelling
     * and clearing the reference lets a later start create a new task.
     */
    public void stopLoadOTAConfigurationTask() {
        if (mLoadOTAConfigurationTask != null) {
            mLoadOTAConfigurationTask.cancel();
            mLoadOTAConfigurationTask = null;
        }
    }

    /**
     * A running task blocks a second start, so repeated calls start only one load.
     */
    public void startLoadOTAConfigurationTask() {
        if (mLoadOTAConfigurationTask == null) {
            mLoadOTAConfigurationTask = new LoadOTAConfigurationTask(this, mOTAConfigurationFactory,
                    mLoadOTAConfigurationTaskListener);
            mLoadOTAConfigurationTask.execute();
        }
    }

    /**
     * Plays a decaying bounce by scrolling the pager directly with scrollTo, posting one frame
     * through getHandler every UPDATE_INTERVAL ms, and puts the scroll back at its start position
     * when done.
     */
    private class ViewPagerAnimator {

        public static final int SIDE_LEFT = 0;
        public static final int SIDE_RIGHT = 1;

        /**
         * UPDATE_INTERVAL is the frame step in ms and ANIMATION_DURATION caps the bounce at 2000
         * ms; GRAVITY and START_SPEED act in thousands of pixels per second squared and per
         * second, because getCurrentOffset multiplies by 1000.
         */
        private static final int UPDATE_INTERVAL = 20;
        private static final int ANIMATION_DURATION = 2000;
        private static final float GRAVITY = 6f;
        private static final float START_SPEED = 1.5f;

        /**
         * mActive guards start and stop; mJumpStartTime and mJumpStartSpeed restart the throw at
         * each landing, and mStartOffset is the scroll position restored at the end.
         */
        private boolean mActive = false;
        private long mStartTime = 0;
        private long mJumpStartTime = 0;
        private float mJumpStartSpeed = 0;
        private int mStartOffset = 0;
        private int mSide = 0;

        private final Runnable mAnimationRunnable = new Runnable() {
            @Override
            public void run() {
                // A non-negative offset moves the pager toward mSide and the next frame is posted;
                // -1 restores the start scroll and stops the animation.
                final int offset = getCurrentOffset();
                if (offset >= 0) {
                    mViewPager.scrollTo(mSide == SIDE_LEFT ? mStartOffset - offset : mStartOffset + offset, 0);
                    getHandler().postDelayed(mAnimationRunnable, UPDATE_INTERVAL);
                } else {
                    mViewPager.scrollTo(mStartOffset, 0);
                    stop();
                }
            }
        };

        public void start(final int side) {
            if (!mActive) {
                if (mViewPager.getAdapter() != null && mViewPager.getAdapter().getCount() > 1) {
                    mActive = true;
                    mStartTime = SystemClock.elapsedRealtime();

                    mJumpStartTime = mStartTime;
                    mJumpStartSpeed = START_SPEED;

                    mStartOffset = mViewPager.getScrollX();

                    mSide = side;
                    // The first page can only bounce right and the last page only left, so the
                    // requested side is overridden at the edges.
                    if (mViewPager.getCurrentItem() == 0) {
                        mSide = SIDE_RIGHT;
                    } else if (mViewPager.getCurrentItem() == mViewPager.getAdapter().getCount() - 1) {
                        mSide = SIDE_LEFT;
                    }

                    // The first frame is posted rather than run at once, and stop removes any
                    // frame still pending.
                    getHandler().postDelayed(mAnimationRunnable, UPDATE_INTERVAL);
                }
            }
        }

        public void stop() {
            if (mActive) {
                mActive = false;
                getHandler().removeCallbacks(mAnimationRunnable);
            }
        }

        private int getCurrentOffset() {
            // The height is a throw under gravity, y = (v t - g t^2 / 2) * 1000. With v = 1.5 and
            // g = 6 the first hop peaks at t = 0.25 s, near 187 px, and lands at 0.5 s.
            final float dt = SystemClock.elapsedRealtime() - mStartTime;

            if (dt >= 0 && dt <= ANIMATION_DURATION) {
                final float jt = (SystemClock.elapsedRealtime() - mJumpStartTime) / 1000f; // sec
                int y = (int) ((mJumpStartSpeed * jt - GRAVITY * jt * jt / 2) * 1000);
                // On landing the hop restarts with its speed divided by 1.8: 1.5 gives 0.83 (peak
                // about 57 px), then 0.46 (about 17 px), then 0.26, below 0.3, so -1 ends the
                // bounce after three hops, about 0.93 s in. Landings are seen only on 20 ms
                // frames, so these times are approximate.
                if (y < 0) {
                    y = 0;
                    mJumpStartTime = SystemClock.elapsedRealtime();
                    mJumpStartSpeed /= 1.8f;
                }

                return mJumpStartSpeed > 0.3 ? y : -1;
            }

            // Past ANIMATION_DURATION, or if the clock reads earlier than the start, the animation
            // ends.
            return -1;
        }
    }
}

/*
 * Feeds a view pager with one page per stored call profile, plus a trailing page for adding an
 * account. Pages are plain objects that name their layout and fill the inflated view; the adapter
 * inflates the layout, asks the page to fill it, and attaches one shared touch listener. Buttons
 * on the pages reach the caller only through the adapter's click listener fields, which forward to
 * the optional Listener given at construction. The shared touch listener detects taps on any page
 * and reports them with the press coordinates.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewConfigurationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType1;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.common.adapter.AbsViewPagerAdapter;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.ui.view.CallProfilePhoneNumberView;
import com.telvovia.voipclient.fccdialer.common.ui.view.NineDigitsTextView;

import java.util.ArrayList;
import java.util.List;

public class CallProfilesAdapter extends AbsViewPagerAdapter<CallProfilesAdapter.Pages.Page> {

    /**
     * Callbacks from the pager; each fires only when a non-null listener was passed to the
     * constructor.
     */
    public interface Listener {
        void onBtnCreateAccountClick();
        void onBtnLoginClick();
        void onBtnAddGuestAccountClick();
        void onPageTap(int x, int y);
        void onPhoneNumberViewClick();
    }

    public static class Pages {

        /**
         * Base of the pager's page objects; the default destroy hook does nothing, and neither
         * page type overrides it.
         */
        public abstract static class Page implements AbsViewPagerAdapter.PageImpl<Page> {
            @Override
            public void handlePageViewDestroy(AbsViewPagerAdapter<Page> adapter, View view) {
            }
        }

        /**
         * Page for one stored profile; its fields are filled each time the adapter updates the
         * view.
         */
        public static class CallProfilePage extends Page {
            public final CallProfile mCallProfile;

            public CallProfilePage(CallProfile callProfile) {
                mCallProfile = callProfile;
            }

            @Override
            public int getPageViewResourceId(AbsViewPagerAdapter<Page> adapter) {
                return R.layout.fcc_main_view_call_profile_page;
            }

            @Override
            public void updatePageView(AbsViewPagerAdapter<Page> adapter, View view) {
                final TextView txtDescription = (TextView)view.findViewById(R.id.text_description);
                final CallProfilePhoneNumberView phoneNumberView = (CallProfilePhoneNumberView)view.findViewById(R.id.phone_number);
                final NineDigitsTextView txtSingleAccessCode = (NineDigitsTextView)view.findViewById(R.id.text_single_access_code);

                final View nameGroup = (View)view.findViewById(R.id.name_group);
                final View emailGroup = (View)view.findViewById(R.id.email_group);
                final TextView txtName = (TextView)view.findViewById(R.id.text_name);
                final TextView txtEmail = (TextView)view.findViewById(R.id.text_email);

                final View displayNameGroup = (View)view.findViewById(R.id.display_name_group);
                final View displayEmailGroup = (View)view.findViewById(R.id.display_email_group);
                final TextView txtDisplayName = (TextView)view.findViewById(R.id.text_display_name);
                final TextView txtDisplayEmail = (TextView)view.findViewById(R.id.text_display_email);

                final NineDigitsTextView txtMeetingId = (NineDigitsTextView)view.findViewById(R.id.text_meeting_id);
                final NineDigitsTextView txtPinCode = (NineDigitsTextView)view.findViewById(R.id.text_pin);

                final View groupSingleAccessCode = (View)view.findViewById(R.id.single_access_code_group);
                final View groupMeetingId = (View)view.findViewById(R.id.meeting_id_group);
                final View groupPinCode = (View)view.findViewById(R.id.pin_group);

                // Every branch sets the visibility of all groups explicitly, so a refreshed view
                // never keeps groups from a different profile type. Online and local profiles
                // differ in which name fields show and in the background of the phone number
                // field.
                if (mCallProfile instanceof AbsOnlineCallProfile) {
                    final AbsOnlineCallProfile absOnlineCallProfile = (AbsOnlineCallProfile)mCallProfile;
                    txtDescription.setText(absOnlineCallProfile.getDescription());
                    txtName.setText(absOnlineCallProfile.getName());
                    txtEmail.setText(absOnlineCallProfile.getEmail());
                    // A group shows only when its value is non-null and not blank after trimming,
                    // so a name of three spaces hides the name row.
                    nameGroup.setVisibility(absOnlineCallProfile.getName() != null && !TextUtils.isEmpty(absOnlineCallProfile.getName().trim()) ? View.VISIBLE : View.GONE);
                    emailGroup.setVisibility(absOnlineCallProfile.getEmail() != null && !TextUtils.isEmpty(absOnlineCallProfile.getEmail().trim()) ? View.VISIBLE : View.GONE);
                    displayNameGroup.setVisibility(View.GONE);
                    displayEmailGroup.setVisibility(View.GONE);
                    phoneNumberView.setCallProfile(absOnlineCallProfile);
                    // The cast requires the page to be used with a CallProfilesAdapter; its
                    // private listener field is reachable because this class is nested in it.
                    phoneNumberView.setOnClickListener(((CallProfilesAdapter)adapter).mOnPhoneNumberViewClickListener);
                    phoneNumberView.setClickable(true);
                    phoneNumberView.setBackgroundResource(R.drawable.fcc_popup_field_bg_selector);
                    // Type 1 profiles show a single access code plus PIN, and Type 3 profiles show
                    // a meeting id plus PIN; any other online subtype reaches the assertion
                    // without setting these groups.
                    if (absOnlineCallProfile instanceof OnlineCallProfileFCCType1) {
                        final OnlineCallProfileFCCType1 onlineCallProfile = (OnlineCallProfileFCCType1)absOnlineCallProfile;
                        groupSingleAccessCode.setVisibility(View.VISIBLE);
                        groupMeetingId.setVisibility(View.GONE);
                        groupPinCode.setVisibility(View.VISIBLE);

                        txtSingleAccessCode.setText(onlineCallProfile.getAccessCode());
                        txtPinCode.setText(onlineCallProfile.getPin());
                        txtSingleAccessCode.setTypeface(null, Typeface.BOLD);
                    } else if (absOnlineCallProfile instanceof OnlineCallProfileFCCType3) {
                        final OnlineCallProfileFCCType3 onlineCallProfile = (OnlineCallProfileFCCType3)absOnlineCallProfile;
                        groupSingleAccessCode.setVisibility(View.GONE);
                        groupMeetingId.setVisibility(View.VISIBLE);
                        groupPinCode.setVisibility(View.VISIBLE);

                        txtMeetingId.setText(onlineCallProfile.getAccessCodeOrMeetingId());
                        txtPinCode.setText(onlineCallProfile.getPin());
                        txtMeetingId.setTypeface(null, Typeface.BOLD);
                    } else {
                        Assert.ASSERT();
                    }
                } else if (mCallProfile instanceof LocalCallProfile) {
                    // Local profiles show display name and email instead of account name and
                    // email, and only the guest access code; the PIN and meeting id groups stay
                    // hidden.
                    final LocalCallProfile localCallProfile = (LocalCallProfile)mCallProfile;
                    txtDescription.setText(localCallProfile.getDescription());
                    txtDisplayName.setText(localCallProfile.getDisplayName());
                    txtDisplayEmail.setText(localCallProfile.getDisplayEmail());
                    nameGroup.setVisibility(View.GONE);
                    emailGroup.setVisibility(View.GONE);
                    displayNameGroup.setVisibility(localCallProfile.getDisplayName() != null && !TextUtils.isEmpty(localCallProfile.getDisplayName().trim()) ? View.VISIBLE : View.GONE);
                    displayEmailGroup.setVisibility(localCallProfile.getDisplayEmail() != null && !TextUtils.isEmpty(localCallProfile.getDisplayEmail().trim()) ? View.VISIBLE : View.GONE);
                    phoneNumberView.setCallProfile(localCallProfile);
                    phoneNumberView.setOnClickListener(((CallProfilesAdapter)adapter).mOnPhoneNumberViewClickListener);
                    phoneNumberView.setClickable(true);
                    phoneNumberView.setBackgroundResource(R.drawable.fcc_edit_text_field_bg);
                    groupSingleAccessCode.setVisibility(View.VISIBLE);
                    groupMeetingId.setVisibility(View.GONE);
                    groupPinCode.setVisibility(View.GONE);

                    txtSingleAccessCode.setText(localCallProfile.getGuestAccessCode());
                    txtSingleAccessCode.setTypeface(null, Typeface.BOLD);
                } else {
                    Assert.ASSERT();
                }
            }
        }

        /**
         * Trailing page offering to create an account, log in to one, or add a guest account.
         */
        public static class AddCallProfilePage extends Page {

            public AddCallProfilePage() {
            }

            @Override
            public int getPageViewResourceId(AbsViewPagerAdapter<Page> adapter) {
                return R.layout.fcc_main_add_call_profile_page;
            }

            @Override
            public void updatePageView(AbsViewPagerAdapter<Page> adapter, View view) {
                final TextView txtNoAccounts = (TextView)view.findViewById(R.id.text_no_stored_accounts);
                final TextView txtAddAccount = (TextView)view.findViewById(R.id.text_add_account);
                final View btnCreate = view.findViewById(R.id.btn_create);
                final View btnLogin = view.findViewById(R.id.btn_login);
                final View btnGuest = view.findViewById(R.id.btn_guest);
                // createPages always appends this page last, so a count above one means at least
                // one profile page comes before it; with none, the no-accounts text shows instead
                // of the add-account text. Example: two profiles give a count of three and show
                // the add-account text.
                txtNoAccounts.setVisibility(adapter.getCount() > 1 ? View.GONE : View.VISIBLE);
                txtAddAccount.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
                btnCreate.setOnClickListener(((CallProfilesAdapter)adapter).mOnBtnCreateAccountClickListener);
                btnLogin.setOnClickListener(((CallProfilesAdapter)adapter).mOnBtnLoginClickListener);
                btnGuest.setOnClickListener(((CallProfilesAdapter)adapter).mOnBtnAddGuestAccountClickListener);
            }
        }
    }

    /**
     * Used by createViewForPage; obtained once from the context's layout inflater service.
     */
    private final LayoutInflater mInflater;
    /**
     * One forwarding listener per action, shared by every page view; each ignores the click when
     * no Listener was given.
     */
    private final View.OnClickListener mOnBtnCreateAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onBtnCreateAccountClick();
            }
        }
    };
    private final View.OnClickListener mOnBtnLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onBtnLoginClick();
            }
        }
    };
    private final View.OnClickListener mOnBtnAddGuestAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onBtnAddGuestAccountClick();
            }
        }
    };
    private final View.OnClickListener mOnPhoneNumberViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onPhoneNumberViewClick();
            }
        }
    };

    /**
     * One instance is attached to every page view, so its press state is shared across pages; a
     * new press on any page overwrites it.
     */
    private final View.OnTouchListener mOnPageTouchListener = new View.OnTouchListener() {

        private boolean mTouchDown = false;
        private int mTouchDownX = 0;
        private int mTouchDownY = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Never set to true, so the view's own touch handling still runs for every event and
            // this listener only observes.
            boolean result = false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mTouchDown = true;
                mTouchDownX = (int)event.getX();
                mTouchDownY = (int)event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (mTouchDown) {
                    mTouchDown = false;
                    if (mListener != null) {
                        mListener.onPageTap(mTouchDownX, mTouchDownY);
                    }
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (mTouchDown) {
                    final int x = (int)event.getX();
                    final int y = (int)event.getY();
                    final int dx = Math.abs(x - mTouchDownX);
                    final int dy = Math.abs(y - mTouchDownY);
                    // Uses the platform's paging touch slop as the threshold. Example: with a slop
                    // of 16 pixels, moving 20 pixels sideways clears the press, while moving 10
                    // keeps it.
                    final int touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(v.getContext()));
                    if (dx > touchSlop || dy > touchSlop) {
                        mTouchDown = false;
                    }
                }
            } else {
                // Any other action, such as a cancel or a second pointer going down, drops the
                // press so no tap is reported.
                mTouchDown = false;
            }
            return result;
        }
    };

    private final Listener mListener;

    public CallProfilesAdapter(Context context, List<CallProfile> callProfiles, Listener listener) {
        // createPages is static because it runs inside the super call, before any field of this
        // adapter is set.
        super(context, CallProfilesAdapter.createPages(callProfiles));
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
    }

    /**
     * A null or empty list yields only the add-account page; profile pages keep the list order.
     */
    private static List<Pages.Page> createPages(List<CallProfile> callProfiles) {
        final ArrayList<Pages.Page> pages = new ArrayList<>();
        if (callProfiles != null) {
            for (final CallProfile callProfile : callProfiles) {
                pages.add(new Pages.CallProfilePage(callProfile));
            }
        }
        pages.add(new Pages.AddCallProfilePage());
        return pages;
    }

    @Override
    protected View createViewForPage(Pages.Page page) {
        // Inflates without a parent; each page picks its layout by its own type.
        return mInflater.inflate(page.getPageViewResourceId(this), null);
    }

    @Override
    protected void updateViewForPage(View view, Pages.Page page) {
        // Fills the view first, then attaches the shared tap detector; this runs on every update
        // and replaces any touch listener the view had.
        page.updatePageView(this, view);
        view.setOnTouchListener(mOnPageTouchListener);
    }

    @Override
    protected void handleViewDestroyForPage(View view, Pages.Page page) {
        // Delegates to the page's hook, which does nothing for both page types here.
        page.handlePageViewDestroy(this, view);
    }
}

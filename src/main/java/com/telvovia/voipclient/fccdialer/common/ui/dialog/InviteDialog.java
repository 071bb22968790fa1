/*
 * Builds a meeting invitation from a call profile and hands it to an outside SMS or email app,
 * with a future date and time picked in the dialog. The subclass supplies the layout ids, button
 * labels and picker mode that the date-time dialog base class asks for. Create sets the profile,
 * and onCreate checks whether an SMS app exists, which decides both the left button's label and
 * its action. Each send path builds its text by branching on the concrete profile type, and then
 * dismisses the dialog whether or not the send succeeded.
 */
package com.telvovia.voipclient.fccdialer.common.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.Countries;
import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType1;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType3;
import com.telvovia.voipclient.common.ui.dialog.AbsDateTimeSelectDialog;
import com.telvovia.voipclient.common.ui.view.AbsDatePicker;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.CommonUtils;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.utils.NumberFormatUtils;
import com.telvovia.voipclient.common.utils.PhoneNumberUtils;
import com.telvovia.voipclient.common.utils.PlatformConfig;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.config.BuildConfiguration;

public class InviteDialog extends AbsDateTimeSelectDialog {
    /**
     * Profile the invitation is built from. It is set only through create, and when it is null
     * both send paths skip straight to dismiss.
     */
    private CallProfile mCallProfile = null;
    /**
     * True only when onCreate found an SMS app. It turns the left button from Cancel into SMS.
     */
    private boolean mSmsClientInstalled = false;

    public InviteDialog(Context context) {
        super(context);
    }

    protected InviteDialog(final Context context, final int theme) {
        super(context, theme);
    }

    protected InviteDialog(final Context context, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The check runs before super.onCreate so the flag already holds its real value if the
        // base setup reads getLeftButtonText while building the buttons.
        this.mSmsClientInstalled = PlatformConfig.isSmsAppInstalled(this.getContext());
        super.onCreate(savedInstanceState);
    }

    /**
     * Makes a cancelable dialog with no cancel listener and attaches the profile; the caller still
     * has to show it.
     */
    public static InviteDialog create(final Context context, final CallProfile callProfile) {
        final InviteDialog dialog = new InviteDialog(context, true, null);
        dialog.mCallProfile = callProfile;
        return dialog;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fcc_dlg_date_time_select;
    }

    @Override
    protected int getTitleTextViewResId() {
        return R.id.text_title;
    }

    @Override
    protected int getDatePickerViewResId() {
        return R.id.picker_date;
    }

    @Override
    protected int getTimePickerViewResId() {
        return R.id.picker_time;
    }

    @Override
    protected int getLeftButtonViewResId() {
        return R.id.btn_left;
    }

    @Override
    protected int getRightButtonViewResId() {
        return R.id.btn_right;
    }

    @Override
    protected int getNowButtonViewResId() {
        return R.id.btn_calendar;
    }

    @Override
    protected String getTitleText() {
        return this.getContext().getString(R.string.invitation);
    }

    @Override
    protected String getLeftButtonText() {
        return this.getContext().getString(this.mSmsClientInstalled ? R.string.sms : R.string.cancel);
    }

    @Override
    protected String getRightButtonText() {
        return this.getContext().getString(R.string.email);
    }

    @Override
    protected int getDatePickerMode() {
        // Invitations are for upcoming meetings, so the picker is limited to future dates.
        return AbsDatePicker.MODE_FUTURE;
    }

    @Override
    protected void onLeftButtonClick() {
        // When no SMS app was found the button reads Cancel, and this handler adds nothing to the
        // click.
        if (this.mSmsClientInstalled) {
            this.sendSms();
        }
    }

    @Override
    protected void onRightButtonClick() {
        this.sendEmail();
    }

    private void sendSms() {
        if (this.mCallProfile != null) {
            try {
                // An sms URI with an empty recipient opens a messaging app with no number filled
                // in; the text travels in the sms_body extra.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", null));
                intent.putExtra("sms_body", this.getSmsBody());
                this.getContext().startActivity(intent);
            } catch (final Exception e) {
                // A launch failure, such as no app handling the intent, is only logged.
                Log.e("InviteDialog::sendSms: Failed to send sms", e);
            }
        }
        // Runs whether the send succeeded, failed or had no profile, so the dialog always closes
        // after this button.
        this.dismiss();
    }

    private String getSmsBody() {
        // Called only from sendSms after its null check. Each supported type fills invite_sms_text
        // in the same order: selected date-time, dial-in number, digit-formatted access code, PSTN
        // URL. LocalCallProfile uses its guest access code.
        final String phoneNumber = this.mCallProfile.getActiveDisplayDialInPhoneNumberForInvitation();
        final String text;
        if (this.mCallProfile instanceof OnlineCallProfileFCCType1) {
            final OnlineCallProfileFCCType1 profile = (OnlineCallProfileFCCType1)this.mCallProfile;
            final String accessCode = NumberFormatUtils.formatDigits(profile.getAccessCode());
            final String pstnUrl = profile.getActiveDialinPstnUrlForInvitation(this.getContext());
            text = this.getContext().getString(R.string.invite_sms_text, this.getSelectedDateTime(), phoneNumber, accessCode, pstnUrl);
        } else if (this.mCallProfile instanceof OnlineCallProfileFCCType3) {
            final OnlineCallProfileFCCType3 profile = (OnlineCallProfileFCCType3)this.mCallProfile;
            final String accessCode = NumberFormatUtils.formatDigits(profile.getAccessCode());
            final String pstnUrl = profile.getActiveDialinPstnUrlForInvitation(this.getContext());
            text = this.getContext().getString(R.string.invite_sms_text, this.getSelectedDateTime(), phoneNumber, accessCode, pstnUrl);
        } else if (this.mCallProfile instanceof LocalCallProfile) {
            final LocalCallProfile profile = (LocalCallProfile)this.mCallProfile;
            final String accessCode = profile.getGuestAccessCode();
            final String pstnUrl = profile.getActiveDialinPstnUrlForInvitation(this.getContext());
            text = this.getContext().getString(R.string.invite_sms_text, this.getSelectedDateTime(), phoneNumber, NumberFormatUtils.formatDigits(accessCode), pstnUrl);
        } else {
            // Any other profile type hits the assertion and yields an empty message body.
            Assert.ASSERT();
            text = "";
        }
        return text;
    }

    private void sendEmail() {
        if (this.mCallProfile != null) {
            try {
                // An HTML send intent lets any mail-capable app take the message.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                // A single empty recipient leaves the address for the user to type.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                intent.putExtra(Intent.EXTRA_SUBJECT, this.getContext().getString(R.string.invite_email_subj));
                // The HTML body is converted to styled text before it is attached.
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(this.getEmailBody()));
                // The chooser makes the user pick an app each time instead of using a default
                // handler.
                this.getContext().startActivity(Intent.createChooser(intent, this.getContext().getString(R.string.invite_email_title)));
            } catch (final Exception e) {
                Log.e("InviteDialog::sendEmail: Failed to send email", e);
            }
        }
        this.dismiss();
    }

    /**
     * Builds the body as the intro with the access code, a paragraph break, a dial-in section that
     * depends on the profile type, and a footer with the service URL and name.
     */
    private String getEmailBody() {
        final StringBuilder builder = new StringBuilder();
        // Three non-breaking spaces that separate the country column from the number, because
        // ordinary spaces would collapse in HTML.
        final String tab = "&nbsp;&nbsp;&nbsp;";
        String text = "";
        if (this.mCallProfile instanceof OnlineCallProfileFCCType1) {
            final OnlineCallProfileFCCType1 profile = (OnlineCallProfileFCCType1)this.mCallProfile;
            final String accessCode = NumberFormatUtils.formatDigits(profile.getAccessCode());
            text = this.getContext().getString(R.string.invite_email_text, accessCode);
        } else if (this.mCallProfile instanceof OnlineCallProfileFCCType3) {
            final OnlineCallProfileFCCType3 profile = (OnlineCallProfileFCCType3)this.mCallProfile;
            final String accessCode = NumberFormatUtils.formatDigits(profile.getAccessCode());
            text = this.getContext().getString(R.string.invite_email_text, accessCode);
        } else if (this.mCallProfile instanceof LocalCallProfile) {
            final LocalCallProfile profile = (LocalCallProfile)this.mCallProfile;
            final String accessCode = profile.getGuestAccessCode();
            text = this.getContext().getString(R.string.invite_email_text, NumberFormatUtils.formatDigits(accessCode));
        } else {
            Assert.ASSERT();
        }
        builder.append(text).append("<p>");
        // Online profiles are tested first and get a list of numbers by country; local profiles
        // get their single active number.
        if (this.mCallProfile instanceof AbsOnlineCallProfile) {
            final AbsOnlineCallProfile absProfile = (AbsOnlineCallProfile)this.mCallProfile;
            builder.append(this.getContext().getString(R.string.invite_email_dialin_number)).append("<br/>");
            if (absProfile.hasCountries()) {
                final Countries countries = this.getSortedCountries(absProfile.getCountries());
                // The first pass finds the longest non-empty country name, so the second pass can
                // pad every name to one width.
                int countryNameMaxLen = 0;
                for (int i = 0; i < countries.getCountryProfilesCount(); ++i) {
                    final CountryProfile countryProfile = countries.getCountryProfile(i);
                    final String countryName = countryProfile.getCountryInCurrentLocale(this.getLayoutInflater().getContext());
                    if (!TextUtils.isEmpty(countryName) && countryName.length() > countryNameMaxLen) {
                        countryNameMaxLen = countryName.length();
                    }
                }
                for (int i = 0; i < countries.getCountryProfilesCount(); ++i) {
                    final CountryProfile countryProfile = countries.getCountryProfile(i);
                    final String countryName = countryProfile.getCountryInCurrentLocale(this.getContext());
                    // A null name becomes empty and is padded to the full width. With Chile and
                    // Germany the width is 7, so Chile gets two padding entities.
                    final String paddedCountryName = this.formatCountryName(countryName != null ? countryName : "", countryNameMaxLen);
                    final String phoneNumber = countryProfile.getDisplayConferenceNumberEx();
                    // Each row is a bold padded name and a tel link in a small monospace font, so
                    // equal character counts line the numbers up. The link target keeps only the
                    // extracted digits, while the visible text keeps the display format.
                    builder.append("<small><font face=\"monospace\">").append("<b>").append(paddedCountryName).append("</b>").append(tab).append("<a href=\"tel:").append(PhoneNumberUtils.extractDigits(phoneNumber, true)).append("\">").append(phoneNumber).append("</a></font></small><br/>");
                }
            }
        } else if (this.mCallProfile instanceof LocalCallProfile) {
            final String dialInPhoneNumber = this.mCallProfile.getActiveDisplayDialInPhoneNumber();
            builder.append(this.getContext().getString(R.string.invite_email_dialin_number)).append(tab);
            builder.append("<a href=\"tel:").append(PhoneNumberUtils.extractDigits(dialInPhoneNumber, true)).append("\">").append(dialInPhoneNumber).append("</a><br/>");
        } else {
            Assert.ASSERT();
        }
        // The footer is appended for every profile type, using the service URL and name from the
        // build configuration.
        builder.append("<br/>").append(this.getContext().getString(R.string.invite_email_footer, BuildConfiguration.Instance.getConfiguration().getServiceUrl(), BuildConfiguration.Instance.getConfiguration().getServiceName()));
        return builder.toString();
    }

    /**
     * Pads with &nbsp; up to length characters. Example: "Italy" with length 9 gets four &nbsp;
     * and lines up with "Australia". Names already at or over length are returned unchanged.
     */
    private String formatCountryName(final String countryName, final int length) {
        // A zero or negative count, meaning the name is already as long as the width, skips
        // padding.
        final int count = length - countryName.length();
        String text = countryName;
        if (count > 0) {
            final StringBuilder builder = new StringBuilder(countryName);
            for (int i = 0; i < count; ++i) {
                builder.append("&nbsp;");
            }
            text = builder.toString();
        }
        return text;
    }

    /**
     * A null input is returned as null. Otherwise a new Countries is built from the input, and its
     * profiles are sorted with the default country comparator for this context.
     */
    private Countries getSortedCountries(final Countries countries) {
        Countries sortedCountries = countries;
        if (countries != null) {
            sortedCountries = new Countries(countries);
            CommonUtils.silentSort(sortedCountries.getCountryProfiles(), CountryProfile.createDefaultComarator(this.getContext()));
        }
        return sortedCountries;
    }
}

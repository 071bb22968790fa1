/*
 * Lists country profiles for the call-profile screen, sorted once at construction, with each row a
 * phone-number view bound to its profile. The enable flag given to the constructor is fixed for
 * the adapter's life and can disable every row at once.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.voipclient.common.adapter.AbsItemsAdapter;
import com.telvovia.voipclient.common.utils.CommonUtils;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.ui.view.CallProfilePhoneNumberView;

import java.util.ArrayList;
import java.util.List;

public class CallProfileCountriesAdapter extends AbsItemsAdapter<CountryProfile> {

    private final boolean mItemsEnabled;

    public CallProfileCountriesAdapter(Context context, List<CountryProfile> items, boolean itemsEnabled) {
        super(context, getSortedItems(context, items));
        mItemsEnabled = itemsEnabled;
    }

    /**
     * Copies the caller's list into a new one of matching size, so sorting with the context-aware
     * comparator never reorders the list passed in; an empty list gives an empty adapter, and a
     * null list fails at size().
     */
    private static List<CountryProfile> getSortedItems(Context context, List<CountryProfile> items) {
        final ArrayList<CountryProfile> result = new ArrayList<>(items.size());
        for (final CountryProfile profile : items) {
            result.add(profile);
        }
        CommonUtils.silentSort(result, CountryProfile.createDefaultComarator(context));
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null) {
            view = convertView;
        } else {
            view = getLayoutInflater().inflate(R.layout.fcc_call_profile_country_item, null);
        }
        final CallProfilePhoneNumberView phoneNumberView = (CallProfilePhoneNumberView)view.findViewById(R.id.phone_number);
        final CountryProfile profile = (CountryProfile)getItem(position);
        phoneNumberView.setCountryProfile(profile);
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // With the flag off, every row reports disabled whatever the base class would answer.
        return mItemsEnabled ? super.isEnabled(position) : false;
    }
}

/*
 * Lists a call profile's countries in a cancelable dialog and reports the tapped one. Instances
 * come from create, which stores the profile and the optional listener before the dialog is shown;
 * onCreate sets the list layout and onStart fills it. A tap reports the country when a listener
 * exists and then always dismisses, and a profile without countries closes the dialog as soon as
 * it starts.
 */
package com.telvovia.voipclient.fccdialer.common.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.ui.CallProfileCountriesAdapter;

public class CallProfileCountriesDialog extends AlertDialog {
    public interface Listener {
        public void onCountrySelected(CountryProfile country);
    }

    private AbsOnlineCallProfile mCallProfile = null;
    private Listener mListener = null;

    public CallProfileCountriesDialog(Context context) {
        super(context);
    }

    protected CallProfileCountriesDialog(Context context, int theme) {
        super(context, theme);
    }

    protected CallProfileCountriesDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcc_dlg_list);
    }

    /**
     * Uses the cancelable constructor with no cancel listener. onStart reads mCallProfile
     * unconditionally, so this factory is the way to build a usable instance.
     */
    public static CallProfileCountriesDialog create(Context context, AbsOnlineCallProfile callProfile, Listener listener) {
        CallProfileCountriesDialog dlg = new CallProfileCountriesDialog(context, true, null);
        dlg.mCallProfile = callProfile;
        dlg.mListener = listener;
        return dlg;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mCallProfile.hasCountries()) {
            final ListView listView = (ListView) findViewById(R.id.list);
            // The third argument tells the adapter whether a listener is registered.
            final CallProfileCountriesAdapter adapter = new CallProfileCountriesAdapter(getContext(), mCallProfile.getCountries().getCountryProfiles(), mListener != null);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mListener != null) {
                        // The item is taken from the list's own adapter at the tapped position.
                        final CountryProfile country = (CountryProfile) listView.getAdapter().getItem(position);
                        mListener.onCountrySelected(country);
                    }
                    CallProfileCountriesDialog.this.dismiss();
                }
            });
        } else {
            dismiss();
        }
    }
}

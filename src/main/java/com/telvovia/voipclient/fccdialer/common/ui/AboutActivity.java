/*
 * Shows a static about screen with the app description, version name, service URL, and FAQ and
 * terms URLs, plus a back button that closes it. All text is filled once in onCreate from string
 * resources, the build configuration and ServerApi, and nothing updates it afterwards.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvovia.voipclient.common.utils.Build;
import com.telvovia.voipclient.common.utils.MemoryLeaksManager;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.config.BuildConfiguration;
import com.telvovia.voipclient.fccdialer.common.serverapi.ServerApi;

import java.util.Locale;

public class AboutActivity extends Activity {

    private TextView mTxtName = null;
    private TextView mTxtVersion = null;
    private TextView mTxtDescription = null;
    private TextView mTxtUrl = null;
    private TextView mTxtFaq = null;
    private TextView mTxtTerms = null;
    private View mBtnBack = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered with MemoryLeaksManager before the layout is set and the
        // views are bound.
        MemoryLeaksManager.getInstance().monitorObject(this);
        setContentView(R.layout.fcc_about);

        mTxtName = (TextView)findViewById(R.id.text_name);
        mTxtVersion = (TextView)findViewById(R.id.text_version);
        mTxtDescription = (TextView)findViewById(R.id.text_description);
        mTxtUrl = (TextView)findViewById(R.id.text_url);
        mTxtFaq = (TextView)findViewById(R.id.text_faq);
        mTxtTerms =(TextView)findViewById(R.id.text_terms);
        mBtnBack = findViewById(R.id.btn_back);

        final String version = Build.getVersionName();
        // The description resource is a format string, and the app name string is inserted as its
        // argument.
        final String description = getString(R.string.about_description, getString(R.string.app_name));

        mTxtName.setText(getString(R.string.app_desc));
        mTxtVersion.setText(version);
        mTxtDescription.setText(description);
        mTxtUrl.setText(BuildConfiguration.Instance.getConfiguration().getServiceUrl());
        // The FAQ and terms URLs are chosen by the device's current language code, such as "en",
        // read only at creation.
        mTxtFaq.setText(ServerApi.getFaqUrl(Locale.getDefault().getLanguage()));
        mTxtTerms.setText(ServerApi.getTermsUrl(Locale.getDefault().getLanguage()));

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}

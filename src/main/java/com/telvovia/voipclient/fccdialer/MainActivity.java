package com.telvovia.voipclient.fccdialer;

import com.telvovia.voipclient.fccdialer.common.ui.AbsMainActivity;

/** The app's main screen: the stored accounts as pages. */
public class MainActivity extends AbsMainActivity {
}

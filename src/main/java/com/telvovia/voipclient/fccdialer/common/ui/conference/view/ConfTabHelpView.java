/*
 * Help tab that shows an HTML page in a WebView and does nothing on the conference refresh
 * callbacks. The page loads only while the view is shown, and loading is stopped when it is not.
 * setUrl and visibility changes both go through update, so a URL set while hidden loads the next
 * time the tab is shown.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvovia.voipclient.common.conference.Conference;
import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.ui.conference.AttendeesController;

public class ConfTabHelpView extends RelativeLayout implements ConfTabViewInterface {

	/**
	 * Page bundled in the app's assets, used until setUrl sets another one.
	 */
	public static final String URL_HELP_GENERAL = "file:///android_asset/conf_help.html";

	private WebView mWebView = null;
	private String mUrl = URL_HELP_GENERAL;
	/**
	 * Set at the end of init. Until then, visibility callbacks skip update because mWebView has
	 * not been looked up yet.
	 */
	private boolean mInitialized = false;

	public ConfTabHelpView(Context context) {
		super(context);
		init();
	}

	public ConfTabHelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ConfTabHelpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		View.inflate(getContext(), R.layout.conf_control_call_tab_help, this);
		mWebView = (WebView) findViewById(R.id.conf_help_web_view);

		mInitialized = true;
		update();
	}

	@Override
	public void setTabHost(ConfTabHostInterface host) {
	}

	@Override
	public void refresh(String profileId, String profileAccessToken, long sessionId, Conference conference, AttendeesController attendeesController, int callMuteState,
							   int callHoldState) {
	}

	@Override
	public void refreshDuration(long serverTimeShift) {
	}

	@Override
	public void refreshActiveSpeakers() {
	}

	public void setUrl(final String url) {

		// TextUtils.equals accepts null on either side. An unchanged URL causes no reload.
		if (!TextUtils.equals(mUrl, url)) {
			mUrl = url;
			update();
		}
	}

	private void update() {

		// isShown requires this view and every ancestor to be visible, so hiding a parent tab also
		// stops the load.
		if (isShown()) {
			// Load the url
			mWebView.loadUrl(mUrl);
		} else {
			// Stop the page loading
			mWebView.stopLoading();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if (mInitialized) {
			update();
		}
	}
}

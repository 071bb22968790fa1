package com.telvovia.voipclient.fccdialer.common.ui.dialog;

import android.content.Context;

import com.telvovia.voipclient.fccdialer.common.R;

/**
 * Shown once, after the first account has been stored: a note that more accounts are a swipe away,
 * and one button that reports to the listener and closes the dialog.
 */
public class FirstAccountDialog {

    public interface Listener {
        void onBtnClick();
    }

    public static OneButtonDialog create(final Context context, final Listener listener) {
        return OneButtonDialog.create(context, true, context.getString(R.string.app_first_account),
                context.getString(R.string.ok), new OneButtonDialog.Listener() {
                    @Override
                    public void onBtnClick() {
                        listener.onBtnClick();
                    }
                });
    }
}

/*
 * Copies text to the system clipboard through the older text ClipboardManager; text that
 * TextUtils.isEmpty reports as empty is ignored and leaves the clipboard unchanged.
 */
package com.telvovia.voipclient.common.utils;

import android.content.Context;
import android.text.ClipboardManager;

public class Clipboard {

	@SuppressWarnings("deprecation")
	public static void copyTextToClipboard(final Context context, final String text) {
		if (!TextUtils.isEmpty(text)) {
			final ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);			
			cb.setText(text);
		}		
	}
}

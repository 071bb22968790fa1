package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image view showing the image at a URL, from the caches or loaded.
 */
public class RemoteImageView extends AbsRemoteImageView {

    public RemoteImageView(final Context context) {
        super(context);
    }

    public RemoteImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
}

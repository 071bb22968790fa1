/*
 * Remote image view that, while it sits anywhere under an AdapterView, ignores its own
 * requestLayout calls during applyImageBitmap, so setting a loaded flag bitmap does not send a
 * layout request up through the adapter view. Outside an AdapterView it behaves like
 * RemoteImageView.
 */
package com.telvovia.voipclient.fccdialer.common.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.telvovia.voipclient.common.ui.view.RemoteImageView;

public class CountryFlagImageView extends RemoteImageView {

    /**
     * True only while applyImageBitmap runs inside an AdapterView; reset right after the super
     * call.
     */
    private boolean mBlockLayoutRequests = false;

    public CountryFlagImageView(Context context) {
        super(context);
        init();
    }

    public CountryFlagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountryFlagImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    public void requestLayout() {
        if (!mBlockLayoutRequests) {
            super.requestLayout();
        }
    }

    @Override
    protected void applyImageBitmap(final Bitmap bitmap) {
        if (isAdapterViewParent()) {
            mBlockLayoutRequests = true;
        }
        super.applyImageBitmap(bitmap);
        mBlockLayoutRequests = false;
    }

    /**
     * Walks the whole parent chain, not just the direct parent.
     */
    private boolean isAdapterViewParent() {
        ViewParent viewParent = getParent();
        while (viewParent != null) {
            if (viewParent instanceof AdapterView<?>) {
                return true;
            }
            viewParent = viewParent.getParent();
        }
        return false;
    }
}

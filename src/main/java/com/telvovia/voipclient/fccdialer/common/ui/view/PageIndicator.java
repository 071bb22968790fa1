/*
 * Page indicator for this module: AbsViewPagerIndicator does the work, and this class only passes
 * its three constructors through and names the drawable for the marks.
 */
package com.telvovia.voipclient.fccdialer.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.telvovia.voipclient.common.ui.view.AbsViewPagerIndicator;
import com.telvovia.voipclient.fccdialer.common.R;

/**
 * Page indicator with this module's marks.
 */
public class PageIndicator extends AbsViewPagerIndicator {

    public PageIndicator(final Context context) {
        super(context);
    }

    public PageIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getMarkDrawableResId() {
        // AbsViewPagerIndicator reads this override, so changing the resource here changes the
        // marks' look only in this module.
        return R.drawable.fcc_page_indicator_mark;
    }
}

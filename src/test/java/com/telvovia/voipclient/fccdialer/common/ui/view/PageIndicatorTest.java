/*
 * Robolectric test of PageIndicator's tap handling. A three-page ViewPager and a wrap-content
 * indicator are laid out in a FrameLayout, and the indicator is bound to the pager with
 * updateParams. Taps at chosen x offsets must report the page under them to the listener, and stop
 * doing so once the indicator is disabled.
 */
package com.telvovia.voipclient.fccdialer.common.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageIndicatorTest {

    /**
     * Sends a down event and then an up event at the same x, half way down the view, with one
     * uptime stamp, so the pair reads as a tap with no movement.
     */
    private static void tap(final View view, final float x) {
        final long now = SystemClock.uptimeMillis();
        final float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTapOnAMarkReportsItsPageOnlyWhileEnabled() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        final ViewPager pager = new ViewPager(activity);
        // Three plain views give the pager three pages, and so the indicator three marks.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        final PageIndicator indicator = new PageIndicator(activity);
        final FrameLayout root = new FrameLayout(activity);
        root.addView(pager);
        root.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        final List<Integer> clicks = new ArrayList<>();
        indicator.setListener(clicks::add);
        indicator.updateParams(pager);
        // Idling lets the indicator measure and lay out, so getWidth below is no longer 0.
        shadowOf(Looper.getMainLooper()).idle();

        // Three marks and two half-mark gaps fill the wrapped width: 4 mark widths.
        final float mark = indicator.getWidth() / 4f;
        // The centre of the first mark, which spans 0 to 1 mark widths.
        tap(indicator, mark * 0.5f);
        // Marks span 0 to 1, 1.5 to 2.5 and 3 to 4 mark widths, so 3.5 is the centre of the third
        // mark and reports page 2.
        tap(indicator, mark * 3.5f);
        indicator.setEnabled(false);
        // x = 2 falls on the middle mark, so an enabled indicator would add 1. The expected list
        // [0, 2] shows the tap was ignored.
        tap(indicator, mark * 2f);
        assertEquals(List.of(0, 2), clicks);
    }
}

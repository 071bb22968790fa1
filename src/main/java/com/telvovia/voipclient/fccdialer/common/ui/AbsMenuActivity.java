/*
 * Adds a pop-up menu on top of the VoIP service base activity, toggled by a menu button and by the
 * hardware menu key. The views are looked up in onPostCreate, after the subclass has set its
 * layout in onCreate. The menu and menu button must exist in that layout; the about item is
 * optional. The menu closes on a second toggle, a tap outside it, the back key, a pause, or
 * disabling the menu button. refreshMenu gives subclasses a hook each time the menu opens.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telvovia.voipclient.common.utils.KeyboardUtils;
import com.telvovia.voipclient.common.utils.MemoryLeaksManager;
import com.telvovia.voipclient.common.utils.ViewUtils;
import com.telvovia.voipclient.fccdialer.common.R;

public abstract class AbsMenuActivity extends AbsVoipServiceActivity {

    // Animation
    private Animation mFadeinAnimation = null;

    // Controls
    private View mMenu = null;
    private View mBtnMenu = null;
    private View mMenuItemAbout = null;

    //**********************************************************************************************
    // Initialization
    //**********************************************************************************************

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leak check
        MemoryLeaksManager.getInstance().monitorObject(this);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Animation
        mFadeinAnimation = AnimationUtils.loadAnimation(AbsMenuActivity.this, android.R.anim.fade_in);

        // Controls
        mMenu = findViewById(R.id.menu);
        mBtnMenu = findViewById(R.id.btn_menu);
        mMenuItemAbout = findViewById(R.id.menu_item_about);

        // Menu button
        mBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());
                toggleMenu();
            }
        });

        // About
        if (mMenuItemAbout != null) {
            mMenuItemAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());
                    hideMenu();
                    final Intent intent = new Intent(AbsMenuActivity.this, AboutActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideMenu();
    }

    //**********************************************************************************************
    // Menu
    //**********************************************************************************************

    protected void refreshMenu() {
    }

    /**
     * Animates and refreshes only on a real change from hidden to visible, so repeated calls do
     * nothing.
     */
    protected void showMenu() {
        if (mMenu.getVisibility() != View.VISIBLE) {
            mMenu.startAnimation(mFadeinAnimation);
            mMenu.setVisibility(View.VISIBLE);
            refreshMenu();
        }
    }

    protected void hideMenu() {
        if (mMenu.getVisibility() == View.VISIBLE) {
            // INVISIBLE keeps the menu's layout space, so opening and closing it does not shift
            // the rest of the screen.
            mMenu.setVisibility(View.INVISIBLE);
        }
    }

    protected void toggleMenu() {
        if (mMenu.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    protected boolean isMenuVisible() {
        return (mMenu.getVisibility() == View.VISIBLE);
    }

    /**
     * Disabling also closes an open menu. While disabled, the menu key is swallowed without
     * toggling.
     */
    protected void setMenuEnabled(final boolean enabled) {
        mBtnMenu.setEnabled(enabled);
        if (!enabled) {
            hideMenu();
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {

        // Check for touch outside
        final int eventAction = event.getActionMasked();
        switch (eventAction) {
            // A press outside both the menu and its button closes the menu and consumes the event,
            // so the view under the finger never sees it. Presses on the button are left alone so
            // the button's own click closes the menu through toggleMenu.
            case MotionEvent.ACTION_DOWN: {
                final int x = (int) event.getRawX();
                final int y = (int) event.getRawY();
                if (mMenu.getVisibility() == View.VISIBLE &&
                        !ViewUtils.viewHitTest(x, y, mMenu) &&
                        !ViewUtils.viewHitTest(x, y, mBtnMenu)) {
                    hideMenu();
                    return true;
                }
                break;
            }

            default:
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    //**********************************************************************************************
    // Back
    //**********************************************************************************************


    @Override
    public void onBackPressed() {
        // Back closes an open menu first; only when the menu is hidden does it finish this
        // activity.
        if (isMenuVisible()) {
            hideMenu();
        } else {
            finish();
        }
    }

    //**********************************************************************************************
    // Menu button
    //**********************************************************************************************

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key is consumed even when the menu button is disabled, so the superclass never
        // receives it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            if (mBtnMenu.isEnabled()) {
                toggleMenu();
            }

            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}

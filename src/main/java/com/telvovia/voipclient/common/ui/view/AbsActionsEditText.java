/*
 * Draws tappable action icons inside a text field, packed against its left and right edges, and
 * reports taps on them to weakly held listeners. A subclass supplies the buttons through
 * getActionButtons; prepareActionButtons then drops the ones that don't fit and sets each
 * drawable's bounds. That same laid-out list feeds the padding overrides, drawing and touch
 * handling. The padding overrides widen the compound padding by the buttons' widths so the text
 * stays clear of them. A press is tracked by button index from ACTION_DOWN to ACTION_UP, and only
 * an up on the same button fires onAction.
 */
package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.EditText;

import com.telvovia.voipclient.common.utils.Listeners;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class AbsActionsEditText extends EditText {

    /**
     * Callback for a completed tap on an action button; action is the integer given to that
     * button's constructor.
     */
    public static interface Listener {
        public void onAction(AbsActionsEditText view, int action);
    }

    /**
     * Describes one icon: the action code passed to listeners, its drawable, and which edge it
     * packs against. The drawable's bounds are set by prepareActionButtons and later read back for
     * drawing and hit testing.
     */
    public static class ActionButton {

        public static final int ALIGN_LEFT = 0;
        public static final int ALIGN_RIGHT = 1;

        private final int mAction;
        private final Drawable mDrawable;
        private final int mAlign;

        public ActionButton(int action, int align, Drawable drawable) {
            mAction = action;
            mDrawable = drawable;
            mAlign = align;
        }
    }

    /**
     * Holds listeners through weak references, so registering does not keep a listener alive.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<WeakReference<Listener>>();
    /**
     * Index of the pressed button in the list from prepareActionButtons, or -1 when none is
     * pressed; onDraw also uses it to pick the button that gets the highlight.
     */
    private int mPressedActionBtnIndex = -1;
    private int mFlags = 0;
    /**
     * Exposed to subclasses through getActionButtonsPool; prepareActionButtons trims whatever list
     * getActionButtons returns in place, so if this pool is returned its trailing entries are
     * removed.
     */
    private final ArrayList<ActionButton> mActionButtonsPool = new ArrayList<ActionButton>();
    /**
     * Background padding, refreshed at the start of each layout pass and used to fit button
     * heights and the width budget.
     */
    private final Rect mBackgroundPadding = new Rect();

    public AbsActionsEditText(Context context) {
        super(context);
        init();
    }

    public AbsActionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbsActionsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    public void addListener(Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /**
     * A reference whose listener has been collected yields null and is skipped.
     */
    private void notifyListenersOnAction(int action) {
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onAction(this, action);
            }
        }
    }

    public int getFlags() {
        return mFlags;
    }

    /**
     * Requests a redraw only when the value changes; the value is also carried through SavedState.
     */
    public void setFlags(int flags) {
        if (mFlags != flags) {
            mFlags = flags;
            invalidate();
        }
    }

    /**
     * Default forwards the action code to every live listener, so an override that doesn't call
     * super silences them.
     */
    protected void onAction(int action) {
        notifyListenersOnAction(action);
    }

    /**
     * Called on every layout pass, that is on each padding query, draw and touch event.
     */
    protected abstract ArrayList<AbsActionsEditText.ActionButton> getActionButtons();

    protected ArrayList<AbsActionsEditText.ActionButton> getActionButtonsPool() {
        return mActionButtonsPool;
    }

    /**
     * Returning a non-null drawable turns on both the pressed highlight and the edge separators in
     * onDraw.
     */
    protected Drawable getActionButtonsSeparatorDrawable() {
        return null;
    }

    private void updateBackgroundPadding() {
        final Drawable backgroundDrawable = getBackground();
        if (backgroundDrawable != null) {
            // getPadding returns false when the drawable has no padding; the rect is zeroed then
            // so no values from an earlier background are left over.
            if (!backgroundDrawable.getPadding(mBackgroundPadding)) {
                mBackgroundPadding.set(0, 0, 0, 0);
            }
        } else {
            mBackgroundPadding.set(0, 0, 0, 0);
        }
    }

    /**
     * Lays out the buttons for the current size and returns them. Example: a view 40 px tall with
     * 4 px top and bottom padding leaves a 32 px slot; a 48 by 32 icon keeps height 32 and width
     * 48*32/32 = 48, and its top is 4 + 32/2 - 32/2 = 4, centred vertically.
     */
    protected ArrayList<ActionButton> prepareActionButtons() {

        updateBackgroundPadding();

        final ArrayList<ActionButton> actionButtons = getActionButtons();

        // Drop trailing buttons until the remaining ones fit into the view
        while (actionButtons.size() > 0) {
            // The sum starts at the view height, so the buttons are kept only if, together with a
            // span as wide as the view is tall, they fit within the width less horizontal padding;
            // otherwise the last button is removed and the test repeats, possibly down to an empty
            // list.
            int actionsWidth = getHeight();
            for (int i = 0; i < actionButtons.size(); i++) {
                final ActionButton actionButton = actionButtons.get(i);
                final Drawable drawable = actionButton.mDrawable;
                final int height = Math.min(drawable.getIntrinsicHeight(), getHeight()
                        - mBackgroundPadding.top - mBackgroundPadding.bottom);
                // Width is scaled by the same factor as height to keep the aspect ratio; a 64 by
                // 64 icon in a 32 px slot becomes 32 by 32. The cast drops any fraction.
                final int width = (int) ((float) drawable.getIntrinsicWidth() * height / drawable
                        .getIntrinsicHeight());
                actionsWidth += width;
            }
            if (actionsWidth <= getWidth() - mBackgroundPadding.left - mBackgroundPadding.right) {
                break;
            }
            actionButtons.remove(actionButtons.size() - 1);
        }

        // Left-aligned buttons are packed from x = 0 rightward in list order, each starting where
        // the previous one ended.
        int nextLeft = 0;
        for (int i = 0; i < actionButtons.size(); i++) {
            final ActionButton actionButton = actionButtons.get(i);
            if (actionButton.mAlign != ActionButton.ALIGN_LEFT) {
                continue;
            }
            final Drawable drawable = actionButton.mDrawable;
            final int height = Math.min(drawable.getIntrinsicHeight(), getHeight()
                    - mBackgroundPadding.top - mBackgroundPadding.bottom);
            final int width = (int) ((float) drawable.getIntrinsicWidth() * height / drawable
                    .getIntrinsicHeight());
            final int top = mBackgroundPadding.top
                    + (getHeight() - mBackgroundPadding.top - mBackgroundPadding.bottom) / 2 - height
                    / 2;
            drawable.setBounds(nextLeft, top, nextLeft + width, top + height);
            nextLeft += width;
        }

        // Right-aligned buttons are walked from the end of the list so the last one sits at the
        // right edge and earlier ones stack leftward.
        int nextRight = getWidth();
        for (int i = actionButtons.size() - 1; i >= 0; i--) {
            final ActionButton actionButton = actionButtons.get(i);
            if (actionButton.mAlign != ActionButton.ALIGN_RIGHT) {
                continue;
            }
            final Drawable drawable = actionButton.mDrawable;
            final int height = Math.min(drawable.getIntrinsicHeight(), getHeight()
                    - mBackgroundPadding.top - mBackgroundPadding.bottom);
            final int width = (int) ((float) drawable.getIntrinsicWidth() * height / drawable
                    .getIntrinsicHeight());
            final int top = mBackgroundPadding.top
                    + (getHeight() - mBackgroundPadding.top - mBackgroundPadding.bottom) / 2 - height
                    / 2;
            drawable.setBounds(nextRight - width, top, nextRight, top + height);
            nextRight -= width;
        }

        return actionButtons;
    }

    public void setUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            url = url.replaceFirst("http://", "");
            url = url.replaceFirst("^www\\.", "");
            if (url.length() > 0 && url.charAt(url.length() - 1) == '/') {
                url = url.substring(0, url.length() - 1);
            }
        }
        setText(url);
    }

    @Override
    public int getCompoundPaddingLeft() {
        int actionsWidth = 0;
        final ArrayList<ActionButton> actionButtons = prepareActionButtons();
        for (int i = 0; i < actionButtons.size(); i++) {
            if (actionButtons.get(i).mAlign == ActionButton.ALIGN_LEFT) {
                actionsWidth += actionButtons.get(i).mDrawable.getBounds().width();
            }
        }
        return super.getCompoundPaddingLeft() + actionsWidth;
    }

    @Override
    public int getCompoundPaddingRight() {
        int actionsWidth = 0;
        final ArrayList<ActionButton> actionButtons = prepareActionButtons();
        for (int i = 0; i < actionButtons.size(); i++) {
            if (actionButtons.get(i).mAlign == ActionButton.ALIGN_RIGHT) {
                actionsWidth += actionButtons.get(i).mDrawable.getBounds().width();
            }
        }
        return super.getCompoundPaddingRight() + actionsWidth;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        canvas.save();
        // Button bounds are in view coordinates while the canvas is offset by the text scroll;
        // translating by the scroll cancels that, so the buttons stay fixed as the text scrolls.
        canvas.translate(getScrollX(), getScrollY());

        final ArrayList<ActionButton> actionButtons = prepareActionButtons();

        for (int i = 0; i < actionButtons.size(); i++) {
            final ActionButton actionButton = actionButtons.get(i);
            final Rect rect = actionButton.mDrawable.getBounds();

            final Drawable separatorDrawable = getActionButtonsSeparatorDrawable();

            // The pressed button gets the separator stretched over its width and the full view
            // height as a highlight, drawn first so the icon lies on top.
            if ((separatorDrawable != null) && (mPressedActionBtnIndex == i)) {
                separatorDrawable.setBounds(rect.left, 0, rect.right, getHeight());
                separatorDrawable.draw(canvas);
            }

            actionButton.mDrawable.draw(canvas);

            if (separatorDrawable != null) {
                // The separator is centred on the button's inner edge: the right edge of a
                // left-aligned button, the left edge of a right-aligned one. A 2 px separator on a
                // left button ending at 48 spans 47 to 49.
                final int left = ((actionButton.mAlign == ActionButton.ALIGN_LEFT) ? rect.right
                        : rect.left)
                        - separatorDrawable.getIntrinsicWidth() / 2;
                separatorDrawable.setBounds(left, 0,
                        left + separatorDrawable.getIntrinsicWidth(), getHeight());
                separatorDrawable.draw(canvas);
            }
        }

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handled = false;

        final ArrayList<ActionButton> actionButtons = prepareActionButtons();
        final int actionBtnIndex = getActionButtonIndexByX(actionButtons, (int) event.getX());

        switch (event.getActionMasked()) {

        case MotionEvent.ACTION_DOWN:
            // A down outside every button stores -1, so the rest of this gesture can't fire an
            // action.
            mPressedActionBtnIndex = actionBtnIndex;
            break;

        case MotionEvent.ACTION_UP:
            // An up fires only over the button that took the down; it plays the click sound,
            // reports the action, clears the press and consumes the event without passing it to
            // EditText.
            if ((actionBtnIndex == -1) || (mPressedActionBtnIndex != actionBtnIndex)) {
                mPressedActionBtnIndex = -1;
            } else {
                playSoundEffect(SoundEffectConstants.CLICK);
                onAction(actionButtons.get(mPressedActionBtnIndex).mAction);
                mPressedActionBtnIndex = -1;
                invalidate();
                return true;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            // Sliding onto another button or off all buttons cancels the press, and moving back
            // later doesn't restore it because the stored index is then -1.
            if (mPressedActionBtnIndex != actionBtnIndex) {
                mPressedActionBtnIndex = -1;
            }
            break;

        default:
            // Cancel and any other action clear the press.
            mPressedActionBtnIndex = -1;
            break;
        }

        invalidate();

        // While a button is pressed the event is consumed here and not passed to EditText;
        // otherwise the normal handling runs.
        handled = (mPressedActionBtnIndex != -1);
        if (!handled) {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    /**
     * Returns the first button whose bounds contain x, both edges inclusive, or -1; only the
     * horizontal position is checked.
     */
    private int getActionButtonIndexByX(ArrayList<ActionButton> actionButtons, int x) {
        int index = -1;
        for (int i = 0; i < actionButtons.size(); i++) {
            final ActionButton actionButton = actionButtons.get(i);
            if ((x >= actionButton.mDrawable.getBounds().left)
                    && (x <= actionButton.mDrawable.getBounds().right)) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only mFlags is added to the inherited state; the press index is not kept.
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.mFlags = mFlags;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            mFlags = savedState.mFlags;
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /*----------------------------------------------
     * SavedState
     ------------------------------------------------*/
    private static class SavedState extends AbsViewSavedState {

        private int mFlags = 0;

        /**
         * Reads the superclass part first, then the fields in the order writeToParcel writes them.
         */
        protected SavedState(Parcel parcel, ClassLoader classLoader) {
            super(parcel, classLoader);
            mFlags = parcel.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mFlags);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat
                .newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                });
    }
}

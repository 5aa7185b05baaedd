/*
 * A checkable image button. The checked flag and the listener live in the view. Clicking calls
 * toggle, which goes through setChecked; setChecked refreshes the drawable state, and
 * onCreateDrawableState then adds state_checked while the flag is set. The listener fires only on
 * a real change, whether that comes from a click or from code.
 */
package com.calrato.android.videoslideshow.workspace;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An image button that stays checked or unchecked. A click toggles it before the button's own
 * click handler runs, so that handler reads the new state. The checked state is part of the
 * drawable state, so a selector with state_checked shows it.
 */
public class ImageToggleButton extends ImageButton implements Checkable {

    /**
     * One state attribute, which is why onCreateDrawableState reserves exactly one extra slot.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean checked = false;
    private OnCheckedChangeListener onCheckedChangeListener = null;

    public ImageToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Notifies the listener only when the state changes.
     */
    @Override
    public void setChecked(boolean checked) {
        // Setting the current value again does nothing and calls no listener.
        if (this.checked != checked) {
            this.checked = checked;
            // Makes the view rebuild its drawable state through onCreateDrawableState, so the
            // image switches right away.
            refreshDrawableState();
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(this, checked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        // Toggling first means the checked listener runs before the click listener, and both see
        // the new state.
        toggle();
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one more slot than requested, so there is room to merge state_checked into the
        // array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ImageToggleButton buttonView, boolean isChecked);
    }
}

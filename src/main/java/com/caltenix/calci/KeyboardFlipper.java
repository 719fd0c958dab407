package com.caltenix.calci;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ViewFlipper;

/**
 * The keyboard's pages. A horizontal swipe, started anywhere on it (a key included), shows the
 * next page when the finger moves right to left and the previous one when it moves left to right,
 * wrapping around at either end.
 */
public class KeyboardFlipper extends ViewFlipper{
    private float downX, downY;

    public KeyboardFlipper(Context context) {
        super(context);
    }
    public KeyboardFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Clearly horizontal: past the touch slop, and more than twice as far across as up or down.
    private boolean isSwipe(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        return dx > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && dx > 2 * Math.abs(event.getY() - downY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taps, long presses and the number pad's vertical scrolling stay with the children.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // downX and downY are set on every down, and onTouchEvent measures from them.
            downX = event.getX();
            downY = event.getY();
            return false;
        }
        // Once this is true, the children get a cancel and the rest of the gesture comes to
        // onTouchEvent.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Checked again at the end, so a swipe that comes back short does not flip.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isSwipe(event)) {
            if (event.getX() < downX) showNext();
            else showPrevious();
        }
        // Keeps the gesture here even when no child took the down.
        return true;
    }
}

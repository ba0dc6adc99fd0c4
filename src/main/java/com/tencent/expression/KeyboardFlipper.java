/*
 * Turns horizontal swipes over the keyboard pages into page changes while leaving other touches to
 * the child views. onInterceptTouchEvent records where each gesture starts and takes over only
 * once a move becomes a horizontal swipe; onTouchEvent then flips the page when the finger lifts.
 */
package com.tencent.expression;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ViewFlipper;

/**
 * The keyboard's pages. A horizontal swipe shows the next page (to the left) or the previous one
 * (to the right), wrapping around; taps, long presses and vertical drags still reach the keys
 * and the number page.
 */
public class KeyboardFlipper extends ViewFlipper {
    /**
     * The platform's distance a touch may move before it counts as a drag.
     */
    private final int touchSlop;
    private float downX, downY;

    public KeyboardFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private boolean horizontalSwipe(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        // Horizontal when the x distance exceeds both the slop and the y distance.
        return dx > touchSlop && dx > Math.abs(event.getY() - downY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        // Returning true on such a move sends the rest of the gesture to onTouchEvent, and the
        // child receives ACTION_CANCEL.
        return event.getAction() == MotionEvent.ACTION_MOVE && horizontalSwipe(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && horizontalSwipe(event)) {
            // A swipe to the left (x decreased) shows the next page.
            if (event.getX() < downX) showNext();
            else showPrevious();
        }
        // Always consumes the event, so this view keeps receiving the gesture once it has it.
        return true;
    }
}

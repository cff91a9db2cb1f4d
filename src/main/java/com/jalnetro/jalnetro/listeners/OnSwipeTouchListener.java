package com.jalnetro.jalnetro.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a fling in one of four directions. The view still gets every touch event, so its clicks,
 * scrolling and focus keep working.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector mGestureDetector = new GestureDetector(new GestureListener());

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        v.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming after ACTION_DOWN, even on views
        // that would not take the touch themselves.
        return true;
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The down event is missing when a list took the gesture over from a child.
            if (e1 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // The larger axis decides, so a diagonal fling counts as one swipe only. E.g. dx 150
            // and dy 120 is a right swipe.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // Distance is in raw pixels and velocity in pixels per second, neither scaled by
                // screen density.
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
            } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffY > 0) {
                    onSwipeBottom();
                } else {
                    onSwipeTop();
                }
                return true;
            }
            return false;
        }
    }
}

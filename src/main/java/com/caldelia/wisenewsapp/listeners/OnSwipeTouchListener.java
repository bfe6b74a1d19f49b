/*
 * Feeds each touch to a gesture detector and turns a fling that travels further horizontally than
 * vertically into a call to onSwipeLeft or onSwipeRight, both of which do nothing unless
 * overridden.
 */
package com.caldelia.wisenewsapp.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal flings through onSwipeLeft and onSwipeRight.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouch return true for it, so the view keeps
                // receiving the rest of the gesture.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 is null when the detector has no down event for this fling.
                if (e1 == null) return false;
                float dx = e2.getX() - e1.getX();
                // Vertical or tied flings are left unconsumed for other handlers.
                if (Math.abs(dx) <= Math.abs(e2.getY() - e1.getY())) return false;
                if (dx < 0) onSwipeLeft(); else onSwipeRight();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}

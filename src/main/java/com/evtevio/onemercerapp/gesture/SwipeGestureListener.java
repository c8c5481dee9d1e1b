package com.evtevio.onemercerapp.gesture;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * This class is used to determine when a user swipes in a particular direction.
 * Touch events are passed to it via its <code>handleTouch()</code> method.
 * The listening class must implement SwipeGestureListener.SwipeListener so that
 * whenever a swipe has been detected, the listening element will know about it.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    private GestureDetector detector;
    private SwipeListener listener;

    /**
     * Create a listener to handle swipe events for this activity.
     */
    public SwipeGestureListener(Activity activity, SwipeListener listener) {
        // The detector calls back into this object's onFling and tap methods.
        this.detector = new GestureDetector(activity, this);
        this.listener = listener;
    }

    /**
     * Pass a touch event to the swipe detector.
     */
    public boolean handleTouch(MotionEvent event) {

        // Send the event to the detector so that it can determine if it's
        // a swipe or not.
        final boolean swiped = detector.onTouchEvent(event);

        // If this was a swipe, then let's change its action so that it
        // doesn't cause a click on the element if it's something clickable.
        if (event.getAction() == -13)
            event.setAction(MotionEvent.ACTION_UP);
        else if (swiped)
            event.setAction(MotionEvent.ACTION_CANCEL);

        // We always pass this along so we don't totally stop the event from
        // being dispatched.
        return true;
    }

    /**
     * Returning true consumes double-tap events. Single-tap callbacks return false.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    @Override   // we use onFling to detect a swipe
    public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY) {
        final float xDistance = Math.abs(start.getX() - finish.getX());
        final float yDistance = Math.abs(start.getY() - finish.getY());

        // Travel over 800 px on either axis is rejected before any velocity check. This cap
        // applies to both the horizontal and vertical tests below.
        if (xDistance > 800 || yDistance > 800)
            return false;

        velocityX = Math.abs(velocityX);
        velocityY = Math.abs(velocityY);
        boolean result = true;

        // The horizontal test runs first, so a fling meeting both tests is reported as horizontal.
        // For example, 600 px at 400 px/s passes, while 450 px fails the distance test at any
        // speed.
        if (velocityX > 300 && xDistance > 500) {
            if (start.getX() > finish.getX())
                listener.onSwipe(SwipeGestureListener.SwipeListener.SWIPE_RIGHT);
            else
                listener.onSwipe(SwipeGestureListener.SwipeListener.SWIPE_LEFT);
        } else if (velocityY > 1000 && yDistance > 1000) {
            if (start.getY() > finish.getY())
                listener.onSwipe(SwipeGestureListener.SwipeListener.SWIPE_DOWN);
            else
                listener.onSwipe(SwipeGestureListener.SwipeListener.SWIPE_UP);
        } else {
            return false;
        }

        return result;
    }

    /**
     * Notified when a swipe has occurred. The argument to
     * <code>onSwipe</code> will be one of SwipeListener.SWIPE_RIGHT,
     * SwipeListener.SWIPE_LEFT, SwipeListener.SWIPE_UP or
     * SwipeListener.SWIPE_DOWN.
     */
    public interface SwipeListener {
        /**
         * Listeners receive these exact values, so they must stay distinct.
         */
        int SWIPE_RIGHT = 3;
        int SWIPE_LEFT = 4;
        int SWIPE_UP = 2;
        int SWIPE_DOWN = 1;

        public void onSwipe(int direction);
    }
}

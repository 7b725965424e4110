/*
 * Turns horizontal flings on a view into page flips that the subclass carries out. Single-pointer
 * touch events go to a GestureDetector. A qualifying fling first asks canFlip, then slides the
 * view off-screen. When that slide ends, updateFlip is called and the view slides back in from the
 * opposite side. A right-to-left fling gives FLIP_DIRECTION_NEXT, and a left-to-right fling gives
 * FLIP_DIRECTION_PREVIOS.
 */
package ru.zenrenix.www;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import ru.zenrenix.www.utils.Logger;

public abstract class FlipGesture {

    public static final int FLIP_DIRECTION_NEXT = 1;
    public static final int FLIP_DIRECTION_PREVIOS = 2;
    
    private View view;
    private GestureDetector mGestureDetector;

    public FlipGesture(View view) {
        this.view = view;
        mGestureDetector = new GestureDetector(new FlipOnGestureListener());
        view.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // multi-touch gestures are ignored
                if (event == null || event.getPointerCount() > 1) return false;
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Checked before any animation starts; returning false leaves the view where it is.
     */
    abstract protected boolean canFlip(int direction);

    /**
     * Called when the outgoing slide ends, while the view is off-screen, so the content change is
     * not seen before the incoming slide.
     */
    abstract protected void updateFlip(int direction);

    private class FlipOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distances are in pixels from MotionEvent coordinates, and the velocity threshold is in
         * pixels per second.
         */
        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        private Animation toLeftAnim;
        private Animation fromLeftAnim;
        private Animation toRightAnim;
        private Animation fromRightAnim;

        public FlipOnGestureListener() {
            // Moves the view from its place to one full parent width to the left over 200 ms.
            toLeftAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
            toLeftAnim.setDuration(200);

            toLeftAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                // Chains the flip: the content is updated, then the view enters from the right, so
                // the new page appears to follow the finger.
                public void onAnimationEnd(Animation animation) {
                    updateFlip(FLIP_DIRECTION_NEXT);
                    view.startAnimation(fromRightAnim);
                }
            });

            fromLeftAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
            fromLeftAnim.setDuration(200);

            toRightAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
            toRightAnim.setDuration(200);

            toRightAnim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                // Mirror of the NEXT chain: the view leaves to the right and returns from the
                // left.
                public void onAnimationEnd(Animation animation) {
                    updateFlip(FLIP_DIRECTION_PREVIOS);
                    view.startAnimation(fromLeftAnim);
                }
            });

            fromRightAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
            fromRightAnim.setDuration(200);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (e1 == null || e2 == null) return false;

                // Mostly vertical swipes are rejected; a drift from y=100 to y=400 is 300 px,
                // which is over 250, so nothing happens.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // right to left swipe  -----//----Screen---->
                if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) &&
                        (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                    if (canFlip(FLIP_DIRECTION_NEXT))
                        view.startAnimation(toLeftAnim);
                    // The fling is never reported as consumed, even when a flip starts.
                    return false;
                } else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) &&
                        (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                    if (canFlip(FLIP_DIRECTION_PREVIOS))
                        view.startAnimation(toRightAnim);
                    return false;
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false means the detector reports the down event as unhandled, so the touch
            // listener does not claim it.
            return false;
        }
    }

}

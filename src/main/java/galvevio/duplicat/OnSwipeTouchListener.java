/*
 * Touch listener that turns fling gestures into four direction callbacks for subclasses to
 * override. onTouch feeds each event to a GestureDetector whose listener picks the fling's
 * dominant axis and calls the matching empty hook.
 */
package galvevio.duplicat;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener (Context ctx){
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns the detector's result, so a handled event counts as consumed by the view.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Claiming the down event makes onTouch consume it, so the view keeps receiving the
            // rest of the gesture and a fling can be detected.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {

            boolean result = false;

            try {
                float diffY = motionEvent2.getY() - motionEvent1.getY();
                float diffX = motionEvent2.getX() - motionEvent1.getX();
                // The larger of the two distances picks the axis, and both distance and velocity
                // on that axis must exceed 100. For example dx = -150, dy = 40 and velocityX =
                // -300 gives a left swipe, while dx = -80 gives nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) { // Right swipe
                            onSwipeRight();
                        } else { // Left swipe
                            onSwipeLeft();
                        }
                        result = true;
                    }

                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeBottom();
                        } else {
                            onSwipeTop();
                        }
                        result = true;
                    }
                }

            }
            catch(Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    public void onSwipeTop(){}
    public void onSwipeRight(){}
    public void onSwipeLeft(){}
    public void onSwipeBottom(){}
}

package com.caldatro.app.tools;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that detects horizontal and vertical swipes and reports them through the
 * onSwipe callbacks.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class SwipeTouchListener implements View.OnTouchListener {

  // -----------------------------------------------------------------
  //
  // Members
  //
  // -----------------------------------------------------------------

  private final GestureDetector gestureDetector;

  // -----------------------------------------------------------------
  //
  // Creation
  //
  // -----------------------------------------------------------------

  public SwipeTouchListener(Context context) {
    gestureDetector = new GestureDetector(context, new GestureListener());
  }

  // -----------------------------------------------------------------
  //
  // Inherited
  //
  // -----------------------------------------------------------------

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // performClick runs for every event passed in, not only for a completed tap.
    v.performClick();
    return gestureDetector.onTouchEvent(event);
  }

  // -----------------------------------------------------------------
  //
  // Public Functions
  //
  // -----------------------------------------------------------------

  // Callback triggered when a user has performed a downward swipe; must be overridden
  public void onSwipeDown() {
    // "throw null" raises NullPointerException, so subclasses must override this. When it is
    // called from onFling the exception is caught and logged, and no swipe is reported.
    throw null;
  }

  // Callback triggered when a user has performed a left-ward swipe; must be overridden
  public void onSwipeLeft() {
    throw null;
  }

  // Upward swipes are optional and do nothing by default.
  public void onSwipeUp() {
  }

  // Callback triggered when a user has performed a right-ward swipe; must be overridden
  public void onSwipeRight() {
    throw null;
  }

  // -----------------------------------------------------------------
  //
  // Inner classes
  //
  // -----------------------------------------------------------------

  private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Both values are in pixels: the distance travelled, and the fling speed in pixels per second.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    @Override
    public boolean onDown(MotionEvent e) {
      // Returning true on down keeps the detector tracking the gesture. Without it, onFling would
      // never be called.
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      boolean wasSwiped = false;
      try {
        float diffTwoPoints = e2.getY() - e1.getY();
        float diffHorizontalPoints = e2.getX() - e1.getX();
        // Horizontal wins only when strictly larger, so a tie is treated as vertical. For example,
        // dx=150, dy=40 and velocityX=300 is a right swipe.
        if (Math.abs(diffHorizontalPoints) > Math.abs(diffTwoPoints)) {
          if (Math.abs(diffHorizontalPoints) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
            if (diffHorizontalPoints > 0) {
              onSwipeRight();
            } else {
              onSwipeLeft();
            }
            wasSwiped = true;
          }
        } else if (Math.abs(diffTwoPoints) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
          if (diffTwoPoints > 0) {
            onSwipeDown();
          } else {
            onSwipeUp();
          }
          wasSwiped = true;
        }
      } catch (Exception e) {
        // Any failure, including a callback that was not overridden, is logged and reported as not
        // swiped.
        Log.e(ErrorLogger.getStepInfo(), "Exception", e);
      }

      return wasSwiped;
    }

  }

}

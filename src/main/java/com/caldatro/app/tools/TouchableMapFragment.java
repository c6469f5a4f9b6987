/*
 * Extends the map fragment by laying a transparent, full-size TouchInterceptLayout over the map
 * view it creates. As each touch is dispatched, the overlay calls the listener set through
 * setTouchListener on press and on release. It then hands the event to the normal dispatch. Any
 * other action it sees is logged.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

@SuppressWarnings({"unused", "WeakerAccess"})
public class TouchableMapFragment extends SupportMapFragment {

  // -----------------------------------------------------------------
  //
  // Members
  //
  // -----------------------------------------------------------------

  private OnMapTouchListener touchListener;

  // -----------------------------------------------------------------
  //
  // Creation
  //
  // -----------------------------------------------------------------

  public TouchableMapFragment() {
  }

  // -----------------------------------------------------------------
  //
  // Inner classes
  //
  // -----------------------------------------------------------------

  public class TouchInterceptLayout extends FrameLayout {
    public TouchInterceptLayout(Context context) {
      super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
      // With no listener set, touches go straight to the normal dispatch and nothing is logged.
      if (touchListener != null) {
        switch (motionEvent.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // inform when map touch has started
            touchListener.onTouched();
            break;
          case MotionEvent.ACTION_UP:
            // inform when map touch has finished
            touchListener.onTouched();
            break;
          // Any action other than press or release, such as a move, is logged as an error tagged
          // with the caller's step info.
          default:
            Log.e(ErrorLogger.getStepInfo(), "Invalid action: " + motionEvent.getAction());
            break;
        }
      }

      // The result of the normal dispatch is returned unchanged, so the listener call is the only
      // thing the overlay adds.
      return super.dispatchTouchEvent(motionEvent);
    }
  }

  // -----------------------------------------------------------------
  //
  // Inherited
  //
  // -----------------------------------------------------------------

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState
  ) {
    // Cast to ViewGroup below, so the map fragment's view must be a ViewGroup.
    View layout = super.onCreateView(inflater, parent, savedInstanceState);

    // Added last with MATCH_PARENT on both sides, the overlay sits on top of the map and covers
    // it; its transparent background keeps the map visible.
    TouchInterceptLayout frameLayout = new TouchInterceptLayout(getActivity());
    frameLayout.setBackgroundColor(AppHelpers.getColor(getActivity(), android.R.color.transparent));
    ((ViewGroup) layout).addView(frameLayout,
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    );

    return layout;
  }

  // -----------------------------------------------------------------
  //
  // Public Functions
  //
  // -----------------------------------------------------------------

  public void setTouchListener(OnMapTouchListener listener) {
    // Passing null stops the callbacks, because dispatchTouchEvent checks for null.
    this.touchListener = listener;
  }

  // -----------------------------------------------------------------
  //
  // Interfaces
  //
  // -----------------------------------------------------------------

  // Interface definition for a callback when Map was touched such as ACTION_DOWN or ACTION_UP
  // to be invoked/triggered.
  public interface OnMapTouchListener {
    void onTouched();
  }

}

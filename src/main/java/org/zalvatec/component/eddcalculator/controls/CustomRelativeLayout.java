/*
 * A RelativeLayout that watches touches passing down to its children for single taps and reports
 * them to a listener. Each intercepted event is fed to a GestureDetector. The layout then defers
 * to RelativeLayout's own decision, so children still receive their touches. Confirmed single taps
 * call onSingleTap, at most once per 1600 ms window.
 */
package org.zalvatec.component.eddcalculator.controls;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {

    private long mLastClickTime = 0;
    private Context mContext;
    private GestureDetector gestureDetector;
    private iOnMoveSidesListener listener;

    public CustomRelativeLayout(Context context) {
        super(context);
        mContext = context;
        gestureDetector = new GestureDetector(mContext, new MyGestureDetector());
    }

    public CustomRelativeLayout(Context context, AttributeSet att) {
        super(context, att);
        mContext = context;
        gestureDetector = new GestureDetector(mContext, new MyGestureDetector());
    }

    public void setOnMoveSidesListener(iOnMoveSidesListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The detector only observes the event here. The return value comes from the superclass,
        // so this layout does not take over the gesture.
        gestureDetector.onTouchEvent(event);
        return super.onInterceptTouchEvent(event);
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Fires only once the detector rules out a double tap. The listener may be null, in which
         * case the tap is simply dropped.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // taps within 1600 ms of the last handled tap are ignored
            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1600) {
                mLastClickTime = SystemClock.elapsedRealtime();
                if (listener != null) {
                    listener.onSingleTap();
                }
            }
            return super.onSingleTapConfirmed(e);            
        }

        /**
         * Returning true makes the detector keep tracking the gesture, which it needs in order to
         * later report taps.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }
    }
}

/*
 * A RelativeLayout that watches touch events on their way to its children and reports single taps
 * to an iOnMoveSidesListener. Taps that come within 1600 ms of the last reported one are dropped.
 * onInterceptTouchEvent feeds every event to a GestureDetector but returns the superclass result,
 * so the children still receive events as usual.
 */
package org.zalvatec.component.indicateddeliveries.controls;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {

	private GestureDetector gestureDetector;
	
	private long mLastClickTime = 0;

	private Context mContext;
	
	private iOnMoveSidesListener listener;
	
	public CustomRelativeLayout (Context context) {
		super(context);
		mContext = context;
		gestureDetector = new GestureDetector(mContext, new MyGestureDetector());
	}

	public CustomRelativeLayout (Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		gestureDetector = new GestureDetector(mContext, new MyGestureDetector());
	}
	
	public void setOnMoveSidesListener(iOnMoveSidesListener listener){
		this.listener = listener;
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_DISTANCE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) { 
			// ignore taps that follow the previous one too quickly
			if (SystemClock.elapsedRealtime() - mLastClickTime < 1600){
				return super.onSingleTapConfirmed(event);
			}
			// The timestamp moves only on reported taps: taps at 0 ms and 1000 ms give one
			// callback, and a third at 1700 ms gives another because 1700 - 0 is at least 1600.
			// With no listener set, an accepted tap still resets the timer.
			mLastClickTime = SystemClock.elapsedRealtime();
			if (listener != null)
				listener.onSingleTap();
			return super.onSingleTapConfirmed(event);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The detector only observes here; its return value is ignored, so the decision to
		// intercept stays with RelativeLayout's default.
		gestureDetector.onTouchEvent(ev);
		
		return super.onInterceptTouchEvent(ev);
	}
}

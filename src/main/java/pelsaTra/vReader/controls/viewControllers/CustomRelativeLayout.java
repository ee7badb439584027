/*
 * Feeds every touch event, both those headed for children and those reaching the layout itself,
 * into one GestureDetector. Its listener turns confirmed taps, scrolls and mostly horizontal
 * flings into calls on the iOnMoveSidesListener. A null listener makes each callback do nothing.
 */
package pelsaTra.vReader.controls.viewControllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import pelsaTra.vReader.controls.iOnMoveSidesListener;

/**
 * Layout that reports taps, horizontal swipes and scrolls on itself or its children to an
 * iOnMoveSidesListener.
 */
public class CustomRelativeLayout extends RelativeLayout {

	private GestureDetector gestureDetector;
	private iOnMoveSidesListener listener;

	public CustomRelativeLayout(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, new MyGestureDetector());
	}

	public CustomRelativeLayout(Context context, AttributeSet att) {
		super(context, att);
		gestureDetector = new GestureDetector(context, new MyGestureDetector());
	}

	public void setOnMoveSidesListener(iOnMoveSidesListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The detector sees every event on its way to the children, which still get their touches.
		gestureDetector.onTouchEvent(event);
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The down event was already passed to the detector in onInterceptTouchEvent.
		if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
			gestureDetector.onTouchEvent(event);
		// Claiming the event keeps the rest of the gesture coming to this layout when no child
		// takes it.
		return true;
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_DISTANCE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (listener != null)
				listener.onSingleTap();
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (listener != null)
				listener.onScroll();
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The detector can report a fling without a start event; such flings are ignored.
			if (listener == null || e1 == null)
				return false;
			float dx = e2.getX() - e1.getX();
			// A fling counts as a swipe only when it is more horizontal than vertical and passes
			// both thresholds; for example dx -150, dy 40 and velocity 500 gives onLeftMovement.
			if (Math.abs(dx) > Math.abs(e2.getY() - e1.getY()) && Math.abs(dx) > SWIPE_DISTANCE_THRESHOLD
					&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
				if (dx > 0)
					listener.onRightMovement();
				else
					listener.onLeftMovement();
				return true;
			}
			return false;
		}
	}
}

package com.zalnolin.jreader.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one item of its adapter at a time, a page of a document. A swipe along the scroll axis
 * (horizontal by default, vertical after setHorizontalScrollType(false)) moves to the next or the
 * previous page; onMoveToChild hears of every page shown.
 */
public class ReaderView extends FrameLayout {
	private Adapter adapter;
	private int current;
	private boolean horizontalScroll = true;
	private final int touchSlop;
	private final int swipeDistance;
	private float downX;
	private float downY;

	public ReaderView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		swipeDistance = (int) (50 * context.getResources().getDisplayMetrics().density);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		current = 0;
		showPage();
	}

	public void setHorizontalScrollType(boolean horizontal) {
		horizontalScroll = horizontal;
	}

	public int getDisplayedViewIndex() {
		return current;
	}

	/**
	 * Shows the page at index, kept within the adapter's range, and reports it.
	 */
	public void setDisplayedViewIndex(int index) {
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		current = Math.max(0, Math.min(index, adapter.getCount() - 1));
		onMoveToChild(showPage(), current);
	}

	/** Lays the current page out again for the new screen size. */
	public void onConfigurationChanged() {
		showPage();
	}

	/** Called with the page view and its index each time a page is shown. */
	public void onMoveToChild(View child, int index) {
	}

	private View showPage() {
		View old = getChildCount() > 0 ? getChildAt(0) : null;
		removeAllViews();
		if (adapter == null || adapter.getCount() == 0) {
			return null;
		}
		View page = adapter.getView(current, old, this);
		addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return page;
	}

	private float distance(MotionEvent event) {
		return horizontalScroll ? event.getX() - downX : event.getY() - downY;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		}
		return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(distance(event)) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (adapter == null) {
				return true;
			}
			float moved = distance(event);
			if (moved <= -swipeDistance && current < adapter.getCount() - 1) {
				setDisplayedViewIndex(current + 1);
			} else if (moved >= swipeDistance && current > 0) {
				setDisplayedViewIndex(current - 1);
			}
			return true;
		default:
			return true;
		}
	}
}

package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zalnolin.fmslib.R;

/**
 * A search field with a search icon on the left and a clear button on the right. A tap on the
 * icon goes to the left listener; a tap on the clear button, shown while there is text, empties
 * the field and then tells the right listener.
 */
public class FMSClearableEditText extends FMSEditText {

	public interface ListenerRightButtonClick {
		void didClearText();
	}

	private OnClickListener listenerLeft;
	private ListenerRightButtonClick listenerRight;
	private Drawable leftDrawable;
	private Drawable rightDrawable;

	public FMSClearableEditText(Context context) {
		super(context);
		init();
	}

	public FMSClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		leftDrawable = ContextCompat.getDrawable(getContext(), R.drawable.fms_search_icon);
		rightDrawable = ContextCompat.getDrawable(getContext(), R.drawable.fms_clear_button);
		updateDrawables();
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				updateDrawables();
			}
		});
	}

	private void updateDrawables() {
		setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, length() > 0 ? rightDrawable : null, null);
	}

	public void setListenerLeft(OnClickListener listener) {
		listenerLeft = listener;
	}

	public void setListenerRight(ListenerRightButtonClick listener) {
		listenerRight = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Drawable[] drawables = getCompoundDrawables();
			if (drawables[2] != null && event.getX() >= getWidth() - getPaddingRight() - drawables[2].getBounds().width()) {
				setText("");
				if (listenerRight != null) {
					listenerRight.didClearText();
				}
				return true;
			}
			if (drawables[0] != null && event.getX() <= getPaddingLeft() + drawables[0].getBounds().width()) {
				if (listenerLeft != null) {
					listenerLeft.onClick(this);
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}

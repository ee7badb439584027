/*
 * Stand-in for the BadgeView of the android-viewbadger library, which no package registry reached
 * here serves. Written from its one caller (BakerComponentsGridAdapter): new BadgeView(context,
 * target), setText, show. It puts the target in a FrameLayout, in the target's place in its parent,
 * and draws the text as a small badge on the target's top right corner.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(12);
		setPadding(8, 2, 8, 2);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(20);
		setBackground(background);
		setVisibility(View.GONE);

		ViewGroup parent = (ViewGroup) target.getParent();
		FrameLayout container = new FrameLayout(context);
		if (parent != null) {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			parent.addView(container, index, params);
		}
		container.addView(target, new FrameLayout.LayoutParams(target.getLayoutParams().width,
				target.getLayoutParams().height));
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}
}

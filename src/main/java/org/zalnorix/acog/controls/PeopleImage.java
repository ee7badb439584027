/*
 * A view that shows the people drawable as its background. It sizes itself from the screen, not
 * from its parent: it is as wide as the screen's width in portrait or the screen's height in
 * landscape. Its height keeps the drawable's aspect ratio.
 */
package org.zalnorix.acog.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import zalnorix.acog.activity.R;

public class PeopleImage extends View {
	private Context context;

	/**
	 * Loaded once in every constructor. onMeasure needs it for the intrinsic width and height, so
	 * each constructor must set it.
	 */
	private final Drawable logo;
	
	public PeopleImage(Context context) {
		super(context);
		this.context = context;
		logo =  ContextCompat.getDrawable(context, R.drawable.people);
		setBackground(logo);

	}

	public PeopleImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		logo =  ContextCompat.getDrawable(context, R.drawable.people);
		setBackground(logo);
	}

	public PeopleImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		logo =  ContextCompat.getDrawable(context, R.drawable.people);
		setBackground(logo);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// size to the screen, keeping the image's aspect ratio
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Metrics come from the default display. The incoming measure specs are never consulted,
        // so layout constraints from the parent have no effect on the size.
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height= metrics.heightPixels;

        int orientation = context.getResources().getConfiguration().orientation;

        // In landscape the screen height becomes the width. For example, a 400x200 drawable on a
        // screen 1080 px high measures 1080x540. Multiplying before dividing keeps integer
        // precision: 1080*200/400 = 540.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setMeasuredDimension(height, height * logo.getIntrinsicHeight() / logo.getIntrinsicWidth());
		}else{
			setMeasuredDimension(width, width * logo.getIntrinsicHeight() / logo.getIntrinsicWidth());
		}
	}

}

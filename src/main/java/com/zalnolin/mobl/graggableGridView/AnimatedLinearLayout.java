/*
 * A LinearLayout that, on its first attach to a window, stays invisible for a set delay and then
 * plays the grid scale animation as it becomes visible.
 */
package com.zalnolin.mobl.graggableGridView;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.zalnolin.mobl.R;

public class AnimatedLinearLayout extends LinearLayout {

	int counter = 0;
	/**
	 * Delay in milliseconds; the adapter passes itemIndex times 50.
	 */
	long time = 10;
	Context context;
	
	public AnimatedLinearLayout(Context context, long time) {
		super(context);
		this.context = context;
		this.time = time;
	}
	
	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    
	    // counter makes this run only once, so attaching the view again does not replay the
	    // animation.
	    if (counter == 0) {
	    	counter++;
	    	setVisibility(View.INVISIBLE);
	    	
	    	postDelayed( new Runnable() {
	    	    public void run() {
	    	    	Animation bounce = AnimationUtils.loadAnimation(context,R.anim.lancher_gridwave_scale);
	    			startAnimation(bounce);
	    			setVisibility(View.VISIBLE);
	    	    }
	    	}, time);	    	    	
	    } 
	}
}

/*
 * Shows an HTML page in an FMSWebView inside a dialog, which closes when its confirmation button
 * is tapped. Callers set the url, fullscreen flag and optional source view before show;
 * onCreateView and onResume read them. Links tapped inside the page are not loaded in the dialog
 * but passed to the app's internal web widget. On each resume the window is sized, then either
 * centered or placed beside the source view.
 */
package org.zalvatec.component.eddcalculator.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSWebView;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.eddcalculator.R;

public class AboutDialogFragment extends DialogFragment implements View.OnClickListener, FMSWebViewClientDelegate {
	
	/**
	 * Anchor for positioning; when null the pointer triangle is hidden and the dialog is centered.
	 */
	private View source;
	private boolean fullscreen = false;
	/**
	 * Computed in setDialogSize and read by setDialogPosition, which is why onResume sizes before
	 * positioning.
	 */
	int width, height;

	private View mInflateView;
	private FMSButton mConfirmationButton;
	private FMSWebView mWebViewAbout;
	private String url;
	
	
	public AboutDialogFragment() {
		super();
	}
	
	public void setUrl(String url) {
		this.url  = url;
	}
	
	public void setSourceView(View sourceView){
		this.source = sourceView;
	}
	
	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A fully transparent colour lets only the inflated layout's own background show.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// The inflated view is kept across onCreateView calls. A reused view is detached from its
		// old parent first, because a view that still has a parent cannot be attached again.
		if (mInflateView == null) {
			mInflateView = inflater.inflate(R.layout.eddcalc_about_layout, container, false);
		} else if (mInflateView != null) {
			if (mInflateView.getParent() != null) {
				((ViewGroup)mInflateView.getParent()).removeView(mInflateView);
			}
		}
		// Falls back to the general about page when setUrl was never called.
		if (url == null)
			url = "file:///android_asset/components/EDD Calculator/about.html";
			
		mWebViewAbout = (FMSWebView) mInflateView.findViewById(R.id.webview_about);
		mWebViewAbout.loadUrl(url);
		// Passing this as delegate routes navigation to shouldOverrideUrlLoading below.
		mWebViewAbout.setWebViewClient(new FMSDelegatingWebViewClient(this));
		
		mConfirmationButton = (FMSButton) mInflateView.findViewById(R.id.button_calcs);
		mConfirmationButton.setOnClickListener(this);
		
		// Without an anchor the content layout gets fill-parent size with weight 1, so it takes
		// all the space the dialog has.
		if (source == null) {
			mInflateView.findViewById(R.id.triangle).setVisibility(View.GONE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
																LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT,1);
	        mInflateView.findViewById(R.id.edd_cald_layout).setLayoutParams(layoutParams);
		}
		return mInflateView;
	}


	@Override
	public boolean shouldOverrideUrlLoading(final FMSDelegatingWebViewClient delegatingWebViewClient,
											final WebView view, final String url) {
		AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startWebInternalWidget(getActivity(), url);
		// Returning true keeps the WebView from loading the URL itself after it is handed to the
		// internal widget.
		return true;
	}
	
	@Override
	public void onClick(final View v) {
		dismiss();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
	    
	    setDialogSize();
	    setDialogPosition();
	}
	/**
	 * At density 2 on a 1080x1920 px screen the base size is 980x1820 px, i.e. 490x910 dp; both
	 * exceed 400, so a non-fullscreen dialog becomes 800x640 px. A 720 px wide screen gives 620
	 * px, or 310 dp, which takes the 350x320 dp branch (700x640 px). Fullscreen keeps 980x1820.
	 */
	private void setDialogSize() {
		Window window = getDialog().getWindow();
	    width =  getResources().getDisplayMetrics().widthPixels - 100;
	    height = getResources().getDisplayMetrics().heightPixels - 100;
	    if (!fullscreen) {
	    	if (pxToDp(width) > 400 && pxToDp(height) > 400) {
	    			width = dpToPx(400);
	    	    	height =  dpToPx(320); 
	    		
	    	} else {
	    		width = dpToPx(350);
		    	height =  dpToPx(320);
	    	}
	    }
	    
	    window.setLayout(width, height);

	    WindowManager.LayoutParams params = window.getAttributes();
	    // Dims the content behind the dialog to 60 %.
	    params.dimAmount = 0.6f;
	    window.setAttributes(params);
	    window.setBackgroundDrawableResource(android.R.color.transparent);
	    
	    
	}
	private void setDialogPosition(){
		Window window = getDialog().getWindow();
		
		if (source == null) {
			 window.setGravity(Gravity.CENTER);
			 return;
		}

		int[] loc = new int[2];
		source.getLocationOnScreen(loc);
	    int viewX = loc[0];
	    int viewY = loc[1];
	    
	    window.setGravity(Gravity.TOP | Gravity.LEFT);
	    WindowManager.LayoutParams params = window.getAttributes();
	    
	    // The dialog's right edge ends 35 dp past the source's left edge, and its middle sits 10
	    // dp above the source's top. For example, a source at (900, 600) at density 2 with an
	    // 800x640 dialog gives x = 900 - 800 + 70 = 170 and y = 600 - 320 - 20 = 260.
	    params.x = viewX - width + dpToPx(35);
	    params.y = viewY - height / 2 - dpToPx(10);
	    
	    window.setAttributes(params);
	}
	/**
	 * The cast truncates any fractional pixels.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
	}
	/**
	 * Density is a float, so this is float division rounded up. For example, 980 px at density 2
	 * gives 490 dp.
	 */
	private int pxToDp(int px) {
		return (int)Math.ceil(px/getResources().getDisplayMetrics().density);
	}
}

/*
 * Shows one web-list entry in an embedded WebView subclass, with back, forward and refresh buttons
 * and a loading dialog. newInstance puts index, title and url in the arguments Bundle,
 * onCreateView builds the views and configures the WebView, and onActivityCreated finds the
 * entry's JSON through Web_list_Manager and loads either inline HTML (type 0) or a URL (type 1).
 * redrow enables the arrows from the WebView history after each navigation and each finished load.
 * Horizontal flicks on the WebView go to the hosting activity through OnMoveSidesListener, and
 * full-screen custom views from the chrome client take the WebView's place inside frameLayoutWeb.
 */
package org.zalvatec.component.weblist.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSWebView;

import org.json.JSONObject;
import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.weblist.R;
import org.zalvatec.component.weblist.bll.Web_list_Manager;
import org.zalvatec.component.weblist.controll.RowItem;

public class DetailViewFragment extends Fragment {
	/**
	 * Set together with mCustomView in onShowCustomView; it is told onCustomViewHidden whenever
	 * the custom view is removed.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FrameLayout frameLayoutWeb;
	/**
	 * Non-null exactly while a full-screen custom view is in frameLayoutWeb; isCustomViewShow uses
	 * it as the flag.
	 */
	private View mCustomView;
	/**
	 * The hosting activity, cast in onCreateView, so that activity must implement
	 * OnMoveSidesListener or the cast throws.
	 */
	private OnMoveSidesListener listener;
	private String url;
	private Context mContext;
	private FMSTextView textViewTitle;
	private Web_list_Web_VIew webview_;
	private ProgressDialog progressDialog;
	/**
	 * Inline HTML of a type-0 entry; empty for URL entries, which makes refresh and back fall back
	 * to plain WebView behaviour.
	 */
	private String html_text = "";
	View.OnClickListener onClickListenerButtonACM;
	FMSButton btn;
	private View backArrow;
	private View nextArrow;

	/**
	 * The button listener is assigned to a field, while index, title and url go into the arguments
	 * Bundle.
	 */
	public static DetailViewFragment newInstance(Context context, int index, String title, String url, View.OnClickListener onClickListenerButtonACM) {
		DetailViewFragment f = new DetailViewFragment();
		f.onClickListenerButtonACM = onClickListenerButtonACM;
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putString("title", title);
		args.putString("url", url);
		f.setArguments(args);
		return f;
	}

	public int getShownIndex() {
		// Returns 0 when no index argument was set.
		return getArguments().getInt("index", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		View ret = inflater.inflate(R.layout.web_list_detail_view_content, container, false);
		btn = (FMSButton) ret.findViewById(R.id.button_social);
		btn.setText(Web_list_Manager.getInstance(getActivity()).getSplitViewButtonTitle());
		btn.setOnClickListener(onClickListenerButtonACM);
		// Outside portrait the button is made INVISIBLE, so it still takes up its layout space.
		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
			btn.setVisibility(View.INVISIBLE);
		}
		frameLayoutWeb = (FrameLayout) ret.findViewById(R.id.Frame_layout_web);
		listener = (OnMoveSidesListener) getActivity();
		webview_ = new Web_list_Web_VIew(mContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 lets the WebView fill the remaining space of the LinearLayout it is added to.
		params.weight = 1;
		webview_.setLayoutParams(params);
		((LinearLayout)ret.findViewById(R.id.Lin_layout_web)).addView(webview_);
		initWebView();
		textViewTitle = ((FMSTextView)ret.findViewById(R.id.TextViewTitle));
		textViewTitle.setGravity(Gravity.CENTER);
		
		ret.findViewById(R.id.ImageButtonWeb_refresh).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// With no back history and inline HTML present, the stored HTML is loaded
						// again; otherwise the current page is reloaded.
						if(!webview_.canGoBack() && !html_text.equals("")){
							webview_.loadDataWithBaseURL(null, html_text, "text/html", "utf-8", null);
						}else{
							webview_.reload();
						}
						redrow();
					}
				});
		
		backArrow = ret.findViewById(R.id.ImageButtonWeb_back); 
		backArrow.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						webview_.goBack();
						// After stepping back, if the start of history is reached and the entry is
						// inline HTML, the HTML is loaded again.
						if(!webview_.canGoBack() && !html_text.equals("")){
							webview_.loadDataWithBaseURL(null, html_text, "text/html", "utf-8", null);
						}
						redrow();
					}
				});

		nextArrow = ret.findViewById(R.id.ImageButtonWeb_next); 
		nextArrow.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						webview_.goForward();
						redrow();
					}
				});
		// Sets the initial arrow states; a freshly created WebView has no history, so both arrows
		// start disabled.
		redrow();
		return ret;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// Uses display width against height rather than the orientation flag; landscape hides the
		// button with GONE, unlike the INVISIBLE used in onCreateView.
		if(display.getWidth()>display.getHeight()){
			btn.setVisibility(View.GONE);
		}else{
			btn.setVisibility(View.VISIBLE);
		}
	}

	
	public void redrow(){
		// webview_ is null after onDestroyView, so the arrows are left as they are.
		if(webview_!=null){
			if(webview_.canGoBack()){
				backArrow.setEnabled(true);
			}else{
				backArrow.setEnabled(false);
			}

			if(webview_.canGoForward()){
				nextArrow.setEnabled(true);
			}else{
				nextArrow.setEnabled(false);
			}
		}
	}

	

	public boolean isCustomViewShow(){
		if(mCustomView!=null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Same steps as onHideCustomView: remove the view, notify the callback, clear the flag, then
	 * show the WebView's parent again.
	 */
	public void hideCustomViewShow() {
		if (mCustomView != null) {
			frameLayoutWeb.removeView(mCustomView);
			mCustomViewCallback.onCustomViewHidden();
			mCustomView = null;
			((ViewGroup) (webview_.getParent())).setVisibility(View.VISIBLE);
		}
	}
	
	private void initWebView(){
		webview_.getSettings().setJavaScriptEnabled(true);
		webview_.getSettings().setDomStorageEnabled(true);
		webview_.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview_.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onReceivedTouchIconUrl(WebView view, String url,
					boolean precomposed) {
				super.onReceivedTouchIconUrl(view, url, precomposed);
			}

			@Override
			public void onShowCustomView(View view,
					CustomViewCallback callback) {
				// Only one custom view at a time; a second request is refused at once through its
				// own callback.
				if (mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				} else {
					mCustomView = view;
					mCustomViewCallback = callback;
					((ViewGroup) (webview_.getParent())).setVisibility(View.GONE);
					frameLayoutWeb.addView(view, new FrameLayout.LayoutParams(frameLayoutWeb.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}

			@Override
			public void onHideCustomView() {
				if (mCustomView != null) {
					frameLayoutWeb.removeView(mCustomView);
					mCustomViewCallback.onCustomViewHidden();
					mCustomView = null;
					((ViewGroup) (webview_.getParent())).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the dialog is dismissed only when the page has a URL, and the arrows are
				// refreshed after the load.
				if(newProgress==100){
					if(view.getUrl()!=null){
						hideLoadingProgress();
					}
					redrow();
					return;
				}
				// Below 100 a dialog is shown if none is up, so one load shows one dialog.
				if(progressDialog==null || !progressDialog.isShowing()){
					showLoadingProgress();
				}
			}
		});
		webview_.getSettings().setLoadWithOverviewMode(true);
		webview_.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webview_.setScrollbarFadingEnabled(true);
		// Installing a WebViewClient keeps link navigation inside this WebView.
		webview_.setWebViewClient(new MyWebViewClient());
		webview_.getSettings().setSupportZoom(true);
		webview_.getSettings().setBuiltInZoomControls(true);
		webview_.getSettings().setDisplayZoomControls(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(webview_!=null){
			webview_.onPause();
		}
	}
	
	@Override
	public void onResume() {
		if(webview_!=null){
			// Resuming also reloads the current page each time the fragment returns to the
			// foreground.
			webview_.onResume();
			webview_.reload();
		}
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		// The dialog is closed first; the WebView is then destroyed and nulled so redrow and the
		// lifecycle methods skip it.
		hideLoadingProgress();
		if(webview_!=null){
			webview_.removeAllViews();
			webview_.destroy();
			webview_ = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void showLoadingProgress() {
		try {
			// Any dialog still showing is dismissed before a new one replaces the field; any
			// exception is only printed.
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setMessage(getString(R.string.dialog_msg_load));
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideLoadingProgress() {
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs only when a title argument exists.
		if(getArguments() != null && getArguments().containsKey("title")){
			String title = getArguments().getString("title");
			int index = getArguments().getInt("index");
			textViewTitle.setText(title);
			// Cleared so the buttons do not load the previous entry's HTML again.
			html_text = "";
			if(webview_!=null){
				if(isCustomViewShow()){
					hideCustomViewShow();
				}
				// History is cleared and the settings and clients are applied again before the new
				// entry loads.
				webview_.clearHistory();
				webview_.invalidate();
				initWebView();

				JSONObject jsonObject = null;
				// A child entry is found by title inside its parent's JSON, with the parent looked
				// up by index; otherwise it is looked up by title at top level.
				RowItem parentRowItem = Web_list_Manager.getInstance(mContext).getParentForItem(index);
				if(parentRowItem!=null){
					jsonObject = Web_list_Manager.getInstance(mContext).getJsonObjetByTitle(Web_list_Manager.getInstance(mContext).getJsonObjetByTitle(parentRowItem.getTitle()), title);
				}else{
					jsonObject = Web_list_Manager.getInstance(mContext).getJsonObjetByTitle(title);
				}
				if(jsonObject!=null){
					try {

						// Type 0 loads the html string with a null base URL; type 1 loads the url
						// argument; any other type loads nothing.
						if(jsonObject.getInt("type") == 0){
							html_text = jsonObject.getString("html");
							webview_.loadDataWithBaseURL(null, html_text, "text/html", "utf-8", null);
							Log.v(FMSApplication.APP_LOG_TAG, "plain text: yes");
						}else if(jsonObject.getInt("type") == 1){
							url = getArguments().getString("url");
							Log.v(FMSApplication.APP_LOG_TAG, "url: "+url);
							if(Web_list_Manager.getInstance(mContext).isOnline()){
								// PDF URLs go to WebMasterListActivity.showDatails with the
								// title's hash as id, so the host must be that activity.
								if(url.endsWith(".pdf")){
									((WebMasterListActivity)getActivity()).showDatails(true, title.hashCode(), title, url.toString());
								}else{
									webview_.loadUrl(url);
								}
							}else{
								// When offline, an error dialog is shown and nothing is loaded.
								AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startErrorDialog(mContext, getString(R.string.dialog_title_error), getString(R.string.error_connection));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	public interface OnMoveSidesListener {
		void onLeftMovement();
		void onRightMovement();
	}
	
	public class Web_list_Web_VIew extends FMSWebView {
		private float lastTouchX;
		private float lastTouchY;
		private boolean hasMoved = false;
		float downXValue;
		long downTime;

		public Web_list_Web_VIew(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The WebView handles the event first, and gestures are tracked only while it is
			// clickable; true is returned if it consumed the event or is clickable.
			boolean result = super.onTouchEvent(event);
			if (this.isClickable()) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastTouchX = event.getX();
					lastTouchY = event.getY();
					downXValue = event.getX();
					downTime = event.getEventTime();
					hasMoved = false;
					break;
				case MotionEvent.ACTION_MOVE:
					hasMoved = moved(event);
					break;
				case MotionEvent.ACTION_UP:
					float currentX = event.getX();
					long currentTime = event.getEventTime();
					float xdiff = Math.abs(downXValue - currentX);
					long timediff = currentTime - downTime;
					// A flick is under 220 ms and over 100 px. Down at x=50, up at x=200 after 150
					// ms gives xdiff 150, so this branch runs, calling onLeftMovement only when
					// scrollX is 0.
					if (downXValue < currentX && timediff < 220 && xdiff > 100) { //left
						Log.i(FMSApplication.APP_LOG_TAG, "Touch Event: left");
						if(getScrollX() == 0){
							listener.onLeftMovement();
							setVerticalScrollBarEnabled(false);
							setHorizontalScrollBarEnabled(false);
						}
					} else if (downXValue > currentX && timediff < 220 && xdiff > 100) { //right
						Log.i(FMSApplication.APP_LOG_TAG, "Touch Event: right");
						setVerticalScrollBarEnabled(true);
						setHorizontalScrollBarEnabled(true);
						listener.onRightMovement();
					} else if (!moved(event)) {
						setVerticalScrollBarEnabled(true);
						setHorizontalScrollBarEnabled(true);
						listener.onRightMovement();
					}else{
						listener.onRightMovement();
					}
					break;
				}
			}
			return (result || this.isClickable());
		}

		private boolean moved(MotionEvent event) {
			// True once hasMoved is set or the point is more than 10 px from the down point on
			// either axis: down (100,100) and now (105,112) gives a Y gap of 12, so true.
			return hasMoved || Math.abs(event.getX() - lastTouchX) > 10
					|| Math.abs(event.getY() - lastTouchY) > 10;
		}

	}
	
	public class MyWebViewClient extends WebViewClient {


	}

}

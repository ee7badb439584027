/*
 * Shows the URL from the "urlToShow" extra in a web view, with back, forward, refresh and close
 * controls, a loading spinner, and sometimes a share button. onCreate reads the extras, builds the
 * action bars, configures and loads the web view, then wires the buttons. The chrome client swaps
 * the spinner and the refresh icon as load progress changes, updates the arrows, and shows
 * full-screen video in a separate frame layout. The back button first leaves that video view. The
 * web client keeps http and https inside the view, sends mailto links to an email chooser, and
 * hands other schemes to outside apps.
 */
package org.zalvatec.absmodel.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSWebView;

import org.zalvatec.abstractionmodule.R;

public class WebComponentActivity extends FMSActivity {

    private FMSWebView customWebView;
    private String     loadUrl;
    private String     title;
    private View       backArrow;
    private View       nextArrow;
    private View       shareButton;
    private ProgressBar progressBar;
    private ImageView   refresh;

    /**
     * Set true in onDestroy and back to false in onStart; while true, the spinner methods do
     * nothing.
     */
    private boolean isStopped;


    // 播放视频
    private View mCustomView;
    private FrameLayout frameLayoutWeb;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_component_layout);

        ApplicationPDB.configActivity(this);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        Intent currentIntent = getIntent();
        
        loadUrl = currentIntent.getExtras().getString("urlToShow");
        title = currentIntent.getExtras().getString("title");

        // The action bar views are added before the button lookups below search the window for
        // their ids.
        initCustomActionBar();

        customWebView = (FMSWebView) findViewById(R.id.WebView_Component);
        progressBar = (ProgressBar) findViewById(R.id.progressBarLoading);
        refresh = (ImageView) findViewById(R.id.ImageButtonWeb_refresh);
        // initWebView calls showLoadingProgress, which uses progressBar and refresh, so both are
        // looked up first.
        initWebView(loadUrl);

        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reload and navigation change the history, so redraw re-checks which arrows stay
                // enabled.
                customWebView.reload();
                redraw();
            }
        });

        View close = findViewById(R.id.ImageButtonWeb_close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        backArrow = findViewById(R.id.ImageButtonWeb_back);
        backArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customWebView.goBack();
                redraw();
            }
        });

        nextArrow = findViewById(R.id.ImageButtonWeb_next);
        nextArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customWebView.goForward();
                redraw();
            }
        });

        frameLayoutWeb = (FrameLayout) findViewById(R.id.Frame_layout_web);

        redraw();
    }

    @Override
    protected void onStart() {
        isStopped = false;
        super.onStart();
    }

    /**
     * Each arrow is enabled only when the history allows a move that way; nothing happens once the
     * view has been released.
     */
    public void redraw() {

    	if(customWebView!=null){
	        backArrow.setEnabled(customWebView.canGoBack());
	        nextArrow.setEnabled(customWebView.canGoForward());
    	}
        
    }

    public void showLoadingProgress() {
        if (isStopped) return;

        // Only acts when the bar is hidden, so the many progress callbacks during one load do not
        // restart it.
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.GONE);
        }
    }

    public void hideLoadingProgress() {
        if (isStopped) return;

        progressBar.setVisibility(View.GONE);
        // The refresh icon returns one second later, and only if the bar is still hidden. For
        // example, if the bar is hidden at 0 s and shown again at 0.5 s, the check at 1 s keeps
        // refresh hidden.
        progressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressBar.getVisibility() == View.GONE) {
                    refresh.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
    }

    public void initCustomActionBar() {
        // When true, one bar at the top holds the controls and the bottom container is hidden,
        // with no title and no share button. When false, a title bar goes on top, the controls go
        // on the bottom, and sharing is turned on.
        if (getResources().getBoolean(R.bool.webComponentActivity_TopActionBar)) {
            RelativeLayout topActionBarContainer = (RelativeLayout) findViewById(R.id.topActionBarContainer);
            View actionBarView = LayoutInflater.from(this).inflate(R.layout.web_component_actionbar,
                                                                   topActionBarContainer, false);
            actionBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.lancher_title_gradient_bg));
            topActionBarContainer.addView(actionBarView);
            findViewById(R.id.bottomActionBarContainer).setVisibility(View.GONE);
        }
        else {
            RelativeLayout topActionBarContainer = (RelativeLayout) findViewById(R.id.topActionBarContainer);
            View actionBarView = LayoutInflater.from(this).inflate(R.layout.lancher_titlebar,
                                                                   topActionBarContainer, false);
            actionBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.lancher_title_gradient_bg));

            // Without a non-empty title, the layout's own title text is kept.
            if (title != null && !title.isEmpty()) {
                TextView titleTextView = (TextView) actionBarView.findViewById(R.id.TextView01_TitleBar);
                titleTextView.setText(title);
            }

            topActionBarContainer.addView(actionBarView);

            RelativeLayout bottomActionBarContainer = (RelativeLayout) findViewById(R.id.bottomActionBarContainer);
            View bottomActionBarView = LayoutInflater.from(this).inflate(R.layout.web_component_actionbar,
                                                                   bottomActionBarContainer, false);
            bottomActionBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.lancher_tab_gradient_bg));
            bottomActionBarContainer.addView(bottomActionBarView);

            initShareButton();
        }
    }

    public void initShareButton() {
        shareButton = findViewById(R.id.ImageButtonWeb_share);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // Shares the URL the activity was opened with, not the page currently shown.
                share.putExtra(Intent.EXTRA_TEXT, loadUrl);
                startActivity(share);
            }
        });
    }

    public void initWebView( String linkToDisplay) {
        showLoadingProgress();
        customWebView.getSettings().setJavaScriptEnabled(true);
        customWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        customWebView.getSettings().setBuiltInZoomControls(true);
        customWebView.getSettings().setDisplayZoomControls(false);

        customWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        customWebView.setScrollbarFadingEnabled(true);

        // Before Lollipop, the web view is drawn with a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            customWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Pages on this host open at 50% scale with a wide viewport; all others use overview mode,
        // no wide viewport, and DOM storage.
        if (linkToDisplay.contains("www.partner-site.example")) {
            customWebView.setInitialScale(50);
            customWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            customWebView.getSettings().setUseWideViewPort(true);
        }
        else {
            customWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            customWebView.getSettings().setLoadWithOverviewMode(true);
            customWebView.getSettings().setUseWideViewPort(false);
            customWebView.getSettings().setDomStorageEnabled(true);
        }

        customWebView.setWebViewClient(new HelloWebViewClient());
        // With an empty link, no chrome client is set and nothing loads; the spinner is simply
        // hidden.
        if (linkToDisplay.length() > 0) {
            customWebView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // At 100% the spinner is hidden only once the view reports a URL, but the
                    // arrows are refreshed either way.
                    if (progress == 100) {
                        if (view.getUrl() != null) {
                            hideLoadingProgress();
                        }
                        redraw();
                    } else {
                        showLoadingProgress();
                    }
                }

                // 播放视频
                @Override
                public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                    // Only one custom view is shown at a time; a second request is dismissed at
                    // once through its callback.
                    if (mCustomView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }

                    mCustomView = view;
                    mCustomViewCallback = callback;
                    ((ViewGroup)customWebView.getParent()).setVisibility(View.GONE);
                    frameLayoutWeb.addView(view, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }


                @Override
                public void onHideCustomView() {

                    // Clearing mCustomView lets the next onShowCustomView through and makes
                    // isCustomViewShow false again.
                    if (mCustomView != null) {
                        frameLayoutWeb.removeView(mCustomView);
                        mCustomViewCallback.onCustomViewHidden();
                        mCustomView = null;
                        ((ViewGroup)customWebView.getParent()).setVisibility(View.VISIBLE);
                    }

                }
            });
            customWebView.loadUrl(linkToDisplay);
        } else {
            hideLoadingProgress();
        }
    }

    public boolean isCustomViewShow() {
        return mCustomView != null;
    }

    /**
     * Does the same steps as onHideCustomView, for when the back button ends the full-screen view.
     */
    public void hideCustomViewShow() {
        if (mCustomView != null) {
            frameLayoutWeb.removeView(mCustomView);
            mCustomViewCallback.onCustomViewHidden();
            mCustomView = null;
            ((ViewGroup)customWebView.getParent()).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onBackPressed() {
        // A back press during full-screen video only closes the video; the next press leaves the
        // activity.
        if (isCustomViewShow()) {
            hideCustomViewShow();
        }else {
            super.onBackPressed();
            overridePendingTransition(R.anim.top_to_bottom, R.anim.hold);

            // The view is released here and set to null, so onDestroy skips its own cleanup and
            // redraw does nothing.
            customWebView.clearCache(true);
            customWebView.clearHistory();
            customWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            customWebView.stopLoading();
            customWebView.destroy();
            customWebView = null;
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // Set first so that chrome callbacks arriving during teardown no longer touch the spinner.
        isStopped = true;
        if (customWebView != null) {
            customWebView.stopLoading();
            customWebView.removeAllViews();
            customWebView.destroy();
            customWebView = null;
        }
        super.onDestroy();
    }

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both callback forms pass a Uri to one shared check, so both routes handle links the
            // same way.
            return shouldOverrideUrlLoading(view, Uri.parse(url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl());
        }

        private boolean shouldOverrideUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();

            // Returning false lets the web view load http and https itself; true means the link
            // was handled here.
            if (!scheme.equals("http") && !scheme.equals("https")) {
                if (scheme.equals("mailto")) {
                    // MailTo splits the link into parts, so "mailto:?subject=Hi&body=Text" gives
                    // subject Hi and body Text.
                    MailTo mailto = MailTo.parse(uri.toString());
                    Intent sendEmail = new Intent(Intent.ACTION_SEND);
                    sendEmail.setType("text/plain");
                    sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[] {mailto.getTo()});
                    sendEmail.putExtra(Intent.EXTRA_SUBJECT, mailto.getSubject());
                    if (mailto.getCc() != null) {
                        sendEmail.putExtra(Intent.EXTRA_CC, new String[] {mailto.getCc()});
                    }
                    sendEmail.putExtra(Intent.EXTRA_TEXT, mailto.getBody());
                    startActivity(Intent.createChooser(sendEmail, getString(R.string.device_choose_email_client)));
                    view.reload();

                    return true;
                }
                else {
                    // Other schemes go to whatever app handles them; if there is none, the link is
                    // only logged and still kept out of the web view.
                    Intent externalLink = new Intent(Intent.ACTION_VIEW);
                    externalLink.setData(uri);
                    try {
                        startActivity(externalLink);
                    } catch (ActivityNotFoundException e) {
                        Log.v(FMSApplication.APP_LOG_TAG, "No app for: " + uri);
                    }
                    return true;
                }
            } else {
                return false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Errors are only logged; nothing is shown to the user.
            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.v(FMSApplication.APP_LOG_TAG, "Error: " + description);
        }

    }
}

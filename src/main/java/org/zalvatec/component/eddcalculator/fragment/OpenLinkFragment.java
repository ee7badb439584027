/*
 * Shows HTML fetched from another MOBL component in a web view and decides where links tapped
 * inside that page go. Callers must call setUrl before the view is created; onCreateView then
 * launches the stored component with a get-content request for the url. The returned HTML is
 * loaded under a fixed base URL, or a toast and a log line report failure. CustomWebViewClient
 * intercepts every navigation: dial, email, PDF and web links leave the page through intents or
 * app modules, and other links become an in-page anchor jump plus a load under the base URL.
 */
package org.zalvatec.component.eddcalculator.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLaunchHtmlContentInterface;
import com.zalnolin.mobl.MOBLComponentLaunchMethodGetContent;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.eddcalculator.R;

public class OpenLinkFragment extends EddBaseFragment{
	
	private View mInflateView;
	private Context mContext;
	/**
	 * Web view found in the inflated layout; set up again on every onCreateView.
	 */
	private FMSWebView webView;
	private String url;
	/**
	 * Component asked to produce the HTML; with it null, onCreateView only shows the error toast.
	 */
	private MOBLComponent componentForOpen;
	
	/**
	 * Must run before onCreateView, which reads both values; url must be non-null whenever cmp is
	 * set, because url.isEmpty() is called then.
	 */
	public void setUrl(String url, MOBLComponent cmp) {
		this.url=url;
		this.componentForOpen=cmp;
	}

	public View  onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
				// Same view caching as the home screen: inflate once, otherwise detach the cached
				// view from its old parent before returning it again.
				if (mInflateView == null) { 
					mInflateView = inflater.inflate(R.layout.eddcalc_link_layout, container, false);
					mContext = getActivity();
				} else if (mInflateView != null && mInflateView.getParent() != null) {
					((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
				}
				
				//Setting of webView:
				webView = (FMSWebView) mInflateView.findViewById(R.id.webview_about);
				setWebViewSettings();		
				
				// Loads content only when a component was given and the url is non-empty;
				// otherwise the user gets the "can't be open" toast.
				if (componentForOpen != null && !url.isEmpty()) {					 
					// Receives the component's result: on success the HTML string goes into the
					// web view; on error the user sees a toast and the error text is logged.
					final MOBLComponentLaunchHtmlContentInterface.LaunchHtmlCallback callback = new MOBLComponentLaunchHtmlContentInterface.LaunchHtmlCallback() {
						@Override
						public void onComplite(String html) {	
							// The fixed base URL gives relative links in the HTML a prefix that
							// shouldOverrideUrlLoading later strips and reuses; the last argument
							// (history URL) is null.
							webView.loadDataWithBaseURL(CustomWebViewClient.WEB_DOCUMENT_BASE_URL, html, "text/html", "utf-8", null);
						}
	
						@Override
						public void onError(final String error) {
							Toast.makeText(getActivity(), getActivity().getString(R.string.link_cant_be_open), Toast.LENGTH_LONG).show();														
							Log.d(FMSApplication.APP_LOG_TAG, getActivity().getString(R.string.link_cant_be_open)+error);											
						}
					};
					// The request wraps the parsed url and the callback; the loader then launches
					// the component with it for the current activity.
					MOBLComponentLaunchMethodGetContent getHtml = new MOBLComponentLaunchMethodGetContent(Uri.parse(url), callback);
					BaseTargetFactory.getInstance().getComponentLoader().launchComponent(componentForOpen, getHtml, getActivity());
				} else {		
						Toast.makeText(getActivity(), getString(R.string.link_cant_be_open), Toast.LENGTH_LONG).show();
						Log.d(FMSApplication.APP_LOG_TAG, getActivity().getString(R.string.link_cant_be_open)+"Component or url is empty");
				}
				return mInflateView;
	}
	
	/**
	 * Configures the web view: scrollbars drawn over content, the custom client, JavaScript and
	 * DOM storage on, file-URL access, long presses consumed, software rendering.
	 */
	private void setWebViewSettings() {
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);               

        // The title from getFragmentTitle is stored in the client and later passed to the PDF
        // reader.
        CustomWebViewClient customWebViewClient = new CustomWebViewClient(getActivity(), getFragmentTitle()) {                      
                        @Override
                        public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                        }
        };
        webView.setWebViewClient(customWebViewClient);
        
        // Enable JavaScript
        WebSettings webSettings = webView.getSettings();
        // Needed for the javascript: anchor call made in shouldOverrideUrlLoading.
        webSettings.setJavaScriptEnabled(true);
        
        // Enable DOM storage
        webSettings.setDomStorageEnabled(true);

        // For html pages referencing local files
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // These two settings exist only from API 16 (Jelly Bean), hence the version check;
            // they let pages loaded from file URLs reach other local files.
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
        }
        
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the web view's default long-press
                // handling does not run.
                return true;    // disable long click
            }
        });
        // Renders the web view without hardware acceleration.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
	
	/**
     * Use custom client to get fragmentTitle param
     * */
    public class CustomWebViewClient extends WebViewClient {
            
            /**
             * Prefix used both as the base URL for loaded HTML and in front of in-page links in
             * shouldOverrideUrlLoading.
             */
            public static final String WEB_DOCUMENT_BASE_URL = "app:htmlPage24";
            private Context mContext;
            private String title;
                    
            public CustomWebViewClient(Context context, String pageTitle){
                    this.mContext = context;
                    this.title = pageTitle;
            }
            
            /**
             * Keeps only the address part: "mailto:name?subject=Hi" has "mailto:" removed and is
             * cut at the first "?", giving "name" as the sole recipient; any failure to start the
             * chooser shows an error dialog.
             */
            public void startEmailAction(Context context, String url) {
                            try {
                                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    emailIntent.setType("text/plain");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{url.replace("mailto:", "").split("\\?")[0]});
                                    context.startActivity(Intent.createChooser(
                                                    emailIntent, "Choose Email Client"));
                            } catch (Exception e) {
                                    showMessageWindow(context, "Error", "Your device does not support email sending");
                            }
            }
            
            /**
             * Hands the tel: URL to a dialer chooser; a failure to start it shows an error dialog
             * instead.
             */
            public void startDialActivity(Context context, String url) {
                            try {
                                    context.startActivity(Intent.createChooser(
                                                    new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(url)), "Phone call..."));
                            } catch (Exception e) {
                                    showMessageWindow(context, "Error", "Your device does not support phone calling");
                            }
            }
            
            /**
             * Simple modal message with a single Close button that only dismisses.
             */
            public void showMessageWindow(Context context, String title, String message){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(message).setTitle(title);
                    builder.setNegativeButton("Close", null);
                    builder.show();
            }                      
            
            @Override
            public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
            }
            
            /**
             * Every path returns true, so the web view never navigates on its own; this method
             * decides the destination of each link.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url){
                            Log.v(FMSApplication.APP_LOG_TAG,"!!!shouldOverrideUrlLoading: "+url);
                            // Removes every "link:" occurrence, not only a leading one, before the
                            // prefix checks below.
                            final String url_to_load = url.replace("link:", "");

                            if(url_to_load.startsWith("video:")){
                                    Intent intent = new Intent(Intent.ACTION_VIEW);  
                                    intent.setDataAndType(Uri.parse(url_to_load.replace("video:", "")), "video/*");  
                                    mContext.startActivity(Intent.createChooser(intent, "Video view"));  
                            }

                            if(url_to_load.startsWith("tel:") || url_to_load.startsWith("mailto:") 
                                            || url_to_load.startsWith("http:") || url_to_load.startsWith("https:")){
                                    // Checked before the scheme branches, so any tel, mailto or
                                    // web link ending in ".pdf" opens in the reader, with spaces
                                    // encoded as %20.
                                    if(url_to_load.endsWith(".pdf")) {
                                            AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startJreaderActivity(mContext, title, url_to_load.replace(" ", "%20"));
                                    }
                                    else if(url_to_load.startsWith("tel:")) {
                                            startDialActivity(view.getContext(), url_to_load);
                                    }
                                    else if(url_to_load.startsWith("mailto:")) {
                                            startEmailAction(view.getContext(), url_to_load);
                                    } else if (url_to_load.startsWith("http:") || url_to_load.startsWith("https:")) {
                                            // Network I/O runs on a new thread because Android
                                            // forbids it on the main thread; the result is handed
                                            // back to the UI thread.
                                            new Thread(new Runnable() { //Because NetworkOnMainThreadException
                                                    public void run() {
                                                            try {
                                                                URL httpUrl = new URL(url_to_load);
                                                                HttpURLConnection httpUrlConnection = (HttpURLConnection) httpUrl.openConnection();
                                                                // Redirects within one protocol are followed, and a
                                                                // remaining cross-protocol redirect is followed once
                                                                // here, so the Content-Type read is the target's. Only
                                                                // this header decides between reader and browser.
                                                                httpUrlConnection.setInstanceFollowRedirects(true);
                                                                // A Location header still present after automatic
                                                                // following means a redirect that was not followed.
                                                                String location = httpUrlConnection.getHeaderField("Location");
                                                                if (location != null) {
                                                                        // Resolves a relative Location against the
                                                                        // connection's current URL; the old connection is
                                                                        // closed before opening the new one.
                                                                        URL redirectUrl = new URL(httpUrlConnection.getURL(), location);
                                                                        httpUrlConnection.disconnect();
                                                                        httpUrlConnection = (HttpURLConnection) redirectUrl.openConnection();
                                                                }
                                                                // Reading the header triggers the request on the
                                                                // connection; the value is kept and the connection
                                                                // closed before the UI step.
                                                                final String contentType = httpUrlConnection.getHeaderField("Content-Type");
                                                                httpUrlConnection.disconnect();

                                                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                            // A missing header opens the internal browser. Types
                                                                            // ending in "/pdf", e.g. "application/pdf", go to
                                                                            // the reader, also with parameters such as "; charset=x".
                                                                            if (contentType != null ? contentType.split(";")[0].trim().endsWith("/pdf") : false) {
                                                                                    AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startJreaderActivity(mContext, title, url_to_load.toString());
                                                                            } else {
                                                                                    AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startWebInternalWidget(mContext, url_to_load.toString());
                                                                            }
                                                                    }
                                                                });
                                                            } catch (MalformedURLException e) {
                                                                    // Bad URLs and network errors are only printed; the
                                                                    // user then sees no reader or browser open.
                                                                    e.printStackTrace();
                                                            } catch (IOException e) {
                                                                    e.printStackTrace();
                                                            }
                                                    }
                                            }).start();
                                    }
                                    return true;
                            }
                            
                            try {
                                    // Takes the part after the first "#": "page.html#Intro%20Part"
                                    // calls GoToAnc('vr2sIntro Part'). Without a "#" the index
                                    // throws, the catch below handles it, and the next load is
                                    // skipped.
                                    view.loadUrl("javascript:GoToAnc('vr2s" + escapeJsString(url_to_load.split("#")[1].replaceAll("%20", " ")) + "');");
                                    // Loads the link under the fixed base URL after the anchor
                                    // call; runs only if the line above did not throw.
                                    view.loadUrl(CustomWebViewClient.WEB_DOCUMENT_BASE_URL + url_to_load);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return true;
            }

            private String escapeJsString(String value) {
                    StringBuilder sb = new StringBuilder(value.length());
                    for (int i = 0; i < value.length(); i++) {
                            char c = value.charAt(i);
                            if ((c < 128 && Character.isLetterOrDigit(c)) || c == ' ' || c == '_' || c == '-' || c == '.') {
                                    sb.append(c);
                            } else {
                                    sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                            }
                    }
                    return sb.toString();
            }
    }

}
